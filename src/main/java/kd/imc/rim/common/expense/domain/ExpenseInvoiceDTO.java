/*
 * Describes one invoice linked to a document by its serial number, along with its tax amounts,
 * deduction data, reimbursed amount, organisation and original-receipt state. The amounts are
 * BigDecimal and may be null when unset, while rowIndex is a primitive that reads 0 when unset.
 * The serial number is the key the other services use: image notices send it, and voucher links
 * store it as billid.
 */
package kd.imc.rim.common.expense.domain;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;

/**
 * 单据关联的一张发票
 */
public class ExpenseInvoiceDTO {

    /** 发票流水号 */
    private String serialNo;
    /** 可抵扣税额 */
    private BigDecimal deductionAmount;
    /** 有效税额 */
    private BigDecimal effectiveTaxAmount;
    /** 抵扣标识 */
    private String deductionFlag;
    /** 转出税额 */
    private BigDecimal outputAmount;
    /** 备注 */
    private String remark;
    /** 单据分录id */
    private String entryId;
    /** 扩展信息 */
    private JSONObject extInfo;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    /**
     * This class enforces no relation between the deduction, effective and output amounts; each
     * one is set independently.
     */
    public BigDecimal getDeductionAmount() {
        return deductionAmount;
    }

    public void setDeductionAmount(BigDecimal deductionAmount) {
        this.deductionAmount = deductionAmount;
    }

    public BigDecimal getEffectiveTaxAmount() {
        return effectiveTaxAmount;
    }

    public void setEffectiveTaxAmount(BigDecimal effectiveTaxAmount) {
        this.effectiveTaxAmount = effectiveTaxAmount;
    }

    public String getDeductionFlag() {
        return deductionFlag;
    }

    public void setDeductionFlag(String deductionFlag) {
        this.deductionFlag = deductionFlag;
    }

    public BigDecimal getOutputAmount() {
        return outputAmount;
    }

    public void setOutputAmount(BigDecimal outputAmount) {
        this.outputAmount = outputAmount;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getEntryId() {
        return entryId;
    }

    public void setEntryId(String entryId) {
        this.entryId = entryId;
    }

    /**
     * Free-form extra data; nothing in this class reads or checks its keys.
     */
    public JSONObject getExtInfo() {
        return extInfo;
    }

    public void setExtInfo(JSONObject extInfo) {
        this.extInfo = extInfo;
    }

    /** 报销金额 */
    private BigDecimal expenseAmount;
    /** 抵扣用途 */
    private String deductionPurpose;
    /** 发票组织 */
    private Long orgId;
    /** 原件状态：0 未签收，1 已签收 */
    private String originalState;

    public BigDecimal getExpenseAmount() {
        return expenseAmount;
    }

    public void setExpenseAmount(BigDecimal expenseAmount) {
        this.expenseAmount = expenseAmount;
    }

    public String getDeductionPurpose() {
        return deductionPurpose;
    }

    public void setDeductionPurpose(String deductionPurpose) {
        this.deductionPurpose = deductionPurpose;
    }

    /**
     * This is separate from the document's orgId, so an invoice may carry a different organisation
     * from its document, or none at all.
     */
    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    /**
     * Kept as the string "0" or "1" rather than a boolean; other values are not rejected.
     */
    public String getOriginalState() {
        return originalState;
    }

    public void setOriginalState(String originalState) {
        this.originalState = originalState;
    }

    /** 发票在签收页面的行 */
    private int rowIndex;

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }
}
