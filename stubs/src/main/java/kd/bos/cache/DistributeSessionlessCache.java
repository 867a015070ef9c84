// Stand-in for the Kingdee Cosmic platform: a shared cache of strings whose entries expire.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Entries live only in this JVM's map, unlike the platform's distributed cache, which servers
 * share.
 */
public class DistributeSessionlessCache {

    private final Map<String, Object[]> values = new ConcurrentHashMap<>();

    void clear() {
        values.clear();
    }

    public void put(String key, String value) {
        values.put(key, new Object[] {value, Long.MAX_VALUE});
    }

    public void put(String key, String value, int timeoutSeconds) {
        values.put(key, new Object[] {value, System.currentTimeMillis() + timeoutSeconds * 1000L});
    }

    public String get(String key) {
        Object[] v = values.get(key);
        if (v == null) {
            return null;
        }
        if ((Long) v[1] < System.currentTimeMillis()) {
            values.remove(key);
            return null;
        }
        return (String) v[0];
    }

    public void remove(String key) {
        values.remove(key);
    }

    public boolean contains(String key) {
        return get(key) != null;
    }
}
