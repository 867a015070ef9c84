/*
 * Handles a custom web API call in these steps: bind the params to a RequestVo, run the common
 * checks, map the interface code to an implementation class name, decrypt the request with the
 * calling business system's settings, then create that class by reflection and run doBusiness.
 * Result data that is present and not blank passes through getDecryptData with mode 0 before it is
 * returned. A MsgException keeps its own message and code, while any other exception is logged and
 * returned with the PARAM_ERROR code.
 */
package kd.imc.rim.formplugin.message;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.message.BusinessSystemService;
import kd.imc.rim.common.message.constant.OpenApiInterfaceCodeEnum;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.message.vo.RequestVo;
import kd.imc.rim.formplugin.message.service.OpenApiService;
import kd.imc.rim.formplugin.message.service.RimApiHelper;

/**
 * 外部api接口插件入口
 */
public class OpenApiPlugin implements IBillWebApiPlugin {

    private static Log LOGGER = LogFactory.getLog(OpenApiPlugin.class);

    public ApiResult doCustomService(Map<String, Object> params) {

        if (null == params) {
            return ApiResult.fail(ResManager.loadKDString("传入参数无效，请核对!", "OpenApiPlugin_0", "imc-rim-formplugin", new Object[0]), ErrorType.PARAM_ERROR.getCode());
        }
        LOGGER.info("rim-openApi原始传入参数{}", JSON.toJSONString(params));
        // A JSON round trip binds the loose parameter map to the fields of RequestVo.
        RequestVo requestVo = JSON.parseObject(JSON.toJSONString(params), RequestVo.class);


        ApiResult apiResult = RimApiHelper.apiCommonCheckValid(requestVo);
        // A failed common check is returned unchanged, before any lookup or decryption.
        if (!apiResult.getSuccess()) {
            return apiResult;
        }
        OpenApiInterfaceCodeEnum apiCode = OpenApiInterfaceCodeEnum.getInterfaceByCode(requestVo.getInterfaceCode());
        // An unknown interface code, or an enum entry with a blank impl, falls through to the
        // unsupported-interface reply.
        if (null != apiCode && !StringUtils.isEmpty(apiCode.getImpl())) {
            DynamicObject businessSys = null;
            try {
                //解密数据 内部接口解密外部接口加密  内部接口加密 外部接口解密
                businessSys = BusinessSystemService.getBusinessSystemByCode(requestVo.getBusinessSystemCode());
                // Decryption changes requestVo in place, so it has to happen before the log line
                // and before doBusiness, which both read the decrypted content.
                RimApiHelper.decryptData(requestVo, businessSys);
                LOGGER.info("rim-openApi传入参数(解密后):{}", JSON.toJSONString(requestVo));
                // impl must name a class that implements OpenApiService and has a public
                // no-argument constructor; otherwise the reflection error lands in the generic
                // catch.
                Class<OpenApiService> clazz = (Class<OpenApiService>) Class.forName(apiCode.getImpl());
                OpenApiService openApiService = clazz.newInstance();
                ApiResult result = openApiService.doBusiness(requestVo);
                // Only non-blank data is transformed, and it is passed as its toString form, so
                // the data that is set back comes from that string.
                if (null != result.getData() && StringUtils.isNotBlank(result.getData().toString())) {
                    result.setData(BusinessSystemService.getDecryptData(businessSys,0, result.getData().toString()));
                }
                return result;

            } catch (MsgException e) {
                return ApiResult.fail(e.getErrorMsg(), e.getErrorCode());
            } catch (Exception e) {
                LOGGER.error("rim-openApi系统异常", e);
                String errorMsg = e.getMessage();
                // An exception with an empty message is replaced by a localized busy message.
                return ApiResult.fail(StringUtils.isEmpty(errorMsg) ? ResManager.loadKDString("系统忙，请稍后重试!", "OpenApiPlugin_2", "imc-rim-formplugin", new Object[0]) : errorMsg, ErrorType.PARAM_ERROR.getCode());
            }
        } else {
            return ApiResult.fail(String.format(ResManager.loadKDString("不支持的接口[%s]", "OpenApiPlugin_1", "imc-rim-formplugin", new Object[0]), requestVo.getInterfaceCode()), ErrorType.PARAM_ERROR.getCode());
        }
    }
}
