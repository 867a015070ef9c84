/*
 * Recognizes the invoices in one stored file with RecognitionCheckHelper and hands each to
 * InvoiceCollectService to be checked and saved, collecting one JSON result per invoice.
 * Recognition errors are returned as an error envelope rather than thrown, and the singleton keeps
 * nothing between calls.
 */
package kd.imc.rim.common.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.helper.RecognitionCheckHelper;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.message.exception.MsgException;

/**
 * 识别查验
 */
public class RecognitionCheckService {

    private static final RecognitionCheckService INSTANCE = new RecognitionCheckService();

    private RecognitionCheckService() {
    }

    public static RecognitionCheckService getInstance() {
        return INSTANCE;
    }

    /**
     * 一次上传中发票的序号：上传批次 uploadIndex（数字）、第 fileIndex 个文件、文件中第 invoiceIndex 张发票
     */
    public static Long getInvoiceSeq(String uploadIndex, int fileIndex, int invoiceIndex) {
        // For uploadIndex "3", file 2 and invoice 5 the result is 3*10000 + 2*100 + 5 = 30205;
        // values stay distinct only while both indices are below 100, and a non-numeric
        // uploadIndex throws NumberFormatException.
        return Long.parseLong(uploadIndex) * 10000L + fileIndex * 100L + invoiceIndex;
    }

    /**
     * 识别文件中的发票，逐张查验并保存（查验失败的记入未查验发票）
     *
     * @return {errcode, description, data: 发票报文（mainId 为已入库发票的主表 id，uploadSeq 为文件上传序号加发票序号）}
     */
    public JSONObject recognitionCheckInvoice(String url, String fileName, Map<String, Object> customParam, JSONObject businessParam) {
        RecognitionCheckHelper helper = new RecognitionCheckHelper();
        List<JSONObject> invoices;
        try {
            invoices = helper.recognitionInvoiceFile(helper.getFormFileEntity(url, fileName), businessParam);
        } catch (MsgException e) {
            return ResultContant.createJSONObject(e.getErrorCode(), e.getErrorMsg());
        }
        if (invoices.isEmpty()) {
            return ResultContant.createJSONObject("0001", ResManager.loadKDString("未识别到发票", "RecognitionCheckService_0", "imc-rim-common"));
        }
        InvoiceCollectService collectService = new InvoiceCollectService();
        // A missing businessParam or uploadSeq gives 0, so invoices are numbered 0, 1, 2…; with
        // uploadSeq 12 the third invoice gets 12*100 + 2 = 1202.
        long seq = businessParam == null || businessParam.getLong("uploadSeq") == null ? 0L : businessParam.getLong("uploadSeq");
        JSONArray data = new JSONArray();
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.get(i);
            if (businessParam != null) {
                // Business fields are merged before saving, so they replace recognized fields of
                // the same name.
                invoice.putAll(businessParam);
            }
            JSONObject saved = collectService.checkAndSaveInvoice(invoice, false).getJSONObject("data");
            // Entries reported as unsupported keep only the recognized fields plus the reason,
            // without uploadSeq, file name or image url.
            if (saved == null) {
                invoice.put("reason", ResManager.loadKDString("不支持的发票类型", "RecognitionCheckService_1", "imc-rim-common"));
                data.add(invoice);
                continue;
            }
            JSONObject result = new JSONObject();
            result.putAll(invoice);
            result.putAll(saved);
            result.put("uploadSeq", seq * 100L + i);
            result.put("originalFileName", fileName);
            result.put("imageUrl", url);
            data.add(result);
        }
        return ResultContant.createSuccessJSONObject(data);
    }
}
