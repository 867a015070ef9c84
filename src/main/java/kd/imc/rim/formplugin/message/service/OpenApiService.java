/*
 * Contract for open-API handlers that take a RequestVo, with default helpers. checkParam rejects a
 * request that lacks parameters or a tax number, getAuthType picks the deduction type, and
 * convertApiResult turns a downstream JSON reply into an ApiResult.
 */
package kd.imc.rim.formplugin.message.service;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.message.constant.OpenApiInterfaceCodeEnum;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.message.vo.RequestVo;
import kd.imc.rim.common.utils.RimConfigUtils;

public interface OpenApiService {

    ApiResult doBusiness(RequestVo requestVo);

    /**
     * Throws MsgException with the PARAM_ERROR code when the object is empty or taxNo is blank,
     * and returns normally otherwise.
     */
    default void checkParam(JSONObject param) {
        if (ObjectUtils.isEmpty(param)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("参数为空","OpenApiService_0","imc-rim-formplugin"));
        }
        if (StringUtils.isEmpty(param.getString("taxNo"))) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("税号不能为空","OpenApiService_1","imc-rim-formplugin"));
        }
    }

    /**
     * Returns "4" unless the rim_deduction flag is "1"; in that case the type comes from the tax
     * number.
     */
    default String getAuthType(String taxNo) {
        String flag = RimConfigUtils.getConfig("rim_deduction", "is_not_only_rpa");
        String dkType = "4";
        if ("1".equals(flag)) {
            // 兼容仅rpa
            dkType = DeductionConstant.getDkType(taxNo);
        }
        return dkType;
    }

    default ApiResult convertApiResult(JSONObject resultJson, RequestVo requestVo) {
        // An empty reply becomes a failure naming the interface found from the request's interface
        // code, or "unknown interface" text when the code matches none.
        if (ObjectUtils.isEmpty(resultJson)) {
            OpenApiInterfaceCodeEnum interfaceEnum =
                    OpenApiInterfaceCodeEnum.getInterfaceByCode(requestVo.getInterfaceCode());
            return ApiResult.fail(String.format(ResManager.loadKDString("接口[%s]返回异常，请稍后再试。","OpenApiService_2","imc-rim-formplugin"),
                            interfaceEnum != null ? interfaceEnum.getDesc() 
                                : ResManager.loadKDString("未知接口","OpenApiService_3","imc-rim-formplugin")),
                    ErrorType.PARAM_ERROR.getCode());
        }
        // Starts from a success result and replaces it with a failure carrying the reply's
        // description and errcode when ResultContant judges the reply unsuccessful.
        ApiResult apiResult = ApiResult.success("");
        apiResult.setErrorCode(ErrorType.SUCCESS.getCode());
        apiResult.setMessage(ErrorType.SUCCESS.getName());
        if (!ResultContant.isSuccess(resultJson)) {
            apiResult = ApiResult.fail(resultJson.getString("description"), resultJson.getString("errcode"));
        }
        // Non-empty data is copied onto the result whether it succeeded or failed.
        if (!ObjectUtils.isEmpty(resultJson.get("data"))) {
            apiResult.setData(resultJson.get("data"));
        }
        // The success flag ends up true only when the final error code equals the SUCCESS code,
        // whichever branch built the result.
        apiResult.setSuccess(ErrorType.SUCCESS.getCode().equals(apiResult.getErrorCode()));
        return apiResult;
    }

}
