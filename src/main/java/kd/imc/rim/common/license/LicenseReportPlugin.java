/*
 * Report plugin base that runs the app license check before a report form opens, after the
 * platform's own preOpenForm handling.
 */
package kd.imc.rim.common.license;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * 需要许可的报表插件基类
 */
public class LicenseReportPlugin extends AbstractReportFormPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        LicenseCheckHelper.checkLicense(e);
    }
}
