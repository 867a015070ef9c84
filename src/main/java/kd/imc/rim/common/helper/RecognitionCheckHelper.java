package kd.imc.rim.common.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 识别查验的附件处理
 */
public class RecognitionCheckHelper {

    /**
     * 销货清单发票：报文 attachIds 中的附件（销货清单）与发票（按代码、号码找流水号）关联
     */
    public void dealInvoiceAttachRelation(JSONObject invoice) {
        JSONArray attachIds = invoice.getJSONArray("attachIds");
        QFilter filter = new QFilter("invoice_no", "=", invoice.getString("invoiceNo"));
        if (StringUtils.isNotBlank(invoice.getString("invoiceCode"))) {
            filter.and("invoice_code", "=", invoice.getString("invoiceCode"));
        }
        DynamicObject main = QueryServiceHelper.queryOne("rim_invoice", "serial_no", filter.toArray());
        if (attachIds == null || main == null) {
            return;
        }
        for (int i = 0; i < attachIds.size(); i++) {
            QFilter relationFilter = new QFilter("attach_id", "=", attachIds.getLong(i)).and("relation_type", "=", "3")
                    .and("relation_id", "=", main.getString("serial_no"));
            if (!QueryServiceHelper.exists("rim_attach_relation", relationFilter.toArray())) {
                DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("rim_attach_relation");
                relation.set("attach_id", attachIds.getLong(i));
                relation.set("relation_type", "3");
                relation.set("relation_id", main.getString("serial_no"));
                SaveServiceHelper.save(new DynamicObject[] {relation});
            }
        }
    }
}
