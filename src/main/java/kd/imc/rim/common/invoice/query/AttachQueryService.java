/*
 * Reads and maintains attachment records in rim_attach and their links in rim_attach_relation,
 * where relation_type 2 ties an attachment to a bill and 3 ties it to an invoice serial number.
 * Bill-side methods build their filters through billFilter. Invoice-side lookups for a bill first
 * collect the bill's invoice serial numbers from rim_expense_relation through billSerialNos.
 * Queries run in two steps: relations are read to collect attachment ids, then rim_attach is read
 * by those ids and shaped into JSON. Attachments a bill has not yet submitted can also be held in
 * the cache before they are linked.
 */
package kd.imc.rim.common.invoice.query;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.AttachConstant;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 附件（rim_attach）与其关联（rim_attach_relation：2 单据与附件，3 发票与附件）
 */
public class AttachQueryService {

    /**
     * 发票的附件：流水号 -> [{attachId, attachNo, attachName, attachType, attachUrl, remark}]
     */
    /**
     * 发票（流水号）关联的附件对象
     */
    public DynamicObject[] getAttachsByInvoiceSerialNo(String serialNo) {
        // Only invoice links (relation_type 3) for this serial number are read, which gives the
        // attachment ids to load.
        DynamicObjectCollection relations = QueryServiceHelper.query("rim_attach_relation", "attach_id",
                new QFilter("relation_id", "=", serialNo).and("relation_type", "=", "3").toArray());
        List<Object> ids = new java.util.ArrayList<>(relations.size());
        for (DynamicObject relation : relations) {
            ids.add(relation.get("attach_id"));
        }
        // With no links the method returns an empty array without a second query; otherwise it
        // loads full attachment objects with all fields.
        return ids.isEmpty() ? new DynamicObject[0]
                : BusinessDataServiceHelper.load("rim_attach", "*", new QFilter("id", "in", ids).toArray());
    }

    /**
     * 发票（流水号）关联的附件报文列表
     */
    public JSONArray getAttachsMapByInvoiceSerialNo(String serialNo) {
        // Delegates to the batch lookup with one serial number; a serial with no attachments has
        // no key in that result, hence the null check.
        JSONArray attachs = getAttachsByInvoiceSerialNo(java.util.Collections.singletonList(serialNo)).getJSONArray(serialNo);
        return attachs == null ? new JSONArray() : attachs;
    }

    public JSONObject getAttachsByInvoiceSerialNo(List<String> serialNos) {
        JSONObject result = new JSONObject();
        QFilter filter = new QFilter("relation_id", "in", serialNos).and("relation_type", "=", "3");
        // Maps each attachment id to every serial number linking it, so an attachment shared by
        // several invoices is read from rim_attach only once.
        Map<Long, List<String>> attachSerials = new HashMap<>(8);
        for (DynamicObject relation : QueryServiceHelper.query("rim_attach_relation", "attach_id,relation_id", filter.toArray())) {
            attachSerials.computeIfAbsent(relation.getLong("attach_id"), k -> new ArrayList<>(1)).add(relation.getString("relation_id"));
        }
        QFilter attachFilter = new QFilter("id", "in", attachSerials.keySet());
        for (DynamicObject attach : QueryServiceHelper.query("rim_attach", "id,attach_no,attach_name,attach_type,attach_url,remark", attachFilter.toArray())) {
            JSONObject json = new JSONObject();
            json.put("attachId", attach.getString("id"));
            json.put("attachNo", attach.getString("attach_no"));
            json.put("attachName", attach.getString("attach_name"));
            json.put("attachType", attach.getString("attach_type"));
            json.put("attachUrl", attach.getString("attach_url"));
            json.put("remark", attach.getString("remark"));
            // The same JSON object is added under each linked serial; e.g. attachment 7 linked to
            // serials A and B appears in both result arrays as one shared instance.
            for (String serialNo : attachSerials.get(attach.getLong("id"))) {
                JSONArray attachs = result.getJSONArray(serialNo);
                if (attachs == null) {
                    attachs = new JSONArray();
                    result.put(serialNo, attachs);
                }
                attachs.add(json);
            }
        }
        return result;
    }

