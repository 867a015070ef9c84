/*
 * Handles invoice collection by QR scan on mobile. operate asks the client to open its scanner,
 * and the scan result later arrives in customEvent. customEvent sends a lone https link down the
 * blockchain path and any other comma-separated text down the field path, and both end in
 * invoiceCollectService.checkInvoice. On errcode "0000" it stores the invoice JSON in the page
 * cache and opens a floating form; otherwise it shows the returned or a generic description.
 * operate must run first, because customEvent only parses what the client sends back.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.ErrorCodeConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.lang.StringUtils;

/**
 * Has no state of its own beyond the shared collector; plugin and type are inherited fields set by
 * the constructor.
 */
public class ScanOperateService extends AbstractOperateService {
    private static Log LOGGER = LogFactory.getLog(ScanOperateService.class);
    /**
     * Shared by both scan paths so they send the same check call.
     */
    private InvoiceCollectService invoiceCollectService = new InvoiceCollectService();

    /**
     * Every method reaches the view through plugin, so it must be non-null before operate or
     * customEvent runs.
     */
    public ScanOperateService(String type, final AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        LOGGER.info("移动端扫码采集");
        // needResult 1 asks the client to return the scanned text; it comes back as the custom
        // event handled below with a qrcode_str field.
        HashMap<String, Object> map = new HashMap<>(2);
        map.put("method", "scanQRCode");
        HashMap<String, Object> args = new HashMap<>(2);
        args.put("needResult", 1);
        map.put("args", args);
        plugin.getView().executeClientCommand("callYZJApi", new Object[]{map});
    }

    // 扫码消息
    @Override
    public void customEvent(CustomEventArgs e) {
        String value = e.getEventArgs();
        LOGGER.info("移动端扫码结果：" + value);
        JSONObject qrcodeInfo = JSON.parseObject(value);
        String infoStr = qrcodeInfo.getString("qrcode_str");
        // A text such as "01,10,code,no,100.00,date,check" gives seven fields: index 1 is the type
        // code checked by checkInvoice, and indexes 2 to 6 are read by notBlockChain.
        String[] invoice = infoStr.split(",");
        JSONObject checkResultJson = new JSONObject();
        // Only a single field starting with https counts as a blockchain link. If getUserKey
        // throws, checkResultJson stays an empty object, so it falls to the else branch below with
        // a blank description and shows the generic failure message.
        if (invoice.length == 1 && invoice[0].startsWith("https")) {
            try {
                checkResultJson = isBlockChain(invoice);
            } catch (IOException ioException) {
                LOGGER.error("区块链发票接口获取userKey异常：" + ioException.getMessage());
            }
        } else {
            // Rejects texts with fewer than three fields or an unlisted type code before any
            // remote call is made.
            boolean isAllow = checkInvoice(invoice);
            if (!isAllow) {
                this.plugin.getView().showErrorNotification(ResManager.loadKDString("不支持非增值税发票的扫码", "ScanOperateService_0", "imc-rim-formplugin", new Object[0]));
                return;
            }
            checkResultJson = notBlockChain(invoice);
        }
        // Null comes from the blockchain path when getUserKey returns null; when the AwsConfig is
        // empty, the user then sees both that notification and this one.
        if (checkResultJson == null) {
            this.plugin.getView().showErrorNotification(ResManager.loadKDString("查验返回结果为空", "ScanOperateService_1", "imc-rim-formplugin", new Object[0]));
            return;
        }
        // mainId sits beside data in the result, not inside it, so it is copied into the invoice
        // JSON before that JSON is cached and passed on.
        if ("0000".equals(checkResultJson.getString("errcode"))) {
            JSONObject invoiceInfo = checkResultJson.getJSONObject("data");
            Long mainId = checkResultJson.getLong("mainId");
            invoiceInfo.put("mainId", mainId);
            String serialNo = invoiceInfo.getString("serialNo");
            QFilter filter = new QFilter("serial_no", "=", serialNo);
            DynamicObject object = QueryServiceHelper.queryOne("rim_invoice_file", "snapshot_url", new QFilter[]{filter});
            // Cleared first so that a snapshotUrl already present in the check data does not
            // survive when no rim_invoice_file row matches the serial number.
            invoiceInfo.put("snapshotUrl", null);
            // 发票查验成功
            if (!ObjectUtils.isEmpty(object)) {
                invoiceInfo.put("snapshotUrl", object.get("snapshot_url"));
            }
            // The same JSON is both cached under mobileCheckInvoiceInfo and passed as
            // invoice_info, so either can be read by the opened form's side.
            this.plugin.getView().getPageCache().put("mobileCheckInvoiceInfo", invoiceInfo.toJSONString());
            Map<String, Object> customParams = getCustomParams();
            customParams.put("invoice_info", invoiceInfo);
            MobileFormShowParameter showParameter = new MobileFormShowParameter();
            showParameter.setFormId("rim_mobile_check_info");
            showParameter.setCustomParams(customParams);
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            // Closing the floating form calls back into this plugin with action id "mobile_min".
            showParameter.setCloseCallBack(new CloseCallBack(this.plugin, "mobile_min"));
            this.plugin.getView().showForm(showParameter);
        } else {
            String desc = checkResultJson.getString("description");
            // A blank description, or one containing the localized edit-button text, is replaced
            // by the generic invalid-invoice message.
            if (StringUtils.isBlank(desc)
                    || desc.contains(ResManager.loadKDString("编辑按钮", "ScanOperateService_2", "imc-rim-formplugin", new Object[0]))) {
                desc = ResManager.loadKDString("发票不规范，查验失败", "ScanOperateService_3", "imc-rim-formplugin", new Object[0]);
            }
            this.plugin.getView().showErrorNotification(desc);
        }
    }

