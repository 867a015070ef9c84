/*
 * Links a business bill to its invoices, attachments and covers, then recomputes the reimbursement
 * status of each affected invoice in rim_invoice. save replaces a bill's invoice links wholesale.
 * delete removes some links or the whole bill. saveCoverAndAttachmentRelation merges the bill's
 * earlier invoices into a save. saveInvoiceAndExpenseOfAPI rebuilds the api-sourced links of one
 * invoice. delete, save and, when something changed, saveInvoiceAndExpenseOfAPI end in
 * updateInvoiceMain with the serial numbers whose links changed, and that method derives the
 * status from every remaining relation plus any voucher link. billFilter is the shared key for a
 * bill: expense_id, narrowed by resource when one is given.
 */
package kd.imc.rim.common.expense.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.expense.domain.ExpenseCoverDTO;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.domain.ExpenseInvoiceDTO;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 业务单据（报销单等）与发票、附件、封面的关联（rim_expense、rim_expense_relation、rim_attach_relation），
 * 并据此维护发票主表的报销状态：1 未报销，30 报销中，60 已报销，65 已入账
 */
public class ExpenseService {

    private static final String EXPENSE = "rim_expense";
    /**
     * Link rows between a bill and an invoice serial number; their status values are what
     * updateInvoiceMain ranks to find an invoice's reimbursement status.
     */
    private static final String RELATION = "rim_expense_relation";
    /** 再签收时保留的原有发票关联字段 */
    private static final String[] KEPT_RELATION_FIELDS = {"deduction_amount", "effective_tax_amount", "deduction_flag", "output_amount", "remark", "entry_id", "ext_info"};

