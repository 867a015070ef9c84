/*
 * Carries what an invoice save returns, as settable fields with no logic. Every field starts null
 * and is filled only by the setters, and the ids are boxed Long, so an unset id stays null rather
 * than zero.
 */
package kd.imc.rim.common.invoice.save;

/**
 * 发票保存结果
 */
public class InvoiceSaveResult {

    /** 发票流水号 */
    private String serialNo;

    /** 发票主表 rim_invoice 的 id */
    private Long mainId;

    /** 发票明细表的 id */
    private Long invoiceId;

    /** 主表的状态标签 invoice_info */
    private String invoiceInfo;

    public Long getInvoiceId() {
        return invoiceId;
    }

    public void setInvoiceId(Long invoiceId) {
        this.invoiceId = invoiceId;
    }

    public String getInvoiceInfo() {
        return invoiceInfo;
    }

    public void setInvoiceInfo(String invoiceInfo) {
        this.invoiceInfo = invoiceInfo;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public Long getMainId() {
        return mainId;
    }

    public void setMainId(Long mainId) {
        this.mainId = mainId;
    }
}
