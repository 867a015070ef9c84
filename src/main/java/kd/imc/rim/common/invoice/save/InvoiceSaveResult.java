package kd.imc.rim.common.invoice.save;

/**
 * 发票保存结果
 */
public class InvoiceSaveResult {

    /** 发票流水号 */
    private String serialNo;

    /** 发票主表 rim_invoice 的 id */
    private Long mainId;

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
