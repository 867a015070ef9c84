package kd.imc.rim.common.invoice.deduction;

import java.util.Date;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ResultContant;

/**
 * 抵扣统计表：统计表确认与作废后的发票状态，统计表操作日志（rim_select_log）
 */
public class DeductStatisticsService {

    private DeductStatisticsService() {
    }

    /**
     * 确认统计表（authenticateFlag 2）：税号已勾选的发票记为已认证；作废（1）：当期已认证的发票恢复为已勾选（待抵扣）
     */
    public static int updateDeduction(String taxNo, String authenticateFlag) {
        QFilter filter = new QFilter("buyer_tax_no", "=", taxNo);
        if ("2".equals(authenticateFlag)) {
            filter.and("authenticate_flag", "=", "1");
        } else {
            filter.and("authenticate_flag", "=", "2").and("tax_period", "=", DeductionConstant.getSkssq(taxNo));
        }
        DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice", "authenticate_flag,authenticate_time", filter.toArray());
        for (DynamicObject invoice : invoices) {
            invoice.set("authenticate_flag", authenticateFlag);
            invoice.set("authenticate_time", "2".equals(authenticateFlag) ? new Date() : null);
        }
        SaveServiceHelper.save(invoices);
        return invoices.length;
    }

    /**
     * 统计表操作日志：operateType 7 生成、-7 作废、8 确认；handleStatus 1 完成、2 失败、3 处理中（异步）
     */
    public static long inserSelectLogSync(String taskNo, String batchNo, String taxNo, Long orgId, String operateType, String skssq,
                                          String handleStatus, String asyncFlag, JSONObject result, String selectType, String tjbbStatus) {
        JSONObject logParam = new JSONObject();
        logParam.put("taskNo", taskNo);
        logParam.put("batchNo", batchNo);
        logParam.put("taxNo", taxNo);
        logParam.put("orgId", orgId);
        logParam.put("operateType", operateType);
        logParam.put("taxPeriod", skssq);
        logParam.put("handleStatus", handleStatus);
        logParam.put("asyncFlag", asyncFlag);
        logParam.put("selectType", selectType);
        logParam.put("description", result == null ? null : result.getString(ResultContant.DESCRIPTION));
        long id = SelectAccountService.saveSelectLogAndAccount(logParam, null);
        DynamicObject log = BusinessDataServiceHelper.loadSingle(id, "rim_select_log");
        log.set("statistics_status", tjbbStatus);
        log.set("result_json_tag", result == null ? null : result.toJSONString());
        SaveServiceHelper.save(new DynamicObject[]{log});
        return id;
    }
}
