/*
 * Gives the hex MD5 or SHA-256 digest of a string, hashing null as an empty string so a null input
 * does not throw.
 */
package kd.imc.rim.common.utils;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 摘要
 */
public class MD5 {

    private MD5() {
    }

    public static String md5Hex(String value) {
        return DigestUtils.md5Hex(value == null ? "" : value);
    }

    public static String SHA256Hex(String value) {
        return DigestUtils.sha256Hex(value == null ? "" : value);
    }
}
