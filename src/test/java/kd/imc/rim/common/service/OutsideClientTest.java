/*
 * Exercises the product's outside clients end to end: invoice checking, recognition of PDF, OFD
 * and XML files followed by a check, attachment upload with path lookup by key, and tax-bureau
 * login. Before each test the host loads the outside data in examples/outside.json, and the
 * expected names, tax numbers and error codes below come from it. Helpers build the inputs in
 * memory: pdf writes text lines with PDFBox, ofd zips a minimal OFD package, and recognise sends a
 * file as base64 and expects exactly one result.
 */
package kd.imc.rim.common.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.fileservice.FileServiceFactory;
import kd.imc.rim.HostTestSupport;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.FileUtils;

/**
 * The product's client side of the invoice cloud / tax bureau (over HTTP to the stand-in server) and of the file service.
 */
class OutsideClientTest extends HostTestSupport {

    /**
     * JUnit runs the superclass's reset first, so this registration lands on the freshly emptied
     * store and every test starts from the same outside data.
     */
    @BeforeEach
    void register() {
        run("outside examples/outside.json");
    }

    @Test
    void checkFindsMatchesMismatchAndUnknownInvoices() {
        // ok is matched by code, number, date and the six-digit check code, with no amount.
        // differs sends 1100, which is reported as an amount mismatch with code 0006. The third
        // uses an unmatched number and gets 0009.
        CheckResult ok = check("044031900111", "12345678", InputInvoiceTypeEnum.ORDINARY_ELECTRON, "20240201", null, "384756");
        assertEquals("0000", ok.getErrcode());
        assertEquals("广州市样例餐饮有限公司", ok.getData().getString("salerName"));
        CheckResult differs = check("4403194130", "00012345", InputInvoiceTypeEnum.SPECIAL_PAPER, "20240110", new BigDecimal("1100"), null);
        assertEquals("0006", differs.getErrcode());
        assertEquals("金额不一致", differs.getDescription());
        assertEquals("0009", check("4403194130", "00099999", InputInvoiceTypeEnum.SPECIAL_PAPER, "20240110", BigDecimal.TEN, null).getErrcode());
    }

    private static CheckResult check(String code, String no, InputInvoiceTypeEnum type, String date, BigDecimal amount, String checkCode) {
        // Org id 100000 and the trailing null arguments are the same for every case, so only the
        // invoice fields vary between checks.
        return SimplyCheckService.checkInvoice(new CheckParam(code, no, type.getCode(), date, amount, checkCode, null), 100000L, null);
    }

    @Test
    void recognitionReadsPdfOfdAndXmlThenChecks() throws IOException {
        // The PDF carries its fields as key-colon-value lines, with the check code in
        // space-separated groups. The seller tax number asserted below is not in the file, so it
        // must come from the check that follows recognition.
        JSONObject pdf = recognise(pdf("InvoiceCode: 044031900111", "InvoiceNo: 12345678", "IssueDate: 2024-02-01",
                "CheckCode: 10293 84756 10293 84756", "InvoiceAmount: 200.00", "TotalAmount: 212.00"));
        assertEquals("1", pdf.getString("checkStatus"));
        assertEquals("91440101987654321B", pdf.getString("salerTaxNo"));
        // The OFD page holds only the title, number, date and total as Chinese text, and type 26
        // with check status 1 is expected from them.
        JSONObject ofd = recognise(ofd("<ofd:Page><ofd:TextCode X=\"1\">电子发票（普通发票）</ofd:TextCode><ofd:TextCode X=\"2\">发票号码：24312000000000012345</ofd:TextCode>"
                + "<ofd:TextCode>开票日期：2024年03月15日</ofd:TextCode><ofd:TextCode>价税合计（大写）壹佰壹拾叁圆整（小写）¥113.00</ofd:TextCode></ofd:Page>"));
        assertEquals("26", ofd.getString("invoiceType"));
        assertEquals("1", ofd.getString("checkStatus"));
        // This XML uses the same number and date as the OFD but a total of 131.00 instead of
        // 113.00, so the check fails with status 2 and code 0006.
        JSONObject xml = recognise(("<?xml version=\"1.0\"?><EInvoice><InvoiceNumber>24312000000000012345</InvoiceNumber><IssueTime>2024-03-15</IssueTime>"
                + "<TotalTax-includedAmount>131.00</TotalTax-includedAmount></EInvoice>").getBytes(StandardCharsets.UTF_8));
        assertEquals("2", xml.getString("checkStatus"));
        assertEquals("0006", xml.getString("errcode"));
    }

    private static JSONObject recognise(byte[] file) {
        JSONArray result = RecognitionCheckAPIService.getInstance().execute(new JSONObject().fluentPut("base64", Base64.getEncoder().encodeToString(file)));
        // One invoice is expected per file; an empty or larger result fails here before
        // getJSONObject(0) is reached.
        assertEquals(1, result.size());
        return result.getJSONObject(0);
    }

    private static byte[] pdf(String... lines) throws IOException {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            try (PDPageContentStream text = new PDPageContentStream(doc, page)) {
                text.beginText();
                // Standard Helvetica encodes only Latin text, which is why every PDF line written
                // here is plain ASCII.
                text.setFont(PDType1Font.HELVETICA, 10);
                text.setLeading(14);
                // Text starts 50 points in and 700 up from the page bottom; with leading 14, each
                // newLine moves the next line down 14 points.
                text.newLineAtOffset(50, 700);
                for (String line : lines) {
                    text.showText(line);
                    text.newLine();
                }
                text.endText();
            }
            doc.save(out);
            return out.toByteArray();
        }
    }

    private static byte[] ofd(String content) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the zip stream writes the central directory, so out is read only after the try
        // block; reading it earlier would give an incomplete archive.
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("OFD.xml"));
            zip.write("<ofd:OFD><ofd:DocRoot>Doc_0/Document.xml</ofd:DocRoot></ofd:OFD>".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("Doc_0/Pages/Page_0/Content.xml"));
            zip.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    @Test
    void uploadStoresTheFileAndRemembersItsPath() {
        byte[] content = "%PDF-1.4 invoice".getBytes(StandardCharsets.UTF_8);
        // The upload returns the stored path, and the test reads it back byte for byte.
        // saveFilePath then ties that path to the key sha-a, and the unknown key sha-b yields
        // null.
        String path = FileUploadUtils.uploadBase64(FileUploadUtils.getInvoiceDir("invoice") + "a.pdf", "a.pdf", Base64.getEncoder().encodeToString(content));
        assertArrayEquals(content, FileUtils.getByte(FileServiceFactory.getAttachmentFileService().getInputStream(path)));
        FileUtils.saveFilePath("", path, "sha-a", "pdf");
        assertEquals(path, FileUtils.queryFilePath("sha-a"));
        assertNull(FileUtils.queryFilePath("sha-b"));
    }

    @Test
    void taxBureauLoginAcceptsOnlyKnownTaxpayers() {
        String taxNo = "91440300000000001X";
        // The deduct service kind is derived from the tax number itself. login answers 0000 with
        // the taxpayer's name for the registered number and 1000 for the other number.
        DeductService service = DeductServiceFactory.newInstanceForDeduct(DeductionConstant.getDkType(taxNo), 100000L);
        JSONObject ok = service.login(taxNo);
        assertEquals("0000", ok.getString("errcode"));
        assertEquals("金蝶测试组织", ok.getJSONObject("data").getString("name"));
        assertEquals("1000", service.login("91110000000000000Z").getString("errcode"));
    }
}
