package kd.imc.rim.common.invoice.fpzs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 业务单据的关联信息：单据（rim_expense）、封面（rim_cover_relation -> rim_cover）、附件（rim_attach_relation -> rim_attach）
 */
public class ExpenseRelationService {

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
        and(coverFilter, "expense_type", entityId);
        and(coverFilter, "resource", resource);
        List<Long> coverIds = new ArrayList<>(2);
        for (DynamicObject relation : QueryServiceHelper.query("rim_cover_relation", "cover_id", coverFilter.toArray())) {
            coverIds.add(relation.getLong("cover_id"));
        }
        JSONArray covers = new JSONArray();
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
        QFilter attachFilter = new QFilter("expense_id", "=", billId).and("relation_type", "=", "2");
        and(attachFilter, "entityid", entityId);
        and(attachFilter, "resource", resource);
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
}
