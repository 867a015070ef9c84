/*
 * Logs the given tax number in to the tax bureau through the deduction service that matches its
 * authorization type and the current organization. The service's JSON reply is converted into the
 * API result.
 */
package kd.imc.rim.formplugin.message.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.message.vo.RequestVo;
import kd.imc.rim.formplugin.message.service.OpenApiService;

/**
 * @Description 税局登录业务
 **/
public class TaxLoginServiceImpl implements OpenApiService {

    /**
     * 业务处理
     */
    @Override
    public ApiResult doBusiness(RequestVo requestVo) {

        JSONObject param = JSON.parseObject(requestVo.getData());
        // checkParam runs before taxNo is read and its authorization type looked up.
        checkParam(param);
        String taxNo = param.getString("taxNo");
        String authType = getAuthType(taxNo);
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(authType, Long.valueOf(RequestContext.get().getOrgId()));
        JSONObject result = deductService.login(taxNo);

        return convertApiResult(result, requestVo);
    }
}
