/*
 * Creates a distributed lock named by the MD5 hex of the key, so a key of any length gives a
 * 32-character name, and equal keys share one lock.
 */
package kd.imc.rim.common.utils;

import org.apache.commons.codec.digest.DigestUtils;

import kd.bos.dlock.DLock;

/**
 * 分布式锁：锁名为键的 MD5（键可能很长或含账号等信息）
 */
public class LockUtils {

    private LockUtils() {
    }

    public static DLock createDLockByMd5(String key, String description) {
        return DLock.create(DigestUtils.md5Hex(key), description);
    }
}
