/*
 * Answers an open-API request for the historical statistics of one tax period. After checkParam, a
 * deduction service is built from taxNo's authorization type and the current organization, and
 * only then is taxPeriod checked. Unlike the range download, bad input is returned as a failed
 * ApiResult rather than thrown. The "yyyyMM" period is reformatted before queryHistoryStatistics
 * is called, so "202403" becomes "2024-03", and the service's JSON reply is converted into the API
 * result.
 */
package kd.imc.rim.formplugin.message.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.message.vo.RequestVo;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.formplugin.message.service.OpenApiService;

public class DownSelectedInvoiceServiceImpl implements OpenApiService {

    /**
     * 业务处理
     */
    @Override
    public ApiResult doBusiness(RequestVo requestVo) {

        JSONObject param = JSON.parseObject(requestVo.getData());
        checkParam(param);
        String taxNo = param.getString("taxNo");
        String authType = getAuthType(taxNo);
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(authType, Long.valueOf(RequestContext.get().getOrgId()));
        String taxPeriod = param.getString("taxPeriod");
        if(StringUtils.isEmpty(taxPeriod)){
            return ApiResult.fail(ResManager.loadKDString("查询属期不能为空","DownSelectedInvoiceServiceImpl_5", "imc-rim-formplugin", new Object[0]), ErrorType.PARAM_ERROR.getCode());
        }
        if (!DateUtils.matchyyyyMM(taxPeriod)) {
            return ApiResult.fail(String.format(ResManager.loadKDString("日期[%1$s]格式错误,正确格式为:%2$s","DownSelectedInvoiceServiceImpl_4", "imc-rim-formplugin", new Object[0]), taxPeriod, "yyyyMM"),
                    ErrorType.PARAM_ERROR.getCode());
        }
        Date date = null;
        try {
            // The format check above already passed, so this catch only covers parse failures,
            // returned with the parser's message.
            date = DateUtils.stringToDate(taxPeriod, "yyyyMM");
        } catch (Exception e) {
            return ApiResult.fail(e.getMessage(), ErrorType.PARAM_ERROR.getCode());
        }
        JSONObject result = deductService.queryHistoryStatistics(taxNo, DateUtils.format(date, "yyyy-MM"));

        return convertApiResult(result, requestVo);
    }
}
