/*
 * Deletes invoices by serial number through FpzsService. Success is the default result, and it is
 * overridden by the errcode and description that the service returns.
 */
package kd.imc.rim.formplugin.message.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.invoice.fpzs.FpzsService;
import kd.imc.rim.common.message.exception.MsgException;

import org.apache.commons.collections.CollectionUtils;

public class DeleteInvoiceService extends AbstractMessageServie {

    @Override
    public ApiResult doBusiness(Object reqObject) {
        // A null request throws a MsgException instead of returning a failed result, unlike the
        // empty-list case below.
        if (reqObject == null) {
            throw new MsgException(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        String jsonString = SerializationUtils.toJsonString(reqObject);
        JSONObject json = JSONObject.parseObject(jsonString);
        JSONArray serialNos = json.getJSONArray("serialNos");

        // A missing serialNos key and an empty array both give 0101.
        if (CollectionUtils.isEmpty(serialNos)) {
            return ApiResult.fail(ResManager.loadKDString("发票流水号不能为空", "DeleteInvoiceService_0", "imc-rim-formplugin"), "0101");
        }

        FpzsService service = new FpzsService();
        Map<String, Object> map = service.deleteInvoice(serialNos.toJavaList(String.class));
        ApiResult result = successResult();

        // When the service returns a map, its errcode and description replace the success code and
        // message; missing keys become null.
        if (map != null) {
            result.setErrorCode((String) map.get("errcode"));
            result.setMessage((String) map.get("description"));
        }
        return result;
    }
}
