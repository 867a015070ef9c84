/*
 * Shows the address passed in the "url" custom parameter in the iframeap frame, logs it, and
 * closes the view within the same create-data callback.
 */
package kd.imc.rim.formplugin.mobile.home;

import java.util.EventObject;

import kd.bos.form.control.IFrame;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.license.LicenseFormPlugin;

/**
 * 微信卡包跳转
 */
public class MobileFramePlugin extends LicenseFormPlugin {
    private static final Log LOGGER = LogFactory.getLog(MobileFramePlugin.class);
    @Override
    public void afterCreateNewData(EventObject e) {
        IFrame iframe = this.getView().getControl("iframeap");
        // A caller must put the target address in the "url" custom parameter of the form's show
        // parameter.
        String src = (String) this.getView().getFormShowParameter().getCustomParam("url");
        iframe.setSrc(src);
        LOGGER.info("微信卡包跳转地址：" + src);
        this.getView().close();
    }

}
