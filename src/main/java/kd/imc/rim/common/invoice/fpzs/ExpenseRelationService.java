/*
 * Reads and maintains the links between business expense documents and their invoices, covers and
 * attachments. Invoice links live in rim_expense_relation. Covers and attachments are found in two
 * steps: relation rows give the ids, then the cover or attachment rows are read.
 * queryExpenseMessage combines invoice data with those lookups for the image viewer, while
 * saveExpenseInfo and updateEnterExpense replace manual expense links and save the expense record
 * itself. Optional filter values are added only when not blank, so a blank entity id or resource
 * means no restriction.
 */
package kd.imc.rim.common.invoice.fpzs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ExpenseConstant;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 业务单据的关联信息：单据（rim_expense）、封面（rim_cover_relation -> rim_cover）、附件（rim_attach_relation -> rim_attach）
 */
public class ExpenseRelationService {

    /**
     * Used only to record failed sync calls in syncAwsExpense.
     */
    private static final kd.bos.logging.Log LOGGER = kd.bos.logging.LogFactory.getLog(ExpenseRelationService.class);
    /**
     * Entity of the invoice-to-expense relation rows that most methods here read or write.
     */
    private static final String RELATION = "rim_expense_relation";

    /**
     * 单据的封面与附件
     *
     * @param entityId  单据类型，为空时不限
     * @param resource  来源，为空时不限
     * @param attachIds 只取这些附件，为 null 时取全部
     * @return {cover: [{coverNo, coverType, downloadUrl, snapshotUrl, createTime}],
     *         attachment: [{attachId, attachNo, attachName, fileType, downloadUrl, remark, createTime}]}
     */
    public JSONObject queryCoverAndAttach(String billId, String entityId, String resource, List<Long> attachIds) {
        QFilter coverFilter = new QFilter("expense_id", "=", billId);
        // Cover relations hold the document type in expense_type, while the attachment relations
        // below use entityid.
        and(coverFilter, "expense_type", entityId);
        and(coverFilter, "resource", resource);
        List<Long> coverIds = new ArrayList<>(2);
        for (DynamicObject relation : QueryServiceHelper.query("rim_cover_relation", "cover_id", coverFilter.toArray())) {
            coverIds.add(relation.getLong("cover_id"));
        }
        JSONArray covers = new JSONArray();
        // Covers come back in query order, not in relation order.
        for (DynamicObject cover : QueryServiceHelper.query("rim_cover", "cover_no,cover_type,cover_url,snapshot_url,create_time",
                new QFilter("id", "in", coverIds).toArray())) {
            JSONObject json = new JSONObject();
            json.put("coverNo", cover.getString("cover_no"));
            json.put("coverType", cover.getString("cover_type"));
            json.put("downloadUrl", cover.getString("cover_url"));
            json.put("snapshotUrl", cover.getString("snapshot_url"));
            json.put("createTime", DateUtils.format(cover.getDate("create_time"), DateUtils.YYYY_MM_DD_HH_MM_SS));
            covers.add(json);
        }
        // Only attachment relations with relation_type "2" are read.
        QFilter attachFilter = new QFilter("expense_id", "=", billId).and("relation_type", "=", "2");
        and(attachFilter, "entityid", entityId);
        and(attachFilter, "resource", resource);
        // A null list means every attachment of the document; a list restricts the result to those
        // ids.
        if (attachIds != null) {
            attachFilter.and("attach_id", "in", attachIds);
        }
        List<Long> ids = new ArrayList<>(8);
        for (DynamicObject relation : QueryServiceHelper.query("rim_attach_relation", "attach_id", attachFilter.toArray())) {
            ids.add(relation.getLong("attach_id"));
        }
        JSONArray attachs = new JSONArray();
        for (DynamicObject attach : QueryServiceHelper.query("rim_attach", "id,attach_no,attach_name,attach_type,attach_url,remark,create_time",
                new QFilter("id", "in", ids).toArray())) {
            JSONObject json = new JSONObject();
            json.put("attachId", attach.getString("id"));
            json.put("attachNo", attach.getString("attach_no"));
            json.put("attachName", attach.getString("attach_name"));
            json.put("fileType", attach.getString("attach_type"));
            json.put("downloadUrl", attach.getString("attach_url"));
            json.put("remark", attach.getString("remark"));
            json.put("createTime", DateUtils.format(attach.getDate("create_time"), DateUtils.YYYY_MM_DD_HH_MM_SS));
            attachs.add(json);
        }
        JSONObject result = new JSONObject();
        result.put("cover", covers);
        result.put("attachment", attachs);
        return result;
    }

