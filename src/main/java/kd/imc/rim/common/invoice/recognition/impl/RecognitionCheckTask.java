/*
 * Runs one uploaded file through recognition, check-and-save and file storage, then publishes the
 * results through the cache. run stores the merged invoices under their serial numbers in the
 * page's invoice data, the file's invoice list under its URL, and the file status success. A
 * RuntimeException, or a file with no recognized invoices, goes through fail instead. The static
 * helpers read and write the same cache keys, so callers must use the same pageId and URL as the
 * task.
 */
package kd.imc.rim.common.invoice.recognition.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.helper.RecognitionCheckHelper;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.collector.ScannerService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.service.RecognitionCheckService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 识别、查验并保存一个上传文件中的发票。页面的文件缓存（rim_scanner_file_&lt;pageId&gt;）记各文件的状态
 * waiting、success、fail，失败原因记在 scaner_cause_&lt;pageId&gt;，发票记入页面的发票缓存（流水号 → 发票报文）
 */
public class RecognitionCheckTask implements Runnable {

    private static final Log logger = LogFactory.getLog(RecognitionCheckTask.class);
    /**
     * Cache key prefixes; the page id or file URL is appended to each.
     */
    private static final String FILE_KEY = "rim_scanner_file_";
    private static final String CAUSE_KEY = "scaner_cause_";
    private static final String RESULT_KEY = "rim_scanner_result_";

    private final String pageId;
    private final String url;
    private final String fileName;
    private final JSONObject businessParam;

    public RecognitionCheckTask(String type, String pageId, String url, String fileName, JSONObject businessParam, Map<String, Object> customParam) {
        this.pageId = pageId;
        this.url = url;
        this.fileName = fileName;
        // A null businessParam becomes an empty object so that it can be merged into each invoice.
        this.businessParam = businessParam == null ? new JSONObject() : businessParam;
    }

    @Override
    public void run() {
        try {
            RecognitionCheckHelper helper = new RecognitionCheckHelper();
            List<JSONObject> invoices = helper.recognitionInvoiceFile(helper.getFormFileEntity(url, fileName), businessParam);
            if (invoices.isEmpty()) {
                fail(ResManager.loadKDString("未识别到发票", "RecognitionCheckTask_0", "imc-rim-common"));
                return;
            }
            JSONObject data = FpzsMainService.getInvoiceDataCache(pageId);
            data = data == null ? new JSONObject() : data;
            InvoiceCollectService collectService = new InvoiceCollectService();
            com.alibaba.fastjson.JSONArray fileResult = new com.alibaba.fastjson.JSONArray();
            for (int i = 0; i < invoices.size(); i++) {
                JSONObject invoice = invoices.get(i);
                // Business parameters overwrite recognized fields that have the same key before
                // checking.
                invoice.putAll(businessParam);
                JSONObject result = collectService.checkAndSaveInvoice(invoice, false).getJSONObject("data");
                // Invoices whose check result carries no data object are skipped and do not appear
                // in the file's result.
                if (result == null) {
                    continue;
                }
                // 上传的文件为发票的原文件（发票报文的 localUrl）
                invoice.put("fileUrl", url);
                new InvoiceSaveService().saveFileSync(null, result.getString("serialNo"), invoice, false);
                // 查验未通过的发票带上识别出的票面，供编辑后重新查验
                JSONObject saved = new JSONObject();
                // result is merged after the recognized invoice, so its values win on shared keys.
                saved.putAll(invoice);
                saved.putAll(result);
                // The sequence is built from the upload index and the invoice's position i within
                // the file.
                saved.put("uploadSeq", RecognitionCheckService.getInvoiceSeq(ScannerService.getUploadIndex(businessParam), 0, i));
                saved.put("originalFileName", fileName);
                saved.put("fileName", fileName);
                saved.put("imageUrl", url);
                saved.put("localUrl", url);
                // Keyed by serial number, so an invoice already cached for the page under that
                // number is replaced.
                data.put(saved.getString("serialNo"), saved);
                fileResult.add(saved);
            }
            // The file's invoice list and the page data are written before the status, so a reader
            // that sees success can find them. The status is set to success even when every
            // invoice was skipped.
            saveCacheFileResult(url, fileResult);
            FpzsMainService.setInvoiceDataCache(pageId, data.toJSONString());
            saveCacheFile(pageId, url, "success");
        } catch (RuntimeException e) {
            // Only RuntimeException is caught; an Error escapes and leaves the file status
            // unchanged.
            logger.error("识别失败：" + url, e);
            fail(StringUtils.isEmpty(e.getMessage()) ? ResManager.loadKDString("识别失败", "RecognitionCheckTask_1", "imc-rim-common") : e.getMessage());
        }
    }

    private void fail(String cause) {
        // Reads the page's cause map keyed by file URL, updates this URL's entry and writes the
        // map back, then marks the file failed.
        JSONObject causes = queryCacheCause(pageId);
        causes = causes == null ? new JSONObject() : causes;
        causes.put(url, cause);
        CacheHelper.put(CAUSE_KEY + pageId, causes.toJSONString());
        saveCacheFile(pageId, url, "fail");
    }

    /** 页面上传文件的处理状态 {url: waiting|success|fail}，无时为 null */
    /**
     * 发票的标签（invoiceClass，按主表 id 取）
     */
    public static void classOfInvoice(com.alibaba.fastjson.JSONArray invoices) {
        for (int i = 0; i < invoices.size(); i++) {
            // Each element is passed to InvoiceClassService.initInvoiceClass in turn, in place.
            kd.imc.rim.common.invoice.fpzs.InvoiceClassService.getInstance().initInvoiceClass(invoices.getJSONObject(i));
        }
    }

    public static JSONObject queryCacheFile(String pageId) {
        String json = CacheHelper.get(FILE_KEY + pageId);
        // An empty or absent cache entry reads as null.
        return StringUtils.isEmpty(json) ? null : JSON.parseObject(json);
    }

    public static void saveCacheFile(String pageId, String url, String status) {
        // Other files' statuses are kept; only this URL's entry is set.
        JSONObject files = queryCacheFile(pageId);
        files = files == null ? new JSONObject() : files;
        files.put(url, status);
        CacheHelper.put(FILE_KEY + pageId, files.toJSONString());
    }

    /** 文件识别出的发票（采集页面逐个取走），无时为空 */
    public static com.alibaba.fastjson.JSONArray queryCacheFileResult(String url) {
        String json = CacheHelper.get(RESULT_KEY + url);
        // Absent results read as an empty array rather than null.
        return StringUtils.isEmpty(json) ? new com.alibaba.fastjson.JSONArray() : JSON.parseArray(json);
    }

    /** 记下文件识别出的发票；null 时清除 */
    public static void saveCacheFileResult(String url, com.alibaba.fastjson.JSONArray invoices) {
        if (invoices == null) {
            CacheHelper.remove(RESULT_KEY + url);
        } else {
            CacheHelper.put(RESULT_KEY + url, invoices.toJSONString());
        }
    }

    public static void clearCacheFile(String pageId) {
        // Only the status map is removed; causes and per-file results stay in the cache.
        CacheHelper.remove(FILE_KEY + pageId);
    }

    /** 失败原因 {url: 原因}，无时为 null */
    public static JSONObject queryCacheCause(String pageId) {
        String json = CacheHelper.get(CAUSE_KEY + pageId);
        return StringUtils.isEmpty(json) ? null : JSON.parseObject(json);
    }
}
