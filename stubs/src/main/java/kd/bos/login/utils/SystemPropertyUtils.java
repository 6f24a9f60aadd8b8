// Stand-in for the platform: the login module's reader of tenant properties, the same as kd.bos.session's.
package kd.bos.login.utils;

public final class SystemPropertyUtils {

    private SystemPropertyUtils() {
    }

    public static String getProptyByTenant(String key, String tenantId) {
        return kd.bos.session.SystemPropertyUtils.getProptyByTenant(key, tenantId);
    }
}