    /**
     * 单据信息 {billId, billNo, billType, entityId, resource, status, batch}，单据不存在时为 null
     */
    public JSONObject queryExpenseInfo(String expenseId, String entityId, String resource) {
        QFilter filter = new QFilter("expense_id", "=", expenseId);
        and(filter, "entityid", entityId);
        and(filter, "resource", resource);
        DynamicObject expense = QueryServiceHelper.queryOne("rim_expense", "expense_id,expense_num,expense_type,entityid,resource,status,batch",
                filter.toArray());
        if (expense == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        json.put("billId", expense.getString("expense_id"));
        json.put("billNo", expense.getString("expense_num"));
        json.put("billType", expense.getString("expense_type"));
        json.put("entityId", expense.getString("entityid"));
        json.put("resource", expense.getString("resource"));
        json.put("status", expense.getString("status"));
        json.put("batch", expense.getString("batch"));
        return json;
    }

    /**
     * 影像查看的单据数据：发票为 serialList（为空时为单据 expenseId 关联的发票），封面与附件为单据的
     *
     * @return {errcode, description, data: {cover, attachment, electronicInvoice, paperInvoice, overSeaInvoice, allInvoice},
     *         totalAmount, totalTaxAmount, invoiceCount, attachmentCount, coverCount}；每项有 viewIndex 与 type（1 封面，2 普票，3 专票，4 附件）
     */
    public JSONObject queryExpenseMessage(String expenseId, String resource, String entityId, List<Object> serialList,
                                          JSONObject viewCustomParam, String pageId) {
        List<String> serialNos = new ArrayList<>(8);
        if (serialList != null && !serialList.isEmpty()) {
            // Given serial numbers take precedence over the document, and each is turned into a
            // string, so a Long 123 becomes "123".
            serialList.forEach(s -> serialNos.add(String.valueOf(s)));
        } else if (StringUtils.isNotBlank(expenseId)) {
            QFilter filter = new QFilter("expense_id", "=", expenseId);
            and(filter, "entityid", entityId);
            and(filter, "resource", resource);
            // Without serial numbers, the invoices are those linked to the document in
            // rim_expense_relation, narrowed by entity and resource when given.
            findByFilter("serial_no", filter).forEach(r -> serialNos.add(r.getString("serial_no")));
        }
        JSONObject data = new JSONObject();
        JSONArray electronic = new JSONArray();
        JSONArray paper = new JSONArray();
        java.math.BigDecimal totalAmount = java.math.BigDecimal.ZERO;
        java.math.BigDecimal totalTaxAmount = java.math.BigDecimal.ZERO;
        JSONArray invoices = serialNos.isEmpty() ? new JSONArray()
                : (JSONArray) new FpzsService().query(serialNos).get(kd.imc.rim.common.constant.ResultContant.DATA);
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            // Invoices are indexed by serial number, covers by cover number and attachments by
            // attachment id, so the viewer has one key per item.
            invoice.put("viewIndex", invoice.getString("serialNo"));
            // 发票文件：快照与原文件（localUrl 为 PDF、OFD 或图片）
            DynamicObject file = QueryServiceHelper.queryOne("rim_invoice_file", "snapshot_url,pdf_url,ofd_url,image_url",
                    new QFilter("serial_no", "=", invoice.getString("serialNo")).toArray());
            if (file != null) {
                invoice.put("snapshotUrl", file.getString("snapshot_url"));
                invoice.put("pdfUrl", file.getString("pdf_url"));
                invoice.put("ofdUrl", file.getString("ofd_url"));
                // localUrl prefers the PDF or OFD address; putIfAbsent then adds the image address
                // only when no localUrl entry exists.
                invoice.put("localUrl", CommonUtils.getJsonValue(invoice, String.class, true, "pdfUrl", "ofdUrl"));
                invoice.putIfAbsent("localUrl", file.getString("image_url"));
            }
            Long type = kd.imc.rim.common.constant.InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
            // Deductible types are marked "3" (special) and all others "2" (ordinary).
            invoice.put("type", kd.imc.rim.common.constant.InputInvoiceTypeEnum.canDeduction(type) ? "3" : "2");
            // An invoice counts as electronic when it has a PDF or OFD address; without a file row
            // it counts as paper.
            boolean isElectronic = StringUtils.isNotBlank(invoice.getString("pdfUrl")) || StringUtils.isNotBlank(invoice.getString("ofdUrl"));
            (isElectronic ? electronic : paper).add(invoice);
            // Null amounts add zero, so one incomplete invoice does not break the totals.
            totalAmount = totalAmount.add(invoice.getBigDecimal("totalAmount") == null ? java.math.BigDecimal.ZERO : invoice.getBigDecimal("totalAmount"));
            totalTaxAmount = totalTaxAmount.add(invoice.getBigDecimal("totalTaxAmount") == null ? java.math.BigDecimal.ZERO : invoice.getBigDecimal("totalTaxAmount"));
        }
        // Covers and attachments need the document id; with only serial numbers they come back
        // empty even though invoices are listed.
        JSONObject coverAndAttach = StringUtils.isBlank(expenseId) ? new JSONObject()
                : queryCoverAndAttach(expenseId, entityId, resource, null);
        JSONArray covers = coverAndAttach.getJSONArray("cover") == null ? new JSONArray() : coverAndAttach.getJSONArray("cover");
        for (int i = 0; i < covers.size(); i++) {
            covers.getJSONObject(i).put("viewIndex", covers.getJSONObject(i).getString("coverNo"));
            covers.getJSONObject(i).put("type", "1");
            covers.getJSONObject(i).put("localUrl", covers.getJSONObject(i).getString("downloadUrl"));
        }
        JSONArray attachs = coverAndAttach.getJSONArray("attachment") == null ? new JSONArray() : coverAndAttach.getJSONArray("attachment");
        for (int i = 0; i < attachs.size(); i++) {
            attachs.getJSONObject(i).put("viewIndex", attachs.getJSONObject(i).getString("attachId"));
            attachs.getJSONObject(i).put("type", "4");
            attachs.getJSONObject(i).put("localUrl", attachs.getJSONObject(i).getString("downloadUrl"));
        }
        data.put("cover", covers);
        data.put("attachment", attachs);
        data.put("electronicInvoice", electronic);
        data.put("paperInvoice", paper);
        // The overseas list is always empty here.
        data.put("overSeaInvoice", new JSONArray());
        // allInvoice holds the same objects as the electronic and paper lists, so all three show
        // the fields added above.
        data.put("allInvoice", invoices);
        JSONObject result = kd.imc.rim.common.constant.ResultContant.createSuccessJSONObject(data);
        result.put("totalAmount", totalAmount);
        result.put("totalTaxAmount", totalTaxAmount);
        result.put("invoiceCount", invoices.size());
        result.put("attachmentCount", attachs.size());
        result.put("coverCount", covers.size());
        return result;
    }

