/*
 * Handles the taxperiodQuery message. It finds the DeductService for the request's tax number and
 * org, passes only the tax number to queryTaxperiod (other request fields are ignored) and
 * converts the JSON reply into an ApiResult.
 */
package kd.imc.rim.formplugin.message.service.fpdk;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.formplugin.message.service.RimApiHelper;

public class DqtjcxService extends AbstractFpdkService {

    public DqtjcxService(String type) {
        this.type = type;
    }

    @Override
    public ApiResult getResult(JSONObject reqObject) {
        String taxNo = reqObject.getString("taxNo");
        DeductService deductService = getDeductService(taxNo, reqObject.getLong("orgId"));
        JSONObject resultData = deductService.queryTaxperiod(taxNo);
        return RimApiHelper.convertApiResult(resultData);
    }


}
