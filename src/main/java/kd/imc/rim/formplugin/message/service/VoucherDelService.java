/*
 * Message service that deletes voucher data: after checking that vouchId is present it passes the
 * whole request to VoucherService.deleteVoucher and reports success.
 */
package kd.imc.rim.formplugin.message.service;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.expense.service.VoucherService;
import kd.imc.rim.common.message.exception.MsgException;

/**
 * 删除凭证：参数 {vouchId, resource, serialNoArray（为空时删除凭证的全部发票）}
 */
public class VoucherDelService extends AbstractMessageServie {

    @Override
    public ApiResult doBusiness(Object reqObject) {
        // A null request throws MsgException; an empty vouchId gives a fail result instead.
        if (reqObject == null) {
            throw new MsgException(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        JSONObject data = JSONObject.parseObject(SerializationUtils.toJsonString(reqObject));
        if (StringUtils.isEmpty(data.getString("vouchId"))) {
            return ApiResult.fail(ResManager.loadKDString("凭证id不能为空", "VoucherDelService_0", "imc-rim-formplugin"), ErrorType.PARAM_NULL.getCode());
        }
        // serialNoArray and resource are read by deleteVoucher, not checked here.
        new VoucherService().deleteVoucher(data);
        return successResult();
    }
}
