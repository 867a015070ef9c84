/*
 * Syncs expense information for a batch: the request must be a JSON array of objects with clientId
 * and expenseId, each entry is synced on its own, and the result data maps each expenseId to its
 * synced count or to a localized failure text.
 */
package kd.imc.rim.formplugin.message.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.invoice.collector.InvoiceHisDataSyncService;

public class AwsSyncExpenseOpenService extends AbstractMessageServie {

    @Override
    public ApiResult doBusiness(Object reqObject) {

        ApiResult result = successResult();
        String json = SerializationUtils.toJsonString(reqObject);
        JSONArray array = JSONArray.parseArray(json);

        JSONObject resutJson = new JSONObject();
        for (int i = 0; i < array.size(); i++) {
            JSONObject exp = array.getJSONObject(i);
            // Failures are caught per entry, so one bad entry does not stop the rest and the
            // overall result stays successful; a repeated expenseId keeps only its last outcome.
            try {
                int count = InvoiceHisDataSyncService.syncExpenseInfo(null, exp.getString("clientId"), exp.getString("expenseId"), null);
                resutJson.put(exp.getString("expenseId"), count);
            } catch (Exception e) {
                resutJson.put(exp.getString("expenseId"), String.format(ResManager.loadKDString("失败:%1$s", "AwsSyncExpenseOpenService_0", "imc-rim-formplugin", new Object[0]), e.getMessage()));
            }
        }
        result.setData(resutJson);
        return result;
    }
}
