/*
 * Handles the statisticCreate message. operateType "2" queries the statistic table, "1" creates it
 * and "0" cancels it. For create and cancel, a successful result is logged on a background thread
 * with task and batch numbers taken from the result or generated.
 */
package kd.imc.rim.formplugin.message.service.fpdk;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductStatisticsService;
import kd.imc.rim.formplugin.message.service.RimApiHelper;

public class DktjbbService extends AbstractFpdkService {
    private static final String OPERATE_QUERY = "2";
    private static final String OPERATE_CREATE = "1";
    private static final String OPERATE_CANCEL = "0";

    public DktjbbService(String type) {
        this.type = type;
    }

    @Override
    public ApiResult getResult(JSONObject reqObject) {
        String taxNo = reqObject.getString("taxNo");
        String asyncFlag = reqObject.getString("asyncFlag");
        String operateType = reqObject.getString("operateType");
        if (StringUtils.isEmpty(operateType)) {
            return ApiResult.fail(ResManager.loadKDString("参数有误，operateType不能为空", "DktjbbService_0", "imc-rim-formplugin"), ErrorType.PARAM_ERROR.getCode());
        }
        // asyncFlag is ignored for queries. Because this check runs before the operateType branch,
        // an unknown operateType with a bad asyncFlag throws MsgException instead of returning the
        // operateType failure.
        if (!OPERATE_QUERY.equals(operateType)) {
            checkValue(asyncFlag, "asyncFlag");
        }
        boolean operateFlag = false;
        DeductService deductService = getDeductService(taxNo, reqObject.getLong("orgId"));
        JSONObject returnResult;
        if (OPERATE_QUERY.equals(operateType)) {
            returnResult = deductService.getStatisticTable(reqObject);
        } else if (OPERATE_CREATE.equals(operateType)) {
            operateFlag = true;
            returnResult = deductService.createStatisticTable(reqObject);
        } else if (OPERATE_CANCEL.equals(operateType)) {
            operateFlag = true;
            returnResult = deductService.cancelStatisticTable(reqObject);
            // Only a synchronous cancel restores the deduction state immediately. An asynchronous
            // cancel skips this update.
            if (!"1".equals(asyncFlag)) {
                if (ResultContant.isSuccess(returnResult)) {
                    //作废统计表,恢复待抵扣
                    DeductStatisticsService.updateDeduction(taxNo, "1");
                }
            }
        } else {
            return ApiResult.fail(ResManager.loadKDString("参数有误，operateType的可选值为0,1,2", "DktjbbService_1", "imc-rim-formplugin"), ErrorType.PARAM_ERROR.getCode());
        }
        // operateFlag is true only for create and cancel, so queries are never logged.
        if (operateFlag && ResultContant.isSuccess(returnResult)) {
            // 生成和作废统计日志
            String taskNo = getTaskNo(returnResult);
            String batchNo = getBatchNo(returnResult, taxNo);
            String tjbbStatus = getTjbbStatus(returnResult);
            // The log uses operation code "7" for create and "-7" for cancel. The handle status
            // comes from getHandleStatus, so asyncFlag "1" gives "3".
            ThreadPools.executeOnceIncludeRequestContext("DktjbbService.inserSelectLog", () -> DeductStatisticsService.inserSelectLogSync(taskNo, batchNo, taxNo, reqObject.getLong("orgId"), "1".equals(operateType) ? "7" : "-7", DeductionConstant.getSkssq(taxNo),
                    getHandleStatus(asyncFlag), asyncFlag, returnResult, "3", tjbbStatus));
        }
        return RimApiHelper.convertApiResult(returnResult);
    }
}
