// Stand-in for the Kingdee Cosmic platform: string helpers of the login module.
package kd.bos.login.utils;

import java.util.concurrent.ThreadLocalRandom;

public class StringUtils {

    /** A string of random digits of the given length. */
    public static String randomNumber(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(ThreadLocalRandom.current().nextInt(10));
        }
        return sb.toString();
    }
}
