// Stand-in for the Kingdee Cosmic platform: the developer (ISV) of the environment, from the
// host setting "isv.id" (none when it is not set).
package kd.bos.servicehelper;

import kd.bos.entity.ISVInfo;

public class ISVServiceHelper {

    private ISVServiceHelper() {
    }

    public static ISVInfo getISVInfo() {
        String id = System.getProperty("isv.id");
        return id == null || id.isEmpty() ? null : new ISVInfo(id);
    }
}
