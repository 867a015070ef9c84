/*
 * Handles the taxperiodChange message. It validates taxPeriod and status, passes the whole request
 * to the DeductService chosen for the tax number and org, and converts the JSON reply into an
 * ApiResult.
 */
package kd.imc.rim.formplugin.message.service.fpdk;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.formplugin.message.service.RimApiHelper;

public class ChangeTaxperiodService extends AbstractFpdkService {

    public ChangeTaxperiodService(String type) {
        this.type = type;
    }

    @Override
    public ApiResult getResult(JSONObject reqObject) {
        // Validation throws MsgException before any service is looked up or called.
        checkParam(reqObject);
        String taxNo = reqObject.getString("taxNo");
        DeductService deductService = getDeductService(taxNo, reqObject.getLong("orgId"));
        JSONObject resultData = deductService.changeTaxperiod(reqObject);
        return RimApiHelper.convertApiResult(resultData);
    }

    private void checkParam(JSONObject reqObject) {
        //非空校验
        String taxPeriodStr = reqObject.getString("taxPeriod");
        if (StringUtils.isEmpty(taxPeriodStr)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), ResManager.loadKDString("变更后的属期不允许为空", "ChangeTaxperiodService_7", "imc-rim-formplugin"));
        }
        if (!DateUtils.matchyyyyMM(taxPeriodStr)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), String.format(ResManager.loadKDString("日期[%1$s]格式错误,正确格式为:%2$s", "ChangeTaxperiodService_6", "imc-rim-formplugin"), taxPeriodStr, "yyyyMM"));
        }
        String status = reqObject.getString("status");
        if (StringUtils.isEmpty(status)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), ResManager.loadKDString("status不允许为空", "ChangeTaxperiodService_8", "imc-rim-formplugin"));
        }
        //值范围校验
        checkValue(status, "status", new String[]{"1", "2"});
    }

}
