// Stand-in for the Leqi (乐企) gateway of the imc/bdm app, outside this product: not the real platform.
// send {api_type FPZTXXCX, nsrsbh, fphm, fpdm?, fplx, kprq} answers from the register of the host
// (OutsideServers): the invoice by number (and code), bought by nsrsbh; data {fpzt 01/02/03 from its
// invoiceStatus 0/2/3, hzsdbs N, ycpzzt 01, fpyt from its selection: 1 deduct, 4 not deduct, 2 refund, 0 none}.
package kd.imc.bdm.servicehelper;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.OutsideServers;

public class InvoiceCollectionService {

    public JSONObject send(JSONObject param) {
        if (!"FPZTXXCX".equals(param.getString("api_type"))) {
            return answer("1004", "不支持的接口" + param.getString("api_type"));
        }
        for (Object o : OutsideServers.list("invoices")) {
            JSONObject inv = (JSONObject) o;
            String code = param.getString("fpdm");
            if (!String.valueOf(param.getString("fphm")).equals(inv.getString("invoiceNo"))
                    || code != null && !code.equals(inv.getString("invoiceCode"))) {
                continue;
            }
            if (!String.valueOf(param.getString("nsrsbh")).equals(inv.getString("buyerTaxNo"))) {
                return answer("1003", "发票购买方不是该纳税人");
            }
            String status = inv.getString("invoiceStatus");
            String purpose = "1".equals(inv.getString("selectStatus")) || "2".equals(inv.getString("selectStatus"))
                    ? inv.getString("deductionPurpose") : null;
            String fpyt = purpose == null ? "0" : "2".equals(purpose) ? "4" : "3".equals(purpose) ? "2" : "1";
            JSONObject data = new JSONObject().fluentPut("fphm", inv.getString("invoiceNo")).fluentPut("fpdm", inv.getString("invoiceCode"))
                    .fluentPut("fpzt", "2".equals(status) ? "02" : "3".equals(status) ? "03" : "01").fluentPut("hzsdbs", "N")
                    .fluentPut("ycpzzt", "01").fluentPut("fpyt", fpyt);
            return answer("0000", "查询成功").fluentPut("data", data);
        }
        return answer("0009", "乐企平台无此发票");
    }

    private static JSONObject answer(String code, String description) {
        return new JSONObject().fluentPut("errcode", code).fluentPut("description", description);
    }
}
