/*
 * Immutable set of check inputs, built by callers and read through getters; only extMap can be
 * replaced after construction.
 */
package kd.imc.rim.common.invoice.checknew.model;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.imc.rim.common.utils.DateUtils;

/**
 * 查验要素：发票代码、号码、类型（收票云类型）、开票日期（yyyyMMdd）、金额（全电发票为价税合计，其余为不含税金额）、校验码
 */
public class CheckParam {

    private final String invoiceCode;
    private final String invoiceNo;
    private final Long invoiceType;
    private final String invoiceDate;
    private final BigDecimal invoiceAmount;
    private final String checkCode;
    /**
     * Extra type-specific inputs, stored by reference, so later changes to the caller's map are
     * visible here.
     */
    private Map<String, Object> extMap;

    public CheckParam(String invoiceCode, String invoiceNo, Long invoiceType, String invoiceDate, BigDecimal invoiceAmount,
            String checkCode, Map<String, Object> extMap) {
        this.invoiceCode = invoiceCode;
        this.invoiceNo = invoiceNo;
        this.invoiceType = invoiceType;
        this.invoiceDate = invoiceDate;
        this.invoiceAmount = invoiceAmount;
        this.checkCode = checkCode;
        this.extMap = extMap;
    }

    /**
     * The date is formatted with the pattern yyyyMMdd, eight digits in year, month, day order, and
     * a null date stays null. A literal null for invoiceDate matches both constructors and needs a
     * cast to pick one.
     */
    public CheckParam(String invoiceCode, String invoiceNo, Long invoiceType, Date invoiceDate, BigDecimal invoiceAmount,
            String checkCode, Map<String, Object> extMap) {
        this(invoiceCode, invoiceNo, invoiceType, invoiceDate == null ? null : DateUtils.format(invoiceDate, "yyyyMMdd"), invoiceAmount,
                checkCode, extMap);
    }

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public Long getInvoiceType() {
        return invoiceType;
    }

    /**
     * The value is in yyyyMMdd form when built from a Date; the String constructor stores its
     * value as given.
     */
    public String getInvoiceDate() {
        return invoiceDate;
    }

    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    public String getCheckCode() {
        return checkCode;
    }

    public Map<String, Object> getExtMap() {
        return extMap;
    }

    public void setExtMap(Map<String, Object> extMap) {
        this.extMap = extMap;
    }
}
