/*
 * Fetches invoices by serial number from the invoice cloud's query_invoice interface through
 * AwsFpyService and saves each one with the InvoiceSaveService matching its invoiceType. The
 * returned map links each cloud serial number to its save result.
 */
package kd.imc.rim.common.invoice.fpzs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.save.InvoiceSaveResult;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.AwsFpyService;

/**
 * 发票助手：按发票云流水号从发票云（接口 query_invoice）取发票存入收票云
 */
public class FpzsAwsService {

    /**
     * @param orgId         发票的组织，为空时取当前组织
     * @param businessParam 采集的业务参数（如 collect_type、resource、rim_user），随发票保存
     * @return 发票云流水号 -> 保存结果；类型无效的发票不存
     * @throws IOException 发票云未返回发票
     */
    public Map<String, InvoiceSaveResult> syncInvoiceFromAws(Long orgId, List<String> awsSerialNos, JSONObject businessParam) throws IOException {
        JSONObject body = new JSONObject();
        body.put("serialNos", awsSerialNos);
        JSONObject result = AwsFpyService.newInstance().postAppJson("query_invoice", orgId, body);
        if (!ResultContant.isSuccess(result)) {
            // A reply that is not successful becomes an IOException carrying the reply's
            // description.
            throw new IOException(result.getString(ResultContant.DESCRIPTION));
        }
        JSONArray invoices = result.getJSONArray(ResultContant.DATA);
        // LinkedHashMap keeps the order in which the cloud returned the invoices.
        Map<String, InvoiceSaveResult> saved = new LinkedHashMap<>(invoices.size());
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            InvoiceSaveService saveService = InvoiceSaveService.newInstance(invoice.getString("invoiceType"));
            // Invoices whose type has no save service are skipped and are absent from the map.
            if (saveService != null) {
                if (businessParam != null) {
                    // Business parameters overwrite invoice fields with the same key.
                    invoice.putAll(businessParam);
                }
                // org_id is set after the merge, so it wins over any org_id in businessParam.
                invoice.put("org_id", orgId);
                saved.put(invoice.getString("serialNo"), saveService.save(invoice));
            }
        }
        return saved;
    }
}
