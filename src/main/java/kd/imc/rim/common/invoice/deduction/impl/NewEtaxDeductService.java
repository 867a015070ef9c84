package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONObject;

import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.utils.AwsFpyService;

/**
 * 新版电子税务局客户端通道：经发票云（接口 tax_login）登录税局
 */
public class NewEtaxDeductService implements DeductService {

    private final Long orgId;

    public NewEtaxDeductService(Long orgId) {
        this.orgId = orgId;
    }

    @Override
    public JSONObject login(String taxNo) {
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        param.put("dkType", DeductionConstant.DK_TYPE_NEW_ETAX);
        return AwsFpyService.newInstance().postAppJson("tax_login", orgId, param);
    }
}
