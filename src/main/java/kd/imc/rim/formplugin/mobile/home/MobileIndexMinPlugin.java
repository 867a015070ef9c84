/*
 * Drives the mini-program home page. On creation it re-caches the page's custom parameters with a
 * default source system, clears the invoice and attachment selections cached under the page's
 * indexPageId, sets up the upload camera plugin and scan panel from the rim_fpzs config, and loads
 * the WeChat card script. Clicks and custom events go to an AbstractOperateService chosen by
 * control key or event name. When a child form closes, closedCallBack either passes its data to
 * the parent and closes, or hands the event to the matching operation and then checks for an
 * import pushed from PC.
 */
package kd.imc.rim.formplugin.mobile.home;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.invoice.file.InvoiceAttachCaremaService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.license.LicenseFormPlugin;
import kd.imc.rim.common.service.WechatCardService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.formplugin.mobile.home.operate.AbstractOperateService;

/**
 * 小程序首页Plugin 点击事件
 */
public class MobileIndexMinPlugin extends LicenseFormPlugin {

    private static Log logger = LogFactory.getLog(MobileIndexMinPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // click passes the clicked control's key to AbstractOperateService.newInstance, so each
        // key listed here acts as an operation name; a key with no operation yields null and the
        // click does nothing.
        this.addClickListeners("imageap_scan", "imageap_handwork", "imageap_dd", "imageap_mail", "imageap_ype", "imageap_msg", "imageap_invoicelist",
            "imageap_wxcard");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 序列化将Map转化成String
        String jsonStr = SerializationUtils.toJsonString(customParams);
        logger.info("cacheCustomParam:" + jsonStr);
        JSONObject json = FpzsMainService.cacheCustomParam(this);
        String sourceSys = json.getString("sourceSys");
        // Only an empty source or "发票助手" is overwritten: "发票助手" becomes "移动端采集" and the changed
        // JSON is cached again, while any other source is kept as given.
        if (StringUtils.isEmpty(sourceSys) || "发票助手".equals(sourceSys)) {
            json.put("sourceSys", "移动端采集");
            FpzsMainService.cacheCustomParam(this, SerializationUtils.toJsonString(json));
        }
        clearCache();
        Map<String, String> fpzsConfig = ImcConfigUtil.getValue("rim_fpzs");
        CustomControl uploadCustomControlAp = this.getControl("customcontrolap_upload");
        InvoiceAttachCaremaService.loadPlugin(fpzsConfig, uploadCustomControlAp, "imageap_upload,imageap_attach");
        // A null config, or any scan value other than "0", leaves the scan panel visible.
        if (fpzsConfig != null && "0".equals(fpzsConfig.get("scan"))) {
            this.getView().setVisible(Boolean.FALSE, "flexpanelap_scan");
        }
        //接口初始化
        WechatCardService.getInstance().loadJs((Html) this.getControl("htmlap"), this.getView().getPageId());
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        AbstractOperateService operate = AbstractOperateService.newInstance(control.getKey(), this);
        if (operate != null)
            operate.operate();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        // The "import" and "cancel" return values are tested before the action id, so they take
        // effect whichever child form closed.
        if ("import".equals(closedCallBackEvent.getReturnData())) {
            //获取PC端导入参数发起导入
            AbstractOperateService operate = AbstractOperateService.newInstance("push_pc", this);
            operate.closedCallBack(closedCallBackEvent);
            return;
        }
        if ("cancel".equals(closedCallBackEvent.getReturnData())) {
            this.getView().close();
            return;
        }
        if ("imageap_handwork".equals(actionId)) {
            Map<String, Object> customParam = FpzsMainService.getCustomParam(this);
            String indexPageId = (String) customParam.get("indexPageId");
            String invoiceCacheStr = CacheHelper.get(indexPageId + "cache_selected_invoice");
            String attachCacheStr = CacheHelper.get(indexPageId + "cache_selected_attach");
            // Only when both selection caches are empty is the handwork result passed up and the
            // page closed; otherwise control falls through to the JSONObject check and then the
            // handwork operation.
            if (StringUtils.isEmpty(invoiceCacheStr) && StringUtils.isEmpty(attachCacheStr)) {
                this.getView().returnDataToParent(closedCallBackEvent.getReturnData());
                this.getView().close();
                return;
            }
        } else if ("mobile_min".equals(actionId)) {
            this.getView().returnDataToParent(closedCallBackEvent.getReturnData());
            this.getView().close();
            return;
        }

        // Any other child that returns a JSONObject also ends the home page, passing that object
        // to the parent.
        if (closedCallBackEvent.getReturnData() instanceof JSONObject) {
            this.getView().returnDataToParent(closedCallBackEvent.getReturnData());
            this.getView().close();
            return;
        }

        // The remaining cases go to the operation for the action id, if one exists; the push_pc
        // import check after it runs even when none matches.
        AbstractOperateService operate = AbstractOperateService.newInstance(actionId, this);
        if (operate != null)
            operate.closedCallBack(closedCallBackEvent);
        // 返回首页时, 判断是否有外部传入参数触发导入弹窗
        getImportInvoiceInfo();
    }

    public void customEvent(CustomEventArgs e) {
        String eventName = e.getEventName();
        logger.info("MobileIndexMinPlugin.customEvent:{},{}", eventName, e.getEventArgs());
        AbstractOperateService operate = AbstractOperateService.newInstance(eventName, this);
        if (operate != null)
            operate.customEvent(e);
        else {
            // Event names with no operation are retried as camera events, and the event arguments
            // are also given to that lookup.
            AbstractOperateService service = AbstractOperateService.getCameraService(eventName, e.getEventArgs(), this);
            if (service != null)
                service.customEvent(e);
        }

    }

    /**
     * 获取PC传入参数发起导入
     */
    private void getImportInvoiceInfo() {
        AbstractOperateService operate = AbstractOperateService.newInstance("push_pc", this);
        operate.operate();
    }

    /**
     * 清除缓存
     */
    private void clearCache() {
        Map<String, Object> customParam = FpzsMainService.getCustomParam(this);
        String indexPageId = (String) customParam.get("indexPageId");
        // With no indexPageId nothing is removed; these keys are the same ones closedCallBack
        // reads for the handwork action.
        if (indexPageId != null) {
            CacheHelper.remove(indexPageId + "cache_selected_invoice");
            CacheHelper.remove(indexPageId + "cache_selected_attach");
        }
    }
}
