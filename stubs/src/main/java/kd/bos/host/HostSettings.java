// Stand-in host: the settings of host.properties, each overridable with -Dkey=value.
// Keys starting with "sys." are copied into the System properties (without the prefix) at first use.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public final class HostSettings {

    private static final Properties PROPS = load();

    private HostSettings() {
    }

    private static Properties load() {
        Properties props = new Properties();
        try (InputStream in = HostSettings.class.getClassLoader().getResourceAsStream("host.properties")) {
            if (in != null) {
                props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException("host.properties cannot be read", e);
        }
        for (String key : props.stringPropertyNames()) {
            String override = System.getProperty(key);
            if (override != null) {
                props.setProperty(key, override);
            }
            if (key.startsWith("sys.") && System.getProperty(key.substring(4)) == null) {
                System.setProperty(key.substring(4), props.getProperty(key));
            }
        }
        return props;
    }

    public static String get(String key) {
        String value = System.getProperty(key);
        return value != null ? value : PROPS.getProperty(key);
    }

    public static String get(String key, String def) {
        String value = get(key);
        return value == null ? def : value;
    }

    /** The folder of the stand-in file stores (setting filestore.dir; host-files in the temp folder when unset). */
    public static String fileStoreDir() {
        return get("filestore.dir", System.getProperty("java.io.tmpdir") + "/host-files");
    }

    public static int getInt(String key, int def) {
        String value = get(key);
        return value == null || value.trim().isEmpty() ? def : Integer.parseInt(value.trim());
    }

    /** Every setting under the prefix, keyed by the rest of its name. */
    public static Map<String, String> withPrefix(String prefix) {
        Map<String, String> result = new TreeMap<>();
        for (String key : PROPS.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                result.put(key.substring(prefix.length()), get(key));
            }
        }
        return result;
    }
}
