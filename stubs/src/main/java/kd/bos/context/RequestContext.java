// Stand-in for the Kingdee Cosmic platform: who is calling, for which tenant and org. Taken from the
// host's settings; each thread has its own copy (copyAndSet hands it on).
package kd.bos.context;

import kd.bos.host.HostSettings;

public class RequestContext implements Cloneable {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private String tenantId;
    private String accountId;
    private String userId;
    private String userName;
    private long orgId;
    private String traceId = java.util.UUID.randomUUID().toString();

    public static RequestContext get() {
        RequestContext ctx = CURRENT.get();
        if (ctx == null) {
            ctx = new RequestContext();
            ctx.tenantId = HostSettings.get("tenant.id");
            ctx.accountId = HostSettings.get("account.id");
            ctx.userId = HostSettings.get("user.id");
            ctx.userName = HostSettings.get("user.name");
            ctx.orgId = Long.parseLong(HostSettings.get("org.id"));
            CURRENT.set(ctx);
        }
        return ctx;
    }

    public static void set(RequestContext ctx) {
        CURRENT.set(ctx);
    }

    public static RequestContext copyAndSet(RequestContext ctx) {
        RequestContext copy = ctx.copy();
        CURRENT.set(copy);
        return copy;
    }

    public RequestContext copy() {
        try {
            return (RequestContext) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getUserId() {
        return userId;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    /** The address the client reaches the server at (setting client.url). */
    public String getClientFullContextPath() {
        String url = HostSettings.get("client.url");
        return url == null ? "http://localhost/ierp/" : url;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getTraceId() {
        return traceId;
    }

    /** The host gives each command (a request of the platform) its own trace id. */
    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    /** The session of the host: one per tenant and user. */
    public String getGlobalSessionId() {
        return tenantId + "-" + getUserId();
    }

    /** The language of the session: the host speaks Chinese. */
    public kd.bos.lang.Lang getLang() {
        return kd.bos.lang.Lang.zh_CN;
    }

    /** The client type and user agent of a request: the host is a mobile client. */
    public String getClient() {
        return "mobile";
    }

    public String getUserAgent() {
        return "kd.bos.host";
    }
}
