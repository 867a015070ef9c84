/*
 * Drives the invoice-collection services from a test bill form, for manual runs and maintenance.
 * Toolbar items open modal invoice forms or call FpzsService operations. Each request carries the
 * expenseid/expense_num pair stamped when the data is created, plus the bill type, org and the
 * company_info rows. Forms opened with a close callback send their data back to closedCallBack,
 * which appends the returned invoices to entryentity. Uploaded files are read, signature-checked,
 * converted and parsed, with timings shown. The "operate" item runs the maintenance routine named
 * in the method field, remembering that name in the page cache between calls.
 */
package kd.imc.rim.formplugin.fpzs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.helper.RecognitionCheckHelper;
import kd.imc.rim.common.invoice.download.InputOutInvoiceApplyService;
import kd.imc.rim.common.invoice.download.InvoiceDownServiceFactory;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.AesUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.FormFileEntity;
import kd.imc.rim.common.utils.HttpUtil;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.RimUserService;
import kd.imc.rim.file.model.FileConvertResult;
import kd.imc.rim.file.pdfanalysis.PdfAnalysisService;
import kd.imc.rim.file.utils.FileConvertUtils;
import kd.imc.rim.file.utils.SignatureUtils;
import kd.imc.rim.file.utils.ofd.OfdUtil;
import kd.imc.rim.formplugin.message.service.AwsSyncExpenseOpenService;
import kd.imc.rim.formplugin.message.service.AwsSyncSerialOpenService;
import kd.imc.rim.formplugin.message.service.InvoiceUpdateOpenService;
import kd.imc.rim.upgrade.DownConfigUpgradeService;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

/**
 * Acts as the form's toolbar, upload and grid-hyperlink handler at once, so every event it
 * receives comes from the controls wired up in registerListener.
 */
public class FpzsTestPlugin extends AbstractFormPlugin implements UploadListener, HyperLinkClickListener {

    /**
     * Logger used only by the company-seal maintenance path to record files or serial numbers that
     * could not be processed.
     */
    private static Log LOGGER = LogFactory.getLog(FpzsTestPlugin.class);

    /**
     * Wires three event sources, and each is needed for its callback to fire. Item clicks on
     * toolbarap reach itemClick. Uploads on the same toolbar reach afterUpload. Hyperlink clicks
     * on the entryentity grid reach hyperLinkClick.
     */
    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("toolbarap");

