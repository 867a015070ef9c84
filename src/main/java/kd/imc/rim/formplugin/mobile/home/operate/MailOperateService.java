package kd.imc.rim.formplugin.mobile.home.operate;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 邮箱采集：打开邮箱取票（rim_mobile_mail_collect2），取到的发票由该页面加入发票盒子
 */
public class MailOperateService extends AbstractOperateService {

    public MailOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        // The page's custom parameters are forwarded to the mail form unchanged.
        Map<String, Object> customParams = getCustomParams();

        // Opened as a floating form, with the close callback keyed by type.
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId("rim_mobile_mail_collect2");
        showParameter.setCustomParams(customParams);
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, type));
        plugin.getView().showForm(showParameter);
    }

    /**
     * 页面关闭后刷新发票盒子的统计
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Return data is ignored; only the summary is refreshed, with the close flag.
        refreshSelectedInfo("close");
    }
}
