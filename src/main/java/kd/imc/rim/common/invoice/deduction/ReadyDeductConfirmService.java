/*
 * Builds the counts, effective tax totals and invoice ids used when confirming pre-selected
 * invoices. Every query goes through readyFilter and then sum. readyFilter limits rim_invoice by
 * organizations, invoice types, the first day of the tax period's month and, when given, the buyer
 * tax number. sum returns ids, num and amount, or an empty map when nothing matches; put and
 * prefixed then rename these to prefixed keys with zero defaults. The last two methods act on
 * chosen invoices: one sends them to the bureau through the select service, the other marks
 * transport invoices as calculated or undone.
 */
package kd.imc.rim.common.invoice.deduction;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * 预勾选待确认的发票：按组织、税号与税款所属期汇总 {ids, num, amount}
 */
public class ReadyDeductConfirmService {

    /** 旅客运输发票中按普通发票计算抵扣的类型 */
    private static final Long[] CALC_ORDINARY = {InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode()};

    /** 预勾选抵扣（用途 1）的增值税发票 */
    public Map<String, Object> queryDeductReadySelect(List<Long> orgIds, Long taxOrgId, String taxNo, Date taxPeriod, Long[] types) {
        // Flag 4 with purpose 1 gives the pre-selected deductible invoices; queryDeductSelected
        // uses flag 1 instead.
        return sum(readyFilter(orgIds, taxNo, taxPeriod, types).and("authenticate_flag", "=", "4").and("deduction_purpose", "=", "1"));
    }

    /** 预勾选不抵扣（用途 2）的增值税发票 */
    public Map<String, Object> queryUnDeductReadySelect(List<Long> orgIds, Long taxOrgId, String taxNo, Date taxPeriod, Long[] types) {
        return sum(readyFilter(orgIds, taxNo, taxPeriod, types).and("authenticate_flag", "=", "4").and("deduction_purpose", "=", "2"));
    }

    /** 旅客运输：按普通发票计算抵扣的，transportDeduction 2 预抵扣、1 已抵扣 */
    public Map<String, Object> queryDeductCalcOrdinary(List<Long> orgIds, Long taxOrgId, String taxNo, Date taxPeriod, String transportDeduction) {
        // No authenticate_flag condition applies here; transport_deduction alone separates
        // pre-deducted from deducted invoices.
        return sum(readyFilter(orgIds, taxNo, taxPeriod, CALC_ORDINARY).and("transport_deduction", "=", transportDeduction));
    }

    /** 旅客运输：其他客票（火车票、机票、客运票等） */
    public Map<String, Object> queryDedutCalcOthers(List<Long> orgIds, Long taxOrgId, Date taxPeriod, String transportDeduction) {
        // Others are all transport types minus CALC_ORDINARY; the values are copied into an
        // ArrayList because the Arrays.asList view cannot shrink and removeAll on it would throw.
        List<Long> others = new ArrayList<>(Arrays.asList(InputInvoiceTypeEnum.getTransportTypes()));
        others.removeAll(Arrays.asList(CALC_ORDINARY));
        // taxNo is passed as null, so no buyer tax number filter applies and the organizations
        // alone set the scope.
        return sum(readyFilter(orgIds, null, taxPeriod, others.toArray(new Long[0])).and("transport_deduction", "=", transportDeduction));
    }

    /** 本期已勾选抵扣（用途 1）的增值税发票：{deduct_selected_num, deduct_selected_amount}；types 为空时为可勾选抵扣的类型 */
    public Map<String, Object> queryDeductSelected(Long orgId, Long taxOrgId, String taxNo, Date taxPeriod, Long[] types) {
        // A null types array falls back to all deduction types. The sum is renamed by prefixed,
        // e.g. 3 invoices totalling 45.00 give deduct_selected_num 3, deduct_selected_amount 45.00
        // and ids.
        return prefixed("deduct_selected", sum(readyFilter(orgIds(orgId, taxNo), taxNo, taxPeriod,
                types == null ? InputInvoiceTypeEnum.getDeductionTypes() : types).and("authenticate_flag", "=", "1").and("deduction_purpose", "=", "1")));
    }

    /** 单个组织：{calc_ordinary_deduct_num, calc_ordinary_deduct_amount} */
    public Map<String, Object> queryDeductCalcOrdinary(Long orgId, Long taxOrgId, String taxNo, Date taxPeriod, String transportDeduction) {
        // orgIds gives just this organization, or every child organization of the tax number when
        // orgId is null.
        return prefixed("calc_ordinary_deduct", queryDeductCalcOrdinary(orgIds(orgId, taxNo), taxOrgId, taxNo, taxPeriod, transportDeduction));
    }

