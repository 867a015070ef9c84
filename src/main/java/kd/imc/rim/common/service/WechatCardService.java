/*
 * Supports picking invoices from the WeChat card wallet: loadJs puts the JS-SDK and the page id
 * into an HTML control, and the data the page posts back is parsed by getInvoiceJSON and checked
 * card by card in convertCheckInfoBatch. Passing checks are reported by main id, failures with
 * card fields to show the user. Business fields for saving come from the custom parameters of the
 * page named by pageId.
 */
package kd.imc.rim.common.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.form.control.Html;
import kd.imc.rim.common.constant.CheckContant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.utils.DateUtils;

/**
 * 微信卡包：小程序页面加载微信 JS-SDK，选中的卡包发票由页面回传
 */
public class WechatCardService {

    /** 微信 JS-SDK */
    private static final String WX_JS = "https://res.wx.qq.com/open/js/jweixin-1.6.0.js";

    private static final WechatCardService INSTANCE = new WechatCardService();

    private WechatCardService() {
    }

    public static WechatCardService getInstance() {
        return INSTANCE;
    }

    /**
     * 在页面的 html 控件加载微信 JS-SDK，页面 id 供回传卡包发票
     */
    public void loadJs(Html html, String pageId) {
        if (html == null) {
            return;
        }
        html.setConent("<script src=\"" + WX_JS + "\"></script><script>window.rimPageId='" + pageId + "';</script>");
    }

    /**
     * 微信票夹回传的数据（卡券发票数组，或 {invoice: [..]}）查验并保存
     */
    public JSONObject getInvoiceJSON(String backdata, String pageId) {
        Object data = JSON.parse(backdata);
        // A top-level array is the card list; otherwise the object's invoice array is used, and a
        // missing one leaves items null, which yields empty success and fail arrays.
        JSONArray items = data instanceof JSONArray ? (JSONArray) data : ((JSONObject) data).getJSONArray("invoice");
        return convertCheckInfoBatch(items, pageId);
    }

    /**
     * 卡券发票（user_info：billing_code、billing_no、billing_time 秒、fee/fee_without_tax 分、check_code、title 抬头）
     * 逐张到税局查验，通过的保存（领用人取首页参数的 rim_user、组织 orgId）
     *
     * @return {success: [{mainId}], fail: [{errcode, description, invoice_date yyyyMMdd, buyer_name, saler_name, total_amount}]}
     */
    public JSONObject convertCheckInfoBatch(JSONArray items, String pageId) {
        Map<String, Object> params = FpzsMainService.getCustomParam(pageId);
        JSONObject businessParam = new JSONObject();
        businessParam.put("rim_user", params.get("rim_user"));
        businessParam.put("org_id", params.get("orgId"));
        JSONArray success = new JSONArray();
        JSONArray fail = new JSONArray();
        for (int i = 0; items != null && i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            // Invoice fields may sit under user_info or directly on the card item.
            JSONObject info = item.containsKey("user_info") ? item.getJSONObject("user_info") : item;
            String invoiceNo = info.getString("billing_no");
            String invoiceDate = DateUtils.format(new java.util.Date(info.getLongValue("billing_time") * 1000L), "yyyyMMdd");
            BigDecimal total = cent(info, "fee");
            // A 20-character invoice number selects ELECTRIC_ORDINARY and sends the tax-inclusive
            // fee as the amount; any other or missing number selects ORDINARY_ELECTRON and sends
            // fee_without_tax.
            InputInvoiceTypeEnum type = invoiceNo != null && invoiceNo.length() == 20 ? InputInvoiceTypeEnum.ELECTRIC_ORDINARY
                    : InputInvoiceTypeEnum.ORDINARY_ELECTRON;
            JSONObject result = new InvoiceCollectService().checkInvoice(info.getString("billing_code"), invoiceNo, type.getCode(), invoiceDate,
                    type == InputInvoiceTypeEnum.ELECTRIC_ORDINARY ? total : cent(info, "fee_without_tax"), info.getString("check_code"), businessParam);
            if (CheckContant.SUCCESS.equals(result.getString(ResultContant.ERRCODE))) {
                JSONObject ok = new JSONObject();
                ok.put("mainId", result.getLong("mainId"));
                success.add(ok);
            } else {
                JSONObject no = new JSONObject();
                no.put(ResultContant.ERRCODE, result.getString(ResultContant.ERRCODE));
                no.put(ResultContant.DESCRIPTION, result.getString(ResultContant.DESCRIPTION));
                no.put("invoice_date", invoiceDate);
                no.put("buyer_name", info.getString("title"));
                no.put("saler_name", info.getString("seller_name"));
                // The failure entry shows the tax-inclusive total even when the check used the
                // pre-tax amount.
                no.put("total_amount", total);
                fail.add(no);
            }
        }
        JSONObject result = new JSONObject();
        result.put("success", success);
        result.put("fail", fail);
        return result;
    }

    /**
     * Moves the decimal point two places, so 12345 cents becomes 123.45; a missing key yields
     * null.
     */
    private static BigDecimal cent(JSONObject info, String key) {
        return info.getBigDecimal(key) == null ? null : info.getBigDecimal(key).movePointLeft(2);
    }
}
