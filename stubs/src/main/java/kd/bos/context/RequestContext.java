// Stand-in for the platform: the context of the logged-in user, tenant and account, taken from host.properties.
package kd.bos.context;

import kd.bos.host.HostSettings;
import kd.bos.lang.Lang;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::fromSettings);

    private String tenantId;
    private String tenantCode;
    private String accountId;
    private String userId;
    private String userName;
    private long orgId;
    private Lang lang;
    private String loginIP;

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    /** A fresh context of the user, tenant and account that host.properties names. */
    public static RequestContext fromSettings() {
        RequestContext ctx = new RequestContext();
        ctx.tenantId = HostSettings.get("context.tenantId");
        ctx.tenantCode = HostSettings.get("context.tenantCode", ctx.tenantId);
        ctx.accountId = HostSettings.get("context.accountId");
        ctx.userId = HostSettings.get("context.userId");
        ctx.userName = HostSettings.get("context.userName");
        ctx.orgId = Long.parseLong(HostSettings.get("context.orgId", "0"));
        ctx.lang = Lang.valueOf(HostSettings.get("context.lang", "zh_CN"));
        ctx.loginIP = HostSettings.get("context.loginIP", "127.0.0.1");
        return ctx;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getCurrUserId() {
        return userId == null ? 0L : Long.parseLong(userId);
    }

    public String getUserName() {
        return userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public Lang getLang() {
        return lang;
    }

    public String getLoginIP() {
        return loginIP;
    }

    /** The address of this host's web mode, ending with "/". */
    public String getClientFullContextPath() {
        return "http://127.0.0.1:" + HostSettings.get("web.port") + "/";
    }
}
