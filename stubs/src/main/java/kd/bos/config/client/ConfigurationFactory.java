// Stand-in for the Kingdee Cosmic platform: the global configuration, read from the stand-in's
// settings (host.properties) and system properties.
package kd.bos.config.client;

import kd.bos.host.HostSettings;

public class ConfigurationFactory {

    private static final ConfigurationFactory GLOBAL = new ConfigurationFactory();

    public static ConfigurationFactory getGlobalConfiguration() {
        return GLOBAL;
    }

    public String getProperty(String key) {
        return System.getProperty(key, HostSettings.get(key));
    }
}