    /**
     * 单据编号，单据不存在时为 null
     */
    public String queryExpenseNumByExpenseId(String expenseId) {
        DynamicObject expense = QueryServiceHelper.queryOne("rim_expense", "expense_num", new QFilter("expense_id", "=", expenseId).toArray());
        return expense == null ? null : expense.getString("expense_num");
    }

    /**
     * Blank values add no condition, which is how every optional filter in this class works.
     */
    private static void and(QFilter filter, String field, String value) {
        if (StringUtils.isNotBlank(value)) {
            filter.and(field, "=", value);
        }
    }

    /**
     * 单据的封面
     *
     * @return [{coverId, coverNo, snapshotUrl, localUrl（封面文件）, createTime}]
     */
    public JSONArray queryCover(String billId) {
        // Unlike queryCoverAndAttach, this matches on the document id alone, without type or
        // resource.
        List<Long> coverIds = new ArrayList<>(2);
        for (DynamicObject relation : QueryServiceHelper.query("rim_cover_relation", "cover_id", new QFilter("expense_id", "=", billId).toArray())) {
            coverIds.add(relation.getLong("cover_id"));
        }
        JSONArray covers = new JSONArray();
        for (DynamicObject cover : QueryServiceHelper.query("rim_cover", "id,cover_no,cover_url,snapshot_url,create_time",
                new QFilter("id", "in", coverIds).toArray())) {
            JSONObject json = new JSONObject();
            json.put("coverId", cover.getString("id"));
            json.put("coverNo", cover.getString("cover_no"));
            json.put("snapshotUrl", cover.getString("snapshot_url"));
            json.put("localUrl", cover.getString("cover_url"));
            json.put("createTime", DateUtils.format(cover.getDate("create_time"), DateUtils.YYYY_MM_DD_HH_MM_SS));
            covers.add(json);
        }
        return covers;
    }
    /**
     * 手工维护的报销信息：选中发票（serials 逗号分隔）关联到该报销单，原报销单（old_expense_id）的关联被替换
     */
    public void saveExpenseInfo(Map<String, Object> data, String serials) {
        // The serial string is split into a list, and the same list drives the delete, the new
        // links and the invoice refresh.
        List<String> serialNos = CommonUtils.getMultiValues(serials);
        String expenseId = (String) data.get("expense_id");
        String oldExpenseId = (String) data.get("old_expense_id");
        List<String> expenseIds = new ArrayList<>(2);
        expenseIds.add(expenseId);
        if (StringUtils.isNotEmpty(oldExpenseId)) {
            expenseIds.add(oldExpenseId);
        }
        // Removes these invoices' existing links to both the new and the previous expense first.
        // Saving again then does not duplicate rows, and moving to a new expense drops the old
        // link.
        deleteBySerialNoAndExpenseId(serialNos, expenseIds);
        List<DynamicObject> relations = new ArrayList<>(serialNos.size());
        for (String serialNo : serialNos) {
            DynamicObject relation = BusinessDataServiceHelper.newDynamicObject(RELATION);
            relation.set("expense_id", expenseId);
            relation.set("expense_num", data.get("expense_num"));
            relation.set("expense_type", ExpenseConstant.ENTER_EXPENSE_TYPE);
            relation.set("entityid", data.get("form_id"));
            relation.set("resource", ExpenseConstant.ENTER_EXPENSE_RESOURCE);
            relation.set("reimbursingid", expenseId);
            relation.set("serial_no", serialNo);
            // Every new link starts with status "30".
            relation.set("status", "30");
            relation.set("remark", data.get("remark"));
            Object createTime = data.get("create_time");
            // A create_time that is not a Date, such as a string, is replaced by the current time.
            relation.set("create_time", createTime instanceof Date ? createTime : new Date());
            JSONObject ext = new JSONObject();
            ext.put("creator_name", data.get("creator_name"));
            relation.set("ext_info", ext.toJSONString());
            relations.add(relation);
        }
        SaveServiceHelper.save(relations.toArray(new DynamicObject[0]));
        // The expense record is saved after the links, then ExpenseService refreshes the invoices'
        // main data for the same serial numbers.
        saveEnterExpense(data, expenseId);
        new ExpenseService().updateInvoiceMain(serialNos, null);
    }

