/*
 * Base for fpdk API endpoints: each subclass supplies a service type through getMagType, and
 * doCustomService creates that service, hands it the raw params without decryption, turns
 * MsgException or other exceptions into error codes, sets success from the code "0000" and writes
 * one async log entry.
 */
package kd.imc.rim.formplugin.message.fpdk;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.helper.ApiLogHelper;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.formplugin.message.service.fpdk.AbstractFpdkService;

public abstract class FpdkApiPlugin implements IBillWebApiPlugin {


    private static Log LOGGER = LogFactory.getLog(FpdkApiPlugin.class);

    public abstract String getMagType();

    /**
     * 对应 api-URI(/app/rim/fpdk)
     */
    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        ApiResult result = new ApiResult();
        long startTime = System.currentTimeMillis();
        result.setSuccess(true);
        result.setErrorCode("0000");
        AbstractFpdkService service = AbstractFpdkService.newInstance(getMagType());
        // An unknown type returns a failure at once, without a log entry.
        if(service == null){
            return ApiResult.fail(ResManager.loadKDString("获取实例异常", "FpdkApiPlugin_0", "imc-rim-formplugin", new Object[0]), ErrorType.PARAM_NULL.getCode());
        }
        try {
            // The service's result replaces the preset one, so the defaults set above matter only
            // if doBusiness throws.
            result = service.doBusiness(params);
        } catch (MsgException e) {
            result.setErrorCode(e.getErrorCode());
            result.setMessage(e.getMessage());
        } catch (Exception e) {
            // Other exceptions map to FAIL and put the exception object itself in the result data.
            LOGGER.error("FpdkApiPlugin-error", e);
            result.setErrorCode(ErrorType.FAIL.getCode());
            result.setData(e);
        }
        result.setSuccess("0000".equals(result.getErrorCode()));
        ApiLogHelper.asyncSaveLog(getMagType(), "/app/rim/fpdk", JSON.toJSONString(params), JSON.toJSONString(result), startTime);
        return result;
    }
}