    /** 单个组织：{calc_others_deduct_num, calc_others_deduct_amount} */
    public Map<String, Object> queryDedutCalcOthers(Long orgId, Long taxOrgId, Date taxPeriod, String transportDeduction) {
        // With a null orgId this asks for child organizations with a null tax number.
        return prefixed("calc_others_deduct", queryDedutCalcOthers(orgIds(orgId, null), taxOrgId, taxPeriod, transportDeduction));
    }

    /**
     * An empty sum still gives num 0 and amount ZERO but no ids key, so callers must treat a
     * missing ids key as none.
     */
    private static Map<String, Object> prefixed(String prefix, Map<String, Object> sum) {
        Map<String, Object> map = new HashMap<>(4);
        put(map, prefix, "", "ids", sum);
        return map;
    }

    /** 预勾选确认汇总：抵扣用途的增值税发票（预勾选 ids、已勾选 selectIds）与海关缴款书（customIds、customSelectIds） */
    public Map<String, Object> getDeductNumAndAmount(Long orgId, Long taxOrgId, String taxNo, Date taxPeriod) {
        return numAndAmount(orgId, taxNo, taxPeriod, "1", "selected_deduct", "custom_selected");
    }

    /** 预勾选确认汇总：不抵扣用途 */
    public Map<String, Object> getUndeductNumAndAmount(Long orgId, Long taxOrgId, String taxNo, Date taxPeriod) {
        return numAndAmount(orgId, taxNo, taxPeriod, "2", "selected_undeduct", "custom_undeduct");
    }

    /** 预勾选确认汇总：旅客运输计算抵扣，预抵扣（ids）与已抵扣（selectIds） */
    public Map<String, Object> getCalcNumAndAmount(Long orgId, Long taxOrgId, String taxNo, Date taxPeriod) {
        // Both sums cover all transport types with no tax number filter: transport_deduction 2
        // fills ready_calc_num, ready_calc_amount and ids, and 1 fills ready_calc_num1,
        // ready_calc_amount1 and selectIds.
        Map<String, Object> map = new HashMap<>(8);
        List<Long> orgIds = orgIds(orgId, taxNo);
        put(map, "ready_calc", "", "ids", sum(readyFilter(orgIds, null, taxPeriod, InputInvoiceTypeEnum.getTransportTypes()).and("transport_deduction", "=", "2")));
        put(map, "ready_calc", "1", "selectIds", sum(readyFilter(orgIds, null, taxPeriod, InputInvoiceTypeEnum.getTransportTypes()).and("transport_deduction", "=", "1")));
        return map;
    }

    /**
     * Makes four sums for one purpose: VAT types (deduction types without HGJKS) and HGJKS alone,
     * each split by authenticate_flag 4 (keys without suffix) and 1 (keys ending in 1). E.g.
     * prefix selected_deduct yields selected_deduct_num, selected_deduct_amount,
     * selected_deduct_num1 and selected_deduct_amount1, plus ids and selectIds when those sums are
     * non-empty.
     */
    private Map<String, Object> numAndAmount(Long orgId, String taxNo, Date taxPeriod, String purpose, String prefix, String customPrefix) {
        List<Long> orgIds = orgIds(orgId, taxNo);
        List<Long> vat = new ArrayList<>(Arrays.asList(InputInvoiceTypeEnum.getDeductionTypes()));
        // The argument is a Long, so this is remove(Object) by value rather than by index; the
        // ArrayList copy is needed because the asList view cannot shrink.
        vat.remove(InputInvoiceTypeEnum.HGJKS.getCode());
        Long[] vatTypes = vat.toArray(new Long[0]);
        Long[] custom = {InputInvoiceTypeEnum.HGJKS.getCode()};
        Map<String, Object> map = new HashMap<>(16);
        put(map, prefix, "", "ids", sum(readyFilter(orgIds, taxNo, taxPeriod, vatTypes).and("authenticate_flag", "=", "4").and("deduction_purpose", "=", purpose)));
        put(map, prefix, "1", "selectIds", sum(readyFilter(orgIds, taxNo, taxPeriod, vatTypes).and("authenticate_flag", "=", "1").and("deduction_purpose", "=", purpose)));
        put(map, customPrefix, "", "customIds", sum(readyFilter(orgIds, taxNo, taxPeriod, custom).and("authenticate_flag", "=", "4").and("deduction_purpose", "=", purpose)));
        put(map, customPrefix, "1", "customSelectIds", sum(readyFilter(orgIds, taxNo, taxPeriod, custom).and("authenticate_flag", "=", "1").and("deduction_purpose", "=", purpose)));
        return map;
    }

    private static List<Long> orgIds(Long orgId, String taxNo) {
        // With an orgId the list holds only that id; with null the query covers the tax number's
        // child organizations.
        return orgId != null ? Arrays.asList(orgId) : TenantUtils.queryChildOrgIdList(taxNo);
    }

