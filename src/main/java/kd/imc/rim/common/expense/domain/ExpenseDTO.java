/*
 * Carries a business document together with its invoices, attachments and covers as they are
 * passed into the expense services. InvoiceImageNotifyService.imageNotify reads its id, number,
 * type, source, organisation, first cover and invoice serial numbers. Attachments appear twice,
 * once as the raw attachList message and once as the typed attachDTOList, and the class keeps no
 * link between the two. Every field is a plain property with no validation.
 */
package kd.imc.rim.common.expense.domain;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

/**
 * 业务单据（报销单等）与其发票、附件、封面
 */
public class ExpenseDTO {

    /** 单据id */
    private String expenseId;
    /** 单据编号 */
    private String expenseNum;
    /** 来源系统 */
    private String resource;
    /** 单据类型 */
    private String expenseType;
    /** 单据实体 */
    private String entityId;
    /** 单据状态：30 报销中，60 已报销 */
    private String status;
    /** 组织 */
    private Long orgId;
    /** 关联的发票 */
    private List<ExpenseInvoiceDTO> invoiceList;
    /** 附件报文（attachments 数组） */
    private JSONObject attachList;
    /** 封面 */
    private List<ExpenseCoverDTO> coverDTOList;

    public String getExpenseId() {
        return expenseId;
    }

    public void setExpenseId(String expenseId) {
        this.expenseId = expenseId;
    }

    public String getExpenseNum() {
        return expenseNum;
    }

    public void setExpenseNum(String expenseNum) {
        this.expenseNum = expenseNum;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public String getExpenseType() {
        return expenseType;
    }

    public void setExpenseType(String expenseType) {
        this.expenseType = expenseType;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * orgId is a nullable Long, and imageNotify puts it into the notice as it is, null included.
     */
    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    /**
     * A null list is accepted; imageNotify then sends an empty serialNos array.
     */
    public List<ExpenseInvoiceDTO> getInvoiceList() {
        return invoiceList;
    }

    public void setInvoiceList(List<ExpenseInvoiceDTO> invoiceList) {
        this.invoiceList = invoiceList;
    }

    /**
     * This holds the attachment message itself, not a list, so the attachments array has to be
     * read out of this object.
     */
    public JSONObject getAttachList() {
        return attachList;
    }

    public void setAttachList(JSONObject attachList) {
        this.attachList = attachList;
    }

    /**
     * Only the first cover's number reaches the image notice and any further covers are ignored
     * there; a null or empty list sends a null coverNo.
     */
    public List<ExpenseCoverDTO> getCoverDTOList() {
        return coverDTOList;
    }

    public void setCoverDTOList(List<ExpenseCoverDTO> coverDTOList) {
        this.coverDTOList = coverDTOList;
    }

    /** 报销人id */
    private String reimbursingId;
    /** 制单人id */
    private String billUser;
    /** 单据的附件（rim_attach） */
    private List<ExpenseAttachDTO> attachDTOList;
    /** 按 attachDTOList 整体替换单据与附件的关联 */
    private boolean updateAttachRelation;

    public String getReimbursingId() {
        return reimbursingId;
    }

    public void setReimbursingId(String reimbursingId) {
        this.reimbursingId = reimbursingId;
    }

    public String getBillUser() {
        return billUser;
    }

    public void setBillUser(String billUser) {
        this.billUser = billUser;
    }

    public List<ExpenseAttachDTO> getAttachDTOList() {
        return attachDTOList;
    }

    public void setAttachDTOList(List<ExpenseAttachDTO> attachDTOList) {
        this.attachDTOList = attachDTOList;
    }

    /**
     * Like deleteAttachRelation, this defaults to false, so a DTO built without setting it asks
     * for no replacement of attachment links.
     */
    public boolean isUpdateAttachRelation() {
        return updateAttachRelation;
    }

    public void setUpdateAttachRelation(boolean updateAttachRelation) {
        this.updateAttachRelation = updateAttachRelation;
    }

    /** 批次号 */
    private String batch;

    public String getBatch() {
        return batch;
    }

    public void setBatch(String batch) {
        this.batch = batch;
    }

    /** 单据在签收页面的行 */
    private int rowIndex;

    /**
     * When unset, the row reads 0, the same value as the first row of the page.
     */
    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    /** 保存封面与附件后删除旧的附件关联 */
    private boolean deleteAttachRelation;

    public boolean isDeleteAttachRelation() {
        return deleteAttachRelation;
    }

    public void setDeleteAttachRelation(boolean deleteAttachRelation) {
        this.deleteAttachRelation = deleteAttachRelation;
    }
}
