/*
 * Pages through the remote invoice query endpoint from a start date and saves each returned
 * invoice through a save service chosen by its type. It records the run's outcome in a cache entry
 * shared by all clients and keyed by client id. call() first installs the captured request context
 * and gets one token and URL for every page. It then asks for pages of 300 in order until the
 * service reports failure or returns an empty page. The cached status starts at 2 and becomes 3
 * only when an empty page ends the loop; a failure leaves it at 2 and makes call() return code
 * 0002.
 */
package kd.imc.rim.schedule.invoicehisdata.task;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;

/**
 * @Description 分页下载历史发票数据并保存
 **/
public class InvoiceHisDataTask implements Callable<JSONObject> {

    private static Log LOGGER = LogFactory.getLog(InvoiceHisDataTask.class);

    /**
     * Captured when the task is built and installed by call() on whichever thread runs it, so the
     * remote and save calls see the caller's context.
     */
    private RequestContext ctx;

    /**
     * Supplies client_id and an org reference; when it is null, call() returns 0001 without any
     * remote call.
     */
    private DynamicObject loadObject;

    /**
     * When null, the query starts from the current date.
     */
    private String startTime;

    public InvoiceHisDataTask(RequestContext ctx, DynamicObject loadObject) {
        this.ctx = ctx;
        this.loadObject = loadObject;
    }

    /**
     * @param startTime 下载更新时间不早于该日（yyyy-MM-dd）的发票，为空时从当天起
     */
    public InvoiceHisDataTask(RequestContext ctx, DynamicObject loadObject, String startTime) {
        this(ctx, loadObject);
        this.startTime = startTime;
    }

    @Override
    public JSONObject call() throws Exception {
        if (loadObject == null) {
            return ResultContant.createJSONObject("0001", ResManager.loadKDString("数据为空", "InvoiceHisDataTask_0", "imc-rim-formplugin",
                    new Object[0]));
        }
        // Must run before any service call so the token lookup and invoice saves happen under the
        // caller's context on this thread.
        RequestContext.copyAndSet(ctx);
        Boolean isSuccess = Boolean.TRUE;
        JSONObject cacheResult = new JSONObject();
        String clientid = loadObject.getString("client_id");
        DynamicObject org = (DynamicObject) loadObject.get("org");
        // The record must have org set; this id selects the access token and is written into every
        // saved invoice as org_id.
        Long orgId = org.getLong("id");

        AwsFpyService service = AwsFpyService.newInstance();
        // One JSON object holds results for every client id; it is read here and written back
        // whole at the end, so entries for other clients are kept.
        String cache = CacheHelper.get("rim_history_data");
        JSONObject cacheData = new JSONObject();
        if (cache != null) {
            cacheData = JSONObject.parseObject(cache);
        }

        String token = service.getAccessToken(orgId);
        String url = service.getUrl("query_invoice", token);
        int pageNo = 0;
        int total = 0;
        cacheResult.put("start_time", new Date());
        cacheResult.put("status", 2);
        // Defaults to today's date formatted as yyyy-MM-dd.
        String since = startTime == null ? DateUtils.format(new Date(), "yyyy-MM-dd") : startTime;
        while (true) {
            pageNo++;
            // pageNo is incremented before building the body, so the first request sends pageNo 1
            // and the third sends pageNo 3, each asking for 300 invoices.
            String content = "{\"pageSize\":300," + "\"pageNo\":" + pageNo + "," +
                    "\"startTime\":\"" + since + "\"}";
            LOGGER.info("下载历史发票" + clientid + content);
            // The body is encrypted with the access token before posting.
            content = service.encrypt(content, token);
            JSONObject result = service.postAppJson(url, content);
            if (!ResultContant.isSuccess(result)) {
                LOGGER.info("下载历史发票失败" + result);
                isSuccess = Boolean.FALSE;
                cacheResult.put("end_time", new Date());
                // A failed page keeps status 2 and leaves count and pageNo at the values from the
                // last successful page.
                break;
            }
            JSONArray data = result.getJSONArray(ResultContant.DATA);
            // A missing or empty data array is the normal end of paging; if the very first page is
            // empty, count and pageNo are never written to the cache entry.
            if (data == null || data.isEmpty()) {
                cacheResult.put("end_time", new Date());
                cacheResult.put("status", 3);
                break;
            }

            // Running total across pages: pages of 300, 300 and 120 leave count 720 and pageNo 3
            // in the cache entry.
            total = total + data.size();

            for (int i = 0; i < data.size(); i++) {
                JSONObject invoice = data.getJSONObject(i);
                invoice.put("org_id", orgId);
                String invoiceType = invoice.getString("invoiceType");
                InvoiceSaveService saveService = InvoiceSaveService.newInstance(invoiceType);
                if (saveService != null) {
                    saveService.notOverrideOrg(invoice);
                    saveService.save(invoice);
                } else {
                    // Invoices whose type has no save service are only logged and skipped, but
                    // they were already added to total.
                    LOGGER.info("下载历史发票类型错误" + invoice);
                }
            }

            cacheResult.put("count", total);
            cacheResult.put("pageNo", pageNo);
        }

        // Replaces any earlier result stored for this client id.
        cacheData.put(clientid, cacheResult);
        //8640000 100天
        CacheHelper.put("rim_history_data", cacheData.toJSONString(), 100 * 24 * 60 * 60);
        return isSuccess ? ResultContant.createJSONObject(ErrorType.SUCCESS.getCode(), ResManager.loadKDString("下载发票数据成功", "InvoiceHisDataTask_1",
                "imc-rim-formplugin", new Object[0])) : ResultContant.createJSONObject("0002", ResManager.loadKDString("下载发票数据失败", "InvoiceHisDataTask_2",
                "imc-rim-formplugin", new Object[0]));
    }
}
