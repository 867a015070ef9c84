/*
 * Holds the values of one rim_select_log row for the selection and statistics operation log. It
 * only stores what its setters receive, with no checks or defaults, so every field starts as null.
 */
package kd.imc.rim.common.invoice.model;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

/**
 * 勾选与统计表操作日志（rim_select_log 的一行）
 */
public class SelectLog {

    /**
     * The twelve fields are read back exactly as set; nothing here gives them meaning beyond their
     * names or links one to another.
     */
    private String taskNo;
    private String batchNo;
    private String description;
    private String selectType;
    private String operateType;
    private String selectOperaType;
    /**
     * orgId is a boxed Long, so an organization that was never set stays null rather than zero.
     */
    private Long orgId;
    private String taxNo;
    private String handleStatus;
    private String statisticsStatus;
    private JSONObject resultJson;
    private Date taxPeriod;

    public String getTaskNo() {
        return taskNo;
    }

    public void setTaskNo(String taskNo) {
        this.taskNo = taskNo;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSelectType() {
        return selectType;
    }

    public void setSelectType(String selectType) {
        this.selectType = selectType;
    }

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public String getSelectOperaType() {
        return selectOperaType;
    }

    public void setSelectOperaType(String selectOperaType) {
        this.selectOperaType = selectOperaType;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getTaxNo() {
        return taxNo;
    }

    public void setTaxNo(String taxNo) {
        this.taxNo = taxNo;
    }

    public String getHandleStatus() {
        return handleStatus;
    }

    public void setHandleStatus(String handleStatus) {
        this.handleStatus = handleStatus;
    }

    public String getStatisticsStatus() {
        return statisticsStatus;
    }

    public void setStatisticsStatus(String statisticsStatus) {
        this.statisticsStatus = statisticsStatus;
    }

    public JSONObject getResultJson() {
        return resultJson;
    }

    /**
     * The setter stores the given object itself, so later changes made through either reference
     * show in both.
     */
    public void setResultJson(JSONObject resultJson) {
        this.resultJson = resultJson;
    }

    public Date getTaxPeriod() {
        return taxPeriod;
    }

    /**
     * The Date is kept as given, not copied, so changing it elsewhere changes this log entry too.
     */
    public void setTaxPeriod(Date taxPeriod) {
        this.taxPeriod = taxPeriod;
    }
}
