/*
 * Holds one attachment linked to a business document; it has plain setters and getters only and
 * checks none of the values.
 */
package kd.imc.rim.common.expense.domain;

/**
 * 单据关联的一个附件
 */
public class ExpenseAttachDTO {

    /** 附件id（rim_attach） */
    private String attachId;
    /** 附件名称 */
    private String attachName;
    /** 附件编号 */
    private String attachNo;
    /** 备注 */
    private String attachRemark;
    /** 附件类型 */
    private String attachType;
    /** 附件地址 */
    private String attachUrl;

    /**
     * The id is kept as a string even though it refers to a rim_attach record.
     */
    public String getAttachId() {
        return attachId;
    }

    public void setAttachId(String attachId) {
        this.attachId = attachId;
    }

    public String getAttachName() {
        return attachName;
    }

    public void setAttachName(String attachName) {
        this.attachName = attachName;
    }

    public String getAttachNo() {
        return attachNo;
    }

    public void setAttachNo(String attachNo) {
        this.attachNo = attachNo;
    }

    public String getAttachRemark() {
        return attachRemark;
    }

    public void setAttachRemark(String attachRemark) {
        this.attachRemark = attachRemark;
    }

    public String getAttachType() {
        return attachType;
    }

    public void setAttachType(String attachType) {
        this.attachType = attachType;
    }

    public String getAttachUrl() {
        return attachUrl;
    }

    public void setAttachUrl(String attachUrl) {
        this.attachUrl = attachUrl;
    }

    /** 附件关联的发票流水号 */
    private String serialNo;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    /** 附件在签收页面的行 */
    private int rowIndex;

    /**
     * rowIndex is a primitive int, so an attachment that is never given a row reports 0, the same
     * value as the first row.
     */
    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    /** 关联类型：1 发票附件，2 单据附件 */
    private String relationType;

    /**
     * The relation type is stored as a string code such as "1" or "2", not as a number; any other
     * value passes through unchecked.
     */
    public String getRelationType() {
        return relationType;
    }

    public void setRelationType(String relationType) {
        this.relationType = relationType;
    }
}