    /**
     * 解除单据与附件的关联，单据发票的附件（queryFpzsAttach 一并列出）解除其与发票的关联
     *
     * @return 解除的关联数
     */
    public int deleteFpzsAttach(String billId, String entityId, String resource, List<String> attachIds) {
        // First removes the bill's own links (type 2) to the given attachments; entityId and
        // resource narrow the match only when they are not blank.
        int count = DeleteServiceHelper.delete("rim_attach_relation",
                billFilter(billId, entityId, resource).and("relation_type", "=", "2").and("attach_id", "in", attachIds).toArray());
        // Then removes the invoice links (type 3) of those attachments for every invoice serial
        // tied to the bill, so attachments listed through the bill's invoices are detached as
        // well; the return value is the sum of both delete counts.
        QFilter invoiceFilter = new QFilter("relation_id", "in", billSerialNos(billId, entityId, resource)).and("relation_type", "=", "3");
        return count + DeleteServiceHelper.delete("rim_attach_relation", invoiceFilter.and("attach_id", "in", attachIds).toArray());
    }

    /** 单据关联的发票流水号 */
    private static List<String> billSerialNos(String billId, String entityId, String resource) {
        List<String> serialNos = new ArrayList<>(8);
        for (DynamicObject relation : QueryServiceHelper.query("rim_expense_relation", "serial_no", billFilter(billId, entityId, resource).toArray())) {
            serialNos.add(relation.getString("serial_no"));
        }
        return serialNos;
    }

    private static final String ATTACH_FIELDS = "id,attach_no,attach_name,attach_type,attach_url,snapshot_url,icon_url,original_name,remark,create_time";

    /**
     * 单据关联的附件，withInvoiceAttach 时含单据发票关联的附件（serialNo 为发票流水号）
     *
     * @return [{attachId, attachName, remark, createTime, serialNo, attachType, snapshotUrl, attachIcon, attachUrl}]
     */
    public JSONArray queryFpzsAttach(String billId, String entityId, String resource, boolean withInvoiceAttach) {
        // Maps attachment id to the invoice serial it was reached through; bill-linked attachments
        // map to null, which becomes the serialNo field of the output.
        Map<Long, String> attachSerials = new HashMap<>(8);
        for (DynamicObject relation : findByFilter(billFilter(billId, entityId, resource).and("relation_type", "=", "2"))) {
            attachSerials.put(relation.getLong("attach_id"), null);
        }
        if (withInvoiceAttach) {
            for (DynamicObject relation : findByFilter(new QFilter("relation_id", "in", billSerialNos(billId, entityId, resource)).and("relation_type", "=", "3"))) {
                // putIfAbsent keeps null for an attachment that is also linked to the bill
                // directly, and keeps the first serial seen when one attachment belongs to several
                // invoices.
                attachSerials.putIfAbsent(relation.getLong("attach_id"), relation.getString("relation_id"));
            }
        }
        JSONArray result = new JSONArray();
        // Attachments are listed by create_time and capped at 500 rows.
        for (DynamicObject attach : queryByFilter(new QFilter("id", "in", attachSerials.keySet()), "create_time", 500)) {
            JSONObject json = new JSONObject();
            json.put("attachId", attach.getLong("id"));
            json.put("attachName", attach.getString("attach_name"));
            json.put("remark", attach.getString("remark"));
            json.put("createTime", DateUtils.format(attach.getDate("create_time"), DateUtils.YYYY_MM_DD_HH_MM_SS));
            json.put("serialNo", attachSerials.get(attach.getLong("id")));
            json.put("attachType", attach.getString("attach_type"));
            json.put("snapshotUrl", attach.getString("snapshot_url"));
            json.put("attachIcon", attach.getString("icon_url"));
            json.put("attachUrl", attach.getString("attach_url"));
            result.add(json);
        }
        return result;
    }

