/*
 * Syncs expense information by invoice serial numbers: it reads clientId and the serialNos array
 * from the JSON request, passes them with no expense id, and returns the synced count as data;
 * exceptions are not caught here.
 */
package kd.imc.rim.formplugin.message.service;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.invoice.collector.InvoiceHisDataSyncService;

public class AwsSyncSerialOpenService extends AbstractMessageServie {

    @Override
    public ApiResult doBusiness(Object reqObject) {

        ApiResult result = successResult();
        String json = SerializationUtils.toJsonString(reqObject);
        JSONObject jsonObj = JSONObject.parseObject(json);
        int count = InvoiceHisDataSyncService.syncExpenseInfo(null, jsonObj.getString("clientId"),
                null, jsonObj.getJSONArray("serialNos"));
        result.setData(count);
        return result;
    }
}
