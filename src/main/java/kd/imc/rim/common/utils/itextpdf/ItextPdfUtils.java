/*
 * Extracts invoice fields from a PDF's text layer with regular expressions instead of recognition.
 * analysis loads the PDF with PDFBox, takes the text of the first page or all pages, and passes it
 * to analysisText. analysisText matches each FIELDS row as a label, an optional colon and currency
 * sign, then a value. It converts dates and amounts, and finally sets invoiceType from the
 * InvoiceConvertUtils code rules and whether the text names a special invoice.
 */
package kd.imc.rim.common.utils.itextpdf;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

import com.alibaba.fastjson.JSONObject;

import kd.imc.rim.common.utils.InvoiceConvertUtils;

/**
 * PDF 发票的文字解析（不经识别）：由 PDF 文字层读出发票字段（发票云字段名）
 */
public class ItextPdfUtils {

    /**
     * A signed amount with optional decimals. Comparing against this constant also decides which
     * fields are stored as BigDecimal.
     */
    private static final String AMOUNT = "(-?\\d+(?:\\.\\d+)?)";
    /** 字段、标签（中文，或电子发票 XML 的英文字段名）、值 */
    private static final String[][] FIELDS = {
        {"invoiceCode", "发票代码|InvoiceCode", "(\\d{10,12})"},
        {"invoiceNo", "发票号码|InvoiceNumber|InvoiceNo", "(\\d{8,20})"},
        {"invoiceDate", "开票日期|IssueTime|IssueDate|InvoiceDate", "(\\d{4})\\s*[年/-]?\\s*(\\d{1,2})\\s*[月/-]?\\s*(\\d{1,2})"},
        {"checkCode", "校验码|CheckCode", "(\\d[\\d ]{4,}\\d)"},
        {"invoiceAmount", "合计金额|TotalAmWithoutTax|InvoiceAmount", AMOUNT},
        {"totalTaxAmount", "合计税额|TotalTaxAm|TotalTaxAmount", AMOUNT},
        {"totalAmount", "价税合计[^¥￥\\n]*?|TotalTax-includedAmount|TotalAmount", AMOUNT},
        {"buyerName", "购买方名称|BuyerName", "(\\S+)"},
        {"buyerTaxNo", "购买方纳税人识别号|BuyerIdNum|BuyerTaxNo", "([0-9A-Z]{15,20})"},
        {"salerName", "销售方名称|SellerName|SalerName", "(\\S+)"},
        {"salerTaxNo", "销售方纳税人识别号|SellerIdNum|SalerTaxNo", "([0-9A-Z]{15,20})"}};

    private ItextPdfUtils() {
    }

    /**
     * @param multiPage 多页（带销货清单）时读全部页，否则只读首页
     * @return 读出的发票字段；文字中没有发票号码时为 null
     */
    public static JSONObject analysis(byte[] pdf, boolean multiPage) throws IOException {
        String text;
        // try-with-resources closes the document even when stripping fails. An unreadable PDF
        // throws IOException out of load.
        try (PDDocument document = PDDocument.load(pdf)) {
            PDFTextStripper stripper = new PDFTextStripper();
            // Without multiPage only page one is read, so fields printed only on later pages are
            // not found.
            stripper.setEndPage(multiPage ? document.getNumberOfPages() : 1);
            text = stripper.getText(document);
        }
        return analysisText(text);
    }

    /**
     * 由发票的文字读出发票字段；没有发票号码时为 null
     */
    public static JSONObject analysisText(String text) {
        JSONObject invoice = new JSONObject();
        for (String[] field : FIELDS) {
            // Only the first match of each field is kept. For example, a check code printed in
            // space-separated groups matches as one value, and its spaces are removed below.
            Matcher m = Pattern.compile("(?:" + field[1] + ")\\s*[:：]?\\s*[¥￥]?\\s*" + field[2]).matcher(text);
            if (!m.find()) {
                continue;
            }
            if ("invoiceDate".equals(field[0])) {
                // Month and day are zero-padded into yyyy-MM-dd, so a month of 5 and a day of 7
                // become "05" and "07".
                invoice.put(field[0], String.format("%s-%02d-%02d", m.group(1), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))));
            } else if (AMOUNT.equals(field[2])) {
                // The sign is kept, so a negative total stays negative in the BigDecimal.
                invoice.put(field[0], new BigDecimal(m.group(1)));
            } else {
                invoice.put(field[0], m.group(1).replace(" ", ""));
            }
        }
        String invoiceNo = invoice.getString("invoiceNo");
        // When no invoice number is found, nothing is returned, even if other fields matched.
        if (invoiceNo == null) {
            return null;
        }
        // 发票云类型按代码、号码规则；全电专票 27；判断不出时专票 2、普票 1
        boolean special = text.contains("专用发票") || text.contains("SpecialInvoice");
        String type = InvoiceConvertUtils.checkInvoiceType(invoice.getString("invoiceCode"), invoiceNo);
        if ("26".equals(type) && special) {
            type = "27";
        } else if (type.isEmpty()) {
            type = special ? "2" : "1";
        }
        invoice.put("invoiceType", type);
        return invoice;
    }
}
