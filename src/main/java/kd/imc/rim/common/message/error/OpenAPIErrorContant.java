/*
 * Business error codes the open API returns, each pairing a numeric string code with a localized
 * message; here only the code for too many invoices in one request is defined.
 */
package kd.imc.rim.common.message.error;

import kd.bos.dataentity.resource.ResManager;

/**
 * 开放接口的业务错误码（参数必填、格式见 InvoiceCheckUtils 的 3001、3002）
 */
public enum OpenAPIErrorContant {

    INVOICECOUNT_OVER("3003", ResManager.loadKDString("传入发票数量超过100，请分批导入", "OpenAPIErrorContant_0", "imc-rim-common"));

    private final String code;
    private final String name;

    OpenAPIErrorContant(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