    /**
     * 单据关联上附件（attaches 的 attachId），已关联的不重复关联
     */
    public void addFpzsAttach(String billId, String entityId, String resource, JSONArray attaches) {
        if (StringUtils.isBlank(billId) || attaches == null) {
            return;
        }
        for (int i = 0; i < attaches.size(); i++) {
            Long attachId = attaches.getJSONObject(i).getLong("attachId");
            // Skips an attachment already linked to this bill; because each new link is saved
            // before the next check, an attachId repeated within attaches is linked once.
            if (!findByFilter(billFilter(billId, entityId, resource).and("relation_type", "=", "2").and("attach_id", "=", attachId)).isEmpty()) {
                continue;
            }
            DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("rim_attach_relation");
            relation.set("attach_id", attachId);
            relation.set("relation_type", "2");
            relation.set("relation_id", billId);
            // The bill id is written as both relation_id and expense_id, and billFilter matches on
            // expense_id.
            relation.set("expense_id", billId);
            relation.set("entityid", entityId);
            relation.set("resource", resource);
            SaveServiceHelper.save(new DynamicObject[] {relation});
        }
    }

    /**
     * 缓存单据待提交的附件（attaches 为 null 时清空），2 小时
     */
    public void cacheFpzsAttach(String billId, String entityId, String resource, JSONArray attaches) {
        // One cache entry per bill, entity and resource combination; 7200 gives the two hours
        // noted above.
        String key = "fpzs_attach:" + billId + ":" + entityId + ":" + resource;
        if (attaches == null) {
            CacheHelper.remove(key);
        } else {
            CacheHelper.put(key, attaches.toJSONString(), 7200);
        }
    }

    /**
     * 附件关联（rim_attach_relation）
     */
    public DynamicObjectCollection findByFilter(QFilter filter) {
        return QueryServiceHelper.query("rim_attach_relation", "attach_id,relation_id,relation_type,expense_id,entityid,resource", filter.toArray());
    }

    /**
     * 附件（rim_attach），按 orderBy 排序（可空）取前 limit 个
     */
    public DynamicObjectCollection queryByFilter(QFilter filter, String orderBy, int limit) {
        return QueryServiceHelper.query("rim_attach", ATTACH_FIELDS, filter.toArray(), orderBy, limit);
    }

    /**
     * 附件（rim_attach）对象，按 orderBy 排序
     */
    public DynamicObject[] loadByFilterOrderBy(QFilter filter, String orderBy) {
        return BusinessDataServiceHelper.load("rim_attach", ATTACH_FIELDS, filter.toArray(), orderBy);
    }

    /**
     * 附件的预览地址（文件服务路径）
     */
    public String getAttachUrl(DynamicObject attach) {
        return getAttachUrl(attach.getString("attach_type"), attach.getString("snapshot_url"), attach.getString("icon_url"), attach.getString("attach_url"));
    }

    /**
     * 附件的预览地址：图片（类型 2）为原文件，其余为快照，其次图标，再次类型的通用图标
     */
    public String getAttachUrl(String attachType, String snapshotUrl, String iconUrl, String attachUrl) {
        // Images (type 2) are shown as the file itself; other types fall back through snapshot,
        // then icon, then the type's generic icon from AttachConstant, e.g. type 1 with a blank
        // snapshot and a blank icon yields the generic icon.
        if ("2".equals(attachType)) {
            return attachUrl;
        }
        if (StringUtils.isNotBlank(snapshotUrl)) {
            return snapshotUrl;
        }
        return StringUtils.isNotBlank(iconUrl) ? iconUrl : AttachConstant.getAttachIconUrl(attachType);
    }

    /**
     * Always matches expense_id; entityId and resource are added only when they are not blank, so
     * blank values match links of any entity or resource.
     */
    private static QFilter billFilter(String billId, String entityId, String resource) {
        QFilter filter = new QFilter("expense_id", "=", billId);
        if (StringUtils.isNotBlank(entityId)) {
            filter.and("entityid", "=", entityId);
        }
        if (StringUtils.isNotBlank(resource)) {
            filter.and("resource", "=", resource);
        }
        return filter;
    }
}
