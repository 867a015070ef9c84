// Stand-in for the Kingdee Cosmic platform: a user's saved settings. The stand-in saves none, so
// clearing one has nothing to do.
package kd.bos.servicehelper.user;

public class UserConfigServiceHelper {

    public static void clearSetting(long userId, String key) {
    }
}
