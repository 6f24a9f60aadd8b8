// Stand-in for the platform's tenant properties: the System property "<tenantId>.<key>", else "<key>".
package kd.bos.session;

public final class SystemPropertyUtils {

    private SystemPropertyUtils() {
    }

    public static String getProptyByTenant(String key, String tenantId) {
        String value = System.getProperty(tenantId + "." + key);
        return value != null ? value : System.getProperty(key);
    }

    public static Boolean getBoolean(String tenantId, String key, Boolean def) {
        String value = getProptyByTenant(key, tenantId);
        return value == null || value.trim().isEmpty() ? def : Boolean.valueOf(value.trim());
    }
}
