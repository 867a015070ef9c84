// Stand-in for the Kingdee Cosmic platform: the host's settings (host.properties on the class path;
// a system property of the same name wins).
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public final class HostSettings {

    private static final Properties PROPS = new Properties();

    static {
        try (InputStream in = HostSettings.class.getClassLoader().getResourceAsStream("host.properties")) {
            if (in != null) {
                PROPS.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private HostSettings() {
    }

    public static String get(String key) {
        return System.getProperty(key, PROPS.getProperty(key));
    }

    public static void set(String key, String value) {
        PROPS.setProperty(key, value);
    }
}
