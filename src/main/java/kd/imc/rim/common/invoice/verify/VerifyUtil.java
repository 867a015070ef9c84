package kd.imc.rim.common.invoice.verify;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.fpzs.FpzsService;

/**
 * 发票的合规校验
 */
public class VerifyUtil {

    private VerifyUtil() {
    }

    /**
     * 发票主表 main 与类型明细 detail；发票不存在时为空
     */
    public static Map<String, DynamicObject> queryInvoiceDynamicObjectBySerialNo(String serialNo) {
        Map<String, DynamicObject> map = new HashMap<>(4);
        QFilter filter = new QFilter("serial_no", "=", serialNo);
        DynamicObject main = BusinessDataServiceHelper.loadSingle("rim_invoice", filter.toArray());
        if (main != null) {
            map.put("main", main);
            map.put("detail", BusinessDataServiceHelper.loadSingle(InputInvoiceTypeEnum.getEntity(main.getLong("invoice_type")), filter.toArray()));
        }
        return map;
    }

    /**
     * 按发票主表 id 做合规校验（购方为发票组织或 companyInfo 中的公司），结果 {data: 发票报文带 verifyResult、errorLevel}
     *
     * @param uncheckIds 未查验发票的 id（不做合规校验）
     */
    public static Map<String, Object> noVerify(List<Long> mainIds, List<Long> uncheckIds, JSONArray companyInfo) {
        JSONArray data = new JSONArray();
        for (DynamicObject invoice : QueryServiceHelper.query("rim_invoice", "serial_no,org", new QFilter("id", "in", mainIds).toArray())) {
            Map<String, Object> param = new HashMap<>(4);
            List<String> serialNos = new ArrayList<>(1);
            serialNos.add(invoice.getString("serial_no"));
            param.put("serialNos", serialNos);
            param.put("orgId", invoice.getLong("org"));
            param.put("companyInfo", companyInfo);
            for (Object verified : (JSONArray) new FpzsService().queryVerify(param).get(ResultContant.DATA)) {
                data.add((JSONObject) verified);
            }
        }
        return ResultContant.createSuccessJSONObject(data);
    }

    /**
     * 按发票主表 id 查询发票报文，verify 时做合规校验（购方为 customParam 的 buyer_tax_no、buyer_name 所列公司）
     *
     * @param uncheckIds 未查验发票的 id（不做合规校验）
     */
    public static JSONArray verifyByMainIds(JSONObject customParam, List<Long> mainIds, List<Long> uncheckIds, boolean verify) {
        if (!verify) {
            List<String> serialNos = new ArrayList<>(mainIds.size());
            for (DynamicObject invoice : QueryServiceHelper.query("rim_invoice", "serial_no", new QFilter("id", "in", mainIds).toArray())) {
                serialNos.add(invoice.getString("serial_no"));
            }
            return (JSONArray) new FpzsService().query(serialNos).get(ResultContant.DATA);
        }
        JSONArray companyInfo = new JSONArray();
        JSONArray taxNos = customParam.getJSONArray("buyer_tax_no");
        JSONArray names = customParam.getJSONArray("buyer_name");
        for (int i = 0; taxNos != null && i < taxNos.size(); i++) {
            if (taxNos.getString(i) != null) {
                JSONObject company = new JSONObject();
                company.put("taxNo", taxNos.getString(i));
                company.put("name", names == null || names.size() <= i ? null : names.getString(i));
                companyInfo.add(company);
            }
        }
        return (JSONArray) noVerify(mainIds, uncheckIds, companyInfo).get(ResultContant.DATA);
    }
}
