/*
 * Opens the QR-code upload dialog after making sure a socket link exists for the page to receive
 * scanned invoices. operate picks the QR type from the enabled collection config for the bill
 * type. It then either starts a platform socket keyed by the page id or asks startAwsWebSocket for
 * a link key from the invoice cloud service. Link keys and started sockets are recorded in the
 * page cache, so repeated calls on one page reuse one connection. The key, source type and org id
 * go to the modal "rim_fpzs_qrcode" form.
 */
package kd.imc.rim.formplugin.fpzs.operate;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.invoice.collector.ScannerService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.lang3.StringUtils;

public class QrCodeOperateService extends FpzsOperateService{

    public QrCodeOperateService(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        // 记录webScoket,一单据只建立一次连接。
        String pageId = this.plugin.getView().getPageId();
        Map<String, Object> custparam = FpzsMainService.getCustomParam(pageId);
        this.plugin.getPageCache().get("operate_type");
        //获取二维码类型，云枢使用cloudhub，微信使用weixin
        String billType = (String)(custparam.get("billType"));
        // The default is "cloudhub". Only an enabled config row whose entry matches billType and
        // whose qrcode_type is "2" switches to "weixin", so a missing config keeps the default.
        String qrType = "cloudhub";
        if (!StringUtils.isEmpty(billType)){
            QFilter fpzsConfigFilter = new QFilter("status", "=", '1').and("rim_fpzs_config_entry.bill_number", "=", billType);
            DynamicObject fpzsConfig = QueryServiceHelper.queryOne("rim_fpzs_config", "qrcode_type", fpzsConfigFilter.toArray());
            if (fpzsConfig != null){
                String qrcodeType = fpzsConfig.getString("qrcode_type");
                if ("2".equals(qrcodeType)){
                    qrType = "weixin";
                }
            }
        }
        String linkKey = null;
        RequestContext request = RequestContext.get();
        Long orgId = request.getOrgId();
        long paramOrgId = BigDecimalUtil.transDecimal(custparam.get("orgId")).longValue();
        // The org from the page's custom parameters replaces the request org when it is above
        // zero; for example, an orgId of 0 keeps the login org.
        if (paramOrgId > 0){
            orgId = paramOrgId;
        }
        String sourceType = "cloudhub";
        if ("cloudhub".equals(qrType)) {
            // The key depends only on the page id, so reopening the dialog on the same page hits
            // the page cache flag and skips a second socket.
            linkKey = "fpzs" + pageId;
            startErpWebSocket(linkKey);
        }
        else {
            JSONObject socketResult = startAwsWebSocket(orgId);
            // Null means the org has no cloud interface config and an error has already been
            // shown, so no dialog is opened.
            if(socketResult == null){
                return;
            }
            sourceType = socketResult.getString("sourceType");
            linkKey = socketResult.getString("linkKey");
        }
        FormShowParameter param = new FormShowParameter();
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("linkKey", linkKey);
        customParams.put("sourceType", sourceType);
        customParams.put("fpzsPageId", pageId);
        customParams.put("qrcodeType", qrType);
        customParams.put("orgId", orgId);
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("rim_fpzs_qrcode");

        CloseCallBack closeCallBack = new CloseCallBack(this.plugin,"rim_fpzs_qrcode");
        param.setCloseCallBack(closeCallBack);
        this.plugin.getView().showForm(param);
    }

