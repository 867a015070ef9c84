/*
 * Form plugin base that runs the app license check before a form opens, after the platform's own
 * preOpenForm handling.
 */
package kd.imc.rim.common.license;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 需要许可的表单插件基类
 */
public class LicenseFormPlugin extends AbstractFormPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        LicenseCheckHelper.checkLicense(e);
    }
}
