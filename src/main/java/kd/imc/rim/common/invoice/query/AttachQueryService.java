package kd.imc.rim.common.invoice.query;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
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
    public JSONObject getAttachsByInvoiceSerialNo(List<String> serialNos) {
        JSONObject result = new JSONObject();
        QFilter filter = new QFilter("relation_id", "in", serialNos).and("relation_type", "=", "3");
        Map<Long, String> attachSerials = new HashMap<>(8);
        for (DynamicObject relation : QueryServiceHelper.query("rim_attach_relation", "attach_id,relation_id", filter.toArray())) {
            attachSerials.put(relation.getLong("attach_id"), relation.getString("relation_id"));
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
            String serialNo = attachSerials.get(attach.getLong("id"));
            JSONArray attachs = result.getJSONArray(serialNo);
            if (attachs == null) {
                attachs = new JSONArray();
                result.put(serialNo, attachs);
            }
            attachs.add(json);
        }
        return result;
    }

    /**
     * 解除单据与附件的关联
     *
     * @return 解除的关联数
     */
    public int deleteFpzsAttach(String billId, String entityId, String resource, List<String> attachIds) {
        QFilter filter = new QFilter("expense_id", "=", billId).and("relation_type", "=", "2").and("attach_id", "in", attachIds);
        if (StringUtils.isNotBlank(entityId)) {
            filter.and("entityid", "=", entityId);
        }
        if (StringUtils.isNotBlank(resource)) {
            filter.and("resource", "=", resource);
        }
        return DeleteServiceHelper.delete("rim_attach_relation", filter.toArray());
    }
}