    /**
     * 保存单据：单据的发票关联整体替换为本次的发票
     */
    public void save(ExpenseDTO dto) {
        // A null or empty invoice list leaves this empty, which later removes every existing
        // relation of the bill without adding any.
        List<String> serialNos = new ArrayList<>(8);
        if (dto.getInvoiceList() != null) {
            for (ExpenseInvoiceDTO invoice : dto.getInvoiceList()) {
                serialNos.add(invoice.getSerialNo());
            }
        }
        // Each serial number found in rim_invoice is removed from a copy, so whatever remains is
        // unknown; if the input repeats a serial number that only one rim_invoice row carries, one
        // copy stays here and the save is rejected.
        List<String> missing = new ArrayList<>(serialNos);
        for (DynamicObject obj : QueryServiceHelper.query("rim_invoice", "serial_no", new QFilter("serial_no", "in", serialNos).toArray())) {
            missing.remove(obj.getString("serial_no"));
        }
        // The check runs before anything is written, so one unknown serial number leaves the bill,
        // its relations and its attachments untouched.
        if (!missing.isEmpty()) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), String.format(ResManager.loadKDString("发票%1$s不存在", "ExpenseService_0", "imc-rim-common"), missing));
        }
        // A blank status defaults to 30, and the same value is written both to the bill and to
        // every relation row created below.
        String status = StringUtils.isBlank(dto.getStatus()) ? "30" : dto.getStatus();
        QFilter billFilter = billFilter(dto);
        // The bill is looked up by billFilter; expense_id, resource, creator and create time are
        // set only when it is new, so later saves keep their first values.
        DynamicObject expense = BusinessDataServiceHelper.loadSingle(EXPENSE, "id,expense_num,expense_type,entityid,status,orgid,batch,update_time", billFilter.toArray());
        if (expense == null) {
            expense = BusinessDataServiceHelper.newDynamicObject(EXPENSE);
            expense.set("expense_id", dto.getExpenseId());
            expense.set("resource", dto.getResource());
            expense.set("creator_name", RequestContext.get().getUserName());
            expense.set("create_time", new Date());
        }
        expense.set("expense_num", dto.getExpenseNum());
        expense.set("expense_type", dto.getExpenseType());
        expense.set("entityid", dto.getEntityId());
        expense.set("status", status);
        expense.set("orgid", dto.getOrgId());
        // A blank batch keeps the stored batch instead of clearing it.
        if (StringUtils.isNotBlank(dto.getBatch())) {
            expense.set("batch", dto.getBatch());
        }
        expense.set("update_time", new Date());
        SaveServiceHelper.save(new DynamicObject[] {expense});

        // New serial numbers plus those previously linked, gathered before the delete so that
        // invoices dropped from the bill also get their status recomputed; repeats only repeat a
        // value in the later IN filter.
        List<String> changed = new ArrayList<>(serialNos);
        for (DynamicObject old : QueryServiceHelper.query(RELATION, "serial_no", billFilter.toArray())) {
            changed.add(old.getString("serial_no"));
        }
        // Relations are replaced, not edited, so per-invoice fields the DTO does not carry are
        // lost here; saveCoverAndAttachmentRelation restores them afterwards for invoices it
        // carries over.
        DeleteServiceHelper.delete(RELATION, billFilter.toArray());
        List<DynamicObject> relations = new ArrayList<>(serialNos.size());
        for (ExpenseInvoiceDTO invoice : dto.getInvoiceList() == null ? new ArrayList<ExpenseInvoiceDTO>(0) : dto.getInvoiceList()) {
            DynamicObject relation = BusinessDataServiceHelper.newDynamicObject(RELATION);
            relation.set("expense_id", dto.getExpenseId());
            relation.set("expense_num", dto.getExpenseNum());
            relation.set("expense_type", dto.getExpenseType());
            relation.set("entityid", dto.getEntityId());
            relation.set("resource", dto.getResource());
            relation.set("status", status);
            relation.set("serial_no", invoice.getSerialNo());
            relation.set("reimbursingid", dto.getReimbursingId());
            relation.set("deduction_amount", invoice.getDeductionAmount());
            relation.set("effective_tax_amount", invoice.getEffectiveTaxAmount());
            relation.set("deduction_flag", invoice.getDeductionFlag());
            relation.set("output_amount", invoice.getOutputAmount());
            relation.set("remark", invoice.getRemark());
            relation.set("entry_id", invoice.getEntryId());
            // ext_info is stored as its JSON text, or null when absent.
            relation.set("ext_info", invoice.getExtInfo() == null ? null : invoice.getExtInfo().toJSONString());
            relation.set("create_time", new Date());
            relations.add(relation);
        }
        SaveServiceHelper.save(relations.toArray(new DynamicObject[0]));
        // Both attachment steps replace the bill's type 2 attachment links; when the attachments
        // JSON is present and updateAttachRelation is set with a list, the second step deletes
        // what the first created, so only the attachDTOList links remain.
        saveAttachs(dto);
        saveAttachRelations(dto);
        if (dto.getCoverDTOList() != null) {
            for (ExpenseCoverDTO cover : dto.getCoverDTOList()) {
                if (StringUtils.isNotBlank(cover.getCoverNo())) {
                    // Covers with a blank number are skipped; the others are saved with this
                    // bill's identifiers.
                    InvoiceImageNotifyService.saveCover(cover.getCoverNo(), cover.getFileType(), dto.getExpenseId(), dto.getExpenseNum(), dto.getExpenseType(), dto.getResource());
                }
            }
        }
        // Must run last so the status is computed from the relations just written.
        updateInvoiceMain(changed, null);
    }

    /**
     * 删除单据的发票关联：传了发票时只删这些发票的关联，否则删除整张单据
     */
    public void delete(ExpenseDTO dto) {
        // With no invoices in the DTO the whole bill goes; otherwise only the listed invoices are
        // unlinked and the bill row and its attachment links stay.
        QFilter filter = billFilter(dto);
        boolean all = dto.getInvoiceList() == null || dto.getInvoiceList().isEmpty();
        if (!all) {
            List<String> serialNos = new ArrayList<>(dto.getInvoiceList().size());
            for (ExpenseInvoiceDTO invoice : dto.getInvoiceList()) {
                serialNos.add(invoice.getSerialNo());
            }
            filter = billFilter(dto).and("serial_no", "in", serialNos);
        }
        // Read before the delete because afterwards nothing records which invoices need their
        // status recomputed.
        List<String> released = new ArrayList<>(8);
        for (DynamicObject relation : QueryServiceHelper.query(RELATION, "serial_no", filter.toArray())) {
            released.add(relation.getString("serial_no"));
        }
        DeleteServiceHelper.delete(RELATION, filter.toArray());
        if (all) {
            // The bill is removed with billFilter, but the attachment links are matched on
            // expense_id alone, so links of the same expense_id saved under another resource are
            // removed too.
            DeleteServiceHelper.delete(EXPENSE, billFilter(dto).toArray());
            DeleteServiceHelper.delete("rim_attach_relation", new QFilter[] {new QFilter("expense_id", "=", dto.getExpenseId()), new QFilter("relation_type", "=", "2")});
        }
        // Each unlinked invoice falls back to the highest status among its remaining relations, or
        // 1 when none remain, unless a voucher link gives 65.
        updateInvoiceMain(released, null);
    }

    /**
     * 按单据关联与凭证刷新发票主表的报销状态与凭证号
     *
     * @param status 指定的报销状态，为空时按关联计算
     */
    public boolean isExitst(QFilter filter) {
        // True when at least one rim_expense row matches the filter.
        return QueryServiceHelper.exists(EXPENSE, filter.toArray());
    }

    /**
     * 已有单据再签收：单据原有的发票关联保留，加上本次的发票，封面与附件的关联替换
     */
    public void saveCoverAndAttachmentRelation(ExpenseDTO dto) {
        // Works on a copy, so the caller's original list object is not changed before
        // setInvoiceList swaps it out.
        List<ExpenseInvoiceDTO> invoices = dto.getInvoiceList() == null ? new ArrayList<>(8) : new ArrayList<>(dto.getInvoiceList());
        List<String> serialNos = new ArrayList<>(8);
        invoices.forEach(i -> serialNos.add(i.getSerialNo()));
        Map<String, DynamicObject> kept = new HashMap<>(8);
        // Earlier relations are matched by expense_num only, not by billFilter; for example old
        // links A and B with incoming B and C give the list B, C, A, and A's stored deduction and
        // remark fields are kept for restoring.
        for (DynamicObject old : QueryServiceHelper.query(RELATION, "serial_no," + String.join(",", KEPT_RELATION_FIELDS), new QFilter("expense_num", "=", dto.getExpenseNum()).toArray())) {
            if (!serialNos.contains(old.getString("serial_no"))) {
                ExpenseInvoiceDTO invoice = new ExpenseInvoiceDTO();
                invoice.setSerialNo(old.getString("serial_no"));
                invoices.add(invoice);
                // putIfAbsent keeps the fields of the first relation row found for a serial
                // number.
                kept.putIfAbsent(old.getString("serial_no"), old);
            }
        }
        dto.setInvoiceList(invoices);
        // save runs the full replace, including the existence check, so a carried-over invoice
        // that no longer exists in rim_invoice makes the whole call fail.
        save(dto);
        // Must follow save, because save recreates the carried-over relations with those fields
        // empty.
        restoreRelations(dto, kept);
    }

    /**
     * Copies the KEPT_RELATION_FIELDS values from the pre-save relation rows onto the rows save
     * just created for the same serial numbers; invoices sent in this call keep the values from
     * their DTOs. An empty map skips the load and save entirely.
     */
    private static void restoreRelations(ExpenseDTO dto, Map<String, DynamicObject> kept) {
        if (kept.isEmpty()) {
            return;
        }
        // Loads only this bill's relations for the carried-over serial numbers, so rows of other
        // bills are not touched.
        DynamicObject[] relations = BusinessDataServiceHelper.load(RELATION, "id,serial_no," + String.join(",", KEPT_RELATION_FIELDS),
                billFilter(dto).and("serial_no", "in", new ArrayList<>(kept.keySet())).toArray());
        for (DynamicObject relation : relations) {
            DynamicObject old = kept.get(relation.getString("serial_no"));
            if (old != null) {
                for (String field : KEPT_RELATION_FIELDS) {
                    relation.set(field, old.get(field));
                }
            }
        }
        SaveServiceHelper.save(relations);
    }

    public DynamicObjectCollection findByFilter(String fields, QFilter filter) {
        // Plain read of rim_expense with the caller's field list and filter.
        return QueryServiceHelper.query("rim_expense", fields, filter.toArray());
    }

    /**
     * Sets expense_status, vouch_no and expense_num on rim_invoice for the given serial numbers
     * from all of their current relations and voucher links; a non-blank status overrides the
     * computed status but not the other two fields. Null or empty input does nothing.
     */
    public void updateInvoiceMain(List<String> serialNos, String status) {
        if (serialNos == null || serialNos.isEmpty()) {
            return;
        }
        QFilter serialFilter = new QFilter("serial_no", "in", serialNos);
        Map<String, String> relationStatus = new HashMap<>(serialNos.size());
        Map<String, String> expenseNums = new HashMap<>(serialNos.size());
        // Rows come in id order, so the comma-joined bill numbers follow the order in which
        // relations were created.
        for (DynamicObject relation : QueryServiceHelper.query(RELATION, "serial_no,status,expense_num", serialFilter.toArray(), "id")) {
            expenseNums.merge(relation.getString("serial_no"), relation.getString("expense_num"), (a, b) -> a + "," + b);
            String old = relationStatus.get(relation.getString("serial_no"));
            // Keeps the numerically highest status per invoice, compared as decimals; relations
            // with 30 and 60 give 60.
            if (BigDecimalUtil.transDecimal(relation.getString("status")).compareTo(BigDecimalUtil.transDecimal(old)) > 0) {
                relationStatus.put(relation.getString("serial_no"), relation.getString("status"));
            }
        }
        Map<String, String> vouchNos = new HashMap<>(serialNos.size());
        // Voucher links are keyed by billid, matched against the serial numbers; several vouchers
        // for one invoice are joined with commas.
        for (DynamicObject vouch : QueryServiceHelper.query("rim_vouch_relation", "billid,vouch_no", new QFilter("billid", "in", serialNos).toArray(), "id")) {
            vouchNos.merge(vouch.getString("billid"), vouch.getString("vouch_no"), (a, b) -> a + "," + b);
        }
        DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice", "id,serial_no,expense_status,vouch_no,expense_num,modifytime", serialFilter.toArray());
        for (DynamicObject invoice : invoices) {
            String serialNo = invoice.getString("serial_no");
            // Any voucher link yields 65 regardless of relations; otherwise the highest relation
            // status, or 1 when no relation remains.
            String expenseStatus = vouchNos.containsKey(serialNo) ? "65" : relationStatus.getOrDefault(serialNo, "1");
            invoice.set("expense_status", StringUtils.isBlank(status) ? expenseStatus : status);
            // An invoice with no vouchers or relations gets null here, clearing values written
            // earlier.
            invoice.set("vouch_no", vouchNos.get(serialNo));
            invoice.set("expense_num", expenseNums.get(serialNo));
            invoice.set("modifytime", new Date());
        }
        SaveServiceHelper.save(invoices);
    }

    /**
     * 接口导入的发票与单据的关联（来源 api）整体替换为本次的单据，单据不存在时新建
     */
    public void saveInvoiceAndExpenseOfAPI(List<ExpenseDTO> dtoList, String serialNo) {
        // Only api-sourced links of this invoice are removed; links from other sources stay and
        // still count when the status is recomputed.
        QFilter filter = new QFilter("serial_no", "=", serialNo).and("resource", "=", "api");
        int deleted = DeleteServiceHelper.delete(RELATION, filter.toArray());
        for (ExpenseDTO dto : dtoList) {
            // Each DTO's bill is upserted by billFilter and gets one new link to the invoice;
            // unlike save, there is no existence check, entityid and reimbursingid are not set,
            // and status is written as given even when blank.
            DynamicObject expense = BusinessDataServiceHelper.loadSingle(EXPENSE, "id,expense_num,expense_type,status,orgid,update_time", billFilter(dto).toArray());
            if (expense == null) {
                expense = BusinessDataServiceHelper.newDynamicObject(EXPENSE);
                expense.set("expense_id", dto.getExpenseId());
                expense.set("resource", dto.getResource());
                expense.set("create_time", new Date());
            }
            expense.set("expense_num", dto.getExpenseNum());
            expense.set("expense_type", dto.getExpenseType());
            expense.set("status", dto.getStatus());
            expense.set("orgid", dto.getOrgId());
            expense.set("update_time", new Date());
            DynamicObject relation = BusinessDataServiceHelper.newDynamicObject(RELATION);
            relation.set("expense_id", dto.getExpenseId());
            relation.set("expense_num", dto.getExpenseNum());
            relation.set("expense_type", dto.getExpenseType());
            relation.set("resource", dto.getResource());
            relation.set("status", dto.getStatus());
            relation.set("serial_no", serialNo);
            relation.set("create_time", new Date());
            SaveServiceHelper.save(new DynamicObject[] {expense, relation});
        }
        // The status is recomputed only when a link was removed or added.
        if (deleted > 0 || !dtoList.isEmpty()) {
            updateInvoiceMain(Collections.singletonList(serialNo), null);
        }
    }

    private static QFilter billFilter(ExpenseDTO dto) {
        QFilter filter = new QFilter("expense_id", "=", dto.getExpenseId());
        // A blank resource leaves the filter matching the expense_id under every resource.
        if (StringUtils.isNotBlank(dto.getResource())) {
            filter.and("resource", "=", dto.getResource());
        }
        return filter;
    }

    /**
     * 单据的附件（报文 attachments）：按附件编号存附件，单据与附件的关联整体替换
     */
    public static void saveAttachs(ExpenseDTO dto) {
        // Only a present attachments array changes anything: a missing one keeps the existing
        // links, while an empty array removes them all.
        JSONArray attachs = dto.getAttachList() == null ? null : dto.getAttachList().getJSONArray("attachments");
        if (attachs == null) {
            return;
        }
        QFilter relationFilter = new QFilter("expense_id", "=", dto.getExpenseId()).and("relation_type", "=", "2");
        DeleteServiceHelper.delete("rim_attach_relation", relationFilter.toArray());
        for (int i = 0; i < attachs.size(); i++) {
            JSONObject attachJson = attachs.getJSONObject(i);
            String attachNo = attachJson.getString("attachNo");
            // Attachments are upserted by attach_no; a blank number creates a new rim_attach row
            // every time.
            DynamicObject attach = StringUtils.isBlank(attachNo) ? null
                    : BusinessDataServiceHelper.loadSingle("rim_attach", "id", new QFilter("attach_no", "=", attachNo).toArray());
            if (attach == null) {
                attach = BusinessDataServiceHelper.newDynamicObject("rim_attach");
                attach.set("attach_no", attachNo);
                attach.set("create_time", new Date());
            }
            attach.set("attach_name", attachJson.getString("attachName"));
            attach.set("attach_type", attachJson.getString("attachType"));
            attach.set("attach_url", attachJson.getString("attachUrl"));
            attach.set("remark", attachJson.getString("remark"));
            attach.set("update_time", new Date());
            // Saved before the relation that points at it through getPkValue.
            SaveServiceHelper.save(new DynamicObject[] {attach});
            DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("rim_attach_relation");
            relation.set("attach_id", attach.getPkValue());
            relation.set("relation_type", "2");
            relation.set("relation_id", dto.getExpenseId());
            relation.set("expense_id", dto.getExpenseId());
            relation.set("entityid", dto.getEntityId());
            relation.set("resource", dto.getResource());
            SaveServiceHelper.save(new DynamicObject[] {relation});
        }
    }

    /**
     * 删除整张单据及其发票关联（不更新发票主表，由调用方按返回的流水号更新）
     *
     * @param deleteAttach 同时删除单据与附件的关联
     * @return 被释放的发票流水号
     */
    public List<String> deleteExpense(ExpenseDTO dto, boolean deleteAttach) {
        QFilter filter = billFilter(dto);
        List<String> released = new ArrayList<>(8);
        // Read before the delete, since the caller needs them to refresh the invoices.
        for (DynamicObject relation : QueryServiceHelper.query(RELATION, "serial_no", filter.toArray())) {
            released.add(relation.getString("serial_no"));
        }
        DeleteServiceHelper.delete(RELATION, filter.toArray());
        // Relations and the bill use the same billFilter, while the optional attachment delete
        // matches expense_id alone.
        DeleteServiceHelper.delete(EXPENSE, filter.toArray());
        if (deleteAttach) {
            DeleteServiceHelper.delete("rim_attach_relation", new QFilter("expense_id", "=", dto.getExpenseId()).and("relation_type", "=", "2").toArray());
        }
        return released;
    }

    /**
     * 单据的附件（attachDTOList，已存于 rim_attach）：updateAttachRelation 时单据与附件的关联整体替换
     */
    private static void saveAttachRelations(ExpenseDTO dto) {
        // Nothing changes unless updateAttachRelation is set and a list is given; an empty list
        // with the flag set removes every type 2 link of the expense.
        if (!dto.isUpdateAttachRelation() || dto.getAttachDTOList() == null) {
            return;
        }
        DeleteServiceHelper.delete("rim_attach_relation", new QFilter("expense_id", "=", dto.getExpenseId()).and("relation_type", "=", "2").toArray());
        for (kd.imc.rim.common.expense.domain.ExpenseAttachDTO attach : dto.getAttachDTOList()) {
            DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("rim_attach_relation");
            // The attachment id is converted through transDecimal to a long key.
            relation.set("attach_id", BigDecimalUtil.transDecimal(attach.getAttachId()).longValue());
            relation.set("relation_type", "2");
            relation.set("relation_id", dto.getExpenseId());
            relation.set("expense_id", dto.getExpenseId());
            relation.set("entityid", dto.getEntityId());
            relation.set("resource", dto.getResource());
            SaveServiceHelper.save(new DynamicObject[] {relation});
        }
    }
}
