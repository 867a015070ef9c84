/*
 * Processes the files uploaded on the collect page, one after another, and reports the outcome
 * only through the page cache of pageId. For each file, run() publishes progress and deal() picks
 * a handler by file name. The returned data is then split into invoices with and without a reason
 * and written under keys built from the file url. A RuntimeException from a handler becomes a
 * failed result for that file alone, so the loop goes on with the next file. The last progress
 * write, with unHandleSize 0 and progress 100, tells the page that every file has been handled.
 */
package kd.imc.rim.common.invoice.collector;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.recognition.impl.RecognitionProgress;
import kd.imc.rim.common.invoice.recognition.impl.RecognitionProgressError;
import kd.imc.rim.common.service.EInvoiceZipXmlDealService;
import kd.imc.rim.common.service.ElectAccVoucherService;
import kd.imc.rim.common.service.ExcelInvoiceUploadService;
import kd.imc.rim.common.service.RecognitionCheckService;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 采集页面上传文件的后台处理：逐个文件识别（Excel 为查验导入）、查验并保存发票，经页面缓存告诉页面：
 * progress（RecognitionProgress），task_&lt;url&gt;（结果页数，0 为无），task_&lt;url&gt;_1（发票），
 * failed_task_&lt;url&gt;_1（不能入库的发票及原因），exportResult_&lt;url&gt;（Excel 导入的结果表格）
 */
public class InvoiceCollectTask implements Runnable {

    private static final Log logger = LogFactory.getLog(InvoiceCollectTask.class);

    /**
     * Context of the submitting request; run() installs a copy on the worker thread, and deal()
     * reads the org from it for zip files.
     */
    private final RequestContext context;
    private final String pageId;
    /**
     * Each entry supplies url, name and optionally seq; because url is the cache key suffix, two
     * entries with the same url overwrite each other's cache entries.
     */
    private final List<Map<String, String>> files;
    private final JSONObject businessParam;

    public InvoiceCollectTask(RequestContext context, String pageId, List<Map<String, String>> files, JSONObject businessParam) {
        this.context = context;
        this.pageId = pageId;
        this.files = files;
        // A null parameter object becomes an empty one so the per-file clone in run() needs no
        // null check.
        this.businessParam = businessParam == null ? new JSONObject() : businessParam;
    }

    @Override
    public void run() {
        // Must run before any service call, since the thread executing this task does not carry
        // the caller's context otherwise.
        RequestContext.copyAndSet(context);
        PageCache cache = new PageCache(pageId);
        RecognitionProgress progress = new RecognitionProgress();
        // The same list is held by progress, so errors added in later iterations show up in each
        // later progress write, including the final one.
        List<RecognitionProgressError> errors = new ArrayList<>(4);
        progress.setHandleSize(files.size());
        progress.setRecognitionProgressErrors(errors);
        for (int i = 0; i < files.size(); i++) {
            String url = files.get(i).get("url");
            String name = files.get(i).get("name");
            progress.setHandleUrl(url);
            progress.setHandleUrlIndex(i);
            progress.setHandleUrlSize(1);
            // The current file still counts as unhandled: with 3 files the value goes 3, 2, 1, and
            // becomes 0 only after the loop.
            progress.setUnHandleSize(files.size() - i);
            cache.put("progress", JSONObject.toJSONString(progress));
            // A fresh copy per file keeps the uploadSeq of one file out of the next file's
            // parameters.
            JSONObject param = (JSONObject) businessParam.clone();
            // seq wins when present; otherwise the loop index is used, so the third file without
            // seq gets uploadSeq 2.
            param.put("uploadSeq", StringUtils.isEmpty(files.get(i).get("seq")) ? (long) i : Long.parseLong(files.get(i).get("seq")));
            JSONObject result;
            try {
                result = deal(url, name, param);
            } catch (RuntimeException e) {
                logger.error("采集文件处理失败：" + url, e);
                // Failed result with code 0001 carrying the exception message, or the localized
                // recognition-failed text when the message is empty.
                result = ResultContant.createJSONObject("0001", StringUtils.isEmpty(e.getMessage())
                        ? ResManager.loadKDString("识别失败", "InvoiceCollectTask_0", "imc-rim-common") : e.getMessage());
            }
            // Only results that carry an exportUrl get an exportResult entry.
            if (StringUtils.isNotEmpty(result.getString("exportUrl"))) {
                cache.put("exportResult_" + url, result.getString("exportUrl"));
            }
            JSONArray invoices = new JSONArray();
            JSONArray failed = new JSONArray();
            JSONArray data = result.getJSONArray(ResultContant.DATA);
            // A result without data leaves both arrays empty, which later makes task_<url> equal
            // 0.
            for (int j = 0; data != null && j < data.size(); j++) {
                // An entry with a non-empty reason goes to the failed list, every other entry to
                // the invoice list.
                JSONObject invoice = data.getJSONObject(j);
                (StringUtils.isEmpty(invoice.getString("reason")) ? invoices : failed).add(invoice);
            }
            // An unsuccessful result is recorded as an error but its data is still cached, so one
            // file can yield both an error and invoices.
            if (!ResultContant.isSuccess(result)) {
                errors.add(new RecognitionProgressError(url, name + ":" + result.getString(ResultContant.DESCRIPTION), null));
            }
            if (!failed.isEmpty()) {
                cache.put("failed_task_" + url + "_1", failed.toJSONString());
            }
            if (!invoices.isEmpty()) {
                cache.put("task_" + url + "_1", invoices.toJSONString());
            }
            // Written after the data keys, so a reader that sees 1 already finds the _1 entries in
            // place; 0 means the file produced nothing.
            cache.put("task_" + url, invoices.isEmpty() && failed.isEmpty() ? "0" : "1");
        }
        progress.setUnHandleSize(0);
        progress.setProgress(100);
        cache.put("progress", JSONObject.toJSONString(progress));
    }

    /**
     * Excel is tested first; a zip is tried as an accounting voucher and passed to the e-invoice
     * zip/XML path only when that result is not a success; every other file goes to recognition
     * and check.
     */
    private JSONObject deal(String url, String name, JSONObject param) {
        Long orgId = context.getOrgId();
        if (FileUtils.isExcel(name)) {
            return ExcelInvoiceUploadService.getInstance().uploadExcelInvoice(url, name, null, param);
        }
        if (FileUtils.checkFileType(name, new String[] {"zip"})) {
            JSONObject result = new ElectAccVoucherService().dealVoucher(url, name, orgId, param, null);
            return ResultContant.isSuccess(result) ? result : EInvoiceZipXmlDealService.analysisAndCheckSave(url, name, orgId, param, null);
        }
        return RecognitionCheckService.getInstance().recognitionCheckInvoice(url, name, null, param);
    }
}
