/*
 * Drives RecognitionService through the host's service command on example OFD and PDF invoices,
 * and checks the answers field by field. Before every test, data() hands run the commands that put
 * the examples at the OFD and PDF paths the calls later name. service() runs one call and wraps
 * host.lastResult() as a JSONObject, so each assertion reads the answer of the most recent call.
 * The static data() re-reads an answer's data entry as a JSONObject, and failures are checked
 * through the errcode of the answer.
 */
package kd.imc.rim.servicehelper.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.fileservice.FileServiceFactory;
import kd.imc.rim.HostTestSupport;

/**
 * Jobs MSG-44..47: the micro-service RecognitionService on the example OFD and PDF invoices and the cloud register.
 */
class RecognitionServiceJobsTest extends HostTestSupport {

    /**
     * The setup stores the examples at these paths, and the tests pass the same paths as fileUrl
     * or ofdUrl.
     */
    private static final String OFD = "/kdtest/rim/test/invoice.ofd";
    private static final String PDF = "/kdtest/rim/test/invoice.pdf";

    @BeforeEach
    void data() {
        // Each file command pairs an example file with one of the paths above.
        run("outside examples/recognition-outside.json", "file examples/recognition-invoice.ofd " + OFD, "file examples/recognition-invoice.pdf " + PDF);
    }

    @SuppressWarnings("unchecked")
    private JSONObject service(String method, String arg) {
        // The argument goes inside brackets, so arg is one JSON object that follows the method
        // name. The reply is cast to a Map without a check, and a reply of any other type ends in
        // a ClassCastException.
        run("service imc.rim RecognitionService " + method + " [" + arg + "]");
        return new JSONObject((Map<String, Object>) host.lastResult());
    }

    private static JSONObject data(JSONObject result) {
        // Serializing the data entry and parsing it back gives a JSONObject whatever type the
        // answer stored there.
        return JSON.parseObject(JSON.toJSONString(result.get("data")));
    }

    @Test
    void recognitionCheckVerifiesTheInvoicesOfAFile() {
        // A fileHash of "h-" with pageNo "2" comes back as "h-2" (checked below), so the page
        // number is appended to the hash.
        JSONObject result = service("recognitionCheck", "{\"fileUrl\": \"" + OFD + "\", \"fileName\": \"invoice.ofd\", \"fileHash\": \"h-\", \"pageNo\": \"2\"}");
        JSONObject invoice = JSON.parseArray(JSON.toJSONString(result.get("data"))).getJSONObject(0);
        assertEquals("1", invoice.getString("checkStatus"));
        assertEquals("R-6001", invoice.getString("serialNo"));
        assertEquals("h-2", invoice.getString("fileHash"));
        // With notCheck "1" the invoice is still read, since invoiceNo is present, but checkStatus
        // stays null.
        JSONObject read = JSON.parseArray(JSON.toJSONString(service("recognitionCheck", "{\"fileUrl\": \"" + PDF + "\", \"notCheck\": \"1\"}").get("data")))
                .getJSONObject(0);
        assertEquals("12345678", read.getString("invoiceNo"));
        assertNull(read.get("checkStatus"));
    }

    @Test
    void recognitionFailuresAreAnswered() {
        // The register example is stored as a JSON file, and a fileUrl pointing at it gets errcode
        // 1001. A path where no file was stored gets 9999.
        run("file examples/recognition-outside.json /kdtest/rim/test/register.json");
        assertEquals("1001", service("recognitionCheck", "{\"fileUrl\": \"/kdtest/rim/test/register.json\"}").getString("errcode"));
        assertEquals("9999", service("recognitionCheck", "{\"fileUrl\": \"/kdtest/rim/test/none.pdf\"}").getString("errcode"));
    }

    @Test
    void checkVerifiesOneInvoice() {
        JSONObject result = service("check", "{\"invoiceCode\": \"044031900111\", \"invoiceNo\": \"12345678\", \"invoiceDate\": \"2024-02-01\", \"invoiceAmount\": \"200.00\"}");
        assertEquals("1", result.getString("checkStatus"));
        assertEquals("广州市样例餐饮有限公司", data(result).getString("salerName"));
    }

    @Test
    void checkReportsAnInvoiceThatDiffers() {
        // No invoiceCode is given for this 20-digit number. The answer carries checkStatus "2" and
        // errcode "0006", unlike the "1" in checkVerifiesOneInvoice.
        JSONObject result = service("check", "{\"invoiceNo\": \"24442000000012345678\", \"invoiceDate\": \"2024-05-20\", \"invoiceAmount\": \"500.00\", \"totalAmount\": \"566.00\"}");
        assertEquals("2", result.getString("checkStatus"));
        assertEquals("0006", result.getString("errcode"));
    }

    @Test
    void ofdConvertUploadsASnapshotAndAPdf() throws Exception {
        // The image path is savePath, a slash, and the fileName with its extension changed:
        // "/kdtest/rim/test/out" and "a.ofd" give "/kdtest/rim/test/out/a.jpg".
        JSONObject data = data(service("ofdConvert", "{\"ofdUrl\": \"" + OFD + "\", \"fileName\": \"a.ofd\", \"savePath\": \"/kdtest/rim/test/out\"}"));
        assertEquals("/kdtest/rim/test/out/a.jpg", data.getString("image"));
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(data.getString("image"))) {
            assertEquals(1587, ImageIO.read(in).getWidth());
        }
        // Both the stream and the PDDocument are closed by try-with-resources. The converted PDF's
        // text must hold the 20-digit number that is also used in
        // checkReportsAnInvoiceThatDiffers.
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(data.getString("pdf"));
                PDDocument pdf = PDDocument.load(in)) {
            assertTrue(new PDFTextStripper().getText(pdf).contains("24442000000012345678"));
        }
        // A PDF passed as ofdUrl gets errcode 9997.
        assertEquals("9997", service("ofdConvert", "{\"ofdUrl\": \"" + PDF + "\", \"savePath\": \"/kdtest/rim/test/out\"}").getString("errcode"));
    }

    @Test
    void analysisReadsTheFieldsOfAPdfText() {
        JSONObject invoice = data(service("analysis", "{\"fileUrl\": \"" + PDF + "\"}"));
        assertEquals("12345678", invoice.getString("invoiceNo"));
        assertEquals("1", invoice.getString("invoiceType"));
        // compareTo is used because BigDecimal.equals also compares scale, so 212.00 against 212
        // would fail with equals.
        assertEquals(0, invoice.getBigDecimal("totalAmount").compareTo(new BigDecimal("212")));
        // Passing the OFD example to analysis gets errcode 9995.
        assertEquals("9995", service("analysis", "{\"fileUrl\": \"" + OFD + "\"}").getString("errcode"));
    }
}