    /**
     * Fields missing from a short scan come back as null from getValue. Any exception, such as a
     * non-numeric amount or a null amount fed to BigDecimal, is caught and turned into
     * PARAM_FORMAT_ERROR with the unsupported-QR message.
     */
    private JSONObject notBlockChain(String[] invoice) {
        try {
            String invoiceCode = getValue(invoice, 2);
            String invoiceNo = getValue(invoice, 3);
            String invoiceAmountStr = getValue(invoice, 4);
            String invoiceDateStr = getValue(invoice, 5);
            String checkCodeStr = getValue(invoice, 6);
            String invoiceType = InvoiceConvertUtils.checkInvoiceType(invoiceCode, invoiceNo);
            Long invoice_type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);
            // Keeps only the last six characters of a longer check code; for example
            // "12345678901234567890" becomes "567890". Codes of five characters or fewer are sent
            // unchanged.
            if (checkCodeStr != null && checkCodeStr.length() > 5) {
                checkCodeStr = checkCodeStr.substring(checkCodeStr.length() - 6);
            }
            JSONObject checkResultJson = new JSONObject();
            Map<String, Object> indexInfo = getCustomParams();
            JSONObject businessParam = FpzsMainService.getBusinessParam((String) indexInfo.get("indexPageId"), CollectTypeEnum.H5_SCAN.getCode());
            businessParam.put("resource", ResManager.loadKDString("移动端扫码采集", "ScanOperateService_4", "imc-rim-formplugin", new Object[0]));
            // Without a check code the amount is required; with a check code but no amount, null
            // is sent for the amount; otherwise both are sent.
            if (StringUtils.isEmpty(checkCodeStr)) {
                checkResultJson = invoiceCollectService.checkInvoice(invoiceCode, invoiceNo, invoice_type, invoiceDateStr, new BigDecimal(invoiceAmountStr), null, businessParam);
            } else if (StringUtils.isEmpty(invoiceAmountStr)) {
                checkResultJson = invoiceCollectService.checkInvoice(invoiceCode, invoiceNo, invoice_type, invoiceDateStr, null, checkCodeStr, businessParam);
            } else {
                checkResultJson = invoiceCollectService.checkInvoice(invoiceCode, invoiceNo, invoice_type, invoiceDateStr, new BigDecimal(invoiceAmountStr), checkCodeStr, businessParam);
            }
            LOGGER.info("移动端扫码采集发票查验结果：" + checkResultJson);
            return checkResultJson;
        } catch (Exception e) {
            LOGGER.error("扫描二维码格式转换失败：" + e);
            JSONObject checkResultJson = new JSONObject();
            checkResultJson.put("errcode", ErrorCodeConstant.PARAM_FORMAT_ERROR);
            checkResultJson.put("description", ResManager.loadKDString("暂不支持该票的二维码扫描上传", "ScanOperateService_5", "imc-rim-formplugin", new Object[0]));
            return checkResultJson;
        }
    }

    /**
     * Returns null for a null array or an out-of-range index instead of throwing.
     */
    private String getValue(String[] invoice, int index) {
        if (invoice != null && invoice.length > index) {
            return invoice[index];
        }
        return null;
    }


    /**
     * Reads only the query part after the first '?'. For example "hash=ab&bill_num=12" puts txHash
     * "ab" and invoiceNo "12" into the map. A link with no '?' yields an empty query, so only
     * userKey is sent. A pair without '=' stores a null value.
     */
    private JSONObject isBlockChain(String[] invoice) throws IOException {
        String path = invoice[0];
        String pathValue = StringUtils.defaultString(getValue(path.split("\\?"), 1));
        String[] keyValueStr = pathValue.split("&");
        Map<String, Object> map = Maps.newHashMap();
        for (String keyValue : keyValueStr) {
            String key = getValue(keyValue.split("="), 0);
            String value = getValue(keyValue.split("="), 1);
            if (StringUtils.equals(key, "hash")) {
                map.put("txHash", value);
            } else if (StringUtils.equals(key, "bill_num")) {
                map.put("invoiceNo", value);
            } else if (StringUtils.equals(key, "total_amount")) {
                map.put("totalAmount", value);
            }
        }
        JSONObject checkResultJson = new JSONObject();
        JSONObject userKeyResult = getUserKey();
        // A failed or null user-key result is returned as is, so its errcode and description reach
        // customEvent's error branch.
        if (userKeyResult != null && "0000".equals(userKeyResult.getString("errcode"))) {
            String userKey = userKeyResult.getJSONObject("data").getString("userKey");
            map.put("userKey", userKey);
            // 调用区块链查验接口
            JSONObject resData = AwsFpyService.newInstance().postAppJson("block_chain_check", RequestContext.get().getOrgId(), map);
            LOGGER.info("移动端区块链发票-发票云返回结果：" + resData);
            // Invoice code, number, date, amount and check code are taken from the cloud's answer
            // rather than the link, then checked like a scanned invoice. A non-"0000" answer
            // leaves the empty object, which leads to the generic message.
            if (resData != null && "0000".equals(resData.getString("errcode"))) {
                Map<String, Object> indexInfo = getCustomParams();
                JSONObject businessParam = FpzsMainService.getBusinessParam((String) indexInfo.get("indexPageId"), CollectTypeEnum.H5_SCAN.getCode());
                businessParam.put("resource", ResManager.loadKDString("移动端扫码采集", "ScanOperateService_4", "imc-rim-formplugin", new Object[0]));
                JSONObject invoiceDataJson = resData.getJSONObject("data");
                String invoiceCode = invoiceDataJson.getString("invoiceCode");
                String invoiceNo = invoiceDataJson.getString("invoiceNo");
                String invoiceDate = invoiceDataJson.getString("invoiceDate");
                String invoiceAmount = invoiceDataJson.getString("amount");
                String checkCode = invoiceDataJson.getString("checkCode");
                String invoiceType = InvoiceConvertUtils.checkInvoiceType(invoiceCode, invoiceNo);
                Long invoice_type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);
                checkResultJson = invoiceCollectService.checkInvoice(invoiceCode, invoiceNo, invoice_type, invoiceDate, new BigDecimal(invoiceAmount), checkCode, businessParam);
            }
        } else {
            return userKeyResult;
        }

        return checkResultJson;
    }

    /**
     * The MD5 hex of the page id is used as linkKey, billNumber and bxd_key alike, so repeated
     * calls from one page send the same key.
     */
    private JSONObject getUserKey() throws IOException {
        String linkKey = this.plugin.getView().getPageId();
        linkKey = MD5.md5Hex(linkKey);
        AwsFpyService service = AwsFpyService.newInstance();
        RequestContext request = RequestContext.get();
        Long orgId = request.getOrgId();
        JSONObject config = service.getAwsConfig(orgId);
        if (ObjectUtils.isEmpty(config)) {
            // The notification is shown here, and the null return also triggers the empty-result
            // notification in customEvent.
            this.plugin.getView().showErrorNotification(ResManager.loadKDString("AwsConfig为空", "ScanOperateService_6", "imc-rim-formplugin", new Object[0]));
            return null;
        }
        String timestamp = String.valueOf(System.currentTimeMillis());
        // The signature is the MD5 hex of client_id, client_secret and timestamp joined in that
        // order; the same timestamp string must be sent alongside it.
        String sign = MD5.md5Hex(config.getString("client_id") + config.getString("client_secret") + timestamp);
        JSONObject map = new JSONObject();
        map.put("tin", TenantUtils.getTaxNoByOrgId(orgId));
        map.put("eid", Long.parseLong(request.getUserId()));
        map.put("client_id", config.getString("client_id"));
        map.put("sign", sign);
        map.put("timestamp", timestamp);
        map.put("linkKey", linkKey);
        // random comes from a second clock read, so it may differ from timestamp.
        map.put("random", System.currentTimeMillis());
        map.put("billNumber", linkKey);
        map.put("bxd_key", linkKey);
        map.put("ticketParam", "00000");
        String url = service.getUrl("get_user_key");
        JSONObject userKeyResult = service.postAppJson(url, map.toJSONString());
        // only the result code is logged, the user key itself stays out of the log
        LOGGER.info("移动端扫码区块链发票userKey：" + (userKeyResult == null ? null : userKeyResult.getString("errcode")));
        return userKeyResult;
    }

    /**
     * Only type codes 10, 04, 01, 31, 20 and 32 at index 1 pass. For example "01,32,..." is
     * accepted, while "01,99,..." or a two-field text is rejected.
     */
    private boolean checkInvoice(String[] invoice) {
        boolean flag = true;
        if (invoice.length < 3) {
            flag = false;
        } else {
            String invoiceType = getValue(invoice, 1);
            if (!(StringUtils.equals("10", invoiceType) || StringUtils.equals("04", invoiceType) || StringUtils.equals("01", invoiceType) || StringUtils.equals("31", invoiceType)
                    || StringUtils.equals("20", invoiceType)
                    || StringUtils.equals("32", invoiceType))
            ) {
                flag = false;
            }
        }
        return flag;
    }

}
