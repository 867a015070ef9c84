/*
 * Bill plugin base that runs the app license check before a bill opens, after the platform's own
 * preOpenForm handling.
 */
package kd.imc.rim.common.license;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.events.PreOpenFormEventArgs;

/**
 * 需要许可的单据插件基类
 */
public class LicenseBillPlugin extends AbstractBillPlugIn {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        LicenseCheckHelper.checkLicense(e);
    }
}
