/*
 * Declares the contract for fetching an asynchronous deduction task's result. It also provides
 * static helpers that implementations combine: queryTaskResult posts the task number to the remote
 * deduct_async_result endpoint for the given org. getLogs loads the matching local log rows, and
 * taskNotFound builds the parameter-error reply for a task with no log.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 异步抵扣请求的结果查询：按任务号向税局取结果（deduct_async_result），并更新本地日志
 */
public interface AsyncDeductQueryService {

    /**
     * @param req {taxNo, taskNo, orgId}
     * @return {errcode, description, data}
     */
    JSONObject queryAsyncResult(JSONObject req);

    /**
     * 税局保存的异步任务结果
     */
    static JSONObject queryTaskResult(String taskNo, Long orgId) {
        JSONObject param = new JSONObject();
        param.put("taskNo", taskNo);
        return AwsFpyService.newInstance().postAppJson("deduct_async_result", orgId, param);
    }

    /**
     * 任务号对应的日志，按日志实体查询（勾选日志也可按税局的任务号查）
     */
    static DynamicObject[] getLogs(String entity, JSONObject req) {
        String taskNo = req.getString("taskNo");
        // An empty task number returns an empty array without querying, so a missing task and a
        // task with no log look the same to the caller.
        if (StringUtils.isEmpty(taskNo)) {
            return new DynamicObject[0];
        }
        QFilter task = new QFilter("task_no", "=", taskNo);
        // For the selection log, the or-branch is attached inside the task filter, so the tax_no
        // filter still restricts both the task_no and the async_task_no match.
        if ("rim_select_log".equals(entity)) {
            // 勾选日志也可按税局的任务号查
            task.or("async_task_no", "=", taskNo);
        }
        // Rows come back ordered by id, with every field of the entity loaded.
        return BusinessDataServiceHelper.load(entity, MetadataUtil.getFields(entity), new QFilter[]{task, new QFilter("tax_no", "=", req.getString("taxNo"))}, "id");
    }

    static JSONObject taskNotFound(String taskNo) {
        return ResultContant.createJSONObject(ErrorType.PARAM_ERROR.getCode(), String.format(ResManager.loadKDString("任务[%s]不存在",
                "AsyncDeductQueryService_0", "imc-rim-common"), taskNo));
    }
}