        Toolbar toolbarap = (Toolbar) this.getView().getControl("toolbarap");
        toolbarap.addUploadListener(this);

        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
        entryGrid.addHyperClickListener(this);

    }

    /**
     * Gives a new bill an id and number taken from the clock. Every import, view, save, delete,
     * send and attachment request then identifies the bill by these two values. The two calls read
     * the clock separately, so the values can differ by a millisecond.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        this.getModel().setValue("expenseid", System.currentTimeMillis());
        this.getModel().setValue("expense_num", System.currentTimeMillis());
    }

    /**
     * Runs each uploaded file through the same steps that real recognition uses and shows the
     * outcome as one JSON message. A single result object is shared by all URLs, so with several
     * files each file's keys overwrite the previous ones. A URL missing from the file service
     * still updates "file", but its other keys are left from the previous file.
     */
    @Override
    public void afterUpload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        JSONObject result = new JSONObject();
        for (Object url : urls) {
            String urlStr = String.valueOf(url);
            result.put("file", urlStr);
            if (fileService.exists(urlStr)) {
                String fileType = FileUtils.getFileType(urlStr);

                // All three timings are measured from this one start, so they are cumulative. For
                // example, a 40 ms read, a 10 ms signature check and a 50 ms conversion show
                // getByte 40, SignatureUtils 50 and convert 100.
                long start = System.currentTimeMillis();

                // The whole file is loaded into memory once, and the same byte array feeds the
                // signature check, the conversion and the parser below.
                byte[] byteArray = FileUtils.getByte(fileService.getInputStream(urlStr));
                result.put("getByte", System.currentTimeMillis() - start);

                Boolean isOriginal = SignatureUtils.isOriginal(byteArray, fileType);
                result.put("SignatureUtils", System.currentTimeMillis() - start);
                result.put("isOriginal", isOriginal);
                // The conversion result is stored as an object and becomes JSON only when the
                // message is built, through fastjson's serialization of its getters.
                FileConvertResult convertResult = FileConvertUtils.convert(byteArray, fileType);
                result.put("convertResult", convertResult);
                result.put("convert", System.currentTimeMillis() - start);

                // Only pdf and ofd files get an "invoice" entry. Any other file type stops after
                // the conversion, and no parser runs for it.
                if ("pdf".equals(fileType)) {
                    JSONObject pdfInvoice = PdfAnalysisService.analysis(byteArray, false);
                    result.put("invoice", pdfInvoice);
                } else if ("ofd".equals(fileType)) {
                    result.put("invoice", OfdUtil.analysis(byteArray));
                }

            }
        }
        this.getView().showMessage(result.toJSONString());
    }

    /**
     * Maps each toolbar item key to one action. The checks are independent ifs, but the keys are
     * distinct, so one click runs at most one branch. save and submit reach the same saveInvoice
     * with the status strings "1" and "30". savevoucher calls saveVoucher with an empty string.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if ("import".equals(key)) {
            importInvoice();
        }
        if ("edit".equals(key)) {
            // Opens the invoice edit form. The serial number passed in is the tax_no value of the
            // first company_info row, and editing is switched on.
            FormShowParameter param = new FormShowParameter();
            Map<String, Object> customParams = new HashMap<>(8);
            customParams.put("serialNo", (String) this.getModel().getValue("tax_no", 0));
            customParams.put("editAllow", Boolean.TRUE);
            customParams.put("resource",
                ResManager.loadKDString("发票助手4", "FpzsTestPlugin_0", "imc-rim-formplugin", new Object[0]));
            param.setCaption(ResManager.loadKDString("发票编辑", "FpzsTestPlugin_1", "imc-rim-formplugin", new Object[0]));
            param.setCustomParams(customParams);
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setFormId("rim_inv_collect_edit");
            // The callback id is the form id. closedCallBack does not look at the id, so data
            // returned from this form is handled exactly like data from the import form.
            CloseCallBack closeCallBack = new CloseCallBack(this, "rim_inv_collect_edit");
            param.setCloseCallBack(closeCallBack);
            this.getView().showForm(param);
        }
        if ("view".equals(key)) {
            viewInvoice();
        }
        if ("savevoucher".equals(key)) {
            saveVoucher("");
        }
        if ("delete".equals(key)) {
            deleteInvoice();
        }
        if ("save".equals(key)) {
            this.saveInvoice("1");
        }
        if ("submit".equals(key)) {
            this.saveInvoice("30");
        }
        if ("query".equals(key)) {
            queryInvoice();
        }
        if ("socket".equals(key)) {
            this.socket();
        }
        if ("operate".equals(key)) {
            this.operate();
        }
        if ("del_attach".equals(key)) {
            showAttachDel();
        }
        if ("send_bds".equals(key)) {
            sendBds();
        }
        if ("request_aws".equals(key)) {
            requestAws();
        }

    }

    /**
     * Tests the connection to the service configured under dim_imc_config_fpy by asking for an
     * OAuth token, and shows the status and body. The cached config is dropped first, so edits to
     * the URL, client id, secret or proxy take effect on the next click.
     */
    private void requestAws() {
        ImcConfigUtil.removeCache("dim_imc_config_fpy");
        Map<String, String> map = ImcConfigUtil.getValue("dim_imc_config_fpy");
        String url = map.get("dim_imc_config_fpy_url") + "/base/oauth/token";

        String clientId = map.get("dim_imc_config_fpy_clientid");
        String proxy = map.get("dim_imc_config_fpy_proxy");
        String clientSecret = map.get("dim_imc_config_fpy_clientsecret");
        HttpClient client = HttpUtil.getConnection(proxy);
        HttpPost post = new HttpPost(url);
        CloseableHttpResponse response = null;
        // The timestamp is fixed once and used both in the signature and in the request body. This
        // keeps the two in agreement; recomputing it for the body could let them drift apart.
        final String timestamp = String.valueOf(System.currentTimeMillis());
        // The signature is the MD5 hex of client id, client secret and timestamp concatenated in
        // that order. Only the client id, signature and timestamp are sent; the secret itself is
        // never placed in the body.
        String sign = MD5.md5Hex(clientId + clientSecret + timestamp);
        JSONObject param = new JSONObject();
        param.put("client_id", clientId);
        param.put("sign", sign);
        param.put("timestamp", timestamp);
        String rs = null;
        try {
            post.setHeader("Content-Type", "application/json");
            post.setHeader("Accept", "application/json");

            StringEntity httpEntity = new StringEntity(param.toJSONString(), "UTF-8");
            post.setEntity(httpEntity);

            response = (CloseableHttpResponse)client.execute(post);

            final int statusCode = response.getStatusLine().getStatusCode();

            HttpEntity entity = response.getEntity();

            // The body is read before the status check, so both outcomes can show what the server
            // returned. consume frees the entity's stream afterwards.
            if (entity != null) {
                rs = EntityUtils.toString(entity, "UTF-8");
                EntityUtils.consume(entity);
            }
            // HTTP 200 and HTTP 500 are both reported as a successful connection. Any other status
            // is shown as a failure together with the response body.
            if (statusCode != org.apache.http.HttpStatus.SC_OK
                && statusCode != org.apache.http.HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                this.getView().showMessage("连接失败[" + url + "] statusCode[" + statusCode + "]" + rs);
            } else {
                this.getView().showMessage("连接成功[" + url + "] statusCode[" + statusCode + "]" + rs);
            }

        } catch (Exception e) {
            // Transport errors such as a bad host, a refused proxy or a timeout land here, and
            // only the URL and the exception message are shown.
            this.getView().showMessage("连接失败[" + url + "]error" + e.getMessage());

        }

        finally {
            // Cleanup failures are swallowed so that they cannot replace the message already
            // shown. The response is closed first, and then the request is aborted and its
            // connection released.
            try {
                if (response != null) {
                    response.close();
                }
            } catch (IOException e) {
            }
            try {
                post.abort();
                post.releaseConnection();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Receives data from the modal forms opened with a close callback and turns the returned
     * invoice list into new entryentity rows. Nothing happens when a form closes without returning
     * data.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        JSONObject data = (JSONObject)closedCallBackEvent.getReturnData();
        if (data != null) {
            // Each element of invoiceData is read as a map with serialNo, invoiceCode and
            // invoiceNo. A missing key simply leaves that cell empty in the new row.
            List list = data.getJSONArray("invoiceData");
            if (list != null) {
                for (Object obj : list) {
                    Map<String, Object> map = (Map<String, Object>)obj;
                    // Rows are always appended and never matched against existing ones. Importing
                    // the same invoice twice therefore produces two rows with the same serial
                    // number.
                    int index = this.getModel().createNewEntryRow("entryentity");

                    this.getModel().setValue("serial_no", map.get("serialNo"), index);
                    this.getModel().setValue("invoice_code", map.get("invoiceCode"), index);
                    this.getModel().setValue("invoice_no", map.get("invoiceNo"), index);
                }
            }
            // Shows the complete returned payload, including any keys beyond invoiceData, so the
            // child form's full reply can be checked.
            this.getView().showMessage(SerializationUtils.toJsonString(data));
        }

    }

    /**
     * Opens the invoice-assistant main form for this bill. The parameters it sends come from the
     * bill header, the configuration and the company_info grid.
     */
    public void importInvoice() {
        FormShowParameter param = new FormShowParameter();
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("billId", this.getModel().getValue("expenseid"));
        customParams.put("billNo", this.getModel().getValue("expense_num"));
        // The resource name can be overridden through the fpzs_test_resource config key. When that
        // key is empty, the built-in label is used instead.
        String resource = RimConfigUtils.getConfig("fpzs_test_resource");
        if (StringUtils.isEmpty(resource)) {
            resource = "发票助手4";
        }
        customParams.put("resource", resource);
        customParams.put("sourceSys", "fpzsTest");
        customParams.put("viewPage", "fpzsTest");
        customParams.put("entityId", "fpzsTest");

        // When fpzs_test_rim_user is configured, the extended user id is mapped to an open id for
        // this resource. A third-party rim user is then created, and its id is passed as rim_user.
        // Without the config key, no user is sent.
        String extenduserId = RimConfigUtils.getConfig("fpzs_test_rim_user");
        if (StringUtils.isNotEmpty(extenduserId)) {
            String openId = RimUserService.getOpenid(RequestContext.get(), resource, extenduserId);
            Long rimUser = RimUserService.createRimUser(extenduserId, resource, "third", openId, "");
            customParams.put("rim_user", rimUser);
        }

        DynamicObject typeObject = (DynamicObject)this.getModel().getValue("bill_type");
        if (typeObject != null) {
            customParams.put("billType", typeObject.getString("number"));
        }

        // The org id is sent even when no org is chosen, in whatever form DynamicObjectUtil
        // returns for an empty value.
        customParams.put("orgId", DynamicObjectUtil.getDynamicObjectLongValue(this.getModel().getValue("orgid")));
        String show = (String)this.getModel().getValue("show");
        // A show value of "0" adds delete = "2". Any other value, including empty, leaves the
        // delete key out.
        if ("0".equals(show)) {
            customParams.put("delete", "2");
        }
        // Copies every company_info row as a taxNo/name pair, in grid order. An empty grid sends
        // an empty list.
        List<Map<String, String>> list = new ArrayList<>(8);
        int total = this.getModel().getEntryRowCount("company_info");
        for (int i = 0; i < total; i++) {
            Map<String, String> map = new HashMap<>(8);
            map.put("taxNo", (String)this.getModel().getValue("tax_no", i));
            map.put("name", (String)this.getModel().getValue("company_name", i));
            list.add(map);
        }
        customParams.put("companyInfo", list);
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("rim_fpzs_main");
        CloseCallBack closeCallBack = new CloseCallBack(this, "rim_fpzs_main");
        param.setCloseCallBack(closeCallBack);
        this.getView().showForm(param);

    }

    /**
     * Opens the invoice viewer in a modal window, limited to the serial numbers currently listed
     * in entryentity.
     */
    public void viewInvoice() {
        FormShowParameter param = new FormShowParameter();

        List<String> taxNoList = new ArrayList<>(8);
        DynamicObjectCollection existedInvoices = this.getModel().getEntryEntity("entryentity");
        if (!CollectionUtils.isEmpty(existedInvoices)) {
            for (DynamicObject existedInvoice : existedInvoices) {
                // The list is named after tax numbers but holds each row's serial_no, and it is
                // sent as serialList.
                taxNoList.add(existedInvoice.getString("serial_no"));
            }
        }

        DynamicObject typeObject = (DynamicObject)this.getModel().getValue("bill_type");
        Map<String, Object> customParams = new HashMap<>(8);
        if (typeObject != null) {
            customParams.put("billType", typeObject.getString("number"));
        }
        customParams.put("expenseId", this.getModel().getValue("expenseid"));
        customParams.put("sourceSys", "fpzsTest");
        customParams.put("viewPage", "fpzsTest");
        customParams.put("entityId", "fpzsTest");
        customParams.put("resource", "fpzsTest");
        customParams.put("serialList", taxNoList);
        // The flag is set only by the viewRepeatInvoie maintenance method. When it is present, the
        // param field is split on commas, so "a,b" becomes ["a","b"] as relevanceExpenseId. A
        // blank field still sends an empty list. The flag is removed afterwards, so only this one
        // view gets the extra parameter.
        if (StringUtils.equals(getPageCache().get("relevanceExpenseId"), "1")) {
            String extParam = (String)this.getModel().getValue("param");
            List<String> relevanceExpenseIds = Lists.newArrayList();
            if (StringUtils.isNotBlank(extParam)) {
                String[] split = extParam.split(",");
                relevanceExpenseIds.addAll(Arrays.stream(split).collect(Collectors.toList()));
            }
            customParams.put("relevanceExpenseId", relevanceExpenseIds);
            getPageCache().remove("relevanceExpenseId");
        }

        // Same company_info copy as the import form: one taxNo/name map per row.
        List<Map<String, String>> list = new ArrayList<>(8);
        int total = this.getModel().getEntryRowCount("company_info");
        for (int i = 0; i < total; i++) {
            Map<String, String> map = new HashMap<>(8);
            map.put("taxNo", (String)this.getModel().getValue("tax_no", i));
            map.put("name", (String)this.getModel().getValue("company_name", i));
            list.add(map);
        }
        customParams.put("companyInfo", list);
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("rim_view_invoice");
        CloseCallBack closeCallBack = new CloseCallBack(this, "rim_view_invoice");
        param.setCloseCallBack(closeCallBack);
        this.getView().showForm(param);

    }

    /**
     * Sends the bill and its invoices to FpzsService.save. The status string is given by the
     * caller and is written both on the bill and on every invoice item.
     */
    public void saveInvoice(String status) {

        Map<String, Object> map = new HashMap<>(8);
        map.put("billId", this.getModel().getValue("expenseid"));
        map.put("billNo", this.getModel().getValue("expense_num"));
        map.put("sourceSys", "fpzsTest");
        map.put("viewPage", "fpzsTest");
        map.put("entityId", "fpzsTest");
        map.put("resource", "fpzsTest");
        map.put("status", status);
        if (this.getModel().getValue("expenseid") == null) {
            this.getView().showErrorNotification("报销单id为空");
        }
        DynamicObject typeObject = (DynamicObject)this.getModel().getValue("bill_type");
        if (typeObject != null) {
            map.put("billType", typeObject.getString("number"));
        }

        // An empty grid is treated as two rows. Two invoice items are then built from the
        // serial_no values of rows 0 and 1.
        int total = this.getModel().getEntryRowCount("entryentity");
        if (total == 0) {
            total = 2;
        }
        List<Map<String, Object>> list = new ArrayList<>(2);
        for (int i = 0; i < total; i++) {
            Map<String, Object> invoiceItem = new HashMap<>();
            invoiceItem.put("serialNo", this.getModel().getValue("serial_no", i));
            // Every item is sent with deductionFlag "1" and the same status as the bill. Only the
            // serial number differs between items.
            invoiceItem.put("deductionFlag", "1");
            invoiceItem.put("status", status);
            list.add(invoiceItem);
        }
        // The org id is added only when it is positive, so a bill with no org omits the key
        // instead of sending 0.
        Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(this.getModel().getValue("orgid"));
        if (orgId > 0) {
            map.put("orgId", orgId);
        }

        String cove_no = (String)this.getModel().getValue("cover_no");
        String cove_url = (String)this.getModel().getValue("cover_url");
        // When a cover number is filled in, the attachment at cover_url is read and sent
        // base64-encoded under coverData. No cover number means no cover data, even if a URL is
        // set.
        if (StringUtils.isNotEmpty(cove_no)) {
            JSONObject coverData = new JSONObject();
            coverData.put("coveNo", cove_no);
            String retStr = Base64.encodeBase64String(FileUtils.getAttachmentByte(cove_url));
            coverData.put("base64", retStr);
            map.put("coverData", coverData);
        }

        map.put("invoiceData", list);
        // This service returns a JSONObject. The saveVoucher call returns an ApiResult instead, so
        // the two result checks read different fields.
        JSONObject result = (JSONObject)DispatchServiceHelper
            .invokeBizService("imc", "rim", "FpzsService", "save", new Object[] {map});
        // Success is decided only by errcode "0000". Any other code shows the service's
        // description text.
        if ("0000".equals(result.getString("errcode"))) {
            this.getView()
                .showSuccessNotification(
                    ResManager.loadKDString("保存成功", "FpzsTestPlugin_2", "imc-rim-formplugin", new Object[0]));
        } else {
            this.getView().showErrorNotification(result.getString("description"));
        }

    }

    /**
     * Hands the bill id and number to the bds BillService receiveBill operation. The return value
     * is not read, and no message is shown.
     */
    public void sendBds() {
        Map<String, Object> customParams = new HashMap<>(4);
        customParams.put("billId", this.getModel().getValue("expenseid"));
        customParams.put("billNo", this.getModel().getValue("expense_num"));
        customParams.put("entityId", "fpzsTest");
        DispatchServiceHelper.invokeBizService("imc", "bds", "BillService", "receiveBill", new Object[] {customParams});
    }

    /**
     * Opens the attachment-deletion form for this bill. queryDb set to TRUE is passed so that form
     * can load the attachments itself.
     */
    public void showAttachDel() {
        FormShowParameter param = new FormShowParameter();

        param.setFormId("rim_fpzs_attach_delete");
        Map<String, Object> customParams = new HashMap<>(4);
        customParams.put("billId", this.getModel().getValue("expenseid"));
        customParams.put("entityId", "fpzsTest");
        customParams.put("resource",
            ResManager.loadKDString("发票助手4", "FpzsTestPlugin_0", "imc-rim-formplugin", new Object[0]));
        customParams.put("queryDb", Boolean.TRUE);

        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "rim_fpzs_attach_delete");
        param.setCloseCallBack(closeCallBack);
        this.getView().showForm(param);

    }

    /**
     * Asks FpzsService to delete the invoices linked to this bill, using the same identifying keys
     * as save but without a status or invoice list. The raw result is shown as JSON.
     */
    public void deleteInvoice() {

        Map<String, Object> map = new HashMap<>(8);
        map.put("billId", this.getModel().getValue("expenseid"));
        map.put("billNo", this.getModel().getValue("expense_num"));
        map.put("sourceSys", "fpzsTest");
        map.put("viewPage", "fpzsTest");
        map.put("entityId", "fpzsTest");
        if (this.getModel().getValue("expenseid") == null) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("报销单id为空", "FpzsTestPlugin_3", "imc-rim-formplugin", new Object[0]));
        }
        DynamicObject typeObject = (DynamicObject)this.getModel().getValue("bill_type");
        if (typeObject != null) {
            map.put("billType", typeObject.getString("number"));
        }

        JSONObject result = (JSONObject)DispatchServiceHelper
            .invokeBizService("imc", "rim", "FpzsService", "delete", new Object[] {map});
        this.getView().showMessage(SerializationUtils.toJsonString(result));

    }

    /**
     * Sends the serial numbers from every entryentity row to FpzsService.query as a bare list, not
     * wrapped in a map, and shows the raw result.
     */
    public void queryInvoice() {

        List<String> list = new ArrayList<>(2);
        int total = this.getModel().getEntryRowCount("entryentity");
        for (int i = 0; i < total; i++) {
            list.add((String)this.getModel().getValue("serial_no", i));
        }
        Object result = DispatchServiceHelper
            .invokeBizService("imc", "rim", "FpzsService", "query", new Object[] {list});
        this.getView().showMessage(SerializationUtils.toJsonString(result));
    }

    /**
     * Sends a message through the platform message sender. The first company_info row's tax_no is
     * the target identifier and its company name is the message body; the same pair is echoed on
     * screen.
     */
    public void socket() {
        String identifytype = (String)this.getModel().getValue("tax_no", 0);
        String msg = (String)this.getModel().getValue("company_name", 0);
        MsgSendFactory.getSender().send(identifytype, msg);
        this.getView().showMessage(identifytype + "  " + msg);
    }

    /**
     * Calls FpzsService.saveVoucher with a fixed voucher id, number and date and a fixed pair of
     * serial numbers. The result is then judged by its "0000" error code.
     */
    public void saveVoucher(String status) {
        Map<String, Object> map = new HashMap<>();
        Map<String, Object> voucherInfo = new HashMap<>();
        voucherInfo.put("vouchId", "billId21221");
        voucherInfo.put("vouchNo", "billNo2122");
        voucherInfo.put("accountDate", "2021-02-03");
        List<String> list = new ArrayList<>();
        list.add("0cfc56dcca9642e5b6bfa9166c3b734b0");
        list.add("783cd4339dce417eaed769f0ede610af0");
        map.put("serialNoArray", list);
        map.put("voucherInfo", voucherInfo);
        ApiResult result = (ApiResult)DispatchServiceHelper
            .invokeBizService("imc", "rim", "FpzsService", "saveVoucher", new Object[] {map});
        if ("0000".equals(result.getErrorCode())) {
            this.getView()
                .showSuccessNotification(
                    ResManager.loadKDString("保存成功", "FpzsTestPlugin_2", "imc-rim-formplugin", new Object[0]));
        } else {
            this.getView().showErrorNotification(result.getMessage());
        }

    }

    /**
     * Runs the maintenance routine named in the method field, using the param field as its
     * argument. Exact names are checked first, then the FpzsAwsService. and InputService.
     * prefixes. Any other name is passed to FpzsService as the operation name.
     */
    public void operate() {
        String method = (String)this.getModel().getValue("method");
        String param = (String)this.getModel().getValue("param");
        // A blank method field reuses the name stored in the page cache by the last call. A filled
        // field replaces the stored name, so one routine can be rerun with only the param field
        // changed.
        if (StringUtils.isEmpty(method)) {
            method = this.getPageCache().get("method");
        } else {
            this.getPageCache().put("method", method);
        }
        // Runs a scheduled task in place. param must be a fully qualified class name of an
        // AbstractTask subclass. Any other class is rejected with IllegalArgumentException, which
        // is wrapped in MsgException like every other failure here.
        if ("schedule".equals(method)) {
            try {
                RequestContext context = RequestContext.get();
                // The class is loaded without running its static initializers. They run only when
                // newInstance creates the task, which needs a public no-argument constructor.
                Class<?> taskClass = Class.forName(param, false, FpzsTestPlugin.class.getClassLoader());
                if (!AbstractTask.class.isAssignableFrom(taskClass)) {
                    throw new IllegalArgumentException(param);
                }
                AbstractTask task = (AbstractTask)taskClass.newInstance();
                // The task runs synchronously with the caller's request context and a null
                // parameter map.
                task.execute(context, null);
            } catch (Exception e) {
                throw new MsgException(e, ResManager.loadKDString("错误", "FpzsTestPlugin_4", "imc-rim-formplugin", new Object[0]));
            }
        } else if ("syncExpenseInfo".equals(method)) {
            // param must be a JSON array, which is handed unchanged to the expense sync service.
            // The ApiResult is shown as JSON.
            AwsSyncExpenseOpenService service = new AwsSyncExpenseOpenService();
            JSONArray array = JSONArray.parseArray(param);
            ApiResult result = service.doBusiness(array);
            this.getView().showMessage(SerializationUtils.toJsonString(result));
        } else if ("qd".equals(method)) {
            // Runs an ad-hoc query described by JSON. t is the entity, s the select fields, and f
            // a list of filters, each with p (property), c (comparison) and v (value).
            JSONObject json = JSONObject.parseObject(param);
            // 当前用户须有该实体的查询权
            String entity = json.getString("t");
            RequestContext context = RequestContext.get();
            // The application id is the entity name up to its first underscore, so "rim_invoice"
            // is checked under "rim". A result of zero or less is treated as no permission, and
            // the query is not run.
            if (PermissionServiceHelper.checkPermission(context.getCurrUserId(), context.getOrgId(), entity.split("_")[0], entity,
                "47150e89000000ac") <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("没有查询权限", "FpzsTestPlugin_9", "imc-rim-formplugin", new Object[0]));
                return;
            }
            List<QFilter> qfilters = new ArrayList<>(8);
            JSONArray array = json.getJSONArray("f");
            // Each filter entry becomes one QFilter, and all of them are combined. For example
            // {"p":"serial_no","c":"=","v":"X"} gives serial_no = X.
            for (int i = 0; i < array.size(); i++) {
                JSONObject fj = array.getJSONObject(i);
                qfilters.add(new QFilter(fj.getString("p"), fj.getString("c"), fj.get("v")));
            }
            // The query returns at most 1000 rows and applies no ordering.
            DynamicObjectCollection collection =
                QueryServiceHelper.query(entity, json.getString("s"), qfilters.toArray(new QFilter[0]),
                    null, 1000);
            // Rows are turned into plain maps so they serialize as ordinary JSON objects for the
            // message.
            List<Map<String, Object>> reulst = DynamicObjectUtil.dynamicObjectslist2ListMap(collection);
            this.getView().showMessage(SerializationUtils.toJsonString(reulst));
        } else if ("updateInvoiceMain".equals(method)) {
            // param is a JSON array of serial numbers. Each element is read as a string and the
            // list is passed to ExpenseService.updateInvoiceMain with a null second argument.
            ExpenseService service = new ExpenseService();
            JSONArray array = JSONArray.parseArray(param);
            List<String> serial = new ArrayList<>(8);
            for (int i = 0; i < array.size(); i++) {
                serial.add(array.getString(i));
            }
            service.updateInvoiceMain(serial, null);
        } else if ("syncSerial".equals(method)) {
            // param is a JSON object passed unchanged to the serial sync service, whose ApiResult
            // is shown.
            AwsSyncSerialOpenService service = new AwsSyncSerialOpenService();
            JSONObject jsonObj = JSONObject.parseObject(param);
            ApiResult result = service.doBusiness(jsonObj);
            this.getView().showMessage(SerializationUtils.toJsonString(result));
        } else if (method.indexOf("FpzsAwsService.") >= 0) {
            JSONObject json = JSONObject.parseObject(param);
            Object result = DispatchServiceHelper.invokeBizService("imc", "rim", "FpzsAwsService",
                method.replace("FpzsAwsService.", ""), new Object[] {json});
            this.getView().showMessage(SerializationUtils.toJsonString(result));
        } else if (method.indexOf("InputService.") >= 0) {
            JSONObject json = JSONObject.parseObject(param);
            Object result = DispatchServiceHelper.invokeBizService("imc", "rim", "InputService",
                method.replace("InputService.", ""), new Object[] {json});
            this.getView().showMessage(SerializationUtils.toJsonString(result));
        } else if ("InvoiceUpdateOpenService".equals(method)) {
            // Unlike the other services, this one receives param as the raw string, without
            // parsing it first.
            InvoiceUpdateOpenService service = new InvoiceUpdateOpenService();
            ApiResult result = service.doBusiness(param);
            this.getView().showMessage(SerializationUtils.toJsonString(result));
        } else if ("removeCache".equals(method)) {
            // param is the config type whose cached values are dropped. The next
            // ImcConfigUtil.getValue for that type reloads them.
            ImcConfigUtil.removeCache(param);

        } else if ("getCache".equals(method)) {
            // Shows the key/value map that ImcConfigUtil holds for the config type named in param.
            Map<String, String> map = ImcConfigUtil.getValue(param);
            this.getView().showMessage(SerializationUtils.toJsonString(map));

        } else if ("getStringCache".equals(method)) {
            // Reads a plain string entry from CacheHelper by the key in param.
            String value = CacheHelper.get(param);
            this.getView().showMessage(value);

        } else if ("setCache".equals(method)) {
            try {
                JSONObject paramJson = JSONObject.parseObject(param);
                String data = paramJson.getString("data");
                String cacheKey = paramJson.getString("cacheKey");
                if (StringUtils.isEmpty(cacheKey) || StringUtils.isEmpty(data)) {
                    this.getView().showErrorNotification("参数错误");
                    return;
                }
                String dataTag = AesUtil.base64DecodeToString(data);
                if (StringUtils.isEmpty(dataTag)) {
                    this.getView().showErrorNotification("参数data错误");
                }
                CacheHelper.put(cacheKey, dataTag);
                this.getView().showSuccessNotification("操作成功");

            } catch (Exception e) {
                // Any failure, including invalid JSON in param, is rethrown as a business
                // exception whose message contains the whole param text.
                throw new KDBizException(e, new ErrorCode("001", param + "操作失败"));
            }

        } else if ("updateDownLog".equals(method)) {
            try {
                JSONObject paramJson = JSONObject.parseObject(param);
                String govStatus = paramJson.getString("govStatus");
                String queryStatus = paramJson.getString("queryStatus"); // 使用新状态更新旧状态
                String totalNum = paramJson.getString("totalNum");
                String applyDate = paramJson.getString("applyDate");
                Date startDate = paramJson.getDate("startDate"); // 进项时候为发票日期
                Date endDate = paramJson.getDate("endDate");
                String taxNos = paramJson.getString("taxNos");
                Integer applyStep = paramJson.getInteger("applyStep");

                // When no new status is given, "6" is written.
                if (StringUtils.isEmpty(govStatus)) {
                    govStatus = "6";
                }
                String batchNos = paramJson.getString("batchNos");
                // At least one of batchNos or taxNos is required. Without either, no records are
                // touched.
                if (StringUtils.isNotEmpty(batchNos) || StringUtils.isNotEmpty(taxNos)) {
                    QFilter batchFilter = null;
                    if (StringUtils.isNotEmpty(batchNos)) {
                        // All whitespace and line breaks are removed before
                        // CommonUtils.getMultiValues splits the list, so values pasted across
                        // lines still match. For example " A1,\n B2 " becomes "A1,B2".
                        batchNos = batchNos.replaceAll("\\s*|\t|\r|\n", "");
                        batchFilter = new QFilter("batch_no", "in", CommonUtils.getMultiValues(batchNos));
                    }
                    QFilter taxFilter = null;
                    if (StringUtils.isNotEmpty(taxNos)) {
                        taxNos = taxNos.replaceAll("\\s*|\t|\r|\n", "");
                        taxFilter = new QFilter("tax_no", "in", CommonUtils.getMultiValues(taxNos));
                    }
                    QFilter statusFilter = null;
                    if (StringUtils.isNotEmpty(queryStatus)) {
                        statusFilter = new QFilter("gov_status", "in", CommonUtils.getMultiValues(queryStatus));
                    }

                    QFilter inoutFilter = null;
                    // Unless all is "1", only inout values 1, 2 and 6 are touched.
                    if (!"1".equals(paramJson.getString("all"))) {
                        inoutFilter = new QFilter("inout", "in", new String[] {"1", "2", "6"});
                    }
                    QFilter startFilter = null;
                    // Both date bounds apply to invoice_startdate and are inclusive. Either bound
                    // can be given alone.
                    if (startDate != null) {
                        startFilter = new QFilter("invoice_startdate", ">=", startDate);
                    }
                    QFilter endFilter = null;
                    if (endDate != null) {
                        endFilter = new QFilter("invoice_startdate", "<=", endDate);
                    }

                    // Filters left null are passed in the same array. Only the fields read or
                    // written below are loaded.
                    DynamicObject[] objects =
                        BusinessDataServiceHelper.load("rim_down_log",
                            "id,gov_status,total_num,apply_date,modifytime,apply_step",
                            new QFilter[] {batchFilter, taxFilter, inoutFilter, statusFilter, startFilter, endFilter});
                    if (!ObjectUtils.isEmpty(objects)) {
                        for (DynamicObject object : objects) {
                            object.set("gov_status", govStatus);
                            object.set("modifytime", new Date());
                            if (StringUtils.isNotEmpty(totalNum)) {
                                // totalNum must be a whole number string. Something like "12a"
                                // throws, and that aborts the whole update through the catch
                                // below.
                                object.set("total_num", Integer.parseInt(totalNum));
                            }
                            if (StringUtils.isNotEmpty(applyDate)) {
                                object.set("apply_date", DateUtils.stringToDate(applyDate));
                            }
                            // applyStep is written only when it is positive, so 0 or a missing
                            // value keeps the stored step.
                            if (applyStep != null && applyStep > 0) {
                                object.set("apply_step", applyStep);
                            }
                        }
                        // All matched records are saved in one call after every field has been
                        // set.
                        SaveServiceHelper.save(objects);
                    }
                } else {
                    this.getView().showErrorNotification(
                        ResManager.loadKDString("批次号不能为空", "FpzsTestPlugin_5", "imc-rim-formplugin", new Object[0]));
                }
            } catch (Exception e) {
                throw new KDBizException(e, new ErrorCode("001", param + "更新失败"));
            }
            this.getView()
                .showSuccessNotification(
                    ResManager.loadKDString("更新成功", "FpzsTestPlugin_6", "imc-rim-formplugin", new Object[0]));
        } else if ("againApply".equals(method)) {
            try {
                JSONObject paramJson = JSONObject.parseObject(param);
                String syncType = paramJson.getString("syncType");
                Date startTime = paramJson.getDate("startTime");
                Date endTime = paramJson.getDate("endTime");
                String downloadErrcode = paramJson.getString("downloadErrcode");
                // When no sync type is given, "3" is used, and it is part of the filter in both
                // lookup modes.
                if (StringUtils.isEmpty(syncType)) {
                    syncType = "3";
                }
                String batchNos = paramJson.getString("batchNos");
                // One of batch numbers or a start time is required.
                if (StringUtils.isEmpty(batchNos) && startTime == null) {
                    this.getView().showErrorNotification(
                        ResManager.loadKDString("批次号和时间不能同时为空", "FpzsTestPlugin_7", "imc-rim-formplugin", new Object[0]));
                    return;
                }
                QFilter qFilter =
                    new QFilter("inout", "in", new String[] {"1", "2", "6"}).and("sync_type", "=",
                        syncType);
                // Batch numbers take priority. When they are given, govStatus, downloadErrcode and
                // the time range are ignored.
                if (StringUtils.isNotEmpty(batchNos)) {
                    batchNos = batchNos.replaceAll("\\s*|\t|\r|\n", "");
                    qFilter.and("batch_no", "in", CommonUtils.getMultiValues(batchNos));
                } else {
                    // In the time-based mode, govStatus is required, downloadErrcode narrows the
                    // match only when present, and endTime is optional.
                    String govStatus = paramJson.getString("govStatus");
                    if (StringUtils.isEmpty(govStatus)) {
                        this.getView().showErrorNotification(
                            ResManager.loadKDString("同步状态不能为空", "FpzsTestPlugin_8", "imc-rim-formplugin", new Object[0]));
                        return;
                    }
                    if (StringUtils.isNotEmpty(downloadErrcode)) {
                        qFilter.and("download_errcode", "=", downloadErrcode);
                    }

                    qFilter.and("gov_status", "=", govStatus);
                    qFilter.and("createtime", ">=", startTime);
                    if (endTime != null) {
                        qFilter.and("createtime", "<=", endTime);
                    }
                }

                DynamicObjectCollection dynamicObjects =
                    QueryServiceHelper.query("rim_down_log", "id,tax_no,inout", qFilter.toArray());
                if (!CollectionUtils.isEmpty(dynamicObjects)) {
                    String taxNo = "";
                    long id = 0l;
                    InputOutInvoiceApplyService inputOutInvoiceApplyService = null;
                    for (DynamicObject dynamicObject : dynamicObjects) {
                        id = dynamicObject.getLong("id");
                        taxNo = dynamicObject.getString("tax_no");
                        String inout = dynamicObject.getString("inout");
                        // Records with inout "6" go to the initial-apply service, and all others
                        // to the regular apply service. Both are built per record from that
                        // record's tax number.
                        if ("6".equals(inout)) {
                            inputOutInvoiceApplyService =
                                InvoiceDownServiceFactory.newInstanceForInitApply(taxNo);
                        } else {
                            inputOutInvoiceApplyService = InvoiceDownServiceFactory.newInstanceForApply(taxNo);
                        }
                        // A tax number for which the factory returns no service is skipped, and
                        // the remaining records are still processed.
                        if (inputOutInvoiceApplyService == null) {
                            continue;
                        }
                        inputOutInvoiceApplyService.againApply(id);
                    }
                }
            } catch (Exception e) {
                throw new KDBizException(e, new ErrorCode("001", param + "更新失败"));
            }
            this.getView()
                .showSuccessNotification(
                    ResManager.loadKDString("更新成功", "FpzsTestPlugin_6", "imc-rim-formplugin", new Object[0]));
            return;
        } else if ("updateDownInput".equals(method)) {
            // Resets download input records so they can be processed again. Matches are chosen by
            // sync_status (default "0") and optionally by inout and serial numbers. Each match
            // gets sync_status "2", handle_num 0 and a fresh modify time.
            try {
                JSONObject paramJson = JSONObject.parseObject(param);
                String serialNos = "";
                String inout = "";
                String syncStatus = "";
                // An empty param parses to null, so the defaults are used. With no param, every
                // record whose sync_status is "0" is reset.
                if (paramJson != null) {
                    serialNos = paramJson.getString("serialNos");
                    inout = paramJson.getString("inout");
                    syncStatus = paramJson.getString("syncStatus");
                }

                if (StringUtils.isEmpty(syncStatus)) {
                    syncStatus = "0";
                }
                QFilter qFilter = new QFilter("sync_status", "=", syncStatus);
                if (StringUtils.isNotEmpty(inout)) {
                    qFilter.and("inout", "=", inout);
                }
                // Serial numbers here are split as given, without the whitespace removal used by
                // the other branches.
                if (StringUtils.isNotEmpty(serialNos)) {
                    qFilter.and("serial_no", "in", CommonUtils.getMultiValues(serialNos));
                }
                DynamicObject[] objects = BusinessDataServiceHelper.load("rim_down_input",
                    "id,handle_num,sync_status,modifytime", qFilter.toArray());
                if (!ObjectUtils.isEmpty(objects)) {
                    for (DynamicObject object : objects) {
                        object.set("sync_status", "2");
                        object.set("modifytime", new Date());
                        object.set("handle_num", 0);
                    }
                    SaveServiceHelper.save(objects);
                }
            } catch (Exception e) {
                throw new KDBizException(e, new ErrorCode("001", param + "更新失败"));
            }
            this.getView()
                .showSuccessNotification(
                    ResManager.loadKDString("更新成功", "FpzsTestPlugin_6", "imc-rim-formplugin", new Object[0]));

        } else if ("initDownConfig".equals(method)) {
            // Runs the download-config upgrade hook directly, with the fixed arguments shown,
            // outside of an upgrade.
            try {
                DownConfigUpgradeService downConfigUpgradeService = new DownConfigUpgradeService();
                downConfigUpgradeService.afterExecuteSqlWithResult("a", "a", "taxc", "s");
            } catch (Exception e) {
                throw new KDBizException(e, new ErrorCode("001", param + "更新失败"));
            }
            this.getView()
                .showSuccessNotification(
                    ResManager.loadKDString("更新成功", "FpzsTestPlugin_6", "imc-rim-formplugin", new Object[0]));

        } else if ("updateDownInit".equals(method)) {
            // Moves the start of initial downloads. For every rim_down_init record whose number is
            // listed, begin becomes startTime, end is cleared and modifydate is refreshed. Both
            // numbers and startTime must be present, or nothing is changed.
            try {
                JSONObject paramJson = JSONObject.parseObject(param);
                String numbers = paramJson.getString("numbers");
                Date startTime = paramJson.getDate("startTime");
                if (StringUtils.isNotEmpty(numbers) && startTime != null) {
                    numbers = numbers.replaceAll("\\s*|\t|\r|\n", "");
                    QFilter qFilter = new QFilter("number", "in", CommonUtils.getMultiValues(numbers));
                    DynamicObject[] objects = BusinessDataServiceHelper.load("rim_down_init",
                        "id,begin,end,modifydate", qFilter.toArray());
                    if (!ObjectUtils.isEmpty(objects)) {
                        for (DynamicObject object : objects) {
                            object.set("modifydate", new Date());
                            object.set("end", null);
                            object.set("begin", startTime);
                        }
                        SaveServiceHelper.save(objects);
                    }

                }
            } catch (Exception e) {
                throw new KDBizException(e, new ErrorCode("001", param + "更新失败"));
            }

            this.getView()
                .showSuccessNotification(
                    ResManager.loadKDString("更新成功", "FpzsTestPlugin_6", "imc-rim-formplugin", new Object[0]));
        } else if ("createPdfUrl".equals(method)) {
            // Queues file-generation requests. Each listed serial number gets a new
            // rim_invoice_file_aws record with status "0". invoiceType is used as attachment_name
            // when given, and down_type defaults to "gen".
            try {
                JSONObject paramJson = JSONObject.parseObject(param);
                String serialNos = paramJson.getString("serialNos");
                String invoiceType = paramJson.getString("invoiceType");
                String downType = paramJson.getString("downType");

                if (StringUtils.isNotEmpty(serialNos)) {
                    serialNos = serialNos.replaceAll("\\s*|\t|\r|\n", "");
                    List<String> serialNoList = CommonUtils.getMultiValues(serialNos);
                    if (!ObjectUtils.isEmpty(serialNoList)) {
                        for (String serialNo : serialNoList) {
                            DynamicObject dynamicObject =
                                BusinessDataServiceHelper.newDynamicObject("rim_invoice_file_aws");
                            dynamicObject.set("serial_no", serialNo);
                            dynamicObject.set("status", "0");
                            if (StringUtils.isNotEmpty(invoiceType)) {
                                dynamicObject.set("attachment_name", invoiceType);
                            }
                            if (StringUtils.isNotEmpty(downType)) {
                                dynamicObject.set("down_type", downType);
                            } else {
                                dynamicObject.set("down_type", "gen");
                            }
                            // Each record is saved on its own. If a later save fails, the records
                            // saved before it remain, and the exception reports the failure.
                            SaveServiceHelper.save(new DynamicObject[] {dynamicObject});
                        }
                    }
                }
            } catch (Exception e) {
                throw new KDBizException(e, new ErrorCode("001", param + "更新失败"));
            }
            this.getView()
                .showSuccessNotification(
                    ResManager.loadKDString("更新成功", "FpzsTestPlugin_6", "imc-rim-formplugin", new Object[0]));
        } else if ("gdTaxNoConfig".equals(method)) {
            // Marks tax numbers in the rim_gd_taxno configuration. With initData "1", every
            // enterprise whose authtype is "4" is used; otherwise the list comes from taxNos.
            try {
                JSONObject paramJson = JSONObject.parseObject(param);
                List<String> taxNos = Lists.newArrayList();
                if ("1".equals(paramJson.getString("initData"))) {
                    final QFilter filter = new QFilter("authtype", "=", "4");
                    final DynamicObjectCollection objs =
                        QueryServiceHelper.query("bdm_enterprise_baseinfo", "number", new QFilter[] {filter});
                    if (!CollectionUtils.isEmpty(objs)) {
                        taxNos = objs.stream().map(s -> s.getString("number")).collect(Collectors.toList());
                    }
                } else {
                    taxNos = CommonUtils.getMultiValues(paramJson.getString("taxNos"));
                }
                if (!CollectionUtils.isEmpty(taxNos)) {
                    Map<String, String> map = ImcConfigUtil.getValue("rim_gd_taxno");
                    List<DynamicObject> configs = Lists.newArrayList();
                    for (String taxNo : taxNos) {
                        // Only tax numbers without a non-empty config value get a new row with
                        // value "1". The map is read once before the loop, so a tax number listed
                        // twice gets two rows.
                        if (StringUtils.isEmpty(map.get(taxNo))) {
                            // 更新参数配置
                            final DynamicObject configuration =
                                BusinessDataServiceHelper.newDynamicObject("invsm_param_configuration");
                            configuration.set("config_type", "rim_gd_taxno");
                            configuration.set("config_key", taxNo);
                            configuration.set("config_value", "1");
                            configs.add(configuration);
                        }
                    }
                    // The config cache is dropped after saving, so the next lookup of rim_gd_taxno
                    // sees the new rows.
                    SaveServiceHelper.save(configs.toArray(new DynamicObject[] {}));
                    ImcConfigUtil.removeCache("rim_gd_taxno");
                }
            } catch (Exception e) {
                throw new KDBizException(e, new ErrorCode("001", param + "更新失败"));
            }
            this.getView()
                .showSuccessNotification(
                    ResManager.loadKDString("更新成功", "FpzsTestPlugin_6", "imc-rim-formplugin", new Object[0]));
        } else if ("updateCompanySeal".equals(method)) {
            // 读取发票序列号更新票面信息
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            InputStream stream = null;
            InputStreamReader ibf = null;
            BufferedReader bf = null;
            try {
                // param is a file-service path to a text file with one serial number per line. The
                // file is decoded with the platform default charset, and each line goes to
                // updateCompanySeal.
                stream = fileService.getInputStream(param);
                ibf = new InputStreamReader(stream);
                bf = new BufferedReader(ibf);
                String str;
                // 按行读取字符串
                try {
                    while ((str = bf.readLine()) != null) {
                        updateCompanySeal(str);
                    }
                } catch (IOException e) {

                }
            } catch (Exception e) {
                // Failure to open the file, or any other unexpected error, is only logged with the
                // path; nothing is shown to the user.
                LOGGER.info("文件处理失败{}", param);
            } finally {
                // The reader, the stream reader and the stream are closed separately, in that
                // order. A failed close cannot stop the next one from running.
                try {
                    if (bf != null) {
                        bf.close();
                    }
                } catch (IOException e) {

                }
                try {
                    if (ibf != null) {
                        ibf.close();
                    }
                } catch (IOException e) {

                }
                try {
                    if (stream != null) {
                        stream.close();
                    }
                } catch (IOException e) {

                }
            }
        } else if ("viewRepeatInvoie".equals(method)) {
            // 去重发票查看，添加重复参数看
            getPageCache().put("relevanceExpenseId", "1");
            // The page-cache flag set just above makes viewInvoice also send the comma-separated
            // ids from the param field, and viewInvoice clears the flag.
            viewInvoice();
        } else if ("viewInvoice".equalsIgnoreCase(method)) {

            FormShowParameter showparam = new FormShowParameter();

            Map<String, Object> customParams =
                (Map<String, Object>)JSONObject.parseObject(param);

            showparam.setCustomParams(customParams);
            showparam.getOpenStyle().setShowType(ShowType.Modal);
            showparam.setFormId("rim_view_invoice");
            this.getView().showForm(showparam);     
            
        } else {
            Object json = JSON.parse(param);
            Object result = DispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService", method, new Object[] {json});
            this.getView().showMessage(SerializationUtils.toJsonString(result));
        }

    }

    /**
     * Opens the single invoice whose serial_no link was clicked. Clicks on other fields are
     * ignored.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();

        if ("serial_no".equals(fieldName)) {
            FormShowParameter param = new FormShowParameter();

            List<String> taxNoList = new ArrayList<>(8);

            // 弹出当前发票详情
            DynamicObject existedInvoice = this.getModel().getEntryEntity("entryentity").get(hyperLinkClickEvent.getRowIndex());
            taxNoList.add(existedInvoice.getString("serial_no"));

            DynamicObject typeObject = (DynamicObject)this.getModel().getValue("bill_type");
            Map<String, Object> customParams = new HashMap<>(8);
            if (typeObject != null) {
                customParams.put("billType", typeObject.getString("number"));
            }
            customParams.put("expenseId", this.getModel().getValue("expenseid"));
            customParams.put("sourceSys", "fpzsTest");
            customParams.put("viewPage", "fpzsTest");
            customParams.put("entityId", "fpzsTest");
            customParams.put("resource",
                ResManager.loadKDString("发票助手4", "FpzsTestPlugin_0", "imc-rim-formplugin", new Object[0]));
            customParams.put("serialList", taxNoList);

            List<Map<String, String>> list = new ArrayList<>(8);
            int total = this.getModel().getEntryRowCount("company_info");
            for (int i = 0; i < total; i++) {
                Map<String, String> map = new HashMap<>(8);
                map.put("taxNo", (String)this.getModel().getValue("tax_no", i));
                map.put("name", (String)this.getModel().getValue("company_name", i));
                list.add(map);
            }
            customParams.put("companyInfo", list);
            param.setCustomParams(customParams);
            // Unlike the toolbar view, this opens in a new main tab. The close callback still
            // routes any returned data to closedCallBack.
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.setFormId("rim_view_invoice");
            CloseCallBack closeCallBack = new CloseCallBack(this, "rim_view_invoice");
            param.setCloseCallBack(closeCallBack);
            this.getView().showForm(param);

        }
    }

    /**
     * Re-runs recognition on one invoice's stored file and marks the invoice as carrying a company
     * seal if recognition finds one. It is called once per line of the file read by the
     * updateCompanySeal maintenance method.
     */
    private void updateCompanySeal(String serialNo) {

        // Blank lines in the input file are skipped here.
        if (StringUtils.isEmpty(serialNo)) {
            return;
        }
        QFilter filter = new QFilter("serial_no", "=", serialNo);

        DynamicObject object =
            QueryServiceHelper.queryOne("rim_invoice", "id,company_seal", new QFilter[] {filter});
        // Invoices already marked "1" are not recognised again, and unknown serial numbers are
        // skipped. The method only ever sets the flag to "1" and never clears it.
        if (object != null && !"1".equals(object.get("company_seal"))) {
            DynamicObject fileobject = QueryServiceHelper.queryOne("rim_invoice_file",
                "id,image_url,snapshot_url", new QFilter[] {filter});
            // The original image is preferred, and the snapshot is used when no image URL is
            // stored.
            String fileUrl = fileobject.getString("image_url");
            if (StringUtils.isEmpty(fileUrl)) {
                fileUrl = fileobject.getString("snapshot_url");
            }
            Map<String, Object> extMap = new HashMap<String, Object>(8);
            RecognitionCheckHelper recognitionCheckHelper = new RecognitionCheckHelper();
            // The file name carries only the extension taken from the URL, because the recognition
            // helper is given a name alongside the URL.
            String fileName = "aaa." + FileUtils.getFileType(fileUrl);
            try {
                FormFileEntity fileEntity = recognitionCheckHelper.getFormFileEntity(fileUrl, fileName);
                List<JSONObject> recognitionResultList =
                    recognitionCheckHelper.recognitionInvoiceFile(fileEntity, extMap);
                if (!recognitionResultList.isEmpty()) {
                    // Only the first recognition result is checked. The seal counts as present
                    // only when its companySeal is "1".
                    boolean companySeal = "1".equals(recognitionResultList.get(0).getString("companySeal"));
                    if (companySeal) {
                        // The full invoice is loaded by id before saving. The row from queryOne
                        // holds only id and company_seal.
                        DynamicObject invoice = BusinessDataServiceHelper.loadSingle(object.get("id"), "rim_invoice");
                        invoice.set("company_seal", "1");
                        SaveServiceHelper.save(new DynamicObject[] {invoice});
                    }

                }
            } catch (Exception e) {
                // Recognition or save failures are logged with the serial number and swallowed, so
                // the caller goes on to the next line.
                LOGGER.info("修改签章标识失败{}", serialNo);
            }
        }

    }

}
