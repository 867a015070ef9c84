/*
 * Fetches and applies the results of asynchronous deduction requests after a tax-bureau login. On
 * login failure it reports every listed batch as failed. Otherwise it loads the select logs whose
 * ids appear in the request's data entries, runs AsyncDeductHelper.handleAsyncLog on each, and
 * caches success and failure counts with a per-batch message through setOperationResult2Cache.
 */
package kd.imc.rim.formplugin.query.operate.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.AsyncDeductHelper;
import kd.imc.rim.common.invoice.deduction.AsyncDeductSelectService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.ViewUtil;
import kd.imc.rim.formplugin.query.operate.DeductionLoginOperateService;

public class GetAsyncResultLoginOperateService extends DeductionLoginOperateService {

    public GetAsyncResultLoginOperateService(String type, Long currentOrgId, AbstractFormPlugin plugin) {
        super(type, currentOrgId, plugin);
    }

    @Override
    public void afterLoginDoOperation(String dkType, String taxNo, JSONObject configObj, String failMsg) {
        JSONArray batchNoList = configObj.getJSONArray("data");
        JSONObject resultInfo = ResultContant.createSuccessJSONObject();
        StringBuilder message = new StringBuilder();
        // On login failure nothing is queried; four entries in data, for example, give successNum
        // 0 and failNum 4, with a message naming the tax number and the failure.
        if (StringUtils.isNotEmpty(failMsg)) {
            String msg = String.format(ResManager.loadKDString("税号[%1$s]%2$s:", "GetAsyncResultLoginOperateService_0", "imc-rim-formplugin", new Object[0]), taxNo, failMsg);
            resultInfo.put("message", msg);
            resultInfo.put("successNum", 0);
            resultInfo.put("failNum", batchNoList.size());
            setOperationResult2Cache(resultInfo);
        } else {
            List<Long> idList = new ArrayList<>(batchNoList.size());
            for (int i = 0; i < batchNoList.size(); i++) {
                JSONObject logConfig = batchNoList.getJSONObject(i);
                idList.add(logConfig.getLong("id"));
            }
            // 移除登录缓存
            CacheHelper.remove("e_down_login_" + taxNo);
            // 获取异步日志
            QFilter idFilter = new QFilter("id", "in", idList);
            // Logs are selected with an "id in" filter over the ids of the data entries.
            DynamicObject[] logs = AsyncDeductSelectService.getSelectLogObjects(new QFilter[]{idFilter});
            // When no log matches the ids, the method returns without caching any result.
            if (ObjectUtils.isEmpty(logs)) {
                return;
            }
            int successNum = 0;
            int failNum = 0;
            for (DynamicObject log : logs) {
                // A non-empty string from handleAsyncLog is that log's failure reason, and an
                // empty or null one counts as success; three logs with one reason, for example,
                // give successNum 2 and failNum 1.
                String result = AsyncDeductHelper.handleAsyncLog(log);
                if (StringUtils.isNotEmpty(result)) {
                    failNum++;
                    message.append(log.get("batch_no")).append("：").append(result).append(ViewUtil.LINE_SEPARATOR);
                } else {
                    successNum++;
                }
            }
            resultInfo.put("message", message.toString());
            resultInfo.put("successNum", successNum);
            resultInfo.put("failNum", failNum);
            setOperationResult2Cache(resultInfo);
        }
    }
}
