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
        view.getPageCache().put("invoiceData", String.valueOf(returnData.get("invoiceData")));
        view.getPageCache().put("attachData", String.valueOf(returnData.get("attachData")));
    }
}