    private static void put(Map<String, Object> map, String prefix, String suffix, String idsKey, Map<String, Object> sum) {
        // The suffix goes after num and amount, not after the prefix: prefix x with suffix 1 gives
        // x_num1 and x_amount1.
        map.put(prefix + "_num" + suffix, sum.isEmpty() ? 0 : sum.get("num"));
        map.put(prefix + "_amount" + suffix, sum.isEmpty() ? BigDecimal.ZERO : sum.get("amount"));
        if (!sum.isEmpty()) {
            map.put(idsKey, sum.get("ids"));
        }
    }

    private static QFilter readyFilter(List<Long> orgIds, String taxNo, Date taxPeriod, Long[] types) {
        // A null taxPeriod becomes a tax_period = null condition instead of dropping the period.
        // Any other date is moved to the first day of its month, so callers may pass any day of
        // the month.
        QFilter filter = new QFilter("org_id", "in", orgIds).and("invoice_type", "in", types)
                .and("tax_period", "=", taxPeriod == null ? null : DateUtils.getFirstDateOfMonth(taxPeriod));
        // A blank taxNo leaves out the buyer condition; organizations, types and period always
        // apply.
        if (StringUtils.isNotEmpty(taxNo)) {
            filter.and("buyer_tax_no", "=", taxNo);
        }
        return filter;
    }

    private static Map<String, Object> sum(QFilter filter) {
        List<Long> ids = new ArrayList<>();
        BigDecimal amount = BigDecimal.ZERO;
        for (DynamicObject invoice : QueryServiceHelper.query("rim_invoice", "id,effective_tax_amount", filter.toArray())) {
            ids.add(invoice.getLong("id"));
            // A null effective_tax_amount adds zero but still counts toward num.
            amount = amount.add(invoice.getBigDecimal("effective_tax_amount") == null ? BigDecimal.ZERO : invoice.getBigDecimal("effective_tax_amount"));
        }
        Map<String, Object> map = new HashMap<>(4);
        // No matches leave the map empty, which put reads as 0 and ZERO.
        if (!ids.isEmpty()) {
            map.put("ids", ids);
            map.put("num", ids.size());
            map.put("amount", amount);
        }
        return map;
    }

    /**
     * 把预勾选的发票（ids 逗号分隔）提交税局勾选（deductibleMode 1 抵扣、4 不抵扣）
     *
     * @param invoiceType 海关缴款书时为其类型，否则为 null
     * @return {errcode, description, successNum, failNum, message}
     */
    public JSONObject getBatchSelectDeductAndPush(String taxNo, String ids, String deductibleMode, Long orgId, Long invoiceType) {
        List<Long> idList = new ArrayList<>(8);
        // ids is split on commas; blank pieces, as in 1,,2 or a trailing comma, are skipped, while
        // a non-numeric piece throws NumberFormatException.
        for (String id : ids.split(",")) {
            if (StringUtils.isNotEmpty(id.trim())) {
                idList.add(Long.valueOf(id.trim()));
            }
        }
        QFilter filter = new QFilter("id", "in", idList);
        // With a type given, other invoice types among the ids are left out of the request.
        if (invoiceType != null) {
            filter.and("invoice_type", "=", invoiceType);
        }
        JSONArray invoices = new JSONArray();
        for (DynamicObject invoice : QueryServiceHelper.query("rim_invoice", "serial_no,invoice_code,invoice_no,invoice_date,invoice_type,"
                + "invoice_amount,total_tax_amount,effective_tax_amount,deduction_purpose,not_deductible_type", filter.toArray())) {
            invoices.add(DeductionConstant.createSelectJson(invoice));
        }
        JSONObject config = new JSONObject();
        config.put("taxNo", taxNo);
        config.put("orgId", orgId);
        config.put("deductibleMode", deductibleMode);
        config.put("invoices", invoices);
        // The channel code is looked up from the tax number, though the factory returns the same
        // select service for any code.
        return DeductServiceFactory.newInstanceForDeductSelect(DeductionConstant.getDkType(taxNo)).batchSelectInvoices(config);
    }

    /**
     * 旅客运输发票计算抵扣（transportDeduction 1）或撤销（0）
     */
    public JSONObject transportDeduct(List<Long> ids, String transportDeduction, Date taxPeriod) {
        List<String> serialNos = new ArrayList<>(ids.size());
        // Ids with no matching invoice are dropped; only serial numbers are passed on.
        for (DynamicObject invoice : QueryServiceHelper.query("rim_invoice", "serial_no", new QFilter("id", "in", ids).toArray())) {
            serialNos.add(invoice.getString("serial_no"));
        }
        // Direction 1 sends operate code 6; any other value, such as 0, sends -6.
        new DeductInvoiceOperateService().transportDeductBySerialNo(serialNos, transportDeduction, taxPeriod,
                "1".equals(transportDeduction) ? "6" : "-6", "1");
        return ResultContant.createSuccessJSONObject();
    }
}
