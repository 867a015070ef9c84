/*
 * Shared by the four license plugin bases, which call checkLicense from preOpenForm. The form id
 * is always checked under the fixed app id rim.
 */
package kd.imc.rim.common.license;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.servicehelper.license.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * 收票云许可校验：打开表单前向平台许可服务校验本应用对该表单的许可，无许可则取消打开。
 */
public class LicenseCheckHelper {

    public static final String APP_ID = "rim";

    private LicenseCheckHelper() {
    }

    public static void checkLicense(PreOpenFormEventArgs e) {
        String formId = e.getFormShowParameter().getFormId();
        LicenseCheckResult result = LicenseServiceHelper.checkByAppAndBizObj(APP_ID, formId);
        // A null result counts as no license. The cancel message is the service's own text, or a
        // localized default when that text is empty.
        if (result == null || !result.getHasLicense()) {
            e.setCancel(true);
            String msg = result == null ? null : result.getMsg();
            e.setCancelMessage(StringUtils.isEmpty(msg)
                    ? ResManager.loadKDString("发票收票云未获得许可，请联系管理员。", "LicenseCheckHelper_0", "imc-rim-common", new Object[0]) : msg);
        }
    }
}
