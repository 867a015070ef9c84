// Stand-in for the Kingdee Cosmic platform: string helpers.
package kd.bos.entity.earlywarn.kit;

public class StringUtil {

    /** Strips the character from both ends. */
    public static String stripChar(String text, char c) {
        if (text == null) {
            return null;
        }
        int begin = 0;
        int end = text.length();
        while (begin < end && text.charAt(begin) == c) {
            begin++;
        }
        while (end > begin && text.charAt(end - 1) == c) {
            end--;
        }
        return text.substring(begin, end);
    }
}
