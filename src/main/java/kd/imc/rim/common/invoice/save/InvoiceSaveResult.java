package kd.imc.rim.common.invoice.save;

/**
 * 发票保存结果
 */
public class InvoiceSaveResult {

    /** 发票流水号 */
    private String serialNo;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }
}
