/*
 * Logs a taxpayer into the tax bureau through a deduction service and returns that login response
 * as an ApiResult. The request must carry taxNo; the optional orgNumber is used together with
 * taxNo to find the organization, falling back to the request context's org. The service
 * implementation is chosen from a type derived from the tax number plus the resolved org.
 */
package kd.imc.rim.formplugin.message.service;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.message.constant.ErrorType;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * 
 * @Description 税局登录接口
 * 
 */
public class TaxLoginOpenService extends AbstractMessageServie {
	
	@Override
	public ApiResult doBusiness(Object reqObject) {
		
		// A null request body gives a null param here, which is reported as EMPTY_PARAM.
		JSONObject param = JSONObject.parseObject(SerializationUtils.toJsonString(reqObject));
		
		if (param == null) {
			return ApiResult.fail(ErrorType.EMPTY_PARAM.getName(),
					ErrorType.EMPTY_PARAM.getCode());
		}
		
		String taxNo = param.getString("taxNo");
		if (StringUtils.isEmpty(taxNo)) {
            return ApiResult.fail(ResManager.loadKDString("税号不能为空","TaxLoginOpenService_0", "imc-rim-formplugin", new Object[0]), ErrorType.EMPTY_PARAM.getCode());
        }
		
        String dkType = DeductionConstant.getDkType(taxNo);
        Long orgId = TenantUtils.getOrgByNumberOrTaxNo(param.getString("orgNumber"), taxNo);
        if (orgId <= 0) {
            // 未匹配到组织时取当前组织
            orgId = RequestContext.get().getOrgId();
        }
        param.put("orgId", orgId);
		DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType,orgId);
		
		// login returns a JSONObject, which convertApiResult reads as a Map: its errcode decides
		// success, and the localized label names the call if the map is empty.
		JSONObject loginResult = deductService.login(taxNo);
		
		return RimApiHelper.convertApiResult(loginResult, ResManager.loadKDString("税局登录","TaxLoginOpenService_1", "imc-rim-formplugin", new Object[0]));
	}


}
