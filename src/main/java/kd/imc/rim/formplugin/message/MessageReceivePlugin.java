/*
 * Receives a message through a web API call, picks a handler from the message type and runs it on
 * the request data. Every outcome is an ApiResult whose success flag comes from its error code,
 * with only "0000" counting as success; handler exceptions and unknown types become error codes.
 */
package kd.imc.rim.formplugin.message;

import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.formplugin.message.service.AbstractMessageServie;

public class MessageReceivePlugin implements IBillWebApiPlugin {
    private static Log LOGGER = LogFactory.getLog(MessageReceivePlugin.class);

    public ApiResult doCustomService(Map<String, Object> params) {

        ApiResult result = new ApiResult();
        result.setSuccess(Boolean.TRUE);
        result.setErrorCode("0000");
        // Concatenating with an empty string turns a missing key into the text "null" rather than
        // a null reference.
        String msgType = params.get("messageType") + "";
        String msgId = params.get("messageId") + "";

        Object reqData = params.get("data");

        LOGGER.info("msgType:{}-{}", msgType, msgId);

        AbstractMessageServie service = AbstractMessageServie.newInstance(msgType);
        if (service != null) {
            try {
                ApiResult busiResult = service.doBusiness(reqData);
                // The handler's own flag is overwritten, so success holds only when its error code
                // is exactly "0000".
                busiResult.setSuccess("0000".equals(busiResult.getErrorCode()));
                return busiResult;
            } catch (MsgException e) {
                LOGGER.info("msgType:{}-{},", msgType, msgId, e);
                result.setErrorCode(e.getErrorCode());
                result.setMessage(e.getMessage());
            } catch (Exception e) {
                LOGGER.error(msgId + "-error", e);
                result.setErrorCode(ErrorType.FAIL.getCode());
                // The exception object itself is returned as the data, and no message is set.
                result.setData(e);
            }
        } else {
            result.setErrorCode(ErrorType.PARAM_ERROR.getCode());
            result.setMessage(ResManager.loadKDString("msgType参数错误", "MessageReceivePlugin_0", "imc-rim-formplugin", new Object[0]));
        }

        // Recomputed because each path reaching here may have replaced the initial "0000" code.
        result.setSuccess("0000".equals(result.getErrorCode()));
        return result;
    }
}
