// Stand-in for the Kingdee Cosmic platform: a database route; the stand-in has one store for all.
package kd.bos.db;

public class DBRoute {

    public static final DBRoute base = new DBRoute("sys");
    private final String routeKey;

    private DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }
}
