/*
 * Thin wrapper over one shared distributed cache region, "imc-rim". Every key written here goes
 * into that one region, so callers such as ImcConfigUtil and the test-result lookup must keep
 * their keys distinct.
 */
package kd.imc.rim.common.utils;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * 收票云缓存（平台分布式缓存的 rim 区域）
 */
public class CacheHelper {

    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("imc-rim");

    private CacheHelper() {
    }

    public static void put(String key, String value) {
        CACHE.put(key, value);
    }

    /**
     * @param timeout 过期秒数
     */
    public static void put(String key, String value, int timeout) {
        CACHE.put(key, value, timeout);
    }

    public static String get(String key) {
        return CACHE.get(key);
    }

    public static void remove(String key) {
        CACHE.remove(key);
    }
}