    /**
     * 手工录入的报销单本身（rim_expense），维护页面按报销单 id 读回
     */
    private static void saveEnterExpense(Map<String, Object> data, String expenseId) {
        // Looked up by expense_id. Only a new record gets type, resource, entity and creation
        // time, while number, creator, remark and times are written every time.
        DynamicObject expense = BusinessDataServiceHelper.loadSingle("rim_expense", "id,expense_num,creator_name,remark,expense_time,update_time",
                new QFilter("expense_id", "=", expenseId).toArray());
        if (expense == null) {
            expense = BusinessDataServiceHelper.newDynamicObject("rim_expense");
            expense.set("expense_id", expenseId);
            expense.set("expense_type", ExpenseConstant.ENTER_EXPENSE_TYPE);
            expense.set("resource", ExpenseConstant.ENTER_EXPENSE_RESOURCE);
            expense.set("entityid", data.get("form_id"));
            expense.set("create_time", new Date());
        }
        expense.set("expense_num", data.get("expense_num"));
        expense.set("creator_name", data.get("creator_name"));
        expense.set("remark", data.get("remark"));
        Object expenseTime = data.get("create_time");
        // The form's create_time becomes expense_time, falling back to now when it is not a Date.
        expense.set("expense_time", expenseTime instanceof Date ? expenseTime : new Date());
        expense.set("update_time", new Date());
        SaveServiceHelper.save(new DynamicObject[]{expense});
    }

