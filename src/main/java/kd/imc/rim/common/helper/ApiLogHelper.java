/*
 * Writes one rim_api_log row per open API call, handing the save to ThreadPools instead of saving
 * on the caller's thread.
 */
package kd.imc.rim.common.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * 开放接口调用日志（rim_api_log）
 */
public class ApiLogHelper {

    private ApiLogHelper() {
    }

    public static void asyncSaveLog(String interfaceCode, String uri, String request, String response, long startTime) {
        // Cost is measured when this method is called, so time spent waiting in the pool is not
        // counted; a startTime 1000 ms before the call gives cost_time 1000.
        long cost = System.currentTimeMillis() - startTime;
        ThreadPools.executeOnceIncludeRequestContext("ApiLogHelper.asyncSaveLog", () -> {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("rim_api_log");
            log.set("interface_code", interfaceCode);
            log.set("uri", uri);
            log.set("request", request);
            log.set("response", response);
            log.set("cost_time", cost);
            // create_time is the call's start, not the time of the save.
            log.set("create_time", new Date(startTime));
            SaveServiceHelper.save(new DynamicObject[]{log});
        });
    }
}
