/*
 * Keeps the links between invoices and accounting vouchers in rim_vouch_relation, with one row per
 * invoice serial number (billid) and voucher id. Saving upserts one row per serial number. The
 * delete methods remove rows by voucher, source and serial numbers, and every one except
 * deleteInvoiceVouchEntry then passes the affected serial numbers to
 * ExpenseService.updateInvoiceMain. Instances hold no state and create a new ExpenseService on
 * each call.
 */
package kd.imc.rim.common.expense.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 发票的凭证（入账）信息：rim_vouch_relation（billid 为发票流水号），入账后发票为已入账（65）
 */
public class VoucherService {

    /**
     * 保存凭证
     *
     * @param param serialNoArray 发票流水号；voucherInfo {vouchId, vouchNo, accountDate, accountTime, businessDate, resource}
     */
    public void saveVoucher(Map<String, Object> param) {
        // Converting through JSON text turns whatever Map, list or JSON type the caller passed
        // into a JSONObject and a list of strings.
        JSONObject voucherInfo = JSON.parseObject(JSON.toJSONString(param.get("voucherInfo")));
        List<String> serialNos = JSON.parseArray(JSON.toJSONString(param.get("serialNoArray")), String.class);
        String vouchId = voucherInfo.getString("vouchId");
        List<DynamicObject> relations = new ArrayList<>(serialNos.size());
        for (String serialNo : serialNos) {
            // Looking rows up by serial number and voucher id makes a repeated save for the same
            // pair update that row instead of adding another.
            QFilter filter = new QFilter("billid", "=", serialNo).and("vouchid", "=", vouchId);
            DynamicObject relation = BusinessDataServiceHelper.loadSingle("rim_vouch_relation", "id", filter.toArray());
            if (relation == null) {
                relation = BusinessDataServiceHelper.newDynamicObject("rim_vouch_relation");
                relation.set("billid", serialNo);
                relation.set("vouchid", vouchId);
            }
            // The voucher number, source and dates are overwritten on every save, on existing rows
            // as well.
            relation.set("vouch_no", voucherInfo.getString("vouchNo"));
            relation.set("resource", voucherInfo.getString("resource"));
            relation.set("account_date", voucherInfo.getString("accountDate"));
            String accountTime = voucherInfo.getString("accountTime");
            // A blank accountTime is stored as the current time; a given value is stored as the
            // string received.
            relation.set("account_time", StringUtils.isBlank(accountTime) ? new Date() : accountTime);
            relation.set("business_date", voucherInfo.getString("businessDate"));
            relations.add(relation);
        }
        // All rows are saved in one batch before the invoices are refreshed.
        SaveServiceHelper.save(relations.toArray(new DynamicObject[0]));
        new ExpenseService().updateInvoiceMain(serialNos, null);
    }

    /**
     * 删除凭证
     *
     * @param param vouchId，resource，serialNoArray（为空时删除凭证的全部发票）
     */
    public void deleteVoucher(JSONObject param) {
        QFilter filter = new QFilter("vouchid", "=", param.getString("vouchId"));
        if (StringUtils.isNotBlank(param.getString("resource"))) {
            filter.and("resource", "=", param.getString("resource"));
        }
        // A null or empty serialNoArray leaves only the voucher condition, plus the source if one
        // is given, so every invoice of the voucher is affected.
        List<String> serialNos = param.getJSONArray("serialNoArray") == null ? null : param.getJSONArray("serialNoArray").toJavaList(String.class);
        if (serialNos != null && !serialNos.isEmpty()) {
            filter.and("billid", "in", serialNos);
        }
        // The serial numbers are read again from the rows matching the filter before the delete,
        // because after it those rows can no longer be found. The refresh therefore covers exactly
        // the invoices that lose a link: a voucher with three invoices and no serialNoArray
        // refreshes all three.
        serialNos = new ArrayList<>(8);
        for (DynamicObject relation : QueryServiceHelper.query("rim_vouch_relation", "billid", filter.toArray())) {
            serialNos.add(relation.getString("billid"));
        }
        DeleteServiceHelper.delete("rim_vouch_relation", filter.toArray());
        new ExpenseService().updateInvoiceMain(serialNos, null);
    }

    /**
     * 删除接口导入的发票凭证（来源 api）
     */
    public void deleteVoucherOfAPI(String serialNo) {
        QFilter filter = new QFilter("billid", "=", serialNo).and("resource", "=", "api");
        // The invoice is refreshed only when at least one api row was actually deleted.
        if (DeleteServiceHelper.delete("rim_vouch_relation", filter.toArray()) > 0) {
            new ExpenseService().updateInvoiceMain(Collections.singletonList(serialNo), null);
        }
    }

    /**
     * 删除发票与凭证的关联（resource 1 为手工维护）
     */
    public void deleteInvoiceVouchEntry(List<String> serialNos, String resource, String vouchId) {
        QFilter filter = new QFilter("billid", "in", serialNos).and("vouchid", "=", vouchId);
        if (StringUtils.isNotBlank(resource)) {
            filter.and("resource", "=", resource);
        }
        // Unlike the other delete methods, this one does not refresh the invoices afterwards.
        DeleteServiceHelper.delete("rim_vouch_relation", filter.toArray());
    }

    /**
     * 删除发票的凭证关联（vouchId 为空时全部）并刷新发票的报销状态
     */
    public void deleteVouchAndInvoiceMain(List<String> serialNos, String vouchId) {
        QFilter filter = new QFilter("billid", "in", serialNos);
        // A blank vouchId removes every voucher link of the given invoices.
        if (StringUtils.isNotBlank(vouchId)) {
            filter.and("vouchid", "=", vouchId);
        }
        DeleteServiceHelper.delete("rim_vouch_relation", filter.toArray());
        new ExpenseService().updateInvoiceMain(serialNos, null);
    }

    public DynamicObjectCollection queryVouchRelationBySerialNos(JSONArray serialNos) {
        // Returns every matching row, so an invoice with more than one voucher appears in several
        // rows.
        return QueryServiceHelper.query("rim_vouch_relation", "id,billid,vouchid,vouch_no,resource,account_date,account_time,business_date",
                new QFilter("billid", "in", serialNos.toJavaList(String.class)).toArray());
    }
}
