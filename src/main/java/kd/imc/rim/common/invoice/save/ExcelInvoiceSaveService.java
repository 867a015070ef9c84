/*
 * Saves one imported invoice, keyed by invoice-table field names, through the save service picked
 * from the invoice type given at construction. It returns the new serial number.
 */
package kd.imc.rim.common.invoice.save;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.message.exception.MsgException;

/**
 * 导入的发票（发票表字段名，如 invoice_code、total_amount）存入发票主表与类型明细表；
 * 同代码、号码、类型的发票已存在时更新
 */
public class ExcelInvoiceSaveService {

    private final Long invoiceType;

    /**
     * @param invoiceType 收票云发票类型
     */
    public ExcelInvoiceSaveService(Long invoiceType) {
        this.invoiceType = invoiceType;
    }

    /**
     * @return {serialNo}
     */
    public JSONObject save(JSONObject invoice) {
        // The stored type is mapped to its aws type to pick the save service, and an unknown type
        // yields null and a parameter error.
        InvoiceSaveService saveService = InvoiceSaveService.newInstance(InputInvoiceTypeEnum.getAwsType(invoiceType));
        if (saveService == null) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), ResManager.loadKDString("发票类型错误", "ExcelInvoiceSaveService_0", "imc-rim-common"));
        }
        // The copy keeps the added camel-case keys out of the caller's top-level object, while the
        // save service sees both naming styles.
        JSONObject json = (JSONObject) invoice.clone();
        json.put("invoiceCode", invoice.get("invoice_code"));
        json.put("invoiceNo", invoice.get("invoice_no"));
        JSONObject result = new JSONObject();
        result.put("serialNo", saveService.save(json).getSerialNo());
        return result;
    }
}
