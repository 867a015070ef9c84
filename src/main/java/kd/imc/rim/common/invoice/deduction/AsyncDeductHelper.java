/*
 * Fetches the tax bureau's result for one selection log by running the batch task on a one-element
 * list. It then reloads the log to read the status that task left, and turns that status into null
 * for success or a reason text.
 */
package kd.imc.rim.common.invoice.deduction;

import java.util.Collections;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 取一个异步勾选日志的税局结果
 */
public class AsyncDeductHelper {

    private AsyncDeductHelper() {
    }

    /**
     * 处理中的日志向税局取结果（同定时任务的 AsyncDeductServiceTask）；返回失败原因，成功为 null
     */
    public static String handleAsyncLog(DynamicObject log) {
        // Only a log in status 3 is sent to the bureau; any other status returns a message at
        // once.
        if (!"3".equals(log.getString("handle_status"))) {
            return ResManager.loadKDString("日志不是处理中状态", "AsyncDeductHelper_0", "imc-rim-common");
        }
        new AsyncDeductServiceTask(RequestContext.get(), Collections.singletonList(log)).call();
        // The task works on rows it loads itself by task number, not on the passed object, so the
        // log is reloaded by primary key to see the new handle_status.
        DynamicObject after = BusinessDataServiceHelper.loadSingle(log.getPkValue(), "rim_select_log");
        String status = after.getString("handle_status");
        if ("1".equals(status)) {
            return null;
        }
        // Status 3 after the call means the bureau has no result yet; any other status besides 1
        // returns the stored description.
        return "3".equals(status) ? ResManager.loadKDString("税局仍在处理中", "AsyncDeductHelper_1", "imc-rim-common")
                : after.getString("description");
    }
}
