/*
 * Shared helpers for the open API services: they resolve an organization, decrypt the request
 * payload, check required request fields and convert a map returned by a backend call into an
 * ApiResult. decryptData replaces the RequestVo payload in place, so code that reads
 * requestVo.getData() afterwards sees the decrypted text. Failures come back as ApiResult.fail
 * with PARAM_ERROR, except in decryptData, which throws a MsgException.
 */
package kd.imc.rim.formplugin.message.service;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.message.BusinessSystemService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.message.vo.RequestVo;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * @Description: api服务部分逻辑校验
 */
public class RimApiHelper {
	
	private static Log LOGGER = LogFactory.getLog(RimApiHelper.class);
	
    /**
     * 发票云api的组织获取：先取传入的id，再取传入的组织编码，再取传入的税号，没有取到则取默认的
     *
     */
    public static Long getOrgId(Object orgId, String orgNumber, String taxNo) {
    	// Three sources are tried in order: a positive id is used directly, then the org number or
    	// tax number lookup, then the current request context's org. E.g. orgId 0 with a lookup
    	// result of 0 ends at the context org.
    	Long org = BigDecimalUtil.transDecimal(orgId).longValue();
        if (org > 0) {
            return org;
        }
        org = TenantUtils.getOrgByNumberOrTaxNo(orgNumber, taxNo);
        if (org > 0) {
           return org;
        }
        return RequestContext.get().getOrgId();
    }

    /**
     * 检查原数据解密后返回
     *
     */
    public static DynamicObject decryptData(RequestVo requestVo, DynamicObject businessSys) {
    	 String businessData;
		// businessSys and mode 1 are passed to BusinessSystemService; any exception is logged and
		// rethrown as a PARAM_ERROR MsgException, so callers see one fixed message.
		try {
			// 填充解密后的数据
			businessData = BusinessSystemService.getDecryptData(businessSys, 1, requestVo.getData());
		} catch (Exception e) {
			LOGGER.error("openApi数据加解密失败", e);
			throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
			ResManager.loadKDString("数据解密失败，请核对数据加密方式", "RimApiHelper_0", "imc-rim-formplugin", new Object[0]));
		}
		// An empty decrypted string is treated the same as a decryption exception and gets the
		// same message.
		if (StringUtils.isEmpty(businessData)) {
			throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
			ResManager.loadKDString("数据解密失败，请核对数据加密方式", "RimApiHelper_0", "imc-rim-formplugin", new Object[0]));
		}
		// The request's data is overwritten in place, and the returned businessSys is the same
		// object that was passed in.
		requestVo.setData(businessData);
		return businessSys;
    } 

    /**
     * 校验请求校验基础数据校验
     *
     */
    public static ApiResult apiCommonCheckValid(RequestVo requestVo) {
		// Fields are checked in a fixed order and the first missing one decides the message; e.g.
		// a request lacking both interfaceCode and data reports only interfaceCode. Passing every
		// check returns success with empty data.
		if (null == requestVo) {
		    return ApiResult.fail(ResManager.loadKDString("传入参数无效，请核对!"
		    	, "RimApiHelper_1", "imc-rim-formplugin", new Object[0]), ErrorType.PARAM_ERROR.getCode());
		}
		if (StringUtils.isEmpty(requestVo.getInterfaceCode())) {
		    return ApiResult.fail(ResManager.loadKDString("接口参数interfaceCode未传入值"
		    	, "RimApiHelper_2", "imc-rim-formplugin", new Object[0]), ErrorType.PARAM_ERROR.getCode());
		}
		if (StringUtils.isEmpty(requestVo.getBusinessSystemCode())) {
		    return ApiResult.fail(ResManager.loadKDString("接口参数businessSystemCode未传入值"
		    	, "RimApiHelper_3", "imc-rim-formplugin", new Object[0]), ErrorType.PARAM_ERROR.getCode());
		}
		if (StringUtils.isEmpty(requestVo.getData())) {
		    return ApiResult.fail(ResManager.loadKDString("接口参数data未传入值"
		    	, "RimApiHelper_4", "imc-rim-formplugin", new Object[0]), ErrorType.PARAM_ERROR.getCode());
		}
		return ApiResult.success("");
    }
    
    /**
	 * <p>
	 * 结果转换
	 */
	public static ApiResult convertApiResult(Map<String,Object> result) {
		// Delegates with an empty name, so the empty-map failure message has nothing substituted
		// before its text.
		return convertApiResult(result,"");
	}
    /**
	 * <p>
	 * 结果转换
	 */
	public static ApiResult convertApiResult(Map<String,Object> result,String reqName) {
		// A null or empty map means the backend returned nothing usable; reqName fills the %s of
		// the localized message.
		if(ObjectUtils.isEmpty(result)) {
			return ApiResult.fail(String.format(ResManager.loadKDString("%s接口返回异常，请稍后再试。","RimApiHelper_5"
					, "imc-rim-formplugin", new Object[0]),reqName), ErrorType.PARAM_ERROR.getCode());
		}
		ApiResult apiResult = new ApiResult();
		apiResult.setErrorCode((String)result.get("errcode"));
		apiResult.setMessage((String)result.get("description"));
		if(null != (result.get("data"))) apiResult.setData(result.get("data"));
		// Success depends only on errcode equalling the SUCCESS code, whatever the description or
		// data hold; data is copied only when present.
		apiResult.setSuccess(ErrorType.SUCCESS.getCode().equals(apiResult.getErrorCode()));
		return apiResult;
	}
}
