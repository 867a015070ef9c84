/*
 * Decodes Base64 message text to a UTF-8 string with the MIME decoder, which skips line breaks in
 * the encoded text; malformed input yields null instead of an exception.
 */
package kd.imc.rim.common.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * 报文编码
 */
public class AesUtil {

    private AesUtil() {
    }

    /**
     * Base64 解码为 UTF-8 文字；不是 Base64 时为 null
     */
    public static String base64DecodeToString(String data) {
        try {
            return new String(Base64.getMimeDecoder().decode(data), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
