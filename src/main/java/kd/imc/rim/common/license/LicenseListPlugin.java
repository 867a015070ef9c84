/*
 * List plugin base that runs the app license check before a list opens, after the platform's own
 * preOpenForm handling.
 */
package kd.imc.rim.common.license;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 需要许可的列表插件基类
 */
public class LicenseListPlugin extends AbstractListPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        LicenseCheckHelper.checkLicense(e);
    }
}
