// Stand-in for the Kingdee Cosmic platform's licence service. The stand-in holds no licence: every
// check is refused, and nothing (setting, start or class) makes it pass.
package kd.bos.servicehelper.license;

public class LicenseServiceHelper {

    /** Checks the licence of an application's business object (form). */
    public static LicenseCheckResult checkByAppAndBizObj(String appId, String bizObjNumber) {
        return new LicenseCheckResult(false, String.format("应用%s未获得许可，无法使用%s。", appId, bizObjNumber));
    }
}