    /**
     * Returns sourceType and linkKey, or null when the org has no cloud config. The link key is
     * cached only after that check passes, so a failed call leaves the next call free to retry
     * with a new key.
     */
    public JSONObject startAwsWebSocket(Long orgId) {
        JSONObject result = new JSONObject();
        String sourceType = "socket";
        String linkKey = this.plugin.getPageCache().get("linkkey");
        RequestContext request = RequestContext.get();
        Map<String,String> fpzsConfig = ImcConfigUtil.getValue("rim_fpzs");

        if (linkKey == null) {
            linkKey = UUID.randomUUID();
            //使用aws扫码枪
            AwsFpyService service = AwsFpyService.newInstance();
            JSONObject config = service.getAwsConfig(orgId);
            if (null == config){
                this.plugin.getView().showErrorNotification(ResManager.loadKDString("当前组织未配置发票云接口参数，请先配置发票云接口参数",
                        "QrCodeOperateService_0", "imc-rim-formplugin"));
                return null;
            }
            this.plugin.getPageCache().put("linkkey", linkKey);
            String timestamp = String.valueOf(System.currentTimeMillis());
            // The signature is the MD5 hex of client_id, client_secret and the current millisecond
            // timestamp joined together, and the control is sent that same timestamp.
            String sign = MD5.md5Hex(config.getString("client_id") + config.getString("client_secret") + timestamp);
            CustomControl control = this.plugin.getControl("custom_socket");
            JSONObject map = new JSONObject();

            //判断是否为生产环境
            String env = getEnvByUrl(service.getBaseUrl());
            // The env comes from the base URL and falls back to "test"; a non-empty env in the
            // rim_fpzs config overrides it.
            if (env != null) {
                map.put("env", env);
            } else {
                map.put("env", "test");
            }
            map.put("sourceType", "socket");

            if (fpzsConfig != null) {
                //是否为生产环境
                env = fpzsConfig.get("env");
                if (StringUtils.isNotEmpty(env)) {
                    map.put("env", env);
                }
                //是否为轮询扫码枪
                String type = fpzsConfig.get("type");
                if (StringUtils.isNotEmpty(type)) {
                    sourceType = type;
                    map.put("sourceType", type);
                }
                map.put("socketUrl",StringUtils.trimToEmpty(fpzsConfig.get("url")));
                map.put("apiUrl",StringUtils.trimToEmpty(fpzsConfig.get("api_url")));
            }

            // For "serverPolling", the platform socket is started under the link key plus "pc" and
            // the control gets no open command. In every other case the control is sent the open
            // data.
            if("serverPolling".equals(sourceType)) {
                //启动serverPolling轮询服务
                startErpWebSocket(linkKey+"pc");
            }else {
                map.put("operate", "open");
                map.put("tin", TenantUtils.getTaxNoByOrgId(orgId));
                map.put("eid", Long.parseLong(request.getUserId()));
                map.put("qrcodeType", "weixin");
                map.put("client_id", config.getString("client_id"));
                map.put("sign", sign);
                map.put("timestamp", timestamp);
                map.put("linkKey", linkKey);
                control.setData(map);
            }
        }else {
            // Later calls reuse the cached key and open no new connection; only the source type is
            // read again from the config.
            if (fpzsConfig != null) {
                String type = fpzsConfig.get("type");
                if (StringUtils.isNotEmpty(type)) {
                    sourceType = type;
                }
            }
        }

        result.put("sourceType", sourceType);
        result.put("linkKey", linkKey);
        return result;
    }

    public String getEnvByUrl(String url){
        if(url != null){
            // The index must be above zero, so a URL that starts directly with the host string,
            // with nothing before it, does not match and yields null.
            if( url.indexOf("api.invoicecloud.example") > 0 ){
                return "prod";
            }else if( url.indexOf("api-dev.invoicecloud.example") > 0 ){
                return "test";
            }else if( url.indexOf("api-sit.invoicecloud.example") > 0 ){
                return "test";
            }
        }
        return null;
    }

    /**
     * Starts the socket at most once per link key on a page, by storing a "1" flag in the page
     * cache under the key itself.
     */
    private void startErpWebSocket(String linkKey){
         IPageCache pagetCaceh = this.plugin.getPageCache();
         String flag = pagetCaceh.get(linkKey);
         if (flag == null){
             CustomControl control =  this.plugin.getControl("custom_socket");
             ScannerService.startWebScoket(control, linkKey);
             pagetCaceh.put(linkKey, "1");
         }
    }

}
