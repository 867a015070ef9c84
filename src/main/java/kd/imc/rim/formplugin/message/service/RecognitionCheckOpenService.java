/*
 * Passes the request, converted to JSON, to RecognitionCheckAPIService and returns its JSONArray
 * as the data of a success result.
 */
package kd.imc.rim.formplugin.message.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.service.RecognitionCheckAPIService;

/**
 * @description 识别查验开放接口
 */
public class RecognitionCheckOpenService extends AbstractMessageServie {
	private static Log logger = LogFactory.getLog(RecognitionCheckOpenService.class);



	@Override
	public ApiResult doBusiness(Object reqObject) {
		System.currentTimeMillis();
		JSONObject data = JSONObject.parseObject(SerializationUtils.toJsonString(reqObject));
		ApiResult result = null;
		try{
			JSONArray execute = RecognitionCheckAPIService.getInstance().execute(data);
			result = successResult();
			result.setData(execute);
		}catch(MsgException e){
			result = ApiResult.fail(e.getMessage(),e.getErrorCode());
			result.setData(new JSONArray());
		}catch(Exception e){
			result = ApiResult.fail(e.getMessage(),"9999");
			result.setData(new JSONArray());
		}
		return result;
	}
}
