// Stand-in for the Kingdee Cosmic platform: translatable texts. The stand-in keeps the Chinese text
// and formats it with the extra arguments (String.format) when there are any.
package kd.bos.dataentity.resource;

public class ResManager {

    /**
     * The resourceId and systemType are ignored here; the platform uses them to look up the
     * translated text.
     */
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }

    public static String loadKDString(String text, String resourceId, String systemType) {
        return text;
    }
}
