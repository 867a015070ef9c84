/*
 * Passes the bytes and the multiPage flag to ItextPdfUtils.analysis and turns its IOException into
 * a null result, so callers test for null instead of catching.
 */
package kd.imc.rim.file.pdfanalysis;

import java.io.IOException;

import com.alibaba.fastjson.JSONObject;

import kd.imc.rim.common.utils.itextpdf.ItextPdfUtils;

/**
 * PDF 发票解析：由 PDF 文字层读出发票字段（同 ItextPdfUtils.analysis）
 */
public class PdfAnalysisService {

    private PdfAnalysisService() {
    }

    /**
     * @return 发票字段；读不出发票（或不是 PDF）时为 null
     */
    public static JSONObject analysis(byte[] pdf, boolean multiPage) {
        try {
            return ItextPdfUtils.analysis(pdf, multiPage);
        } catch (IOException e) {
            return null;
        }
    }
}
