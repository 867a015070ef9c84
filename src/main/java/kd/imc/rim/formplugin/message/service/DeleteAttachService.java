/*
 * Message service that unlinks attachments from a bill: it checks the request, hands billId,
 * entityId, resource and the id list to AttachQueryService.deleteFpzsAttach and returns that
 * method's count as the result data.
 */
package kd.imc.rim.formplugin.message.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.invoice.query.AttachQueryService;
import kd.imc.rim.common.message.exception.MsgException;

import org.apache.commons.collections.CollectionUtils;

/**
 * 附件删除：解除单据与附件的关联，参数 {billId, entityId, resource, attachIds: [附件id]}
 */
public class DeleteAttachService extends AbstractMessageServie {

    @Override
    public ApiResult doBusiness(Object reqObject) {
        // A missing request throws MsgException, while missing fields come back as a fail result.
        if (reqObject == null) {
            throw new MsgException(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        // The JSON round trip turns any request object into a JSONObject readable by key.
        JSONObject data = JSONObject.parseObject(SerializationUtils.toJsonString(reqObject));
        String billId = data.getString("billId");
        JSONArray attachIds = data.getJSONArray("attachIds");
        // entityId and resource are not checked and may reach deleteFpzsAttach as null.
        if (StringUtils.isEmpty(billId) || CollectionUtils.isEmpty(attachIds)) {
            return ApiResult.fail(ResManager.loadKDString("单据ID和附件ID不能为空", "DeleteAttachService_0", "imc-rim-formplugin"), ErrorType.PARAM_NULL.getCode());
        }
        int count = new AttachQueryService().deleteFpzsAttach(billId, data.getString("entityId"), data.getString("resource"),
                attachIds.toJavaList(String.class));
        ApiResult result = successResult();
        result.setData(count);
        return result;
    }
}
