/*
 * Serves the deduction web API: it validates the incoming map, resolves a service from the
 * request's interface code, decrypts the request data with the caller's business-system settings,
 * runs the service and passes non-blank response data back through the business system before
 * returning. The request map is reshaped into a RequestVo by a JSON round trip, and success is
 * decided only by the error code. After the common check, each path writes an async API log entry,
 * and the isSaveLog flag keeps the normal path from logging a second time at the end.
 */
package kd.imc.rim.formplugin.message.fpdk;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.helper.ApiLogHelper;
import kd.imc.rim.common.message.BusinessSystemService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.message.vo.RequestVo;
import kd.imc.rim.formplugin.message.service.RimApiHelper;
import kd.imc.rim.formplugin.message.service.fpdk.AbstractFpdkService;

public class DeductReceivePlugin implements IBillWebApiPlugin {

    private static Log LOGGER = LogFactory.getLog(DeductReceivePlugin.class);

    /**
     * 对应 api-URI(/app/rim/deduction)
     */
    @Override
    public ApiResult doCustomService(Map<String, Object> params) {

        // Empty or null params fail with PARAM_NULL at once and, unlike later failures, leave no
        // log entry.
        if (ObjectUtils.isEmpty(params)) {
            return ApiResult.fail(ErrorType.PARAM_NULL.getName(), ErrorType.PARAM_NULL.getCode());
        }
        LOGGER.info("rim-deductApi原始传入参数{}", JSON.toJSONString(params));
        RequestVo requestVo = JSON.parseObject(JSON.toJSONString(params), RequestVo.class);
        //通用校验
        ApiResult apiResult = RimApiHelper.apiCommonCheckValid(requestVo);

        String interfaceCode = requestVo.getInterfaceCode();

        // Taken after parsing and the common check, so logged durations do not include them.
        long startTime = System.currentTimeMillis();
        if (!apiResult.getSuccess()) {
            ApiLogHelper.asyncSaveLog(interfaceCode, "/app/rim/deduction", JSON.toJSONString(requestVo), JSON.toJSONString(apiResult), startTime);
            return apiResult;
        }
        DynamicObject businessSys = null;
        ApiResult result = new ApiResult();
        AbstractFpdkService service = AbstractFpdkService.newInstance(interfaceCode);
        // Set only after the success path has logged, so the final log call covers the
        // MsgException, other-exception and unknown-code paths.
        boolean isSaveLog = false;
        if (null != service) {
            try {
                businessSys = BusinessSystemService.getBusinessSystemByCode(requestVo.getBusinessSystemCode());

                RimApiHelper.decryptData(requestVo, businessSys);
                LOGGER.info("rim-deductApi传入参数(解密后):{}", JSON.toJSONString(requestVo));

                JSONObject param = JSON.parseObject(requestVo.getData());
                result = service.doBusiness(param);
                // Logs the service result before its data is transformed below.
                ApiLogHelper.asyncSaveLog(interfaceCode, "/app/rim/deduction", JSON.toJSONString(requestVo), JSON.toJSONString(result), startTime);

                // Data that is null or prints as blank is returned unchanged; otherwise it is
                // serialized with fastjson's circular-reference markers turned off, so repeated
                // objects are written in full rather than as $ref links.
                if (null != result.getData() && StringUtils.isNotBlank(result.getData().toString())) {
                    String dataStr = JSON.toJSONString(result.getData(), SerializerFeature.DisableCircularReferenceDetect);
                    result.setData(BusinessSystemService.getDecryptData(businessSys, 0, dataStr));
                }
                isSaveLog = true;
            } catch (MsgException e) {
                LOGGER.info("interfaceCode:{}-{},", interfaceCode, requestVo.getRequestId(), e);
                result.setErrorCode(e.getErrorCode());
                result.setMessage(e.getMessage());
            } catch (Exception e) {
                LOGGER.error(interfaceCode + "-error", e);
                result.setErrorCode(ErrorType.FAIL.getCode());
                result.setData(e);
            }
        } else {
            result.setErrorCode(ErrorType.PARAM_ERROR.getCode());
            result.setMessage(String.format(ResManager.loadKDString("未知的请求接口[%s]", "DeductReceivePlugin_0", "imc-rim-formplugin", new Object[0]), requestVo.getInterfaceCode()));
        }
        // Success follows the error code alone: "0000" gives true, and any other code or null
        // gives false.
        result.setSuccess("0000".equals(result.getErrorCode())); //非0000都视为失败
        if (!isSaveLog) {
            ApiLogHelper.asyncSaveLog(interfaceCode, "/app/rim/deduction", JSON.toJSONString(requestVo), JSON.toJSONString(result), startTime);
        }
        return result;
    }
}
