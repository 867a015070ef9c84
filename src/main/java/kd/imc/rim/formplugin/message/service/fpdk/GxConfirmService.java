/*
 * Handles the statisticConfirm message. It validates asyncFlag and asks the DeductService to
 * confirm the statistic table. On success it updates the deduction state for synchronous calls
 * only and logs operation code "8" on a background thread. The reply is converted into an
 * ApiResult labelled with the confirm-statistic-table text.
 */
package kd.imc.rim.formplugin.message.service.fpdk;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductStatisticsService;
import kd.imc.rim.formplugin.message.service.RimApiHelper;

public class GxConfirmService extends AbstractFpdkService {

    public GxConfirmService(String type) {
        this.type = type;
    }

    @Override
    public ApiResult getResult(JSONObject reqObject) {
        String taxNo = reqObject.getString("taxNo");
        String asyncFlag = reqObject.getString("asyncFlag");
        checkValue(asyncFlag, "asyncFlag");
        DeductService deductService = getDeductService(taxNo, reqObject.getLong("orgId"));
        JSONObject returnJson = deductService.confirmStatisticTable(reqObject);
        if (ResultContant.isSuccess(returnJson)) {
            // Only a synchronous confirm sets the deduction state to "2" immediately. An
            // asynchronous confirm skips this update.
            if (!"1".equals(asyncFlag)) {
                DeductStatisticsService.updateDeduction(taxNo, "2");
            }
            String taskNo = getTaskNo(returnJson);
            String batchNo = getBatchNo(returnJson, taxNo);
            String tjbbStatus = getTjbbStatus(returnJson);
            // taskNo, batchNo and tjbbStatus are resolved before the task is submitted. The handle
            // status is "3" when asyncFlag is "1" and "1" otherwise.
            ThreadPools.executeOnceIncludeRequestContext("GxConfirmService.inserSelectLog", () -> DeductStatisticsService.inserSelectLogSync(taskNo, batchNo, taxNo, reqObject.getLong("orgId"), "8", DeductionConstant.getSkssq(taxNo),
                    getHandleStatus(asyncFlag), asyncFlag, returnJson, "3", tjbbStatus));
        }
        return RimApiHelper.convertApiResult(returnJson, ResManager.loadKDString("确认统计表", "GxConfirmService_0", "imc-rim-formplugin"));
    }
}
