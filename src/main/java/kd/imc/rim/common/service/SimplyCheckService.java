/*
 * Checks one invoice with the tax bureau through the cloud check_invoice interface and turns the
 * answer into a CheckResult. The request takes its fields from CheckParam, with the invoice type
 * translated to the cloud's type code, and taxNo as the requesting tax number.
 */
package kd.imc.rim.common.service;

import java.util.Arrays;

import com.alibaba.fastjson.JSONObject;

import kd.imc.rim.common.constant.CheckContant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 发票查验：经发票云（接口 check_invoice）到税局查验，成功时返回税局登记的发票
 */
public class SimplyCheckService {

    private SimplyCheckService() {
    }

    /**
     * @param orgId 发起查验的组织（取其发票云参数）
     * @param taxNo 发起查验的税号
     */
    public static CheckResult checkInvoice(CheckParam param, Long orgId, String taxNo) {
        JSONObject body = new JSONObject();
        body.put("invoiceCode", param.getInvoiceCode());
        body.put("invoiceNo", param.getInvoiceNo());
        body.put("invoiceType", InputInvoiceTypeEnum.getAwsType(param.getInvoiceType()));
        body.put("invoiceDate", param.getInvoiceDate());
        body.put("invoiceAmount", param.getInvoiceAmount());
        body.put("checkCode", param.getCheckCode());
        body.put("taxNo", taxNo);
        JSONObject result = AwsFpyService.newInstance().postAppJson("check_invoice", orgId, body);
        String errcode = result.getString(ResultContant.ERRCODE);
        String description = result.getString(ResultContant.DESCRIPTION);
        // 查验接口之外的失败（参数未配置、网络、鉴权）统一为查验失败
        if (!Arrays.asList(CheckContant.SUCCESS, CheckContant.PARAM_LACK, CheckContant.NOT_MATCH, CheckContant.NOT_FOUND).contains(errcode)) {
            errcode = CheckContant.FAIL;
        }
        // An empty description is replaced by the standard text for the final code; data is passed
        // on as returned and can be null on failure.
        return new CheckResult(errcode, StringUtils.isEmpty(description) ? CheckContant.getCheckResultDesc(errcode) : description,
                result.getJSONObject(ResultContant.DATA));
    }
}
