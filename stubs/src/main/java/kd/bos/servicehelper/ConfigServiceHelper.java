// Stand-in for the platform's configuration centre: a global configuration item is the host setting of that key.
package kd.bos.servicehelper;

import kd.bos.host.HostSettings;

public final class ConfigServiceHelper {

    private ConfigServiceHelper() {
    }

    /** The value of the setting, or null when it is not set. */
    public static Object getGlobalConfiguration(String key) {
        return HostSettings.get(key);
    }
}
