// Stand-in for the Kingdee Cosmic platform: an application (id and number).
package kd.bos.entity;

public class AppInfo {

    private final String id;
    private final String appId;

    public AppInfo(String id, String appId) {
        this.id = id;
        this.appId = appId;
    }

    public String getId() {
        return id;
    }

    public String getAppId() {
        return appId;
    }

    /** Apps open to every user need no permission check: none here. */
    public boolean isAllUserApp() {
        return false;
    }
}
