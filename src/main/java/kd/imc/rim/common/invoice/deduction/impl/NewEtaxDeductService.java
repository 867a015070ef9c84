/*
 * Implements the deduction channel by posting each operation as a named interface call through
 * AwsFpyService, on behalf of the org given at construction. Every request body is a copy of the
 * caller's parameters, tagged with the new-etax deduction type. Two calls do follow-up work: a
 * successful period change re-reads the tax period, and an asynchronous selection writes the
 * returned task number back into the caller's parameters. The three-argument login opens the login
 * dialog when the reply asks for a login and then returns a NEED_LOGIN error.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.ViewUtil;

/**
 * 新版电子税务局客户端通道：经发票云（按接口名称）访问税局
 */
public class NewEtaxDeductService implements DeductService {

    /**
     * The org on whose behalf every post is sent.
     */
    private final Long orgId;

    public NewEtaxDeductService(Long orgId) {
        this.orgId = orgId;
    }

    @Override
    public JSONObject login(String taxNo) {
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        return post("tax_login", param);
    }

    @Override
    public JSONObject queryTaxperiod(String taxNo) {
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        return post("tax_period_query", param);
    }

    @Override
    public JSONObject changeTaxperiod(JSONObject param) {
        JSONObject result = post("tax_period_change", param);
        if (ResultContant.isSuccess(result)) {
            // 属期已变更：缓存的税款所属期按税局重取
            getTaxPeriod(param.getString("taxNo"));
        }
        return result;
    }

    @Override
    public JSONObject getStatisticTable(JSONObject param) {
        return post("statistic_query", param);
    }

    @Override
    public JSONObject createStatisticTable(JSONObject param) {
        return post("statistic_create", param);
    }

    @Override
    public JSONObject cancelStatisticTable(JSONObject param) {
        return post("statistic_cancel", param);
    }

    @Override
    public JSONObject confirmStatisticTable(JSONObject param) {
        return post("statistic_confirm", param);
    }

    @Override
    public JSONObject gxInvoices(JSONObject param) {
        JSONObject result = post("invoice_select", param);
        JSONObject data = result == null ? null : result.getJSONObject("data");
        if (data != null && "1".equals(data.getString("asyncFlag"))) {
            // 异步勾选：税局的任务号随请求记入勾选日志，结果按它查询
            param.put("asyncTaskNo", data.getString("taskNo"));
        }
        return result;
    }

    @Override
    public JSONObject queryInvoices(JSONObject param) {
        return post("invoice_download", param);
    }

    @Override
    public JSONObject queryHistoryStatistics(String taxNo, String period) {
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        param.put("period", period);
        return post("statistic_history", param);
    }

    @Override
    public JSONObject login(String taxNo, String operationKey, AbstractFormPlugin plugin) {
        JSONObject result = login(taxNo);
        JSONObject data = result == null ? null : result.getJSONObject(ResultContant.DATA);
        // A successful login reply can still say the client needs a login, which the user then
        // completes in a dialog.
        if (ResultContant.isSuccess(result) && needOpenLoginPage(data)) {
            // The callback key is the operation key prefixed with loginAfter; for example,
            // operation key select gives loginAfterselect.
            showLoginPage(data, plugin, "loginAfter" + operationKey);
            return new JSONObject().fluentPut(ResultContant.ERRCODE, ErrorType.NEED_LOGIN.getCode())
                    .fluentPut(ResultContant.DESCRIPTION, ErrorType.NEED_LOGIN.getName());
        }
        return result;
    }

    @Override
    public JSONObject getDrawbackStatisticTable(JSONObject param) {
        return post("statistic_drawback_query", param);
    }

    @Override
    public JSONObject drawbackStatisticConfirm(JSONObject param) {
        return post("statistic_drawback_confirm", param);
    }

    private JSONObject post(String key, JSONObject param) {
        JSONObject body = new JSONObject();
        // The body is a new object, so the dkType tag is never added to the caller's parameters.
        body.putAll(param);
        body.put("dkType", DeductionConstant.DK_TYPE_NEW_ETAX);
        return AwsFpyService.newInstance().postAppJson(key, orgId, body);
    }

    /**
     * 客户端未登录（登录结果 needLogin）时要打开登录页
     */
    public boolean needOpenLoginPage(JSONObject data) {
        // getBoolean yields null when needLogin is absent, and null counts as no login needed.
        return data != null && Boolean.TRUE.equals(data.getBoolean("needLogin"));
    }

    /**
     * 打开电子税务局登录页（rim_etax_login），关闭时回到 callBackKey 的操作
     */
    public void showLoginPage(JSONObject data, AbstractFormPlugin plugin, String callBackKey) {
        ViewUtil.openDialog(plugin, ResManager.loadKDString("电子税务局登录", "NewEtaxDeductService_0", "imc-rim-common"),
                data, "rim_etax_login", callBackKey);
    }

    @Override
    public String getTaxPeriod() {
        // The period comes from the tax number mapped to this org, not from a tax number argument.
        return DeductionConstant.getSkssq(TenantUtils.getTaxNoByOrgId(orgId));
    }
}
