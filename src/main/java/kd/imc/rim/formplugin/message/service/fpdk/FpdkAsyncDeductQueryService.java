/*
 * Serves the five async result-query message types, with one instance per type. The type given to
 * the constructor picks the AsyncDeductQueryService implementation, which receives the whole
 * request, and the reply is converted into an ApiResult.
 */
package kd.imc.rim.formplugin.message.service.fpdk;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.invoice.deduction.AsyncDeductQueryService;
import kd.imc.rim.formplugin.message.service.RimApiHelper;

public class FpdkAsyncDeductQueryService extends AbstractFpdkService {

    public FpdkAsyncDeductQueryService(String type) {
        this.type = type;
    }

    @Override
    public ApiResult getResult(JSONObject reqJson) {
        AsyncDeductQueryService queryService = this.getAsyncDeductQueryService(type);
        // Null means the type has no query implementation. This is reported as a failure with the
        // PARAM_NULL code rather than thrown.
        if (queryService == null) {
            return ApiResult.fail(ResManager.loadKDString("interfaceCode错误", "FpdkAsyncDeductQueryService_0", "imc-rim-formplugin"), ErrorType.PARAM_NULL.getCode());
        } else {
            return RimApiHelper.convertApiResult(queryService.queryAsyncResult(reqJson));
        }

    }
}
