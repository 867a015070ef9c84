/*
 * Hands invoice assistant results back to the calling bill through page caches: autoFill stores
 * invoice and attachment data on the given view, and autoUpdateAttach rebuilds the parent bill's
 * attachment data.
 */
package kd.imc.rim.common.service;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.IFormView;

/**
 * 发票助手的结果填入调用单据
 */
public class InvoiceAutoFillBillService {

    /**
     * 单据页面 view 的发票与附件（invoiceData、attachData）填入页面缓存，供单据取用
     */
    public void autoFill(IFormView view, JSONObject returnData) {
        if (view == null || returnData == null) {
            return;
        }
        // String.valueOf turns a missing key into the text "null", so both cache keys always
        // receive a value.
        view.getPageCache().put("invoiceData", String.valueOf(returnData.get("invoiceData")));
        view.getPageCache().put("attachData", String.valueOf(returnData.get("attachData")));
    }

    /**
     * 删除单据附件后，单据（view 的父页面）的附件（attachData）按单据现有的附件重新填入
     */
    public void autoUpdateAttach(IFormView view) {
        IFormView bill = view.getParentView();
        // billId and entityId must have been passed as custom parameters when this view was shown.
        java.util.Map<String, Object> custom = view.getFormShowParameter().getCustomParams();
        if (bill != null) {
            bill.getPageCache().put("attachData", new kd.imc.rim.common.invoice.query.AttachQueryService()
                    .queryFpzsAttach((String) custom.get("billId"), (String) custom.get("entityId"), null, true).toJSONString());
        }
    }
}