    /**
     * 连续添加：同一编号的报销单不可重复
     */
    public void updateEnterExpense(Map<String, Object> data, String serials) {
        // Looks for any link between these invoices and an expense with the same number, other
        // than the expense being edited. When there is no old id, every existing link counts.
        QFilter filter = new QFilter("expense_num", "=", data.get("expense_num")).and("serial_no", "in", CommonUtils.getMultiValues(serials))
                .and("expense_id", "!=", data.get("old_expense_id") == null ? "" : data.get("old_expense_id"));
        // A hit stops the save with a parameter error naming the expense number, before anything
        // is deleted or written.
        if (QueryServiceHelper.exists(RELATION, filter.toArray())) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), String.format(ResManager.loadKDString("报销单%s已关联该发票",
                    "ExpenseRelationService_0", "imc-rim-common"), data.get("expense_num")));
        }
        saveExpenseInfo(data, serials);
    }

    public void deleteBySerialNoAndExpenseId(List<String> serialNos, List<String> expenseIds) {
        QFilter filter = new QFilter("serial_no", "in", serialNos);
        // With no expense ids the filter keeps only the serial numbers, so every relation of those
        // invoices is deleted.
        if (expenseIds != null && !expenseIds.isEmpty()) {
            filter.and("expense_id", "in", expenseIds);
        }
        DeleteServiceHelper.delete(RELATION, filter.toArray());
    }

    /**
     * 强制改变发票在该报销单上的报销状态
     */
    public void batchUpdateStatus(List<String> serialNos, Integer status, String expenseId) {
        // Loaded as full objects so they can be saved back; serial numbers not linked to this
        // expense are untouched.
        DynamicObject[] relations = BusinessDataServiceHelper.load(RELATION, "id,status",
                new QFilter("serial_no", "in", serialNos).and("expense_id", "=", expenseId).toArray());
        for (DynamicObject relation : relations) {
            // The Integer status is stored as its string form, so 2 becomes "2".
            relation.set("status", String.valueOf(status));
        }
        SaveServiceHelper.save(relations);
    }

    /**
     * 单据编号还没有关联发票（未报销入收票云）时可编辑
     */
    public boolean canEdit(String expenseNum) {
        // A blank number is always editable; otherwise editing is allowed only while no relation
        // uses that number.
        return StringUtils.isEmpty(expenseNum) || !QueryServiceHelper.exists("rim_expense_relation", new QFilter("expense_num", "=", expenseNum).toArray());
    }

    /**
     * Returns query rows for reading only.
     */
    public DynamicObjectCollection findByFilter(String fields, QFilter filter) {
        return QueryServiceHelper.query(RELATION, fields, filter.toArray());
    }

    /**
     * Returns loaded entities that can be changed and saved, as batchUpdateStatus does.
     */
    public DynamicObject[] findByFilter2(String fields, QFilter filter) {
        return BusinessDataServiceHelper.load(RELATION, fields, filter.toArray());
    }

    public List<Map<String, Object>> querySerialNoByExpenseNum(String expenseNum) {
        // Wraps the single number in a list so that both lookups share one query.
        return querySerialNoByExpenseNums(java.util.Collections.singletonList(expenseNum));
    }

    public List<Map<String, Object>> querySerialNoByExpenseNums(List<String> expenseNums) {
        return DynamicObjectUtil.dynamicObjectColletction2ListMap(QueryServiceHelper.query(RELATION,
                "serial_no,expense_id,expense_num,status", new QFilter("expense_num", "in", expenseNums).toArray()));
    }

    public List<Map<String, Object>> queryExpenseRelationData(String expenseNum, String serialNo) {
        QFilter filter = new QFilter("serial_no", "=", serialNo);
        if (StringUtils.isNotBlank(expenseNum)) {
            // A comma list matches several numbers, so "A,B" matches A or B. A blank number
            // returns every relation of the serial number.
            filter.and("expense_num", "in", expenseNum.split(","));
        }
        return DynamicObjectUtil.dynamicObjectColletction2ListMap(QueryServiceHelper.query(RELATION,
                "serial_no,expense_id,expense_num,expense_type,entityid,resource,status,create_time", filter.toArray()));
    }

    /**
     * 报销单与发票关联的变更同步到发票云（status 1 为解除关联），失败只记日志
     */
    public void syncAwsExpense(String expenseId, String expenseNum, String status, String serialNo) {
        JSONObject param = new JSONObject();
        param.put("expenseId", expenseId);
        param.put("expenseNum", expenseNum);
        param.put("status", status);
        param.put("serialNo", serialNo);
        // Errors are logged as warnings and swallowed, so the caller's change stands even when the
        // cloud was not updated.
        try {
            AwsFpyService.newInstance().postAppJson("msg_expense_sync", null, param);
        } catch (RuntimeException e) {
            LOGGER.warn("syncAwsExpense " + expenseId + ": " + e.getMessage());
        }
    }
}
