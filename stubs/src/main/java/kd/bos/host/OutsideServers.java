// Stand-in for the invoice cloud (发票云, the "aws"/"fpy" API of AwsFpyService) and the tax-bureau
// services behind it; not the real services. One JDK HTTP server on a free loopback port, started by
// the host and by tests. It works on its own register, loaded by the host command
// "outside <file.json>": {"invoices": [invoice JSON as the cloud returns it], "taxpayers": [{taxNo, name}]}.
// Every answer is {errcode, description, data}:
//   POST /base/oauth/token  {client_id, sign = md5(client_id + client_secret + timestamp), timestamp}
//                           -> data.access_token (the client is the one of the host settings outside.client_*)
//   POST /api/<key>?access_token=..  check_invoice: verification (查验) against the register;
//        recognition: the fields of a PDF's text, an OFD's XML or an XML invoice (a 条形码/Barcode
//        gives "barcode": [value]; a page with a barcode and no invoice number is a cover, type 11; a 签章/CompanySeal
//        of 1 or 0 gives "companySeal", the seller's seal); tax_login: 税局登录.
//        msg_getInvoiceByExpense_id: a bill of the register's "expenses" {expenseId, expenseNum, serialNos, invoice, cover, attachment ..};
//        query_invoice: the register's invoices whose serialNo is in serialNos (or serialNo); an invoice with a clientId
//        is answered only to that client; with expenseInfo "1" each carries "expenseInfo": the register's bills that hold it
//        {expenseId, expenseNum, billType, resource, status}.
// A body that is not JSON is AES-encrypted with the client's key (md5 of the setting outside.encrypt_key, Base64).
//        The mobile services (user key, mail and SMS tasks, blockchain invoices) are in MobileCloud.
// Codes: 0000 done; check 0001 elements missing, 0006 differs, 0009 not issued; 1000 login refused;
// 1001 bad request or nothing recognised; 1003 client or token refused; 1004 unknown key.
package kd.bos.host;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class OutsideServers {

    private static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();
    /** Invoice types checked by the total amount (价税合计); the others by the amount without tax. */
    private static final List<String> TOTAL_CHECKED = Arrays.asList("26", "27", "29", "30");
    private static final String AMOUNT = "(-?\\d+(?:\\.\\d+)?)";
    private static final String[][] FIELDS = {
        {"invoiceCode", "发票代码|InvoiceCode", "(\\d{10,12})"},
        {"invoiceNo", "发票号码|InvoiceNumber|InvoiceNo", "(\\d{8,20})"},
        {"invoiceDate", "开票日期|IssueTime|IssueDate|InvoiceDate", "(\\d{4})\\s*[年/-]?\\s*(\\d{1,2})\\s*[月/-]?\\s*(\\d{1,2})"},
        {"checkCode", "校验码|CheckCode", "(\\d[\\d ]{4,}\\d)"},
        {"invoiceAmount", "合计金额|TotalAmWithoutTax|InvoiceAmount", AMOUNT},
        {"totalTaxAmount", "合计税额|TotalTaxAmount|TotalTaxAm", AMOUNT},
        {"totalAmount", "价税合计[^¥￥\\n]*?|TotalTax-includedAmount|TotalAmount", AMOUNT},
        {"buyerName", "购买方名称|BuyerName", "(\\S+)"},
        {"buyerTaxNo", "购买方纳税人识别号|BuyerIdNum|BuyerTaxNo", "([0-9A-Z]{15,20})"},
        {"salerName", "销售方名称|SellerName|SalerName", "(\\S+)"},
        {"salerTaxNo", "销售方纳税人识别号|SellerIdNum|SalerTaxNo", "([0-9A-Z]{15,20})"},
        {"barcode", "条形码|Barcode", "([0-9A-Za-z-]+)"},
        {"companySeal", "签章|CompanySeal", "([01])"}};

    private static HttpServer server;
    private static String baseUrl;
    private static volatile JSONObject register = new JSONObject();

    private OutsideServers() {
    }

    /** Starts the server once; returns its base URL. */
    public static synchronized String start() {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(HostSettings.get("outside.port"))), 0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            server.createContext("/", OutsideServers::handle);
            server.start();
            baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        }
        return baseUrl;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Points the product's invoice-cloud setting (config group dim_imc_config_fpy) at this server. */
    public static void publish() {
        String[][] rows = {{"url", start()}, {"clientid", HostSettings.get("outside.client_id")}, {"clientsecret", HostSettings.get("outside.client_secret")},
            {"encryptkey", HostSettings.get("outside.encrypt_key")}};
        List<DynamicObject> objs = new ArrayList<>();
        for (String[] row : rows) {
            String key = "dim_imc_config_fpy_" + row[0];
            DeleteServiceHelper.delete("invsm_param_configuration", new QFilter("config_key", "=", key).toArray());
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("invsm_param_configuration");
            obj.set("config_type", "dim_imc_config_fpy");
            obj.set("config_key", key);
            obj.set("config_value", row[1]);
            objs.add(obj);
        }
        SaveServiceHelper.save(objs.toArray(new DynamicObject[0]));
    }

    /** Replaces the register by a JSON file (or inline JSON); returns what it holds. */
    public static String load(String fileOrJson) {
        try {
            register = JSON.parseObject(fileOrJson.trim().startsWith("{") ? fileOrJson : new String(Files.readAllBytes(Paths.get(fileOrJson)), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read " + fileOrJson + ": " + e.getMessage());
        }
        return list("invoices").size() + " invoices, " + list("taxpayers").size() + " taxpayers";
    }

    public static JSONArray list(String key) {
        JSONArray list = register.getJSONArray(key);
        return list == null ? new JSONArray() : list;
    }

    private static JSONObject answer(String code, String description) {
        return new JSONObject().fluentPut("errcode", code).fluentPut("description", description);
    }

    private static void handle(HttpExchange ex) throws IOException {
        JSONObject answer;
        try {
            String path = ex.getRequestURI().getPath();
            String token = String.valueOf(ex.getRequestURI().getQuery()).replaceFirst(".*access_token=([^&]*).*", "$1");
            JSONObject q = JSON.parseObject(decrypt(IOUtils.toString(ex.getRequestBody(), StandardCharsets.UTF_8).trim(), token));
            if ("/base/oauth/token".equals(path)) {
                answer = token(q);
            } else if (path.startsWith("/api/") && MobileCloud.open(path.substring(5))) {
                answer = MobileCloud.api(path.substring(5), q != null ? q : query(ex.getRequestURI().getRawQuery()), register, null);
            } else if (!path.startsWith("/api/") || !TOKENS.contains(token)) {
                answer = answer("1003", "access_token无效");
            } else {
                answer = api(path.substring(5), q == null ? new JSONObject() : q);
            }
        } catch (Exception e) {
            answer = answer("1001", "请求有误：" + e);
        }
        byte[] body = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * A body that is not JSON is encrypted with the client's key or, by other callers, with their token.
     * A wrong key now and then still ends in valid padding, so a client-key text that is not a JSON object means the token's.
     */
    private static String decrypt(String body, String token) throws Exception {
        if (body.isEmpty() || body.startsWith("{")) {
            return body;
        }
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        try {
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(DigestUtils.md5(HostSettings.get("outside.encrypt_key")), "AES"));
            String text = new String(cipher.doFinal(Base64.getDecoder().decode(body)), StandardCharsets.UTF_8);
            if (JSON.isValidObject(text)) {
                return text;
            }
        } catch (GeneralSecurityException e) {
            // not the client's key: the caller's token
        }
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(DigestUtils.md5(token), "AES"));
        return new String(cipher.doFinal(Base64.getDecoder().decode(body)), StandardCharsets.UTF_8);
    }

    private static JSONObject query(String rawQuery) {
        JSONObject q = new JSONObject();
        for (String pair : String.valueOf(rawQuery).split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        return q;
    }

    private static JSONObject token(JSONObject q) {
        String id = HostSettings.get("outside.client_id");
        String sign = DigestUtils.md5Hex(id + HostSettings.get("outside.client_secret") + q.getString("timestamp"));
        if (!id.equals(q.getString("client_id")) || !sign.equals(q.getString("sign"))) {
            return answer("1003", "client_id或签名错误");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        TOKENS.add(token);
        return answer("0000", "成功").fluentPut("data", new JSONObject().fluentPut("access_token", token).fluentPut("expires_in", 7200));
    }

    private static JSONObject api(String key, JSONObject q) throws IOException {
        JSONObject download = InvoiceDownloads.api(key, q);
        if (download != null) {
            return download;
        }
        switch (key) {
            case "check_invoice": return check(q);
            case "recognition": return recognise(q);
            case "tax_login": return login(q);
            case "msg_getInvoiceByExpense_id": return expense(q);
            case "query_invoice": return invoices(q);
            default: return TaxBureau.api(key, q, MobileCloud.api(key, q, register, answer("1004", "未知接口" + key)));
        }
    }

    /** 查验: the invoice must be in the register with the same date, amount and check code (those given). */
    private static JSONObject check(JSONObject q) {
        String no = q.getString("invoiceNo");
        String code = q.getString("invoiceCode");
        String checkCode = q.getString("checkCode");
        BigDecimal amount = q.getBigDecimal("invoiceAmount");
        boolean byAmount = amount != null && amount.signum() != 0;
        boolean byCheckCode = checkCode != null && !checkCode.isEmpty();
        if (no == null || q.getString("invoiceDate") == null || !byAmount && !byCheckCode) {
            return answer("0001", "发票号码、开票日期、金额或校验码不全");
        }
        JSONObject inv = null;
        for (Object o : list("invoices")) {
            JSONObject issued = (JSONObject) o;
            if (no.equals(issued.getString("invoiceNo")) && (code == null || code.isEmpty() || code.equals(issued.getString("invoiceCode")))) {
                inv = issued;
            }
        }
        if (inv == null) {
            return answer("0009", "所查发票不存在");
        }
        List<String> differs = new ArrayList<>();
        if (!date(inv.getString("invoiceDate")).equals(date(q.getString("invoiceDate")))) {
            differs.add("开票日期");
        }
        if (byAmount && amount.compareTo(inv.getBigDecimal(TOTAL_CHECKED.contains(inv.getString("invoiceType")) ? "totalAmount" : "invoiceAmount")) != 0) {
            differs.add("金额");
        }
        if (byCheckCode && !last6(inv.getString("checkCode")).equals(last6(checkCode))) {
            differs.add("校验码");
        }
        return differs.isEmpty() ? answer("0000", "查验成功").fluentPut("data", inv) : answer("0006", String.join("、", differs) + "不一致");
    }

    private static String date(String value) {
        String digits = value == null ? "" : value.replaceAll("\\D", "");
        return digits.length() > 8 ? digits.substring(0, 8) : digits;
    }

    private static String last6(String value) {
        return value == null ? "" : value.substring(Math.max(0, value.length() - 6));
    }

    /** 识别: one invoice per PDF page, OFD document or XML file that shows an invoice number. */
    private static JSONObject recognise(JSONObject q) throws IOException {
        byte[] file = Base64.getMimeDecoder().decode(q.getString("base64"));
        String head = new String(file, 0, Math.min(4, file.length), StandardCharsets.ISO_8859_1);
        List<String> texts = new ArrayList<>();
        if (head.startsWith("%PDF")) {
            try (PDDocument doc = PDDocument.load(file)) {
                PDFTextStripper stripper = new PDFTextStripper();
                for (int p = 1; p <= doc.getNumberOfPages(); p++) {
                    stripper.setStartPage(p);
                    stripper.setEndPage(p);
                    texts.add(stripper.getText(doc));
                }
            }
        } else if (head.startsWith("PK")) {
            Map<String, StringBuilder> docs = new LinkedHashMap<>();
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(file))) {
                for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                    if (e.getName().endsWith(".xml")) {
                        docs.computeIfAbsent(e.getName().split("/")[0], k -> new StringBuilder()).append(xmlText(IOUtils.toString(zip, StandardCharsets.UTF_8)));
                    }
                }
            }
            docs.values().forEach(sb -> texts.add(sb.toString()));
        } else {
            texts.add(xmlText(new String(file, StandardCharsets.UTF_8)));
        }
        Map<String, JSONObject> found = new LinkedHashMap<>();
        for (String text : texts) {
            JSONObject inv = fields(text);
            if (inv.containsKey("invoiceNo") || inv.containsKey("barcode")) {
                found.putIfAbsent(inv.containsKey("invoiceNo") ? inv.getString("invoiceNo") : inv.getString("barcode"), inv);
            }
        }
        if (found.isEmpty()) {
            return answer("1001", "文件中未识别到发票（识别含文字的PDF、OFD和XML）");
        }
        return answer("0000", "识别成功").fluentPut("data", new JSONArray(new ArrayList<>(found.values())));
    }

    /** An XML element with text becomes the line "tag：text"; other markup is dropped. */
    private static String xmlText(String xml) {
        return xml.replaceAll("<([\\w:.-]+)[^>]*>([^<]*)</\\1>", "\n$1：$2\n").replaceAll("<[^>]*>", "\n");
    }

    private static JSONObject fields(String text) {
        JSONObject inv = new JSONObject();
        for (String[] f : FIELDS) {
            Matcher m = Pattern.compile("(?:" + f[1] + ")\\s*[:：]?\\s*[¥￥]?\\s*" + f[2]).matcher(text);
            if (!m.find()) {
                continue;
            }
            if ("invoiceDate".equals(f[0])) {
                inv.put(f[0], String.format("%s-%02d-%02d", m.group(1), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))));
            } else if (AMOUNT.equals(f[2])) {
                inv.put(f[0], new BigDecimal(m.group(1)));
            } else {
                inv.put(f[0], m.group(1).replace(" ", ""));
            }
        }
        boolean special = text.contains("专用发票");
        if (inv.containsKey("invoiceNo")) {
            inv.put("invoiceType", inv.getString("invoiceNo").length() == 20 ? (special ? "27" : "26") : (special ? "2" : "1"));
        } else if (inv.containsKey("barcode")) {
            inv.put("invoiceType", "11");
        }
        if (inv.containsKey("barcode")) {
            inv.put("barcode", new JSONArray(Arrays.asList((Object) inv.getString("barcode"))));
        }
        return inv;
    }

    /** 税局登录: the bureau knows the taxpayers of the register. */
    private static JSONObject login(JSONObject q) {
        String taxNo = q.getString("taxNo");
        for (Object o : list("taxpayers")) {
            if (((JSONObject) o).getString("taxNo").equals(taxNo)) {
                return answer("0000", "登录成功").fluentPut("data", o);
            }
        }
        return answer("1000", "纳税人" + taxNo + "未在电子税务局登记，登录失败");
    }

    /** A bill held by the cloud, with the serial numbers of its invoices. */
    private static JSONObject expense(JSONObject q) {
        for (Object o : list("expenses")) {
            if (((JSONObject) o).getString("expenseId").equals(q.getString("expenseId"))) {
                return answer("0000", "成功").fluentPut("data", o);
            }
        }
        return answer("1001", "单据" + q.getString("expenseId") + "不存在");
    }

    /** The invoices of the register by serial number; with expenseInfo "1" each carries the register's bills that hold it. */
    private static JSONObject invoices(JSONObject q) {
        JSONArray found = new JSONArray();
        JSONArray serialNos = q.containsKey("serialNos") ? q.getJSONArray("serialNos") : q.getJSONArray("serialNo");
        for (Object o : list("invoices")) {
            String owner = ((JSONObject) o).getString("clientId");
            String serialNo = ((JSONObject) o).getString("serialNo");
            if (serialNos != null && serialNos.contains(serialNo)
                    && (owner == null || q.getString("clientId") == null || owner.equals(q.getString("clientId")))) {
                JSONObject invoice = (JSONObject) ((JSONObject) o).clone();
                if ("1".equals(q.getString("expenseInfo"))) {
                    JSONArray bills = new JSONArray();
                    for (Object e : list("expenses")) {
                        JSONObject bill = (JSONObject) e;
                        if (bill.getJSONArray("serialNos") != null && bill.getJSONArray("serialNos").contains(serialNo)) {
                            JSONObject link = (JSONObject) bill.clone();
                            link.keySet().retainAll(Arrays.asList("expenseId", "expenseNum", "billType", "resource", "status"));
                            bills.add(link);
                        }
                    }
                    invoice.put("expenseInfo", bills);
                }
                found.add(invoice);
            }
        }
        return answer("0000", "成功").fluentPut("data", found);
    }
}
