/*
 * Drives a form page that gathers invoices and attachments from uploads, scanners, pushed messages
 * and dialogs, shows them in list and card entries, and hands them to a calling bill. Invoice data
 * sits in a page-scoped cache keyed by serial number and attachment data in a second cache, both
 * reached through FpzsMainService by page ID; the page cache also holds view modes, the selected
 * tab and the pending add_attach serial. Handlers change a cache or the model first, then call
 * showFlex, the card rebuilders and calculationSum so panels, cards and totals follow.
 * submitToBill sends the attachment grid and importable invoices onward.
 */
package kd.imc.rim.formplugin.fpzs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.enums.PreviewParams;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.imc.rim.common.constant.AttachConstant;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.FpzsConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.helper.ExcelHelper;
import kd.imc.rim.common.helper.ImcSaveServiceHelper;
import kd.imc.rim.common.helper.RecognitionCheckHelper;
import kd.imc.rim.common.invoice.collector.ScannerService;
import kd.imc.rim.common.invoice.fpzs.FpzsAwsService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.query.AttachQueryService;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.invoice.query.convert.impl.AirConvertService;
import kd.imc.rim.common.invoice.recognition.impl.RecognitionCheckTask;
import kd.imc.rim.common.invoice.save.InvoiceSaveResult;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.invoice.verify.VerifyService;
import kd.imc.rim.common.invoice.verify.VerifyStatisticsService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.license.LicenseFormPlugin;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.service.DialogService;
import kd.imc.rim.common.service.InvoiceAutoFillBillService;
import kd.imc.rim.common.service.InvoiceLog;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.InvoiceConfigUtils;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;
import kd.imc.rim.formplugin.fpzs.operate.FpzsOperateService;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 发票助手主界面插件：表单初始化、点击与工具栏事件，以及把采集的发票和附件数据导入单据。
 */
public class FpzsMainPlugin extends LicenseFormPlugin implements RowClickEventListener, UploadListener, TabSelectListener {

    private static Log logger = LogFactory.getLog(FpzsMainPlugin.class);
    /**
     * Request trace IDs already seen by uploadfile_upload events, used so scannerProcess("upload")
     * runs only once per trace ID; the map is created lazily and cleared whenever it already holds
     * more than one entry before a new ID is stored.
     */
    private Map<String, String> traceMap;

    /**
     * Folder and file name handed to ExcelHelper.downloadTemplate when the Chinese locale is
     * active; other locales download invoicecheck.xlsx from the same folder.
     */
    private static final String TEMPLATE_DIR = "templates";
    private static final String TEMPLATE_NAME = "发票查验模板.xlsx";
    private static final String ATTACH_PDF_ICON_NAME = "fpy_icon_pdf.png";
    private static final String ATTACH_PDF_ICON_URL = "/rim/attach/" + ATTACH_PDF_ICON_NAME;

    /**
     * Grids whose rows each hold an operate type (operate_type or operate_type_attach); clicking a
     * row turns that type into an FpzsOperateService in entryRowClick.
     */
    private static final String OPERATE_ENTRY = "operate_entry";
    private static final String OPERATE_ENTRY_ATTACH = "operate_entry_attach";
    private static final String OPERATE_TYPE = "operate_type";
    private static final String FLEX_INIT = "flex_init";
    /**
     * 全部
     */
    private static final String ALL_INVOICE = "all_invoice";

    /**
     * 可导入发票
     */
    private static final String ADVCONAP_IMPORT = "advconap_import";
    /**
     * 不可导入发票
     */
    private static final String ADVCONAP_ERROR = "advconap_error";

    /**
     * 附件
     */
    private static final String ATTACH_PANNEL = "attach_panel";
    private static final String ADVCONAP_ATTACH = "advconap_attach";
    private static final String ATTACH_GRID_ENTRY = "attach_grid_entry";
    private static final String ATTACH_CARD_ENTRY = "attach_card_entry";

    /**
     * 可导入发票按钮
     */
    private static final String TOOLBARAP_IMPORT = "toolbarap_import";
    /**
     * 不可导入发票按钮
     */
    private static final String TOOLBARAP_ERROR = "toolbarap_error";
    /**
     * 附件按钮
     */
    private static final String TOOLBARAP_ATTACH = "toolbarap_attach";

    private static final String DELETE_IMPORT = "del_import";
    private static final String EDIT_CLASS = "edit_class";
    private static final String DELETE_ERROR = "del_error";
    private static final String DELETE_ATTACH = "del_attach";

    private static final String CLEAR_IMPORT = "clear_import";
    private static final String CLEAR_ERROR = "clear_error";
    private static final String CLEAR_ATTACH = "clear_attach";

    private static final String CHOOSE_ATTACH_TYPE = "choose_attach_type";

    private static final String ADD_ATTACH = "add_attach";

    private static final String UPLOAD_INVOICE_ATTACH = "upload_invoice_attach";
    private static final String UPLOAD_INVOICE_ATTACH2 = "upload_invoice_attach2";

    private static final String INVOICE_CARD_ENTRY = "invoice_card_entry";
    private static final String ERROR_INVOICE_CARD_ENTRY = "error_invoice_card_entry";
    private static final String RADIO_FLEX = "radio_flex";
    private static final String INVOICE_SWITCH_FLEX = "flexpanelap131";
    private static final String RADIO_GROUP = "radiogroup";

    private static final String EXCEL_DOWNLOAD = "excel_download";

    private static final String BTN_IMPORT = "btn_import";

    private static final String TAB_INVOICE = "tab_invoice";
    private static final String TAB_ATTACH = "tab_attach";
    private static final String TAB_OVERSEA = "tab_oversea";

    private static final String LIST_ATTACH_BUTTON = "list_attach_button";

    private static final String CARD_ATTACH_BUTTON = "pic_attach_button";

    private static final String LIST_INVOICE_BUTTON = "list_invoice_button";

    private static final String CARD_INVOICE_BUTTON = "card_invoice_button";

    private static final String ATTACH_EDIT_BUTTON = "attach_edit_button";

    /**
     * Child tag keys on each import card; showTipsTag makes only the one equal to its tagKey
     * visible and hides the rest, so a key outside the list hides all three.
     */
    private static final List<String> IMPORT_MSG_LIST = new ArrayList<>(Arrays.asList("import_filter_msg", "import_red_msg", "import_yellow_msg"));

    /**
     * The same three-tag set for cards in the error card entry, the side holding invoices that
     * cannot be imported.
     */
    private static final List<String> ERROR_MSG_LIST = new ArrayList<>(Arrays.asList("error_filter_msg", "error_red_msg", "error_yellow_msg"));

    private static final String PAGE_COMPANY_INVOICE = "rim_fpzs_company_invoice";

    /**
     * Side words appended to the page ID by getTableId; code that receives a table ID picks the
     * side with endsWith or indexOf on these words.
     */
    private static final String ERROR_INVOICE_LIST = "error";
    private static final String IMPORT_INVOICE_LIST = "import";

    private static final String format = "###,##0.00";

    /**
     * Runs on close: drops the poll-time cache entry keyed by PollAwsTime plus page ID, then for
     * the personTicket bill type writes verification status back through doVerfiySave, which
     * itself only acts when the verify_save config is "0".
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {

        //关闭时清理轮询时间缓存
        String timeCache = "PollAwsTime" + getView().getPageId();
        CacheHelper.remove(timeCache);


        JSONObject customParam = FpzsMainService.cacheCustomParam(this);
        String billType = customParam.getString("billType");
        if ("personTicket".equals(billType)) {
            //回写查验结果
            doVerfiySave();
        }
    }

    /**
     * Wires listeners on controls built by the form: row clicks on both operate grids, clicks on
     * template download and import, and uploads on the three upload buttons. Each control is
     * dereferenced without a null check, so every key here must exist on the form.
     */
    @Override
    public void initialize() {
        //分录行点击事件(发票)
        EntryGrid entryGrid = this.getView().getControl(OPERATE_ENTRY);
        entryGrid.addRowClickListener(this);

        //分录行点击事件(附件)
        EntryGrid entryGridAttach = this.getView().getControl(OPERATE_ENTRY_ATTACH);
        entryGridAttach.addRowClickListener(this);

        // 下载模板
        Button excelDownload = this.getView().getControl(EXCEL_DOWNLOAD);
        excelDownload.addClickListener(this);

        // 导入
        Button importButton = this.getView().getControl(BTN_IMPORT);
        importButton.addClickListener(this);

        // 上传附件
        Button uploadFile = this.getView().getControl("upload_file");
        uploadFile.addUploadListener(this);

        //上传行发票附件 upload_invoice_attach
        Button uploadInvoiceAttach = this.getView().getControl(UPLOAD_INVOICE_ATTACH);
        uploadInvoiceAttach.addUploadListener(this);

        //上传不可导入行发票附件 upload_invoice_attach2
        Button uploadInvoiceAttachUnimport = this.getView().getControl(UPLOAD_INVOICE_ATTACH2);
        uploadInvoiceAttachUnimport.addUploadListener(this);

    }

    /**
     * Registers the tab listener, toolbar item clicks and button clicks, which are routed by key
     * in tabSelected, itemClick and click; only the attachment toolbar is null-checked before its
     * upload listener is added.
     */
    @Override
    public void registerListener(EventObject e) {
        Tab tab = this.getControl("tabap");
        tab.addTabSelectListener(this);


        //itemClick
        addItemClickListeners("toolbarap_import", "toolbarap_error", "toolbarap_attach", "toolbarap_submit");

        //click
        addClickListeners(LIST_ATTACH_BUTTON, CARD_ATTACH_BUTTON, LIST_INVOICE_BUTTON, CARD_INVOICE_BUTTON,"buttonap");

        Toolbar attachLabel = this.getControl(TOOLBARAP_ATTACH);
        if (attachLabel != null) {
            attachLabel.addUploadListener(this);
        }
    }

    /**
     * 上传附件
     */
    @Override
    public void upload(UploadEvent evt) {
        // Reads the serial number stored under add_attach and removes the page-cache entry keyed
        // by that serial; the add_attach entry itself is left for updateAttachView, which binds
        // the next uploaded files to that serial and then removes it.
        IPageCache pageCache = new PageCache(getView().getPageId());
        // 取出add_attach缓存的流水号，并移除以该流水号为键的缓存
        String serialNo = pageCache.get(ADD_ATTACH);
        if (!StringUtils.isEmpty(serialNo)) {
            pageCache.remove(serialNo);
        }
    }

    /**
     * 上传附件
     */
    @Override
    public void afterUpload(UploadEvent evt) {
        String callbackKey = evt.getCallbackKey();
        if (callbackKey == null) {
            return;
        }
        if (ADD_ATTACH.equals(callbackKey) || callbackKey.startsWith(UPLOAD_INVOICE_ATTACH)) {
            return;
        }
    }


    /**
     * Routes button clicks by control key. The view-mode buttons rely on a shared convention: an
     * absent attach_list_model or invoice_list_model entry means list mode and any non-empty value
     * means card mode, which showAttachModel, showInvoiceModel and the selection helpers all read.
     */
    @Override
    public void click(EventObject evt) {

        Control properties = (Control) evt.getSource();
        String clickKey = properties.getKey();
        if (EXCEL_DOWNLOAD.equals(clickKey)) {
            if (InvoiceConfigUtils.isZhCn()) {
                ExcelHelper.downloadTemplate(this, TEMPLATE_DIR, TEMPLATE_NAME);
            } else {
                ExcelHelper.downloadTemplate(this, TEMPLATE_DIR, "invoicecheck.xlsx");
            }
        } else if ("buttonap".equals(clickKey)) {
            //关闭
            checkClose();
        } else if (BTN_IMPORT.equals(clickKey)) {
            submitToBill();
        } else if (LIST_ATTACH_BUTTON.equals(clickKey)) {
            getView().getPageCache().remove("attach_list_model");
            showAttachModel();
        } else if (CARD_ATTACH_BUTTON.equals(clickKey)) {
            getView().getPageCache().put("attach_list_model", "card");
            showAttachModel();
        } else if (LIST_INVOICE_BUTTON.equals(clickKey)) {
            getView().getPageCache().remove("invoice_list_model");
            showInvoiceModel();
        } else if (CARD_INVOICE_BUTTON.equals(clickKey)) {
            getView().getPageCache().put("invoice_list_model", "card");
            showInvoiceModel();
        } else if (ADD_ATTACH.equals(properties.getKey())) {
            // Clearing add_attach before opening the upload dialog means files uploaded from this
            // general button are not bound to any invoice serial.
            getPageCache().remove(ADD_ATTACH);
            showAttachUpload();
        }
    }

    /**
     * Close handler. Unless verify_save is "0" the page closes at once; otherwise it closes only
     * when the cache holds at least one importable invoice, meaning one that is non-empty and not
     * flagged by FpzsMainService.isFilter, and it stays open with a tip when there is none.
     */
    private void checkClose() {
        String verifySaveFlag = RimConfigUtils.getConfig("verify_save");
        if (!"0".equals(verifySaveFlag)) {
            getView().close();
            return;
        }

        JSONObject dataJson = FpzsMainService.getInvoiceDataCache(this.getView().getPageId());

        JSONArray invoiceData = new JSONArray();
        Iterator<String> iterator = dataJson.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            JSONObject invoice = dataJson.getJSONObject(key);
            // isFilter marks an invoice that belongs on the error side; updateInvoiceCard,
            // showInvoiceFlex and calculationSum use the same split, so this check agrees with
            // what the user sees.
            if (FpzsMainService.isFilter(invoice) || invoice.isEmpty()) {
                continue;
            }
            invoiceData.add(invoice);
        }
        if (invoiceData.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("不存在符合导入的发票，请检查采集的发票是否合规",
                    "FpzsMainPlugin_164", "imc-rim-formplugin", new Object[0]), 3000);
            return;
        }

        this.getView().showTipNotification(ResManager.loadKDString("操作成功", "ClassInvoiceService_4",
                "imc-rim-formplugin", new Object[0]), 3000);
        this.getView().close();
    }

    /**
     * Writes verification status back for every cached invoice, filtered or not, through
     * VerifyUtil.updateDataStatus with its error level, serial number, the invoice type mapped
     * from the aws type code and the rim user taken from custom parameters. Nothing happens unless
     * verify_save is "0".
     */
    private void doVerfiySave() {
        String verifySaveFlag = RimConfigUtils.getConfig("verify_save");
        boolean checkFlag = "0".equals(verifySaveFlag);
        //verify_save为0时回写数据状态
        if (checkFlag) {
            JSONObject dataJson = FpzsMainService.getInvoiceDataCache(this.getView().getPageId());
            Iterator<String> iterator = dataJson.keySet().iterator();


            Map<String, Object> customParam = FpzsMainService.getCustomParam(this);
            Long rimUser = FpzsMainService.getRimUser(customParam);
            while (iterator.hasNext()) {
                String key = iterator.next();
                JSONObject invoice = dataJson.getJSONObject(key);

                //回写待查验列表
                String errorLevel = invoice.getString("errorLevel");
                String invoiceType = invoice.getString("invoiceType");
                String serialNo = invoice.getString("serialNo");
                VerifyUtil.updateDataStatus(errorLevel, serialNo, InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType), Boolean.TRUE, rimUser);
            }
        }
    }

    /**
     * 更新发票和附件数据到单据中去
     */
    private void submitToBill() {
//        <------------附件------------->
        Map<String, Object> param = FpzsMainService.getCustomParam(this);
        // Two phases run in order. Each attachment grid row becomes two JSON shapes, one saved
        // against the bill via AttachQueryService.addFpzsAttach and one returned to the caller;
        // then the invoice cache is scanned, verification status is written back for all invoices,
        // and only importable ones are returned. Attachments and status write-back happen before
        // the emptiness check, so they are kept even when nothing is delivered.
        Object linkKey = param.get("linkKey");
        IDataModel dataModel = this.getModel();
        int attachTotal = dataModel.getEntryRowCount(ATTACH_GRID_ENTRY);
        JSONObject returnData = new JSONObject();

        JSONArray attachData = new JSONArray();
        // The placeholder text "billId" stays only when the custom parameter map is empty; a
        // non-empty map without billId yields null here.
        String billId = "billId";
        if (!CollectionUtils.isEmpty(param)) {
            billId = (String) param.get("billId");
        }

        AttachQueryService attachQueryService = new AttachQueryService();

        String entityId = (String) param.get("entityId");
        String resource = (String) param.get("resource");

        JSONArray attachCacheArray = new JSONArray();
        for (int i = 0; i < attachTotal; i++) {
            // Every grid row is exported, whether or not serial_no3 binds it to an invoice.
            String serialNo = (String) dataModel.getValue("serial_no3", i);
            String attachId = (String) dataModel.getValue("attachid", i);

            JSONObject attach = new JSONObject(true);
            attach.put("serialNo", serialNo);
            attach.put("attachId", attachId);
            attach.put("attachType", (String) dataModel.getValue("attach_type", i));
            String attachName = (String) dataModel.getValue("attach_name", i);
            attach.put("attachName", attachName);
            String fileExtension = (String) dataModel.getValue("file_extension", i);
            attach.put("fileExtension", fileExtension);
            // Built from name and extension by string concatenation: name "receipt" with extension
            // "pdf" gives "receipt.pdf"; a null extension becomes the text "null".
            attach.put("originalFileName", attachName + '.' + fileExtension);
            attach.put("attachNo", (String) dataModel.getValue("attach_no", i));
            attach.put("attachUrl", (String) dataModel.getValue("attach_path", i));
            attach.put("remark", (String) dataModel.getValue("attach_remark", i));
            attach.put("attachIcon", (String) dataModel.getValue("attach_icon", i));
            attach.put("uploadDate", dataModel.getValue("upload_date", i));

            dataModel.getValue("attach_category_grid");
            dataModel.getValue("attach_categoryid");


            // Each saved attachment carries the bill ID, so addFpzsAttach receives the owner with
            // every row.
            attach.put("expenseId", billId);

            // The category ID is written only when the row has a category; otherwise the key is
            // absent from the saved JSON.
            DynamicObject attachCategory = (DynamicObject) dataModel.getValue("attach_category_grid", i);
            if (attachCategory != null) {
                attach.put("attachCategory", attachCategory.getLong("id"));
            }

            attachCacheArray.add(attach);

            JSONObject dataJson = new JSONObject();
            dataJson.put("serialNo", serialNo);
            dataJson.put("attachId", attachId);
            dataJson.put("attachUrl", (String) dataModel.getValue("attach_path", i));
            dataJson.put("attachType", (String) dataModel.getValue("attach_type", i));
            dataJson.put("attachNo", (String) dataModel.getValue("attach_no", i));
            dataJson.put("attachName", (String) dataModel.getValue("attach_name", i));
            dataJson.put("remark", (String) dataModel.getValue("attach_remark", i));
            dataJson.put("attachSize", dataModel.getValue("attach_size", i));
            dataJson.put("attachIcon", dataModel.getValue("attach_icon", i));
            dataJson.put("uploadDate", dataModel.getValue("upload_date", i));
            attachData.add(dataJson);
        }

        //保存附件
        attachQueryService.addFpzsAttach(billId, entityId, resource, attachCacheArray);

        returnData.put("attachData", attachData);

//        <------------发票------------->
        JSONObject dataJson = FpzsMainService.getInvoiceDataCache(this.getView().getPageId());

        // The invoice cache maps serial number to invoice JSON; importable invoices are returned,
        // all of them are kept for verify statistics.
        JSONArray invoiceData = new JSONArray();
        JSONArray invoiceVerifyData = new JSONArray();
        Iterator<String> iterator = dataJson.keySet().iterator();

        Long rimUser = FpzsMainService.getRimUser(param);
        while (iterator.hasNext()) {
            String key = iterator.next();
            JSONObject invoice = dataJson.getJSONObject(key);

            //回写查验状态
            invoiceVerifyData.add(invoice);
            // Every cached invoice, filtered ones included, has its status written back before the
            // import filter below skips it.
            String errorLevel = invoice.getString("errorLevel");
            String invoiceType = invoice.getString("invoiceType");
            String serialNo = invoice.getString("serialNo");
            VerifyUtil.updateDataStatus(errorLevel, serialNo, InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType), Boolean.TRUE, rimUser);

            if (FpzsMainService.isFilter(invoice) || invoice.isEmpty()) {
                continue;
            }
            // The HTML validation text is removed from every returned invoice unless the resource
            // is expense_pc, so only that caller receives it.
            if (!"expense_pc".equals(param.get("resource"))) {
                invoice.remove("validateMessage_html");
            }

            invoiceData.add(invoice);
        }

        // Verify statistics are saved once for the whole batch, after the loop.
        saveVerifyResult(invoiceVerifyData);

        // Stops when there are neither attachment rows nor importable invoices; the payload built
        // so far is discarded.
        if (attachData.size() < 1 && invoiceData.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("不存在符合导入单据的发票，请检查是否已采集发票或采集的发票是否合规",
                    "FpzsMainPlugin_108", "imc-rim-formplugin", new Object[0]), 3000);
            return;
        }
        returnData.put("invoiceData", invoiceData);

        // A non-null pushType needs a linkKey and leaves the page open after delivery; an empty
        // linkKey is only logged and nothing is sent.
        Object pushType = param.get("pushType");

        // The full payload is logged and written to the expense log before delivery, so a record
        // exists even when the linkKey check below stops delivery.
        logger.info("发票助手导入单据的数据:{}", returnData);
        InvoiceLog.insertExpenseLog(ResManager.loadKDString("发票助手导入单据", "FpzsMainPlugin_109",
                        "imc-rim-formplugin", new Object[0]), String.valueOf(param.get("billId")),
                String.valueOf(param.get("billNo")), returnData.toJSONString());
        if (pushType != null) {
            if (ObjectUtils.isEmpty(linkKey)) {
                logger.info("发票助手导入单据的linkKey为空:{}-{}", String.valueOf(param.get("billId")), String.valueOf(param.get("billNo")));
                return;
            }


            if ("socket".equals(pushType.toString())) {
                // "socket" sends the JSON text as a message to the channel named by linkKey.
                MsgSendFactory.getSender().send(linkKey.toString(), returnData.toJSONString());
            } else if ("poll".equals(pushType.toString())) {
                // "poll" stores the JSON text under rim_push: plus linkKey with a lifetime of 120
                // in CacheHelper units; any other pushType value sends nothing.
                CacheHelper.put("rim_push:" + linkKey, returnData.toJSONString(), 120);
            }
        } else {
            // Without a push type the parent bill is filled through InvoiceAutoFillBillService,
            // then receives the same payload as return data and the page closes.
            InvoiceAutoFillBillService iafbs = new InvoiceAutoFillBillService();
            iafbs.autoFill(getView(), returnData);
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }

    }

    /**
     * 工具栏按钮点击
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // Toolbar handler. Delete and clear items only open a confirmation whose callback ID is
        // acted on in confirmCallBack. EDIT_CLASS disables its own button and asks the import
        // custom grid to run editClass; the grid answers with a datagrid_editClass event, and
        // editClass enables the button again.
        String item = evt.getItemKey();
        if (DELETE_IMPORT.equals(item)) {
            showDeleteConfirm(ResManager.loadKDString("你确定要删除选中发票吗？", "FpzsMainPlugin_110",
                    "imc-rim-formplugin", new Object[0]), "delete_import_invoice_List");
        } else if (DELETE_ERROR.equals(item)) {
            showDeleteConfirm(ResManager.loadKDString("你确定要删除选中发票吗？", "FpzsMainPlugin_110",
                    "imc-rim-formplugin", new Object[0]), "delete_error_invoice_List");
        } else if (DELETE_ATTACH.equals(item)) {
            showDeleteConfirm(ResManager.loadKDString("你确定要删除选中附件吗？", "FpzsMainPlugin_111",
                    "imc-rim-formplugin", new Object[0]), "del_attach");
        } else if (CLEAR_IMPORT.equals(item)) {
            showDeleteConfirm(ResManager.loadKDString("你确定要清空可导入发票列表吗？", "FpzsMainPlugin_112",
                    "imc-rim-formplugin", new Object[0]), "clear_import_invoice_List");
        } else if (CLEAR_ERROR.equals(item)) {
            showDeleteConfirm(ResManager.loadKDString("你确定要清空不可导入发票列表吗？", "FpzsMainPlugin_113",
                    "imc-rim-formplugin", new Object[0]), "clear_error_invoice_List");
        } else if (CLEAR_ATTACH.equals(item)) {
            showDeleteConfirm(ResManager.loadKDString("你确定要清空当前列表吗？", "FpzsMainPlugin_114",
                    "imc-rim-formplugin", new Object[0]), "clear_attach");
        } else if (CHOOSE_ATTACH_TYPE.equals(item)) {
            showAttachTypeBase();
        } else if ("bar_excel".equals(item)) {
            if (InvoiceConfigUtils.isZhCn()) {
                ExcelHelper.downloadTemplate(this, TEMPLATE_DIR, TEMPLATE_NAME);
            } else {
                ExcelHelper.downloadTemplate(this, TEMPLATE_DIR, "invoicecheck.xlsx");
            }
        } else if ("bar_import".equals(item)) {
            submitToBill();
        } else if (EDIT_CLASS.equals(item)) {
            this.getView().setEnable(Boolean.FALSE, EDIT_CLASS);
            operateCustomTable(IMPORT_INVOICE_LIST, "editClass");
        }
    }

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        // Builds the first view: hides the result panels and the progress dialog, starts the
        // scanner control for this page and caches the custom parameters. The bill type defaults
        // to fpzs, and tab visibility then follows the permission check for each tab.
        this.getView().setVisible(false, "all_invoice");
        this.getView().setVisible(false, "advconap_import");
        this.getView().setVisible(false, "advconap_error");
        this.getView().setVisible(false, "attach_panel");
        this.getView().setVisible(false, "flexpanelap11");
        this.getView().setVisible(false, "attach_panel");
        this.getView().setVisible(false, "flexpanelap12");
        this.getView().setVisible(false, "edit_class");
        progressBarVisible(false, null);
        CustomControl scannerControl = this.getControl("custom_scanner");
        ScannerService.init(scannerControl, this.getView().getPageId());
        JSONObject customParam = FpzsMainService.cacheCustomParam(this);
        String billType = customParam.getString("billType");
        if (StringUtils.isEmpty(billType)) {
            billType = "fpzs";
        }
        // personTicket pages get the class-editing button and swap flexpanelap6 for flexpanelap12.
        if("personTicket".equals(billType)){
            this.getView().setVisible(true, "flexpanelap12");
            this.getView().setVisible(false, "flexpanelap6");
            this.getView().setVisible(true, "edit_class");
        }
        Boolean showOversea = FpzsMainService.showOperateFpzs(this, billType, TAB_OVERSEA);
        Boolean showInvoice = FpzsMainService.showOperateFpzs(this, billType, TAB_INVOICE);
        Boolean showAttach = FpzsMainService.showOperateFpzs(this, billType, TAB_ATTACH);
        // All three tabs start hidden and the checks below re-show them. Example with invoice
        // permission false and attachment and oversea permissions true: the oversea tab and
        // flexpanelap1 appear, then the attachment check hides flexpanelap1, shows flexpanelap11
        // and activates the attachment tab, which becomes visible because isInvoiceFlex is true.
        this.getView().setVisible(false, TAB_INVOICE, TAB_OVERSEA, TAB_ATTACH, "flexpanelap11", "flexpanelap1");
        Boolean isInvoiceFlex = Boolean.FALSE;
        Tab invoiceTab = this.getView().getControl("tabap");
        if (showInvoice) {
            this.getView().setVisible(true, TAB_INVOICE);
            this.getView().setVisible(true, "flexpanelap1");
            isInvoiceFlex = true;
            invoiceTab.activeTab(TAB_INVOICE);
        }
        if (showOversea) {
            this.getView().setVisible(true, TAB_OVERSEA);
            this.getView().setVisible(true, "flexpanelap1");
            isInvoiceFlex = true;
        }
        if (!showInvoice && showAttach) {
            this.getView().setVisible(false, "flexpanelap1");
            this.getView().setVisible(true, "flexpanelap11");
            invoiceTab.activeTab(TAB_ATTACH);
        }
        if (isInvoiceFlex && showAttach) {
            this.getView().setVisible(true, TAB_ATTACH);
        }
        if (!isInvoiceFlex && showAttach) {
            this.getView().setVisible(true, TAB_ATTACH);
            this.getView().setVisible(true, "flexpanelap11");
            invoiceTab.activeTab(TAB_ATTACH);
        }
        if (!showInvoice && !showAttach && showOversea) {
            this.getView().setVisible(false, TAB_INVOICE);
            this.getView().setVisible(false, TAB_ATTACH);
            invoiceTab.activeTab(TAB_OVERSEA);
        }
        // With no permission on any tab the page shows an error and hides the radio group; the
        // page itself stays open.
        if (!showInvoice && !showAttach && !showOversea) {
            this.getView().showErrorNotification(ResManager.loadKDString("没有发票采集相关权限，请联系管理员", "FpzsMainPlugin_115", "imc-rim-formplugin", new Object[0]));
            this.getView().setVisible(false, "radio_flex");
        }
    }

    /* (non-Javadoc)
     * @see kd.bos.form.control.events.RowClickEventListener#entryRowClick(kd.bos.form.control.events.RowClickEvent)
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Row clicks on either operate grid: the operate type comes from operate_type on the
        // invoice grid or operate_type_attach on the attachment grid at the clicked row, and types
        // without a service are ignored. The type is kept in the page cache because later scanner
        // events compare it with operate_attach_scanner to tell attachment scans from invoice
        // scans.
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("operate_entry".equals(key)||"operate_entry_attach".equals(key)) {
            Integer selectRow = evt.getRow();
            String operateType = (String) this.getModel().getValue("operate_type", selectRow.intValue());
            if("operate_entry_attach".equals(key)){
                operateType = (String) this.getModel().getValue("operate_type_attach", selectRow.intValue());
            }
            FpzsOperateService service = FpzsOperateService.newInstance(this, operateType);
            if (null != service) {
                // 操作记录参数塞入pcache
                this.getView().getPageCache().put("operate_type", operateType);
                service.operate();
            }
        }
    }

    public void customEvent(CustomEventArgs e) {
        // Dispatches client events by name. The pushData/onMessage and onError checks are
        // independent ifs; from scanner_fail onward the checks form one else-if chain, so an event
        // name triggers at most one handler in that chain.
        String eventName = e.getEventName();
        String eventArgs = e.getEventArgs();
        if ("pushData".equals(eventName) || "onMessage".equals(eventName)) {
            dealWebSoceketMsag(eventArgs);
        }
        if ("onError".equals(eventName)) {
            // Drops the lowercase linkkey page-cache entry and shows the error text for ten
            // seconds.
            this.getView().getPageCache().remove("linkkey");
            this.getView().showTipNotification(eventArgs, 10000);
        }
        if ("scanner_fail".equals(e.getEventName())) {
            // scannerProcess runs only when ScannerService.scannerFail reports true.
            if (ScannerService.scannerFail(this, eventArgs)) {
                scannerProcess("uploadFinish");
            }
        } else if ("scanner_success".equals(eventName)) {
            if (!StringUtils.isEmpty(eventArgs)) {
                JSONObject json = JSON.parseObject(eventArgs);
                JSONObject data = json.getJSONObject("data");
                String url = data.getString("url");
                String name = data.getString("name");
                // 判断是发票上传还是附件上传
                String operateType = this.getView().getPageCache().get("operate_type");
                logger.info("扫描仪上传成功：" + operateType + "," + url + "," + name);
                if (!"operate_attach_scanner".equals(operateType)) {
                    String pageId = this.getView().getPageId();
                    JSONObject businessParam = FpzsMainService.getBusinessParam(pageId, CollectTypeEnum.PC_SCANNER.getCode());
                    businessParam.put("uploadIndex", ScannerService.getUploadIndex(data));
                    ScannerService.recognitionInvoice("fpzs", this.getView().getPageId(), url, name, businessParam, FpzsMainService.getCustomParam(this));
                } else {
                    String snapshotUrl = null;
                    try {
                        JSONArray upload = new JSONArray();
                        JSONObject urlInfo=new JSONObject();
                        urlInfo.put("url",url);
                        urlInfo.put("name",name);
                        urlInfo.put("resource","scanner");
                        upload.add(urlInfo);
                        String pageId = this.getView().getPageId();
                        //更新页面锁
                        Boolean lockFlag = false;

                        // A page-scoped distributed lock serialises attachment writes: up to 30
                        // tryLock attempts of 500 ms each, about fifteen seconds in all, with the
                        // lock released right after updateAttachView. If it is never acquired the
                        // file name is reported as failed; any exception is logged and shown as a
                        // generic failure.
                        try (DLock lock = DLock.create("updateAttachView" + pageId, ResManager.loadKDString("更新附件页面锁", "FpzsMainPlugin_116", "imc-rim-formplugin"))) {
                            for (int i = 0; i < 30; i++) {
                                if (lock.tryLock(500)) {
                                    try {
                                        updateAttachView(upload);
                                        lockFlag = true;
                                        break;
                                    } finally {
                                        lock.unlock();
                                    }
                                }
                            }
                        }
                        if (!lockFlag) {
                            this.getView().showErrorNotification(String.format(ResManager.loadKDString("附件上传失败：%1$s", "FpzsMainPlugin_117", "imc-rim-formplugin", new Object[0]), name));
                        }
                    } catch (Exception exception) {
                        logger.error("扫描仪上传附件失败", exception);
                        this.getView().showErrorNotification(ResManager.loadKDString("附件上传失败", "FpzsMainPlugin_118", "imc-rim-formplugin", new Object[0]));
                    }
                }

            }
        } else if ("scanner_uploadFinish".equals(e.getEventName())) {
            // Refreshes only when ScannerService.uploadFinish returns false and the last operate
            // type was not attachment scanning.
            if (!ScannerService.uploadFinish(eventArgs)) {
                String operateType = this.getView().getPageCache().get("operate_type");
                logger.info("扫描仪上传结束：" + operateType);
                if (!"operate_attach_scanner".equals(operateType)) {
                    scannerProcess("uploadFinish");
                }
            }
        }
        else if ("datagrid_deleteRow".equals(e.getEventName())) {
            deleteInvoiceRow(eventArgs);
        } else if ("datagrid_clearTable".equals(eventName)) {
            clearInvoiceTable(eventArgs);
        } else if ("datagrid_click".equals(eventName)) {
            // Clicks inside the custom grid: viewInvoice opens the edit form for the row serial,
            // and addAttach stores that serial under add_attach so the next upload dialog result
            // is bound to the invoice.
            JSONObject json = JSON.parseObject(eventArgs);
            String clickkey = json.getString("clickkey");
            String rowkey = json.getString("rowkey");
            if ("viewInvoice".equals(clickkey)) {
                //查看发票，跳转详情页面
                showInvoiceEdit(rowkey);
            } else if ("addAttach".equals(clickkey)) {
                //点击关联发票，跳转附件采集页面
                getPageCache().put("add_attach", rowkey);
                showAttachUpload();


            }

        } else if ("dialog".equals(eventName)) {
            scannerProcess("dialog");
        }
//        上传插件回调
        else if ("uploadfile_upload".equals(eventName)) {
            // Upload-plugin callback for one file. Success with any errcode other than 40002 sends
            // the file to recognition with PC_UPLOAD business parameters; errcode 40002 is
            // reported as an unsupported file type; other failures show the description when one
            // is given.
            JSONObject json = JSON.parseObject(eventArgs);
            String status = json.getString("status");
            String name = json.getString("name");
            String errcode = json.getString("errcode");
            String description = json.getString("description");
            if ("success".equals(status) && !"40002".equals(errcode)) {
                String url = json.getString("url");
                String pageId = this.getView().getPageId();
                logger.info("uploadfile_upload{},{}", pageId, RequestContext.get().getTraceId());
                JSONObject businessParam = FpzsMainService.getBusinessParam(pageId, CollectTypeEnum.PC_UPLOAD.getCode());
                businessParam.put("uploadIndex", ScannerService.getUploadIndex(json));
                ScannerService.recognitionInvoice("fpzs", this.getView().getPageId(), url, name, businessParam, FpzsMainService.getCustomParam(this));
                // traceMap makes scannerProcess("upload") run once per request trace. Trace: file
                // 1 with trace T1 finds no map and runs, map becomes {T1}; file 2 with T1 is
                // skipped; T2 runs and the map grows to {T1,T2}; T3 runs, and since the map holds
                // two entries it is cleared before T3 is stored.
                String traceId = RequestContext.get().getTraceId();
                if (null == traceMap || null == traceMap.get(traceId)) {
                    scannerProcess("upload");
                }
                if (null == traceMap) {
                    traceMap = new HashMap<>(16);
                } else {
                    if (traceMap.size() > 1) {
                        traceMap.clear();
                    }
                }
                traceMap.put(traceId, "1");
            } else if ("40002".equals(errcode)) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("文件：%1$s上传失败,不支持的文件类型", "FpzsMainPlugin_119", "imc-rim-formplugin", new Object[0]), name));
            } else {
                if (StringUtils.isEmpty(description)) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("文件：%1$s上传失败", "FpzsMainPlugin_120", "imc-rim-formplugin", new Object[0]), name));
                } else {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("文件：%1$s上传失败:%2$s", "FpzsMainPlugin_121", "imc-rim-formplugin", new Object[0]), name, description));
                }
            }
        } else if ("interval".equals(eventName)) {
            // Client poll tick: for eventName pooling with a linkKey, a message cached under that
            // key is handled like a pushed message and then removed, so it is processed once.
            JSONObject json = JSON.parseObject(eventArgs);
            String type = json.getString("eventName");
            //websocket主动拉取客户端数据回调
            String linkKey = json.getString("linkKey");
            if (!StringUtils.isEmpty(linkKey) && "pooling".equals(type)) {
                String cache = CacheHelper.get(linkKey);
                if (!StringUtils.isEmpty(cache)) {
                    dealWebSoceketMsag(cache);
                    CacheHelper.remove(linkKey);
                }
            }

        } else if ("datagrid_editClass".equals(eventName)) {
            editClass(eventArgs);
        }
    }

    public void dealWebSoceketMsag(String eventArgs) {
        // Handles a pushed or polled message; unparseable text, a null result or no data object
        // returns silently. With a resource and invoice or attachment IDs, invoices are shown by
        // ID and attachments merged; otherwise full invoice JSON in invoiceData is saved one by
        // one; otherwise serial numbers in fids are synced through FpzsAwsService. The last two
        // shapes also import attachmentData. qrCodePage is removed from the page cache after every
        // message that carries data.
        logger.info("onMessage:{}", eventArgs);
        JSONObject result = null;
        try {
            result = JSON.parseObject(eventArgs);
        } catch (Exception ex) {
            return;
        }
        if (null == result) {
            return;
        }
        String resource = result.getString("resource");
        JSONObject data = result.getJSONObject("data");
        if (null == data) {
            return;
        }
        JSONArray invoiceData = data.getJSONArray("invoiceData");
        JSONArray attachIds = data.getJSONArray("attachIds");
        if (!StringUtils.isEmpty(resource) && (!CollectionUtils.isEmpty(attachIds) || !CollectionUtils.isEmpty(invoiceData))) {
            List<Long> invoiceIds = new ArrayList<>(16);
            if (!CollectionUtils.isEmpty(invoiceData)) {
                for (int i = 0; i < invoiceData.size(); i++) {
                    // In this shape invoiceData holds invoice IDs, read as longs.
                    invoiceIds.add(invoiceData.getLong(i));
                }
                showSelectInvoice(invoiceIds, null, null);
            }
            // Runs even when attachIds is empty, because updateAttachList also binds serials to
            // rows from existing relations.
            updateAttachList(attachIds, invoiceIds);
        } else {
            if (!CollectionUtils.isEmpty(invoiceData)) {
                String pageId = this.getView().getPageId();
                JSONObject businessParam = FpzsMainService.getBusinessParam(pageId, CollectTypeEnum.WEIXIN.getCode());
                List<Long> invoiceIds = new ArrayList<>(16);
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < invoiceData.size(); i++) {
                    JSONObject invoiceJson = invoiceData.getJSONObject(i);
                    // InvoiceSaveService.newInstance returns null for a type it cannot save; such
                    // entries are skipped without a message.
                    InvoiceSaveService service = InvoiceSaveService.newInstance(invoiceJson.getString("invoiceType"));
                    if (null != service) {
                        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(service.getInvoiceType() + "");
                        // Business parameters of the page are merged into the invoice, replacing
                        // keys of the same name.
                        invoiceJson.putAll(businessParam);
                        // seatGrade航空乘机舱位等级转换
                        if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
                            invoiceJson.put("seatGradeName", AirConvertService.convertSeatName(invoiceJson.getString("seatGrade")));
                        }

                        boolean dealAttachRelation = true;
                        //销货清单信息处理
                        if (InvoiceConvertUtils.isSaleListInvoiceType(invoiceType)) {
                            String checkStatus = invoiceJson.getString("checkStatus");
                            //先处理销货清单
                            if ("1".equals(checkStatus)) {
                                RecognitionCheckHelper.markSaleListByCheckResult(invoiceJson);
                            }else {
                                RecognitionCheckHelper.markSaleListInvoice(invoiceJson);
                            }

                            String originalState = invoiceJson.getString("originalState");
                            if("1".equals(originalState)){
                                invoiceJson.put("salelistComplete","0");
                                dealAttachRelation = false;
                            }
                        }
                        try {
                            InvoiceSaveResult saveResult = service.save(invoiceJson);
                            // The relation step runs only when marking left isSaleListInvoice as
                            // "1".
                            if(dealAttachRelation && "1".equals(invoiceJson.getString("isSaleListInvoice"))) {
                                RecognitionCheckHelper recognitionCheckHelper = new RecognitionCheckHelper();
                                recognitionCheckHelper.dealInvoiceAttachRelation(invoiceJson);
                            }
                            invoiceIds.add(saveResult.getMainId());
                        } catch (MsgException e) {
                            String msg = String.format(ResManager.loadKDString("第%1$s个发票处理失败:%2$s", "FpzsMainPlugin_162",
                                    "imc-rim-formplugin", new Object[0]), i + 1, e.getMessage());
                            sb.append(msg).append(';');
                        }
                    }
                }
                // All per-invoice failures are shown together in one tip; invoices saved
                // successfully are still displayed below.
                if (sb.length() > 0) {
                    this.getView().showTipNotification(sb.toString());
                }
                showSelectInvoice(invoiceIds, null, null);
            } else {
                JSONArray fids = data.getJSONArray("fids");
                if (!CollectionUtils.isEmpty(fids)) {
                    // fids holds serial numbers that FpzsAwsService.syncInvoiceFromAws pulls for
                    // the org_id from business parameters; the resulting main IDs are shown, a
                    // null result shows nothing, and an IOException is reported with its message.
                    List<String> awsSerialList = new ArrayList<>(fids.size());
                    List<Long> invoiceIds = new ArrayList<>(fids.size());
                    for (int i = 0; i < fids.size(); i++) {
                        String serialNo = fids.getString(i);
                        awsSerialList.add(serialNo);
                    }
                    String pageId = this.getView().getPageId();
                    JSONObject businessParam = FpzsMainService.getBusinessParam(pageId, CollectTypeEnum.WEIXIN.getCode());
                    FpzsAwsService awsService = new FpzsAwsService();
                    try {
                        Map<String, InvoiceSaveResult> syncResult = awsService.syncInvoiceFromAws(businessParam.getLong("org_id"), awsSerialList, businessParam);
                        if (null != syncResult) {
                            for (Map.Entry<String, InvoiceSaveResult> entry : syncResult.entrySet()) {
                                InvoiceSaveResult saveResult = entry.getValue();
                                invoiceIds.add(saveResult.getMainId());
                            }
                            showSelectInvoice(invoiceIds, null, null);
                        }
                    } catch (IOException e) {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("同步发票失败%1$s", "FpzsMainPlugin_122", "imc-rim-formplugin", new Object[0]), e.getMessage()));
                    }
                }
            }
            //获取附件数据并保存
            JSONArray attachmentDatas  = data.getJSONArray("attachmentData");
            // Attachments carried in the message are matched or stored by saveAwsAttach and merged
            // into the grid without invoice binding.
            JSONArray newAttachIds = saveAwsAttach(attachmentDatas);

            updateAttachList(newAttachIds, null);
        }
        this.getView().getPageCache().remove("qrCodePage");
    }

	@Override
	public void tabSelected(TabSelectEvent tabSelectEvent) {
		// Stores the selected tab for showFlex. For the invoice and oversea tabs, lack of operate
		// permission switches to the attachment panel and hides that tab; then the upload
		// permission from pc_config_tag decides whether the custom_upload control is initialised
		// or removed for the selected tab. showFlex runs for every tab.
		String tab = tabSelectEvent.getTabKey();
		getPageCache().put("tabSelect", tab);
		String entityId = this.getView().getEntityId();
		if (tab.equalsIgnoreCase(TAB_INVOICE)
				|| tab.equalsIgnoreCase(TAB_OVERSEA)) {
			JSONObject param = FpzsMainService.cacheCustomParam(this);
			String billType = param.getString("billType");

			Boolean hasPerm = FpzsMainService.showOperateFpzs(this, billType, tab);
			if (!hasPerm) {
				//无操作权限时切换显示的面板
				getView().setVisible(true, "flexpanelap11");
				getView().setVisible(false, "flexpanelap1");
			}
			if (!hasPerm && TAB_INVOICE.equals(tab)) {
				getView().setVisible(false, TAB_INVOICE); //设置不可见
			} else if (!hasPerm && TAB_OVERSEA.equals(tab)) {
				getView().setVisible(false, TAB_OVERSEA); //设置不可见
			}

			//判断上传功能权限
			JSONObject pcConfigMap = FpzsMainService.getOperateConfigMap(billType, "pc_config_tag");
			String operate_upload = (String) pcConfigMap.get("operate_upload");
			String operate_upload_perm = FpzsConstant.createPermMap().get("operate_upload");
			String overSea_operate_upload = (String) pcConfigMap.get("pc_oversea_file_upload");
			String overSea_operate_upload_perm = FpzsConstant.createPermMap().get("pc_oversea_file_upload");
			Boolean flag = FpzsMainService.getPermissionResult(operate_upload, operate_upload_perm, entityId);
			Boolean flag_oversea = FpzsMainService.getPermissionResult(overSea_operate_upload, overSea_operate_upload_perm, entityId);
			CustomControl customControl = this.getControl("custom_upload");
			String keID = "";
			//境外单判断权限
			if (flag_oversea && tab.equalsIgnoreCase(TAB_OVERSEA)) {
				ScannerService.initUpload(customControl, true, keID);
			} else if (!flag_oversea && tab.equalsIgnoreCase(TAB_OVERSEA)) {
				//移除上传插件
				ScannerService.removeUpload(customControl);
			}
			//境内单判断权限
			if (flag && tab.equalsIgnoreCase(TAB_INVOICE)) {
				ScannerService.initUpload(customControl, true, keID);
			} else if (!flag && tab.equalsIgnoreCase(TAB_INVOICE)) {
				//移除上传插件
				ScannerService.removeUpload(customControl);
			}
		}
		//刷新当前的table
        showFlex();
	}

	/**
	 * 单选框切换时重新刷新发票展示
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// A change of radiogroup re-runs showSelectInvoice with nothing new, which rebuilds the
		// grids and attachment rows from the caches; showInvoiceFlex then reads radiogroup, where
		// "1" shows both lists, "2" only importable ones and "3" only the error list.
		IDataEntityProperty proper = e.getProperty();
		if ("radiogroup".equals(proper.getName())) {
			//切换数据源，重新刷新展示的table
			showSelectInvoice(null, null, null);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		// Handles card-mode buttons after the platform runs their operation.
		// getInvoiceCardSerialNo returns a serial only in card mode, so in list mode the upload
		// operations still open the dialog but bind nothing, and the view operations do nothing.
		super.afterDoOperation(afterDoOperationEventArgs);
		String key = afterDoOperationEventArgs.getOperateKey();
		//弹出上传附件界面
		if ("upload_attach".equals(key)) {
			// Card mode binds the upload to the current card's serial; with no serial the
			// add_attach entry keeps whatever it held before.
			String serialNo = getInvoiceCardSerialNo(INVOICE_CARD_ENTRY);
			if (StringUtils.isNotEmpty(serialNo)) {
				this.getPageCache().put("add_attach", serialNo);
			}
			showAttachUpload();
		}
		//弹出上传附件界面
		if ("upload_attach_unimport".equals(key)) {
			String serialNo = getInvoiceCardSerialNo(ERROR_INVOICE_CARD_ENTRY);
			if (StringUtils.isNotEmpty(serialNo)) {
				this.getPageCache().put("add_attach", serialNo);
			}
			showAttachUpload();
		}
		//查看/修改发票
		if ("invoice_view".equals(key)) {
			String serialNo = getInvoiceCardSerialNo(INVOICE_CARD_ENTRY);
			if (StringUtils.isNotEmpty(serialNo)) {
				showInvoiceEdit(serialNo);
			}
		}
		//查看/修改未导入发票
		if ("invoice_view_unimport".equals(key)) {
			String serialNo = getInvoiceCardSerialNo(ERROR_INVOICE_CARD_ENTRY);
			if (StringUtils.isNotEmpty(serialNo)) {
				showInvoiceEdit(serialNo);
			}
		}
		//附件列表界面删除当前行
		if ("delete_attach".equals(key)) {
			// Deletes the current attachment both from the rim_attach table and from the paired
			// grid and card rows.
			deleteCurrentEntry(ATTACH_GRID_ENTRY);
		}
		//编辑附件信息
		if ("edit_attach".equals(key)) {
			showAttachEdit();
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		// Routes results of child forms by action ID; every branch needs non-null return data.
		String actionId = closedCallBackEvent.getActionId();
		Object returnData = closedCallBackEvent.getReturnData();
		// Company invoices picked by the user are shown; when isPerson is "1" each invoice's own
		// attachments are listed and bound to its serial.
		if (returnData != null && "rim_fpzs_company_invoice".equals(actionId)) {
			Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
			List<Long> invoiceIds = (List<Long>) returnDataMap.get("invoiceIds");
			showSelectInvoice(invoiceIds, null, null);
			String isPerson = (String) returnDataMap.get("isPerson");
			if ("1".equals(isPerson)) {
				addPersonalAttach(invoiceIds);
			}
		} else if (returnData != null && "rim_fpzs_attach_list".equals(actionId)) {
			Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
			Object[] attachIds = (Object[]) returnDataMap.get("attachIds");
			if (ObjectUtils.isEmpty(attachIds)) {
				return;
			}
			// Attachments picked from the attachment list are loaded in full and shown with no
			// invoice binding.
			DynamicObject[] attachs = BusinessDataServiceHelper.load(attachIds,
					EntityMetadataCache.getDataEntityType("rim_attach"));
			//把附件展示到界面
			showAttachs(attachs, "");
			int attachCount = getModel().getEntryRowCount(ATTACH_GRID_ENTRY);
			showAttachFlex(attachCount);
		} else if (returnData != null && "rim_inv_collect_enter".equals(actionId)) {
			Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
			if (null != returnDataMap.get("invoiceIds")) {
				List<Long> invoiceIds = (List<Long>) returnDataMap.get("invoiceIds");
				showSelectInvoice(invoiceIds, null, null);
			}
		} else if (returnData != null && "rim_fpzs_attach_edit".equals(actionId)) {
			//修改附件信息后 回调的处理
			Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
			updateAttachData(returnDataMap);
		} else if (returnData != null && "rim_inv_collect_edit".equals(actionId)) {
			//修改发票后刷新发票列表数据
			Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
			logger.info("修改结果：" + SerializationUtils.toJsonString(returnData));
			updateInvoiceData(returnDataMap);
		} else if (returnData != null && "rim_san_gun".equals(actionId)) {
			//返回了扫码的发票id
			Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
			List<Long> invoiceIds = (List<Long>) returnDataMap.get("invoiceIds");
			showSelectInvoice(invoiceIds, null, null);
		} else if (returnData != null && "retryCallback".equals(actionId)) {
			// Retry results are split by ID: a non-empty unCheckId wins over mainId, a mainId
			// alone goes to the main list, and entries with neither are passed as raw JSON.
			// Example: {mainId:"5", unCheckId:"9"} goes to the unchecked list only.
			Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
			JSONArray successData = JSONArray.parseArray(returnDataMap.get("successData").toString());
			logger.info("发票助手采集重试处理完毕:" + successData);
			if (successData.size() > 0) {
				List<Long> invoiceIds = new ArrayList<>(8); //下载成功有mainId的
				List<Long> uncheckInvoiceIds = new ArrayList<>(8); //下载成功有uncheckId的
				JSONArray showInvoiceArray = new JSONArray(); //下载成功mainId为空的要单独处理
				for (int invoiceIndex = 0, invoiceSize = successData.size(); invoiceIndex < invoiceSize; invoiceIndex++) {
					JSONObject invoice = successData.getJSONObject(invoiceIndex);
					String mainId = invoice.getString("mainId");
					String unCheckId = invoice.getString("unCheckId");
					if (StringUtils.isNotEmpty(unCheckId)) {
						uncheckInvoiceIds.add(Long.valueOf(unCheckId));
					} else if (StringUtils.isNotEmpty(mainId)) {
						invoiceIds.add(Long.valueOf(mainId));
					} else {
						showInvoiceArray.add(invoice);
					}
				}
				//展示发票数据
				showSelectInvoice(invoiceIds, uncheckInvoiceIds, showInvoiceArray);
			}
		} else if (returnData != null && "rim_attach_upload".equals(actionId)) {
			// Uploaded file descriptors arrive as a JSON string; the attachment tab is activated
			// before they are saved and shown.
			Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
			if (!ObjectUtils.isEmpty(returnDataMap.get("uploadUrls"))) {
				String uploadUrlsStr = returnDataMap.get("uploadUrls").toString();
				JSONArray uploadUrls = JSONArray.parseArray(uploadUrlsStr);
				Tab tabAp = this.getControl("tabap");
				tabAp.activeTab(TAB_ATTACH);
				updateAttachView(uploadUrls);
			}
		} else if (returnData != null && "bdm_attach_type".equals(actionId)) {
			// The base-data list returns the chosen category rows, which modifyAttachType applies
			// to the selected attachments.
			ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
			modifyAttachType(selectedRows);
		} else if (returnData != null && "editclass_callback".equals(actionId)) {
			// The class chooser returns main and unchecked IDs; they are wrapped as mainId and
			// unCheckId objects and refreshed without the duplicate tip.
			Map<String, Object> callBackReturn = (Map<String, Object>) returnData;
			JSONArray mainIds = (JSONArray) callBackReturn.get("mainIds");
			JSONArray uncheckIds = (JSONArray) callBackReturn.get("uncheckIds");
			JSONArray showArray = new JSONArray();
			if (!CollectionUtils.isEmpty(mainIds)) {
				for (Object mainId : mainIds) {
					JSONObject obj = new JSONObject();
					obj.put("mainId", mainId);
					showArray.add(obj);
				}
			}
			if (!CollectionUtils.isEmpty(uncheckIds)) {
				for (Object uncheckId : uncheckIds) {
					JSONObject obj = new JSONObject();
					obj.put("unCheckId", uncheckId);
					showArray.add(obj);
				}
			}

			showTipRefresh(showArray, false);
		}

		// Any FpzsOperateService whose key equals the action ID also receives the event, whichever
		// branch above ran; newInstance returns null for other IDs.
		FpzsOperateService service = FpzsOperateService.newInstance(this, actionId);
		if (service != null) {
			service.closedCallBack(closedCallBackEvent);
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		// Each handler acts only on Yes. The editclass_callback branch reopens the class chooser
		// with the IDs that beginEdit stored in the page cache before asking.
		String callBackId = messageBoxClosedEvent.getCallBackId();
		if ("downJsScanner".equals(callBackId)) {
			if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
				ScannerService.downJsScanner(this);
			}
		} else if ("del_attach".equals(callBackId)) {
			if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
				//删除附件列表行
				deleteEntryData(ATTACH_GRID_ENTRY, false);
			}
		} else if ("clear_attach".equals(callBackId)) {
			if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
				//清空附件列表行
				deleteEntryData(ATTACH_GRID_ENTRY, true);
			}
		} else if ("clear_import_invoice_List".equals(callBackId)) {
			if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
				//清空正常发票表格行
				operateCustomTable("import", "clearTable");
			}
		} else if ("clear_error_invoice_List".equals(callBackId)) {
			if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
				//清空异常发票表格行
				operateCustomTable("error", "clearTable");
			}
		} else if ("delete_import_invoice_List".equals(callBackId)) {
			if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
				//删除正常发票表格选中行
				operateCustomTable("import", "deleteRow");
			}
		} else if ("delete_error_invoice_List".equals(callBackId)) {
			if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
				//删除异常发票表格选中行
				operateCustomTable("error", "deleteRow");
			}
		} else if ("editclass_callback".equals(callBackId)) {
			if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
				FormShowParameter param = new FormShowParameter();
				param.getOpenStyle().setShowType(ShowType.Modal); // 设置打开样式
				param.setFormId("rim_chose_invoice_class");
				CloseCallBack closeCallBack = new CloseCallBack(this, "editclass_callback");
				param.setCloseCallBack(closeCallBack);
				// The ID lists were stored as JSON text by beginEdit and are parsed back here.
				String cacheMainIds = getView().getPageCache().get("cache_mainIds");
				String cacheUncheckIds = getView().getPageCache().get("cache_uncheckIds");

				JSONArray mainIds = JSONArray.parseArray(cacheMainIds);
				JSONArray uncheckIds = JSONArray.parseArray(cacheUncheckIds);

				param.setCustomParam("mainIds", mainIds);
				param.setCustomParam("uncheckIds", uncheckIds);
				getView().showForm(param);
			}
		}
	}

	/**
	 * 清空表格数据
	 *
	 * @param eventArgs
	 */
	private void clearInvoiceTable(String eventArgs) {
		// Clears one side of the invoice cache. A table ID containing "error" selects the error
		// side, anything else the import side. Filtered invoices are removed for the error side
		// and unfiltered ones for the import side, collected for verify statistics, and the cache
		// is saved and the view refreshed. A null cache does nothing, including no refresh.
		JSONObject json = JSON.parseObject(eventArgs);
		String tableId = json.getString("tableId");
		String tableType = tableId.indexOf("error") >= 0 ? "error" : "import";

		JSONObject dataJson = FpzsMainService.getInvoiceDataCache(getView().getPageId());
		JSONArray invoiceVerifyData2 = new JSONArray();
		if (dataJson != null) {
			Iterator<Map.Entry<String, Object>> iterator = dataJson.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, Object> entry = iterator.next();
				String key = entry.getKey(); //直接取key  方便后边直接删除元素
				JSONObject obj = dataJson.getJSONObject(key);
				//删除不规范数据的缓存   导入的缓存满足 非过滤数据 这些都是有效数据
				Boolean filterFlag = FpzsMainService.isFilter(obj);
				String verifyInvoiceKey = obj.getString("serialNo");
				if ("error".equals(tableType) && filterFlag) {
					invoiceVerifyData2.add(obj);
					iterator.remove(); //避免 java.util.ConcurrentModificationException
				}
				if ("import".equals(tableType) && !filterFlag) {
					invoiceVerifyData2.add(obj);
					iterator.remove();
				}
			}
			//保存到缓存 供下个界面使用
			saveInvoiceDataCache(dataJson.toJSONString());
			saveVerifyResult(invoiceVerifyData2);
			//刷新当前的table
            showFlex();
		}
	}

	/**
	 * Serial numbers of the selected cards on the side named by the table ID suffix. No selection
	 * shows a tip and returns an empty array; a table ID ending in neither word returns an empty
	 * array silently.
	 */
	private JSONArray getSelectedCardInvoice(String tableId) {
		JSONArray array = new JSONArray();
		if (StringUtils.isNotEmpty(tableId) && tableId.endsWith("import")) {
			CardEntry importCardEntry = getControl(INVOICE_CARD_ENTRY);
			int[] importSelectedRows = importCardEntry.getSelectRows();
			if (importSelectedRows == null || importSelectedRows.length == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择需要删除的发票", "FpzsMainPlugin_123", "imc-rim-formplugin"),
						2000);
				return array;
			}
			for (int i = 0; i < importSelectedRows.length; i++) {
				// Each selected card's serial comes from its import_serial_no field.
				String serialNo = getModel().getValue("import_serial_no", importSelectedRows[i]).toString();
				array.add(serialNo);
			}
		} else if (StringUtils.isNotEmpty(tableId) && tableId.endsWith("error")) {
			CardEntry errorCardEntry = getControl(ERROR_INVOICE_CARD_ENTRY);
			int[] errorSelectedRows = errorCardEntry.getSelectRows();
			if (errorSelectedRows == null || errorSelectedRows.length == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择需要删除的发票", "FpzsMainPlugin_123", "imc-rim-formplugin"),
						2000);
				return array;
			}
			for (int i = 0; i < errorSelectedRows.length; i++) {
				String serialNo = getModel().getValue("error_serial_no", errorSelectedRows[i]).toString();
				array.add(serialNo);
			}
		}
		return array;
	}

	/**
	 * 卡片删除发票
	 *
	 * @param tableId 表格id
	 * @param array   要删除的发票流水号，为空时取卡片选中行
	 */
	private void deleteCardInvoiceRow(String tableId, JSONArray array) {
		// An empty or null array falls back to the current card selection. Matching row indices
		// are gathered first and deleted in one deleteEntryRows call, so earlier deletions do not
		// shift the positions of later ones.
		if (array == null || array.size() == 0) {
			array = getSelectedCardInvoice(tableId);
		}

		DynamicObjectCollection invoiceCardDatas = getModel().getEntryEntity(INVOICE_CARD_ENTRY);
		DynamicObjectCollection errorInvoiceCardDatas = getModel().getEntryEntity(ERROR_INVOICE_CARD_ENTRY);

		if (!CollectionUtils.isEmpty(invoiceCardDatas) && StringUtils.isNotEmpty(tableId) && tableId.endsWith("import")) {
			List<Integer> importIndexList = new ArrayList<>(invoiceCardDatas.size());
			int i = 0;
			for (DynamicObject invoiceCardData : invoiceCardDatas) {
				if (invoiceCardData == null) {
					continue;
				}
				String importSerialNo = invoiceCardData.getString("import_serial_no");
				if (array.size() > 0 && array.contains(importSerialNo)) {
					importIndexList.add(i);
				}
				i++;
			}
			if (!CollectionUtils.isEmpty(importIndexList)) {
				int[] importIndex = new int[importIndexList.size()];
				for (int m = 0; m < importIndex.length; m++) {
					importIndex[m] = importIndexList.get(m);
				}
				getView().getModel().deleteEntryRows(INVOICE_CARD_ENTRY, importIndex);
			}
		}

		if (!CollectionUtils.isEmpty(errorInvoiceCardDatas) && StringUtils.isNotEmpty(tableId)
				&& tableId.endsWith("error")) {
			List<Integer> errorIndexList = new ArrayList<>(errorInvoiceCardDatas.size());
			int i = 0;
			for (DynamicObject errorInvoiceCardData : errorInvoiceCardDatas) {
				if (errorInvoiceCardData == null) {
					continue;
				}
				if (array.contains(errorInvoiceCardData.getString("error_serial_no"))) {
					errorIndexList.add(i);
				}
				i++;
			}
			if (!CollectionUtils.isEmpty(errorIndexList)) {
				int[] errorIndex = new int[errorIndexList.size()];
				for (int m = 0; m < errorIndex.length; m++) {
					errorIndex[m] = errorIndexList.get(m);
				}
				getView().getModel().deleteEntryRows(ERROR_INVOICE_CARD_ENTRY, errorIndex);
			}
		}
	}

	private void deleteInvoiceRow(String eventArgs) {
		// Delete request from the custom grid with the selected serials in rows. The cache is
		// updated before the card rows are removed, then the view is refreshed; an empty selection
		// only shows a tip.
		JSONObject json = JSON.parseObject(eventArgs);
		String tableId = json.getString("tableId");
		JSONArray array = new JSONArray();
		array = json.getJSONArray("rows");
		if (CollectionUtils.isEmpty(array)) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择需要删除的发票", "FpzsMainPlugin_123", "imc-rim-formplugin"), 2000);
			return;
		}

		this.updateInvoiceCache(array); // 更新缓存发票信息
		this.deleteCardInvoiceRow(tableId, array);

		//刷新当前的table
        showFlex();
	}

	private void updateInvoiceCache(JSONArray array) {
		// Removes each serial from the invoice cache and keeps the removed invoices for verify
		// statistics. When invoices remain, VerifyService.verifySequenceNo runs again over them,
		// since duplicate flags were computed with the removed ones present, and the grid is
		// redrawn. The cache is saved in both cases.
		JSONObject dataJson = FpzsMainService.getInvoiceDataCache(getView().getPageId());
		JSONArray invoiceVerifyData = new JSONArray();
		if (dataJson != null) {
			for (int i = 0; i < array.size(); i++) {
				// The invoice is read before its key is removed so statistics get its last cached
				// state.
				invoiceVerifyData.add(dataJson.getJSONObject(array.getString(i)));
				dataJson.remove(array.getString(i));
			}
			//删除数据后 需要对重复的数据进行重新验证
			if (!dataJson.isEmpty()) {
				String uuid = this.getView().getPageId();
				Map<String, Object> customParam = FpzsMainService.getCustomParam(this);
				//做一次查重验证 判断是否重复
				VerifyService.verifySequenceNo(customParam, dataJson);
				//更新界面展示的数据
				FpzsMainService.updateInvoiceGrid(this, dataJson);
			}
			//保存到缓存 供下个界面使用
			saveInvoiceDataCache(dataJson.toJSONString());
			saveVerifyResult(invoiceVerifyData);
		}
	}

	/**
	 * 卡片模式下取当前行的发票流水号
	 *
	 * @param invoiceEntry 操作的分录
	 */
	private String getInvoiceCardSerialNo(String invoiceEntry) {
		// Only card mode has a current card row; in list mode this returns null. The serial is
		// read from import_serial_no or error_serial_no depending on the entry.
		String serialNo = null;
		String invoiceModel = this.getView().getPageCache().get("invoice_list_model");
		if (!StringUtils.isEmpty(invoiceModel) && "card".equals(invoiceModel)) {
			int rowIndex = getModel().getEntryCurrentRowIndex(invoiceEntry);
			if (INVOICE_CARD_ENTRY.equals(invoiceEntry)) {
				serialNo = getModel().getValue("import_serial_no", rowIndex).toString();
			} else if (ERROR_INVOICE_CARD_ENTRY.equals(invoiceEntry)) {
				serialNo = getModel().getValue("error_serial_no", rowIndex).toString();
			}
			return serialNo;
		}
		return serialNo;
	}

    /**
     * 获取勾选的行
     *
     * @return 勾选行的index 集合
     */
    private int[] getSelectedRows(String entryId) {
        // Returns selection indices for the attachment grid only; other entry IDs give null. In
        // card mode the card entry's selection is returned and used as grid indices, which works
        // because grid and card rows are created and removed in pairs at the same position.
        if (StringUtils.isEmpty(entryId)) {
            return null;
        }

        int[] selectedAttachRows = null;
        if (ATTACH_GRID_ENTRY.equals(entryId)) {
            String attachModel = this.getView().getPageCache().get("attach_list_model");
            if (StringUtils.isEmpty(attachModel)) {
                EntryGrid entryGrid = this.getControl(ATTACH_GRID_ENTRY);
                selectedAttachRows = entryGrid.getSelectRows();
            } else {
                CardEntry entryCard = this.getControl(ATTACH_CARD_ENTRY);
                selectedAttachRows = entryCard.getSelectRows();
            }
        }
        return selectedAttachRows;
    }

    /**
     * 修改附件的分类情况
     *
     * @param selectedBaseDataRows 需要修改的分类
     */
    private void modifyAttachType(ListSelectedRowCollection selectedBaseDataRows) {
        // Applies the first chosen category to every selected attachment. Rows whose category
        // number is F014, which the tip treats as sale-list attachments, are left unchanged and
        // reported; all loaded rows are then saved through ImcSaveServiceHelper.update, the
        // attachment cache is patched with the changed IDs, and the grid and card fields are
        // updated. Example: three rows selected with one F014, two get the new category and the
        // tip is shown.
        int[] selectedAttachRows = getSelectedRows(ATTACH_GRID_ENTRY);
        // check effective of selection
        if (selectedAttachRows == null || selectedAttachRows.length == 0) {
            getView().showErrorNotification(ResManager.loadKDString("未选中任何数据", "FpzsMainPlugin_124", "imc-rim-formplugin", new Object[0]));
            return;
        }
        List<Long> selectedAttachIds = new ArrayList<>(selectedAttachRows.length);

        // collect the attach ids of selected rows
        for (int i = 0; i < selectedAttachRows.length; i++) {
            Long attachId = Long.parseLong(getModel().getValue("attachid", selectedAttachRows[i]).toString());
            selectedAttachIds.add(attachId);
        }
        QFilter attachFilter = new QFilter("id", "in", selectedAttachIds);
        // Only id, update_time and the category reference are loaded, which is enough to change
        // the category and the time.
        DynamicObject[] attachObjs = BusinessDataServiceHelper.load("rim_attach", "id, update_time, attach_category", attachFilter.toArray());

        if (attachObjs == null || attachObjs.length == 0) {
            getView().showErrorNotification(ResManager.loadKDString("找不到附件信息", "FpzsMainPlugin_125", "imc-rim-formplugin", new Object[0]));
            return;
        }

        // update database
        JSONArray newAttachArray = new JSONArray();
        // Only the first selected base-data key is used.
        Object attachCategoryPk = selectedBaseDataRows.getPrimaryKeyValues()[0];
        List<DynamicObject> listCategoryAttach = new ArrayList<>(8);
        for (DynamicObject attachObj : attachObjs) {
            JSONObject newAttachInfo = new JSONObject();
            String attachCategoryNumber = attachObj.getString("attach_category.number");
            if ("F014".equals(attachCategoryNumber)) {
                listCategoryAttach.add(attachObj);
                continue;
            }
            attachObj.set("attach_category", attachCategoryPk);
            attachObj.set("update_time", new Date());
            newAttachInfo.put("id", attachObj.get("id"));
            newAttachInfo.put("attach_category", attachCategoryPk);
            newAttachArray.add(newAttachInfo);
        }
        if (listCategoryAttach.size() > 0) {
            getView().showTipNotification(ResManager.loadKDString("销货清单附件类型不允许修改", "FpzsMainPlugin_126", "imc-rim-formplugin", new Object[0]));
        }

        // 不修改销货清单明细的附件
        ImcSaveServiceHelper.update(attachObjs);
        // update cache
        updateAttachCache(newAttachArray);

        // flex the new data
        DynamicObject attachTypeObj = BusinessDataServiceHelper.loadSingle(attachCategoryPk, "bdm_attach_type");
        String simplifyName = attachTypeObj.getString("simplify_name");
        String attachId = attachTypeObj.getString("id");

        // The display update reads each row's current category from the model to skip F014 rows,
        // mirroring the database step above; the card field gets the simplified name and the grid
        // field the category ID.
        for (int i = 0; i < selectedAttachRows.length; i++) {
            DynamicObject categoryObj = (DynamicObject) getModel().getValue("attach_category_grid", selectedAttachRows[i]);
            String attachCategoryNumber = categoryObj.getString("number");
            if("F014".equals(attachCategoryNumber)){
                continue;
            }
            getModel().setValue("attach_category", simplifyName, selectedAttachRows[i]);
            getModel().setValue("attach_category_grid", attachId, selectedAttachRows[i]);
        }

    }

    private void showAttachTypeBase() {
        // Opens the category picker for selected attachments, using the card entry's selection in
        // card mode. It refuses when every selected row is F014, and the picker lists only enabled
        // categories other than F014; the choice returns to closedCallBack under bdm_attach_type.
        String attachModel = this.getView().getPageCache().get("attach_list_model");
        int[] selectedRows = null;
        if (StringUtils.isEmpty(attachModel)) {
            //列表形式
            EntryGrid entryGrid = this.getControl(ATTACH_GRID_ENTRY);
            selectedRows = entryGrid.getSelectRows();
        } else {
            //卡片形式
            EntryGrid entryGrid = this.getControl(ATTACH_CARD_ENTRY);
            selectedRows = entryGrid.getSelectRows();
        }
        if (selectedRows == null || selectedRows.length == 0) {
            getView().showErrorNotification(ResManager.loadKDString("请选择需要修改分类的附件", "FpzsMainPlugin_127", "imc-rim-formplugin", new Object[0]));
            return;
        }
        int listAttachCount = 0;
        for( int i = 0; i < selectedRows.length; i++ ) {
            int index = selectedRows[i];
            DynamicObject category = (DynamicObject) getModel().getValue("attach_category_grid", index);
            String number = category.getString("number");
            if("F014".equals(number)){
                listAttachCount++;
            }
        }
        if( listAttachCount == selectedRows.length){
            getView().showTipNotification(ResManager.loadKDString("销货清单类型不允许修改", "FpzsMainPlugin_128", "imc-rim-formplugin", new Object[0]));
            return ;
        }
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("bdm_attach_type", false);
        listShowParameter.setShowUsed(true);
        listShowParameter.setShowApproved(true);
        listShowParameter.setHasRight(true);
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        QFilter enableFilter = new QFilter("enable", "=", "1").and("number","!=","F014");
        listFilterParameter.setFilter(enableFilter);
        listShowParameter.setListFilterParameter(listFilterParameter);
        CloseCallBack closeCallBack = new CloseCallBack(this, "bdm_attach_type");
        listShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(listShowParameter);
    }

    /**
     * 把外部数据库的附件数据放到我们的附件库中，并返回附件ID的集合
     *
     * @param attachmentDatas 查询到外部数据库的附件的数据
     * @return 附件ID的集合
     */
    private JSONArray saveAwsAttach(JSONArray attachmentDatas) {
        // Imports attachments pushed from the aws side. An existing rim_attach whose attach_no
        // equals the pushed serialNo is reused by ID; otherwise a new record is built, both URLs
        // are copied into local file storage through FileUtils.downLoadAndUpload, a SHA-256 hash
        // is computed and the record saved. Returns the IDs of reused and new records in input
        // order; empty entries are skipped.
        JSONArray newAttachIds = new JSONArray();

        if (!CollectionUtils.isEmpty(attachmentDatas)) {
            for (int i = 0; i < attachmentDatas.size(); i++) {
                JSONObject attachmentData = (JSONObject) attachmentDatas.get(i);
                if (ObjectUtils.isEmpty(attachmentData)) {
                    continue;
                }

                //  判断我们的库中有没有这个附件，通过attach_no来判断，存在就获取附件的ID
                QFilter attachNoFilter = new QFilter("attach_no", "=", attachmentData.getString("serialNo"));
                // queryOne returns one matching row or null; a null result falls through to
                // creating a new record.
                DynamicObject attachObj = QueryServiceHelper.queryOne("rim_attach", "id", attachNoFilter.toArray());

                if (!ObjectUtils.isEmpty(attachObj)) {
                    newAttachIds.add(attachObj.getLong("id"));
                    continue;
                }

                // 在我们自己的数据库中没有查询到目标附件的情况
                attachObj = BusinessDataServiceHelper.newDynamicObject("rim_attach");

                attachObj.set("attach_no", attachmentData.getString("serialNo"));
                attachObj.set("attach_type", attachmentData.getString("attachmentType"));
                attachObj.set("create_time", attachmentData.getDate("gatherTime"));
                attachObj.set("attach_name", attachmentData.getString("attachmentName"));
                String originalFileName = null;

                String awsLocalUrl = attachmentData.getString("localUrl");
                String awsSnapshotUrl = attachmentData.getString("snapshotUrl");
                String url = null;
                String fileExtension = "";

                String localUrl = FileUtils.downLoadAndUpload(awsLocalUrl);
                String snapshotUrl = FileUtils.downLoadAndUpload(awsSnapshotUrl);


                // The stored name takes originalFileName when present, else attachmentName, then
                // gains the extension of the aws local URL, or of the snapshot URL when there is
                // no local one. Example: local URL ending in /a/b.jpg with name scan gives
                // scan.jpg.
                if (StringUtils.isNotBlank(attachmentData.getString("originalFileName"))) {
                    originalFileName = attachmentData.getString("originalFileName");
                } else {
                    originalFileName = attachmentData.getString("attachmentName");
                }
                if (!StringUtils.isEmpty(awsLocalUrl)) {
                    // The extension is the text after the last dot in the URL; a URL without a dot
                    // yields the whole URL, because lastIndexOf returns -1.
                    fileExtension = awsLocalUrl.substring(awsLocalUrl.lastIndexOf('.') + 1);
                    originalFileName = originalFileName.concat(".").concat(fileExtension);
                    url = awsLocalUrl;
                } else if (!StringUtils.isEmpty(awsSnapshotUrl)) {
                    fileExtension = awsSnapshotUrl.substring(awsSnapshotUrl.lastIndexOf('.') + 1);
                    originalFileName = originalFileName.concat(".").concat(fileExtension);
                    url = snapshotUrl;
                }
                String fileHash = null;
                // The hash is read from the aws local URL, or from the re-uploaded snapshot URL
                // when only a snapshot exists; a read failure is logged and the record is saved
                // with a null hash.
                if (StringUtils.isNotBlank(url)) {
                    InputStream inputStream = null;
                    try{
                        inputStream = FileUtils.getInputStreamByGet(url);
                        fileHash = FileUtils.getSHA256(inputStream);
                    } catch (Exception e) {
                        logger.error("读取附件失败", e);
                    } finally {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (IOException e) {
                                logger.error("获取aws文件的hash值失败", e);
                            }
                        }
                    }
                }
                attachObj.set("attach_hash_value", fileHash);
                attachObj.set("original_name", originalFileName);
                attachObj.set("update_time", new Date());
                attachObj.set("snapshot_url", snapshotUrl);
                attachObj.set("attach_url", localUrl);
                attachObj.set("user", RequestContext.get().getUserId());
                attachObj.set("rim_user", FpzsMainService.getCustomParam(this).get("rim_user"));

                // Each attachment is saved on its own and its new ID appended.
                DynamicObject saveObj = (DynamicObject) SaveServiceHelper.save(new DynamicObject[]{attachObj})[0];
                if (!ObjectUtils.isEmpty(saveObj)) {
                    newAttachIds.add(saveObj.getLong("id"));
                }

            }
        }
        return newAttachIds;
    }

    /**
     * 刷新附件列表的视图
     */
    private void updateAttachList(JSONArray attachIds, List<Long> invoiceIds) {
        // Merges attachments into the grid and binds them to invoice serials. Passed IDs are added
        // directly; type-2 relations whose relation_id is a cached invoice key add their
        // attachments and serials. When invoice IDs are given, type-3 relations of those
        // attachments are kept only if their serial belongs to one of these invoices. Rows already
        // shown get serial_no3 updated; only the passed IDs are loaded and appended when not yet
        // shown.
        String pageId = getView().getPageId();
        Set<String> attachSet = new HashSet<>(16);
        Set<Long> attachLongSet = new HashSet<>(16);
        if (!CollectionUtils.isEmpty(attachIds)) {
            for (int i = 0; i < attachIds.size(); i++) {
                attachSet.add(attachIds.getString(i));
                attachLongSet.add(attachIds.getLong(i));
            }
        }

        JSONObject cache = FpzsMainService.getInvoiceDataCache(pageId);
        // Keys of the invoice cache are serial numbers, so this matches relations to the invoices
        // currently on the page.
        QFilter serialFilter = new QFilter("relation_id", "in", cache.keySet());
        //附件的关联类型，2：业务单据和附件关联，3：发票与附件的关联
        QFilter typeFilter = new QFilter("relation_type", "=", "2");
        // attach_id feeds the set of attachments to show and relation_id the binding map.
        DynamicObjectCollection attachCollection = QueryServiceHelper.query("rim_attach_relation", "attach_id,relation_id", new QFilter[]{serialFilter, typeFilter});

        Map<String, String> attachRelaion = new HashMap<>(16);
        for (DynamicObject obj : attachCollection) {
            String attaId = obj.getString("attach_id");
            attachSet.add(attaId);
            attachRelaion.put(attaId, obj.getString("relation_id"));
        }

        //对于新增加的附件，也要同步除拆分明细的附件来
        if (!CollectionUtils.isEmpty(invoiceIds)) {
            QFilter relationFilter = new QFilter("attach_id", "in", attachSet);
            QFilter type3Filter = new QFilter("relation_type", "=", "3");
            DynamicObjectCollection attach3Collection = QueryServiceHelper.query("rim_attach_relation", "attach_id,relation_id", new QFilter[]{relationFilter, type3Filter});
            if (!CollectionUtils.isEmpty(attach3Collection)) {
                // Serial numbers of the given invoices are mapped back to IDs so each type-3
                // relation can be checked against the invoice list.
                QFilter idFilter = new QFilter("id", "in", invoiceIds);
                DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice", "id,serial_no", new QFilter[]{idFilter});
                if (!CollectionUtils.isEmpty(collection)) {
                    Map<String, Long> serialMap = new HashMap<>(collection.size());
                    for (DynamicObject obj : collection) {
                        serialMap.put(obj.getString("serial_no"), obj.getLong("id"));
                    }
                    for (DynamicObject obj : attach3Collection) {
                        String serialNo = obj.getString("relation_id");
                        Long invoiceId = serialMap.get(serialNo);
                        if (invoiceId != null && invoiceIds.contains(invoiceId)) {
                            String attaId = obj.getString("attach_id");
                            attachRelaion.put(attaId, serialNo);
                        }
                    }

                }
            }
        }
        //先判断是否需要修改视图的附件
        if (CollectionUtils.isEmpty(attachSet)) {
            // Nothing to show or bind when no attachment was passed or related.
            return;
        }
        //通过单据返回的数据，进行附件的视图更新
        //已经存在的attach列方便后面对于已经绑定的附件进行修改处理
        int count = getModel().getEntryRowCount(ATTACH_GRID_ENTRY);
        Set<String> existsAttach = new HashSet<>(16);
        for (int i = 0; i < count; i++) {
            // IDs are compared as strings because the shown set and relation map hold strings.
            String attachId = String.valueOf(getModel().getValue("attachid", i));
            existsAttach.add(attachId);
            attachSet.remove(attachId);
            String serialNo = attachRelaion.get(attachId);
            if (!StringUtils.isEmpty(serialNo)) {
                getModel().setValue("serial_no3", serialNo, i);
            }
        }

        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_attach");
        DynamicObject[] dynamicObject = BusinessDataServiceHelper.load(attachLongSet.toArray(), mainEntityType);
        for (DynamicObject obj : dynamicObject) {
            Long attachId = obj.getLong("id");
            // Set.add returns false for an ID already on the grid or seen earlier in this load, so
            // each attachment is appended at most once. The category defaults to the other
            // category when the record has none.
            if (existsAttach.add(String.valueOf(attachId))) {
                //不包含该附件，那么就显示为新添加状态
                //并且需要更新该附件的类型
                // 如果这个附件已经分类的，那么就使用分类
                if (obj.get("attach_category") != null && obj.get("attach_category.id") != null) {
                    obj.set("attach_category", obj.get("attach_category.id"));
                } else {
                    // 没有分类的，我们使用其它的
                    obj.set("attach_category", AttachConstant.ATTACH_OTHER_CATEGORY_ID);
                }
                this.updateAttachModel(obj, attachRelaion.get(String.valueOf(attachId)));
            }
        }
        this.showFlex();
    }

    /**
     * 附件上传保存,并更新界面附件
     *
     * @param uploadUrls
     */
    private void updateAttachView(JSONArray uploadUrls) {
        // Saves uploaded files as rim_attach records and shows them. Each entry carries url, name,
        // an optional resource and a description. A serial stored under add_attach is read once,
        // applies to every file in this batch and is removed from the page cache. Files with an
        // empty base name or extension are skipped with an error, failed temp uploads with a tip.
        // After the loop the attachment panel and totals are refreshed.
        if (CollectionUtils.isEmpty(uploadUrls)) {
            return;
        }
        logger.info("附件上传请求参数:{}", uploadUrls);

        // 附件上传绑定单据号
        IPageCache pageCache = new PageCache(this.getView().getPageId());
        String serialNo = pageCache.get("add_attach");
        if (!StringUtils.isEmpty(serialNo)) {
            this.getPageCache().remove("add_attach");
        }

        FpzsMainService.getCustomParam(this);
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();

        Long.valueOf(RequestContext.get().getUserId());
        for (int i = 0; i < uploadUrls.size(); i++) {
            @SuppressWarnings("unchecked")
            Map<String, Object> urlObj = (Map<String, Object>) uploadUrls.get(i);
            if (CollectionUtils.isEmpty(urlObj)) {
                continue;
            }
            Object resource = urlObj.get("resource");
            DynamicObject attachObject = null;
            String strUrl = urlObj.get("url").toString();
            String originalName = urlObj.get("name").toString();

            // The base name is the text before the last dot, cut to 80 characters; the extension
            // is the text after it. Example: scan.invoice.PDF gives scan.invoice and PDF.
            String fileName = StringUtils.substring(originalName.substring(0, originalName.lastIndexOf('.')), 0, 80);

            if (StringUtils.isEmpty(fileName)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请注意，文件名称不能为空", "FpzsMainPlugin_129", "imc-rim-formplugin"));
                continue;
            }

            String fileExtension = originalName.substring(originalName.lastIndexOf('.') + 1);
            if (StringUtils.isEmpty(fileExtension)) {
                this.getView().showErrorNotification(ResManager.loadKDString("无法识别文件格式，请确认文件是否正常", "FpzsMainPlugin_130", "imc-rim-formplugin"));
                continue;
            }
            String fileFormat = FileUtils.getFileType(originalName);

            // Scanner files are hashed straight from attachment storage. Local uploads whose URL
            // starts with http are temp-cache files: they are hashed from the cache and copied
            // into the attach directory, and the new URL replaces the temp one; other URLs are
            // hashed from attachment storage as they are.
            String attachHash = null;
            boolean isTempFile = false;
           // 扫描仪
            if (!ObjectUtils.isEmpty(resource) && "scanner".equals(resource.toString())) {
                attachObject = newAttachDynamicObj();
                attachHash = FileUploadUtils.getSHA256FromAttach(strUrl);
                logger.info("【发票助手上传附件】-url地址：{}hash值：{},文件名：{}", strUrl, attachHash, originalName);
            } else {
                // 本地上传
                try {
                    isTempFile = strUrl.startsWith("http");
                } catch (Exception e) {
                    logger.error("临时文件判断异常:", e);
                    isTempFile = false;
                }
                if (isTempFile) {
                    attachHash = FileUploadUtils.getSHA256FromCache(strUrl);
                } else {
                    attachHash = FileUploadUtils.getSHA256FromAttach(strUrl);
                }
                attachObject = newAttachDynamicObj();
                logger.info("上传附件临时文件，isTempFlie:{}，url:{}", isTempFile, strUrl);
                if (isTempFile) {
                    InputStream inputStream = null;
                    try {
                        inputStream = tempFileCache.getInputStream(strUrl);
                        // The target path is the attach directory plus hash and detected format,
                        // so identical content maps to the same name; an empty URL from the upload
                        // skips this file.
                        strUrl = FileUploadUtils.upload(FileUploadUtils.getInvoiceDir("attach") + attachHash + '.' + fileFormat, originalName, inputStream);
                        if (StringUtils.isEmpty(strUrl)) {
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("%1$s文件上传失败，请重试", "FpzsMainPlugin_131", "imc-rim-formplugin"), originalName), 2000);
                            continue;
                        }
                    }catch(Exception e) {
                        logger.error("临时文件上传异常:", e);
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("%1$s文件上传超时，请重试", "FpzsMainPlugin_132", "imc-rim-formplugin"), originalName), 2000);
                        continue;
                    }finally {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (IOException e) {
                                logger.error("附件文件流关闭失败:", e);
                            }
                        }
                    }
                }
            }
            attachObject.set("update_time", new Date());
            attachObject.set("attach_hash_value", attachHash);
            attachObject.set("attach_url", strUrl);

            // newAttachDynamicObj already sets the other category; this keeps that default when
            // the field is empty and otherwise flattens a nested category ID to a plain long.
            if (ObjectUtils.isEmpty(attachObject.get("attach_category"))
                    && ObjectUtils.isEmpty(attachObject.get("attach_category.id"))) {
                attachObject.set("attach_category", AttachConstant.ATTACH_OTHER_CATEGORY_ID);
            } else if (!ObjectUtils.isEmpty(attachObject.get("attach_category.id"))) {
                attachObject.set("attach_category", attachObject.getLong("attach_category.id"));
            }

            String iconImage = "";
            // Type codes by detected format: pdf 1 and ofd 4, both with an icon URL also used as
            // snapshot; doc or docx 5, xls or xlsx 6, pptx 7, txt 8, anything else 2.
            // getAttachSnapshotUrl reads these codes back to choose the card image.
            if ("pdf".equalsIgnoreCase(fileFormat) || "ofd".equalsIgnoreCase(fileFormat)) {
                iconImage = FpzsAttachService.getAttachIconUrl(strUrl);
                attachObject.set("icon_url", iconImage);
                attachObject.set("snapshot_url", iconImage);
                if ("pdf".equalsIgnoreCase(fileFormat)) {
                    attachObject.set("attach_type", "1");
                } else {
                    attachObject.set("attach_type", "4");
                }
            } else if ("doc".equalsIgnoreCase(fileFormat) || "docx".equalsIgnoreCase(fileFormat)) {
                //  此处为docx、doc文件处理
                attachObject.set("attach_type", "5");

            } else if ("xls".equalsIgnoreCase(fileFormat) || "xlsx".equalsIgnoreCase(fileFormat)) {
                //  此处为xlsx、xls文件处理
                attachObject.set("attach_type", "6");
            } else if ("pptx".equalsIgnoreCase(fileFormat)) {
                //  此处为pptx文件处理
                attachObject.set("attach_type", "7");
            } else if ("txt".equalsIgnoreCase(fileFormat)) {
                //  此处为txt文件处理
                attachObject.set("attach_type", "8");
            } else {
                attachObject.set("attach_type", "2");
            }

            attachObject.set("file_extension", fileExtension);
            attachObject.set("attach_name", fileName);
            attachObject.set("remark", urlObj.get("description"));
            attachObject.set("original_name", fileName + '.' + fileExtension);
            DynamicObject attachSaveObject = (DynamicObject) SaveServiceHelper.save(new DynamicObject[]{attachObject})[0];

            JSONObject attachInfo = new JSONObject(DynamicObjectUtil.dynamicObject2Map(attachSaveObject));
            JSONArray attachArray = new JSONArray();
            attachArray.add(attachInfo);

            //保存附件关联关系，发票助手专用
            if (!StringUtils.isEmpty(serialNo)) {
                // Binds the saved attachment to the pending invoice serial as a type-3 relation,
                // created only once per pair.
                saveAttachRelation(serialNo, attachObject.getPkValue().toString());
            }

            String pageId = this.getView().getPageId();
            // The attachment cache is appended per file, before the paired grid and card rows are
            // added.
            FpzsMainService.cacheAttachList(pageId, SerializationUtils.toJsonString(attachArray));
            updateAttachModel(attachObject, serialNo);

        }
        int attachCount = this.getModel().getEntryRowCount(ATTACH_GRID_ENTRY);
        this.showAttachFlex(attachCount);
        this.calculationSum();
    }

    /**
     * 将勾选发票的个人附件查询显示附件列表
     *
     * @param invoiceIds
     */
    private void addPersonalAttach(List<Long> invoiceIds) {
        // Loads serial numbers of the given invoices and lists each one's attachments bound to
        // that serial.
        QFilter qFilter = new QFilter("id", "in", invoiceIds);
        DynamicObjectCollection objects = QueryServiceHelper.query("rim_invoice", "serial_no", qFilter.toArray());
        if (!CollectionUtils.isEmpty(objects)) {
            for (DynamicObject object : objects) {
                addPersonalAttach(object.getString("serial_no"));
            }
        }
    }

    /**
     * 附件查询 + 显示附件列表
     *
     * @param serialNo 业务单据号
     */
    private void addPersonalAttach(String serialNo) {
        AttachQueryService attachQueryService = new AttachQueryService();
        DynamicObject[] attachs = attachQueryService.getAttachsByInvoiceSerialNo(serialNo);
        showAttachs(attachs, serialNo);
    }

    /**
     * 显示附件（附件列表 + 附件卡片）
     *
     * @param attachs
     * @param serialNo
     */
    private void showAttachs(DynamicObject[] attachs, String serialNo) {
        // Appends attachments not yet on the grid, skipping IDs already shown or repeated in the
        // input, adds them to the attachment cache and to model rows bound to serialNo, then
        // recalculates totals. A null or empty array does nothing.
        if (!ObjectUtils.isEmpty(attachs)) {
            Set<String> existsSet = new HashSet<>(8);
            int count = this.getModel().getEntryRowCount(ATTACH_GRID_ENTRY);
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    existsSet.add(String.valueOf(this.getModel().getValue("attachid", i)));
                }
            }
            JSONArray attachArray = new JSONArray();
            for (DynamicObject attach : attachs) {
                String attachId = String.valueOf(attach.getLong("id"));
                if (!existsSet.add(attachId)) {
                    continue;
                }
                attachArray.add(DynamicObjectUtil.dynamicObject2Map(attach));
                updateAttachModel(attach, serialNo);
            }
            String pageId = this.getView().getPageId();
            FpzsMainService.cacheAttachList(pageId, SerializationUtils.toJsonString(attachArray));
            this.calculationSum();
        }
    }

    /**
     * 返回office转换的pdf链接
     *
     * @param originalFileName
     * @param officeUrl
     * @return
     */
    private String officeToPdf(String originalFileName, String officeUrl) {
        Map<String, Object> preview = FileServiceFactory.getAttachmentFileService().preview(originalFileName, officeUrl, "userAgent");
        this.getView().previewAttachment(preview);
        String pdfUrl = "";
        InputStream pdfInputStream = null;
        try {
            pdfInputStream = (InputStream) preview.get(PreviewParams.RESULT.getEnumName());
            String fileName = originalFileName.substring(0, originalFileName.lastIndexOf('.'));
            String pdfFileName = fileName.concat(".pdf");
            String pdfFilePath = "/rim/attach/pdf/" + pdfFileName;
            pdfUrl = FileServiceFactory.getAttachmentFileService().upload(new FileItem(pdfFileName, pdfFilePath, pdfInputStream));
        } catch (Exception e) {
            logger.info("发票助手-office文件转pdf失败:" + e);
            this.getView().showErrorNotification(ResManager.loadKDString("office文件转pdf失败，该文件将无法进行预览", "FpzsMainPlugin_133", "imc-rim-formplugin"));
            return pdfUrl;
        } finally {
            IOUtils.closeQuietly(pdfInputStream);
        }
        return pdfUrl;
    }

    /**
     * 保存附件关联关系
     * 仅仅适用于发票助手业务单据
     *
     * @param serialNo     发票助手的业务单据号
     * @param attachPkValue
     */
    private void saveAttachRelation(String serialNo, String attachPkValue) {
        // Creates a type-3 relation between attachment and serial only when none exists, so
        // repeated uploads for the same pair leave one relation; an empty serial does nothing.
        if (StringUtils.isEmpty(serialNo)) {
            return;
        }
        QFilter attachRelationFilter = new QFilter("attach_id", "=", attachPkValue)
                .and("relation_type", "=", "3")
                .and("relation_id", "=", serialNo);
        DynamicObjectCollection relations = QueryServiceHelper.query("rim_attach_relation", "id", attachRelationFilter.toArray());
        if (relations == null || relations.size() == 0) {
            DynamicObject relationObject = BusinessDataServiceHelper.newDynamicObject("rim_attach_relation");
            relationObject.set("attach_id", attachPkValue);
            relationObject.set("relation_type", "3");
            relationObject.set("relation_id", serialNo);
            SaveServiceHelper.save(new DynamicObject[]{relationObject});
        }
    }

    /*
    更新下固定列表中
     */
    private void updateAttachModel(DynamicObject attachObject, String serialNo) {
        // Adds one attachment as a grid row plus a card row. The category must resolve in
        // bdm_attach_type, otherwise a tip is shown and no row is added. A blank simplified name
        // falls back to the localized "other" label on the card; a null create_time shows the
        // current date.
        Object categoryId = DynamicObjectUtil.getDynamicObjectLongValue(attachObject.get("attach_category"));
        QFilter categoryFilter = new QFilter("id", "=", categoryId);
        DynamicObject attachCategory = QueryServiceHelper.queryOne("bdm_attach_type", "name,simplify_name", categoryFilter.toArray());
        if (attachCategory == null) {
            this.getView().showTipNotification(ResManager.loadKDString("找不到附件分类", "FpzsMainPlugin_134", "imc-rim-formplugin"));
            return;
        }
        String categorySimplifyName = attachCategory.getString("simplify_name");
        String categoryName = attachCategory.getString("name");
        if (StringUtils.isEmpty(categorySimplifyName)) {
            categorySimplifyName = ResManager.loadKDString("其他", "FpzsMainPlugin_135", "imc-rim-formplugin");
        }
        if (StringUtils.isEmpty(categoryName)) {
            categoryName = ResManager.loadKDString("其他附件", "FpzsMainPlugin_136", "imc-rim-formplugin");
        }

        // The grid row is created first and the card row after it; selection and deletion code
        // relies on both entries growing together.
        int attachIndex = this.getModel().createNewEntryRow(ATTACH_GRID_ENTRY);

        String attachType = attachObject.getString("attach_type");
        String fileExtension = attachObject.getString("file_extension");

        this.getModel().setValue("attach_no", attachObject.get("attach_no"), attachIndex);
        this.getModel().setValue("attach_type", attachType, attachIndex);
        this.getModel().setValue("attach_name", attachObject.get("attach_name"), attachIndex);
        Date uploadDate = attachObject.getDate("create_time");
        uploadDate = Optional.ofNullable(uploadDate).orElseGet(() -> new Date());
        this.getModel().setValue("upload_date", uploadDate, attachIndex);
        this.getModel().setValue("attach_path", attachObject.get("attach_url"), attachIndex);
        this.getModel().setValue("original_name", attachObject.get("original_name"), attachIndex);
        this.getModel().setValue("attach_icon", attachObject.get("icon_url"), attachIndex);
        this.getModel().setValue("attach_no", attachObject.getString("attach_no"), attachIndex);
        this.getModel().setValue("attach_category_grid", categoryId, attachIndex);
        this.getModel().setValue("attach_categoryid", categoryId, attachIndex);
        this.getModel().setValue("file_extension", fileExtension, attachIndex);

        if (!StringUtils.isEmpty(serialNo)) {
            this.getModel().setValue("serial_no3", serialNo, attachIndex);
        }
        this.getModel().setValue("attachid", attachObject.getPkValue(), attachIndex);
        this.getModel().setValue("attach_remark", attachObject.getString("remark"), attachIndex);
        int attachCardIndex = this.getModel().createNewEntryRow(ATTACH_CARD_ENTRY);
        this.getModel().setValue("attach_category", categorySimplifyName, attachCardIndex);
        this.getModel().setValue("attach_name_grid", attachObject.get("attach_name"), attachCardIndex);
        String imageUrl = getAttachSnapshotUrl(attachObject);
        this.getModel().setValue("attach_image_grid", imageUrl, attachCardIndex);
    }

    /**
     * 获取固定列表中附件的快照链接
     *
     * @param attachObject
     * @return
     */
    private String getAttachSnapshotUrl(DynamicObject attachObject) {
        // Chooses the card image by attach type code: 1 and 4 use the download URL of icon_url, 5
        // to 8 use static icons under the domain, 3 gets an empty string, and any other code uses
        // the download URL of attach_url. Example: code "6" gives the domain plus
        // /icons/pc/label/fpy_excel_xls.png.
        String attachType = attachObject.getString("attach_type");
        String imageUrl = "";
        String domain = UrlService.getDomainContextUrl();
        if ("1".equals(attachType) || "4".equals(attachType)) {
            //pdf ofd
            imageUrl = UrlServiceUtils.getDownloadUrl(attachObject.get("icon_url").toString());

        } else if ("8".equals(attachType)) {
            //txt
            imageUrl = domain.concat("/icons/pc/label/fpy_txt.png");
        } else if ("5".equals(attachType)) {
            //word
            imageUrl = domain.concat("/icons/pc/label/fpy_word_doc.png");
        } else if ("6".equals(attachType)) {
            //excel
            imageUrl = domain.concat("/icons/pc/label/fpy_excel_xls.png");
        } else if ("7".equals(attachType)) {
            //pptx
            imageUrl = domain.concat("/icons/pc/label/fpy_ppt.png");
        } else if ("3".equals(attachType)) {
            //link
        } else {
            //图片
            imageUrl = UrlServiceUtils.getDownloadUrl(attachObject.get("attach_url").toString());
        }
        return imageUrl;
    }

    private DynamicObject newAttachDynamicObj() {
        // Template for a new rim_attach: both timestamps set to now, the current user, rim_user
        // from custom parameters, a random attach_no and the other category. Callers fill URL,
        // hash, type and names before saving.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Map<String, Object> customParam = FpzsMainService.getCustomParam(this);
        DynamicObject attachObject = BusinessDataServiceHelper.newDynamicObject("rim_attach");
        attachObject.set("create_time", new Date());
        attachObject.set("update_time", new Date());
        attachObject.set("user", userId);
        attachObject.set("rim_user", customParam.get("rim_user"));
        String attachNo = UUID.randomUUID();
        attachObject.set("attach_no", attachNo);
        attachObject.set("attach_category", AttachConstant.ATTACH_OTHER_CATEGORY_ID);
        return attachObject;
    }

    private void showAttachUpload() {
        // Modal upload dialog; its uploadUrls result returns to closedCallBack under
        // rim_attach_upload.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setShowTitle(true);
        showParameter.setFormId("rim_attach_upload");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "rim_attach_upload");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    private Boolean showSelectInvoice(List<Long> invoiceIds, List<Long> unchekInvoiceIds, JSONArray invoiceArray) {
        // Wraps IDs as display requests in order: mainId objects, then unCheckId objects, then the
        // raw entries. Example: IDs [1,2] and unchecked [7] give
        // [{mainId:1},{mainId:2},{unCheckId:7}]. With all inputs empty the empty array still
        // triggers a full refresh from the caches.
        JSONArray showArray = new JSONArray();

        if (!CollectionUtils.isEmpty(invoiceIds)) {
            for (Long id : invoiceIds) {
                JSONObject obj = new JSONObject();
                obj.put("mainId", id);
                showArray.add(obj);
            }
        }

        if (!CollectionUtils.isEmpty(unchekInvoiceIds)) {
            for (Long id : unchekInvoiceIds) {
                JSONObject obj = new JSONObject();
                obj.put("unCheckId", id);
                showArray.add(obj);
            }
        }

        if (!CollectionUtils.isEmpty(invoiceArray)) {
            showArray.addAll(invoiceArray);
        }

        refreshInvoiceList(showArray);
        return Boolean.TRUE;
    }

    private void refreshInvoiceList(JSONArray invoiceArray) {
        // Refresh with the duplicate tip enabled.
        this.showTipRefresh(invoiceArray, true);
    }

    /**
     * 刷新
     * @param invoiceArray
     * @param isShowTips 是否显示提示
     */
    private void showTipRefresh(JSONArray invoiceArray,boolean isShowTips) {

        // Entries with a non-empty attach_no are attachments and are moved out of the invoice
        // array before both go to FpzsMainService.cacheInvoiceList, which returns the invoice JSON
        // to draw and a flag for invoices already in the list.
        JSONArray attachArray = invoiceArray.stream().filter(f -> {
            JSONObject info = (JSONObject) f;
            String attach_no = info.getString("attach_no");
            if(StringUtils.isNotEmpty(attach_no)){
                return true;
            }else{
                return false;
            }

        }).collect(Collectors.toCollection(JSONArray::new));
        invoiceArray.removeAll(attachArray);

        Pair<JSONObject, Boolean> cachePair = FpzsMainService.cacheInvoiceList(getView().getPageId(), FpzsMainService.getCustomParam(this), invoiceArray,attachArray);
        JSONObject invoiceJson = cachePair.getLeft();
        // The grid and cards are redrawn only when the returned invoice JSON is non-empty.
        if (!ObjectUtils.isEmpty(invoiceJson)) {
            //刷新导入列表
            FpzsMainService.updateInvoiceGrid(this, invoiceJson);
            //刷新卡片数据
            updateInvoiceCard(invoiceJson);
        }

        JSONObject data = FpzsMainService.getInvoiceDataCache(getView().getPageId());

        // Maps each attachment ID found in a cached invoice's attachList to that invoice's serial
        // number, used to fill serial_no3 when the attachment rows are rebuilt.
        Map<String,String> attIdSerialMap = Maps.newLinkedHashMap();
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            JSONObject invoiceInfo = (JSONObject) entry.getValue();
            // attachList in a cached invoice is a list of maps whose id is read as a String.
            List<Map<String,Object>> attachList = (List<Map<String,Object>>)invoiceInfo.get("attachList");
            if(attachList== null || attachList.size()==0 )continue;
            for (Map<String,Object> attachInfo : attachList) {
                String id = (String)attachInfo.get("id");
                attIdSerialMap.put(id,invoiceInfo.getString("serialNo"));
            }
        }

        JSONArray attachCache = FpzsMainService.getAttachDataCache(getView().getPageId());
        // A non-empty attachment cache rebuilds both attachment entries from scratch, row by row
        // in pairs, so grid and card indices stay matched; an empty cache leaves the current rows
        // alone.
        if(attachCache.size() != 0 ){
            getModel().deleteEntryData(ATTACH_GRID_ENTRY);
            getModel().deleteEntryData(ATTACH_CARD_ENTRY);

            for (Object attach : attachCache) {
                JSONObject attachJson = (JSONObject) attach;
                String id = attachJson.getString("id");

                for (Map.Entry<String, String> entry : attIdSerialMap.entrySet()) {
                    // Map keys are unique, so at most one entry matches.
                    if(id.equals(entry.getKey())){
                        attachJson.put("serial_no",entry.getValue());
                    }
                }

                handleAttachCategory(attachJson);
                int row =  getModel().createNewEntryRow(ATTACH_GRID_ENTRY);
                getModel().setValue("attachid",attachJson.get("id"),row);
                getModel().setValue("attach_category_grid",attachJson.get("attach_category"),row);
                getModel().setValue("attach_name",attachJson.get("attach_name"),row);
                getModel().setValue("serial_no3",attachJson.get("serial_no"),row);
                getModel().setValue("attach_type",attachJson.get("attach_type"),row);
                getModel().setValue("upload_date",attachJson.getDate("create_time"),row);
                getModel().setValue("attach_remark",attachJson.get("remark"),row);
                getModel().setValue("attach_path",attachJson.get("attach_url"),row);
                getModel().setValue("file_extension",attachJson.get("file_extension"),row);
                getModel().setValue("attach_no",attachJson.get("attach_no"),row);

                //卡片
                int attachGridIndex =  getModel().createNewEntryRow(ATTACH_CARD_ENTRY);
                String simplify_name = attachJson.getString("simplify_name");
                // Cached attachments without simplify_name load it from bdm_attach_type by
                // category ID.
                if(StringUtils.isEmpty(simplify_name)){
                    //补全附件类别简写名称
                    Long attachCategoryId = DynamicObjectUtil.getDynamicObjectLongValue(attachJson.get("attach_category"));
                    DynamicObject attachTypeObj = BusinessDataServiceHelper.loadSingle(attachCategoryId, "bdm_attach_type");
                    simplify_name = attachTypeObj.getString("simplify_name");
                }
                getModel().setValue("attach_category",simplify_name,attachGridIndex);
                getModel().setValue("attach_name_grid",attachJson.get("attach_name"),attachGridIndex);

                // The JSON is copied onto a blank rim_attach so getAttachSnapshotUrl can read
                // attach_type, icon_url and attach_url the same way as for stored records.
                DynamicObject attachObj = BusinessDataServiceHelper.newDynamicObject("rim_attach");
                attachObj = DynamicObjectUtil.jsonToDynamicObject(attachJson,attachObj);
                String imageUrl = getAttachSnapshotUrl(attachObj);
                getModel().setValue("attach_image_grid",imageUrl,attachGridIndex);
            }
        }
        //显示弹性布局
        showFlex();
        // The duplicate tip appears only when cacheInvoiceList reported a duplicate and the caller
        // asked for tips.
        if (cachePair.getRight() && isShowTips) {
            getView().showSuccessNotification(ResManager.loadKDString("发票已存在列表", "FpzsMainPlugin_137", "imc-rim-formplugin", new Object[0]));
        }

    }

    /**
     * Precedence is attach_category_id, then a literal attach_category.id key (JSONObject is a
     * map, so the dot is not a path), otherwise attach_category is left as it is; when all three
     * are empty the other category ID is used.
     */
    private void handleAttachCategory(JSONObject attachJson) {
        //附件分类为空时默认为其他
        //兼容以下返回格式：
        //attach_category_id
        //attach_category:{
        //    id:1111,
        //    name:""
        //}
        //
        //attach_category:1111

        if(!ObjectUtils.isEmpty(attachJson.get("attach_category")) ||
                !ObjectUtils.isEmpty(attachJson.get("attach_category.id")) ||
                !ObjectUtils.isEmpty(attachJson.get("attach_category_id"))){

            if(!ObjectUtils.isEmpty(attachJson.get("attach_category_id"))){
                attachJson.put("attach_category", attachJson.getLong("attach_category_id"));
            }else if(!ObjectUtils.isEmpty(attachJson.get("attach_category.id"))){
                attachJson.put("attach_category", attachJson.getLong("attach_category.id"));
            }

        }else {
            attachJson.put("attach_category",AttachConstant.ATTACH_OTHER_CATEGORY_ID);
        }
    }

    /**
     * 更新发票卡片
     *
     * @param invoiceArray 发票数据
     */
    private void updateInvoiceCard(JSONObject invoiceArray) {
        // Rebuilds both invoice card entries from the cache: filtered invoices go to the error
        // cards and the rest to the import cards, each with its snapshot download URL and serial,
        // then the warning tag and buttons are set at the new row index.
        this.getModel().deleteEntryData(INVOICE_CARD_ENTRY);
        this.getModel().deleteEntryData(ERROR_INVOICE_CARD_ENTRY);
        if (!ObjectUtils.isEmpty(invoiceArray)) {
            for (Map.Entry<String, Object> entry : invoiceArray.entrySet()) {
                JSONObject obj = (JSONObject) entry.getValue();
                obj.getString("invoiceType");
                String level = (String) obj.get("errorLevel");

                String snapshotUrl = obj.getString("snapshotUrl");
                String imageUrl = UrlServiceUtils.getDownloadUrl(snapshotUrl);
                String serialNo = obj.getString("serialNo");
                int cardIndex;
                // The same isFilter test used for counts decides the side, so each invoice appears
                // on exactly one card entry.
                Boolean isFilter = FpzsMainService.isFilter(obj);
                if (isFilter) {
                    cardIndex = this.getModel().createNewEntryRow(ERROR_INVOICE_CARD_ENTRY);
                    this.getModel().setValue("error_invoice_card_image", imageUrl, cardIndex);
                    this.getModel().setValue("error_serial_no", serialNo, cardIndex);
                } else {
                    cardIndex = this.getModel().createNewEntryRow(INVOICE_CARD_ENTRY);
                    this.getModel().setValue("invoice_card_image", imageUrl, cardIndex);
                    this.getModel().setValue("import_serial_no", serialNo, cardIndex);
                }
                //设置预警和编辑
                showWarningAndEdit(isFilter, obj, cardIndex);
            }
        }
    }

    private void createTips(String entry, String verifyMessage, int index, String key) {
        // Attaches a hover tip to the child control key on the card at index, sent through
        // setCustomProperties as {key: {tips: {type text, content, showIcon}, text ""}}. A
        // trailing \r\n\t is stripped first, so "A\r\n\tB\r\n\t" becomes "A\r\n\tB".
        ClientViewProxy client = (ClientViewProxy) getView().getService(IClientViewProxy.class);
        Map<String, Object> pmap = new HashMap(2);
        Map<String, Object> operateHoverPropMap = new HashMap(4);
        Map<String, Object> tips = new HashMap(2);
        tips.put("type", "text");
        if (verifyMessage != null && verifyMessage.endsWith("\r\n\t")) {
            verifyMessage = verifyMessage.substring(0, verifyMessage.length() - 3);
        }
        tips.put("content", new LocaleString(verifyMessage));
        tips.put("showIcon", Boolean.TRUE);
        operateHoverPropMap.put("tips", tips);
        operateHoverPropMap.put("text", "");
        pmap.put(key, operateHoverPropMap);
        client.invokeControlMethod(entry, "setCustomProperties", new Object[]{index, pmap});
    }

    /**
     * 创建tips的内容
     *
     * @param isFilter 签名为filter则显示的是错误发票列表
     * @param invoiceObj        发票数据json
     * @param index    第几个发票下标
     */
    private void showWarningAndEdit(Boolean isFilter, JSONObject invoiceObj, int index) {
        // Builds the tip text and chooses the tag and buttons for one card. Verify results are
        // grouped by config level 0, 1 and 2 into sections that start with a localized heading and
        // \r\n\t, with messages in a section separated by \r\n\t and sections joined by \r\n.
        // Example: level-1 X and Y plus level-2 Z give heading1\r\n\tX\r\n\tY\r\nheading2\r\n\tZ.
        String entry = INVOICE_CARD_ENTRY;
        if (isFilter) {
            entry = ERROR_INVOICE_CARD_ENTRY;
        }
        CardEntry cardEntry = (CardEntry) this.getControl(entry);
        String level = (String) invoiceObj.get("errorLevel");
        String verifyResultHtml = invoiceObj.getString("validateMessage_html");//原始提示语
        invoiceObj.getString("validateMessage");

        JSONArray verifyResultArray = invoiceObj.getJSONArray("verifyResult");
        StringBuilder filterMsg = new StringBuilder();
        StringBuilder redMsg = new StringBuilder();
        StringBuilder yellowMsg = new StringBuilder();
        //按校验级别汇总提示语
        if(verifyResultArray != null && verifyResultArray.size() > 0){
            for(int i = 0; i < verifyResultArray.size(); i++){
                JSONObject verifyResult = verifyResultArray.getJSONObject(i);
                if(verifyResult != null){
                    String verifyLevel = verifyResult.getString("config");
                    String msg = verifyResult.getString("msg");

                    // The first message at a level is preceded by that level's heading; later ones
                    // follow after \r\n\t, and empty messages are ignored.
                    if("0".equals(verifyLevel)){
                        if(StringUtils.isEmpty(filterMsg) && !StringUtils.isEmpty(msg)){
                            filterMsg.append(ResManager.loadKDString("严重警示:","FpzsMainPlugin_159","imc-rim-formplugin",new Object[0])).append("\r\n\t");
                            filterMsg.append(msg);
                        }else if(!StringUtils.isEmpty(filterMsg) && !StringUtils.isEmpty(msg)){
                            filterMsg.append("\r\n\t").append(msg);
                        }
                    }
                    else if("1".equals(verifyLevel)){
                        if(StringUtils.isEmpty(redMsg) && !StringUtils.isEmpty(msg)){
                            redMsg.append(ResManager.loadKDString("中度警示:","FpzsMainPlugin_160","imc-rim-formplugin",new Object[0])).append("\r\n\t");
                            redMsg.append(msg);
                        }else if(!StringUtils.isEmpty(redMsg) && !StringUtils.isEmpty(msg)){
                            redMsg.append("\r\n\t").append(msg);
                        }
                    }
                    else if("2".equals(verifyLevel)){
                        if(StringUtils.isEmpty(yellowMsg) && !StringUtils.isEmpty(msg)){
                            yellowMsg.append(ResManager.loadKDString("轻度提醒:","FpzsMainPlugin_161","imc-rim-formplugin",new Object[0])).append("\r\n\t");
                            yellowMsg.append(msg);
                        }else if(!StringUtils.isEmpty(yellowMsg) && !StringUtils.isEmpty(msg)){
                            yellowMsg.append("\r\n\t").append(msg);
                        }
                    }
                }
            }
        }

        StringBuilder allMsg = new StringBuilder();
        if(!StringUtils.isEmpty(filterMsg)){
            if(!StringUtils.isEmpty(allMsg)){
                allMsg.append("\r\n");
            }
            allMsg.append(filterMsg);
        }
        if(!StringUtils.isEmpty(redMsg)){
            if(!StringUtils.isEmpty(allMsg)){
                allMsg.append("\r\n");
            }
            allMsg.append(redMsg);
        }
        if(!StringUtils.isEmpty(yellowMsg)){
            if(!StringUtils.isEmpty(allMsg)){
                allMsg.append("\r\n");
            }
            allMsg.append(yellowMsg);
        }

        // The tag shown follows the invoice's own errorLevel, not which message levels exist; an
        // error-side level-0 card with no messages but an HTML message about required fields gets
        // a fixed severe text. Any other level hides all tags through the key "null".
        if ("0".equals(level)) {
            if(isFilter){
                if(StringUtils.isEmpty(allMsg) && !StringUtils.isEmpty(verifyResultHtml) && verifyResultHtml.contains(ResManager.loadKDString("发票必要字段缺失", "FpzsMainPlugin_141", "imc-rim-formplugin", new Object[0]))){
                    allMsg.append(ResManager.loadKDString("严重警示:","FpzsMainPlugin_159","imc-rim-formplugin",new Object[0])).append("\r\n\t");
                    allMsg.append(ResManager.loadKDString("发票必要字段缺失，请编辑补全", "FpzsMainPlugin_142", "imc-rim-formplugin", new Object[0])).append("\r\n\t");
                }

                createTips(entry, allMsg.toString(), index, "error_filter_msg");
                showTipsTag(isFilter, "error_filter_msg", index);
            }else{
                createTips(entry, allMsg.toString(), index, "import_filter_msg");
                showTipsTag(isFilter, "import_filter_msg", index);
            }

        } else if ("1".equals(level)) {
            if (isFilter) {
                createTips(entry, allMsg.toString(), index, "error_red_msg");
                showTipsTag(isFilter, "error_red_msg", index);
            } else {
                createTips(entry, allMsg.toString(), index, "import_red_msg");
                showTipsTag(isFilter, "import_red_msg", index);
            }
        } else if ("2".equals(level)) {
            if (isFilter) {
                createTips(entry, allMsg.toString(), index, "error_yellow_msg");
                showTipsTag(isFilter, "error_yellow_msg", index);
            } else {
                createTips(entry, allMsg.toString(), index, "import_yellow_msg");
                showTipsTag(isFilter, "import_yellow_msg", index);
            }
        } else {
            //未预警，清除内容
            showTipsTag(isFilter, "null", index);
        }

        //设置编辑按钮是否可用和显示字样
        Boolean canEdit = FpzsMainService.canEdit(invoiceObj);
        // Editable invoices show the edit button and others the view button; the upload button is
        // hidden only when the showAttachUpload page-cache value is exactly false.
        String showAttachUpload = this.getPageCache().get("showAttachUpload");
        boolean allowAttachUpload = StringUtils.isEmpty(showAttachUpload) || !"false".equals(showAttachUpload);
        if (isFilter) {
            if (canEdit) {
                cardEntry.setChildVisible(true, index, "error_edit_button");
                cardEntry.setChildVisible(false, index, "error_view_button");
            } else {
                cardEntry.setChildVisible(false, index, "error_edit_button");
                cardEntry.setChildVisible(true, index, "error_view_button");
            }
            // 根据参数控制附件上传显隐
            if (allowAttachUpload) {
                cardEntry.setChildVisible(true, index, "error_upload_attach");
            }
            else {
                cardEntry.setChildVisible(false, index, "error_upload_attach");
            }
        } else {
            if (canEdit) {
                cardEntry.setChildVisible(true, index, "import_edit_button");
                cardEntry.setChildVisible(false, index, "import_view_button");
            } else {
                cardEntry.setChildVisible(false, index, "import_edit_button");
                cardEntry.setChildVisible(true, index, "import_view_button");
            }
            // 根据参数控制附件上传显隐
            if (allowAttachUpload) {
                cardEntry.setChildVisible(true, index, "import_upload_attach");
            } else {
                cardEntry.setChildVisible(false, index, "import_upload_attach");
            }
        }

    }

    /**
     * 设置不同提示
     */
    private void showTipsTag(Boolean isFilter,String tagKey,int index){
        // Shows the tag equal to tagKey among the three for the card's side and hides the other
        // two; a key matching none hides all.
        String entry = INVOICE_CARD_ENTRY;
        if(isFilter){
            entry = ERROR_INVOICE_CARD_ENTRY;
            CardEntry cardEntry = (CardEntry) this.getControl(entry);
            for (String msgKey : ERROR_MSG_LIST) {
                if(msgKey.equals(tagKey)){
                    cardEntry.setChildVisible(true, index, msgKey);
                }else{
                    cardEntry.setChildVisible(false, index, msgKey);
                }
            }
        }else {
            CardEntry cardEntry = (CardEntry) this.getControl(entry);
            for (String msgKey : IMPORT_MSG_LIST) {
                if(msgKey.equals(tagKey)){
                    cardEntry.setChildVisible(true, index, msgKey);
                }else{
                    cardEntry.setChildVisible(false, index, msgKey);
                }
            }
        }
    }

    /**
     * 打开发票编辑界面
     */
    private void showInvoiceEdit(String serialNo) {
        // Opens the invoice form for a serial. The cached invoice is used when present; otherwise
        // the detail record is queried and converted to JSON, and a failed conversion or empty
        // result shows the expired-data tip. collect_type is filled from the database, editAllow
        // and the edit caption are set when FpzsMainService.canEdit allows, and org_id and
        // rim_user from PC_UPLOAD business parameters are added. The result returns under
        // rim_inv_collect_edit.
        FormShowParameter param = new FormShowParameter();
        param.setCaption(ResManager.loadKDString("发票预览", "FpzsMainPlugin_143", "imc-rim-formplugin", new Object[0]));
        Map<String, Object> customParams = new HashMap(8);
        JSONObject invoiceJson = null;
        int invoiceIndex = 0;
        JSONObject cacheJson = FpzsMainService.getInvoiceDataCache(getView().getPageId());
        // Keys of the invoice cache are serial numbers, so a cached invoice is found directly.
        invoiceJson = cacheJson.getJSONObject(serialNo);
        if (ObjectUtils.isEmpty(invoiceJson)) {
            //缓存中没有，按流水号查询发票的数据
            Map<String, DynamicObject> mainDetailMap = VerifyUtil.queryInvoiceDynamicObjectBySerialNo(serialNo);
            DynamicObject detail = mainDetailMap.get("detail");
            try {
                invoiceJson = JSON.parseObject(JSON.toJSONString(detail));
            } catch (Exception e) {
                getView().showTipNotification(ResManager.loadKDString("页面数据已过期，请重新采集!", "FpzsMainPlugin_144", "imc-rim-formplugin", new Object[0]), 5000);
                return;
            }
        }
        if (ObjectUtils.isEmpty(invoiceJson)) {
            getView().showTipNotification(ResManager.loadKDString("页面数据已过期，请重新采集!", "FpzsMainPlugin_144", "imc-rim-formplugin", new Object[0]), 5000);
            return;
        }
        setInvoiceFiled(invoiceJson);
        customParams.put("invoice", invoiceJson);
        customParams.put("row", invoiceIndex);
        if (FpzsMainService.canEdit(invoiceJson)) {
            customParams.put("editAllow", true);
            param.setCaption(ResManager.loadKDString("发票编辑", "FpzsMainPlugin_145", "imc-rim-formplugin", new Object[0]));
        }
        //传递组织，pc上传
        String pageId = this.getView().getPageId();
        JSONObject businessParam = FpzsMainService.getBusinessParam(pageId, CollectTypeEnum.PC_UPLOAD.getCode());
        // These values go into invoiceJson, the same object already placed in customParams, so the
        // form receives them.
        invoiceJson.put("org_id", businessParam.getString("org_id"));
        invoiceJson.put("rim_user", businessParam.get("rim_user"));

        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("rim_inv_collect_edit");
        CloseCallBack closeCallBack = new CloseCallBack(this, "rim_inv_collect_edit");
        param.setCloseCallBack(closeCallBack);
        this.getView().showForm(param);
    }

    private void setInvoiceFiled(JSONObject invoiceJson) {
        // Copies collect_type from the first rim_invoice row with this serial; a blank serial or
        // no row leaves the JSON unchanged.
        String serialNo = invoiceJson.getString("serialNo");
        if (StringUtils.isBlank(serialNo)) {
            return;
        }
        QFilter qFilter = new QFilter("serial_no", "=", serialNo);
        InvoiceQueryService invoiceQueryService = new InvoiceQueryService();
        DynamicObjectCollection collection = invoiceQueryService.findByFilter("collect_type", qFilter);
        if (!CollectionUtils.isEmpty(collection)) {
            invoiceJson.put("collect_type", collection.get(0).getString("collect_type"));
        }
    }

    /**
     * 打开附件编辑界面
     */
    private void showAttachEdit() {
        // The current row index comes from the grid in list mode or the card entry in card mode,
        // and is then read from the grid because rows are kept in pairs; the row's values go to
        // the edit form, whose result returns under rim_fpzs_attach_edit.
        FormShowParameter param = new FormShowParameter();
        Map<String, Object> customParams = new HashMap(8);
        int attachIndex = -1;
        //1.判断附件列表形式，取附件列表选中行
        String attachModel = getView().getPageCache().get("attach_list_model");
        if(StringUtils.isEmpty(attachModel)){
            //列表
            attachIndex = getModel().getEntryCurrentRowIndex(ATTACH_GRID_ENTRY);
        }else{
            //卡片
            attachIndex = getModel().getEntryCurrentRowIndex(ATTACH_CARD_ENTRY);
        }
        DynamicObject obj = getModel().getEntryRowEntity(ATTACH_GRID_ENTRY, attachIndex);

        customParams.put("attach_name", obj.getString("attach_name"));
        customParams.put("attach_remark", obj.getString("attach_remark"));
        customParams.put("file_extension", obj.get("file_extension"));
        Date uploadDate = obj.getDate("upload_date");
        customParams.put("update_time", uploadDate);
        customParams.put("attach_type", obj.getInt("attach_type"));
        customParams.put("attachid", obj.getLong("attachid"));
        customParams.put("url", obj.getString("attach_path"));
        customParams.put("attach_category", obj.getString("attach_categoryid"));
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.Modal);

        param.setFormId("rim_fpzs_attach_edit");
        CloseCallBack closeCallBack = new CloseCallBack(this, "rim_fpzs_attach_edit");
        param.setCloseCallBack(closeCallBack);
        this.getView().showForm(param);
    }

    /**
     * 修改附件信息
     */
    private void updateAttachData(Map<String, Object> returnData) {
        // Writes the edited name, type, remark and category to the grid and card fields at the
        // current index, then patches the attachment cache by ID with the name, remark and
        // category.
        int attachIndex = getCurrentAttachIndex();
        Object attachName = returnData.get("attach_name");
        Object remark = returnData.get("attach_remark");
        Object attachCategory = returnData.get("attach_category");
        getModel().setValue("attach_name", attachName, attachIndex);
        getModel().setValue("attach_type", returnData.get("attach_type"), attachIndex);
        getModel().setValue("attach_remark", remark, attachIndex);
        getModel().setValue("attach_category_grid", returnData.get("attach_category"), attachIndex);
        getModel().setValue("attach_category", returnData.get("attach_category_simplify"), attachIndex);
        getModel().setValue("attach_name_grid", returnData.get("attach_name"), attachIndex);
        // 修改附件添加至附件缓存中
        JSONObject attachInfo = new JSONObject();
        attachInfo.put("attach_name", attachName);
        attachInfo.put("remark", remark);
        attachInfo.put("attach_category", attachCategory);
        attachInfo.put("id", getModel().getValue("attachid", attachIndex));
        JSONArray updatedAttachArray = new JSONArray();
        updatedAttachArray.add(attachInfo);
        // 更新附件缓存中
        updateAttachCache(updatedAttachArray);
    }

    /**
     * 附件更新缓存
     *
     * @param newAttachArray 新的附件信息
     */
    private void updateAttachCache(JSONArray newAttachArray) {
        // Patches cached attachments by ID. Only non-empty name, remark and category values
        // overwrite; e.g. {id:5, attach_name:"", remark:"r"} keeps the cached name of 5 and sets
        // its remark to r. The cache is written back only when some ID matched; empty inputs
        // return at once.
        String pageId = this.getView().getPageId();
        JSONArray attachDataCache = FpzsMainService.getAttachDataCache(pageId);
        if (attachDataCache == null || attachDataCache.size() == 0 || newAttachArray == null || newAttachArray.size() == 0) {
            return;
        }
        // 根据id匹配是否需要更新附件信息
        Boolean isUpdated = Boolean.FALSE;
        for (int i = 0; i < attachDataCache.size(); i++) {
            JSONObject oldAttachInfo = attachDataCache.getJSONObject(i);
            Long oldId = oldAttachInfo.getLong("id");
            for (int j = 0; j < newAttachArray.size(); j++) {
                JSONObject newAttachInfo = newAttachArray.getJSONObject(j);
                Long newId = newAttachInfo.getLong("id");
                if (oldId.equals(newId)) {
                    String attachName = newAttachInfo.getString("attach_name");
                    // 取出的为long类型，要进行转换
                    Long attachCategoryId = newAttachInfo.getLong("attach_category");
                    String remark = newAttachInfo.getString("remark");
                    if (!StringUtils.isEmpty(attachName)) {
                        oldAttachInfo.put("attach_name", attachName);
                    }
                    if (!StringUtils.isEmpty(remark)) {
                        oldAttachInfo.put("remark", remark);
                    }
                    if (!ObjectUtils.isEmpty(attachCategoryId)) {
                        oldAttachInfo.put("attach_category", attachCategoryId);
                    }
                    isUpdated = Boolean.TRUE;
                    break;
                }
            }
        }
        if (isUpdated) {
            FpzsMainService.setAttachDataCache(pageId, attachDataCache.toJSONString());
        }
    }

    /**
     * 获取当前附件下标
     */
    private int getCurrentAttachIndex() {
        String attachModel = this.getView().getPageCache().get("attach_list_model");
        int attachIndex = -1;
        if (StringUtils.isEmpty(attachModel)) {
            attachIndex = getModel().getEntryCurrentRowIndex(ATTACH_GRID_ENTRY);
        } else {
            attachIndex = getModel().getEntryCurrentRowIndex(ATTACH_CARD_ENTRY);
        }
        return attachIndex;
    }

    /**
     * 修改发票数据
     *
     * @param returnData 发票主信息
     */
    private void updateInvoiceData(Map<String, Object> returnData) {
        // Applies an edit result. The cached upload sequence of the previous serial is carried
        // over when it is zero or more, so list order survives the edit; the invoice is stored
        // under its new serial and the old key removed when the serial changed. Example: serial A
        // with uploadSeq 3 edited to B leaves only B with uploadSeq 3. The page then refreshes by
        // unCheckId when present, else by mainId.
        JSONObject dataJson = FpzsMainService.getInvoiceDataCache(getView().getPageId());
        if (dataJson == null) {
            dataJson = new JSONObject();
        }

        JSONObject invoice = (JSONObject) returnData.get("invoice");
        String oldSerialNo = (String) returnData.get("oldSerialNo");
        String newSerialNo = invoice.getString("serialNo");
        // 保留原发票的上传序号
        JSONObject oldInvoice = dataJson.getJSONObject(oldSerialNo);
        if (oldInvoice != null) {
            Long uploadSeq = BigDecimalUtil.transDecimal(oldInvoice.get("uploadSeq")).longValue();
            if (uploadSeq >= 0) {
                invoice.put("uploadSeq", uploadSeq);
            }
        }
        // 更新发票信息
        dataJson.put(newSerialNo, invoice);
        if (!newSerialNo.equals(oldSerialNo)) {
            // 如果修改过序号 需要删除原序号的信息
            dataJson.remove(oldSerialNo);
        }
        saveInvoiceDataCache(dataJson.toJSONString());
        // 修改成功时，需要刷新
        Long mainId = invoice.getLong("mainId");
        Long unCheckId = invoice.getLong("unCheckId");
        if (unCheckId != null) {
            showSelectInvoice(null, Stream.of(unCheckId).collect(Collectors.toList()), null);
        } else {
            showSelectInvoice(Stream.of(mainId).collect(Collectors.toList()), null, null);
        }
    }

    /**
     * 删除当前行
     */
    private void deleteCurrentEntry(String entryId) {
        // For the attachment grid the rim_attach record is deleted by ID, then the grid and card
        // rows at the same index are removed and totals recalculated; other entries only lose the
        // row.
        int attachIndex = getModel().getEntryCurrentRowIndex(entryId);

        if (ATTACH_GRID_ENTRY.equals(entryId)) {
            // 删除附件数据rim_attach
            Object attachid = getModel().getValue("attachid", attachIndex);
            if (attachid != null) {
                Long attachId = Long.valueOf(attachid.toString());
                QFilter deleteFilter = new QFilter("id", "=", attachId);
                DeleteServiceHelper.delete("rim_attach", deleteFilter.toArray());
            }
            // Grid and card rows are removed at the same index, keeping the two entries paired.
            getModel().deleteEntryRow(entryId, attachIndex);

            getModel().deleteEntryRow(ATTACH_CARD_ENTRY, attachIndex);
            calculationSum();
        } else {
            getModel().deleteEntryRow(entryId, attachIndex);
        }
    }

    /**
     * 显示删除确认框
     *
     * @param confirmMsg 提示信息
     * @param callBackId 回调标识
     */
    private void showDeleteConfirm(String confirmMsg, String callBackId) {
        // Yes/No confirmation with localized labels; the callback ID routes the answer in
        // confirmCallBack.
        Map<Integer, String> btnNameMaps = new HashMap<>(2);
        btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消", "FpzsMainPlugin_146", "imc-rim-formplugin"));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "FpzsMainPlugin_147", "imc-rim-formplugin"));
        getView().showConfirm(confirmMsg, "", MessageBoxOptions.YesNo, ConfirmTypes.Default,
                new ConfirmCallBackListener(callBackId), btnNameMaps);
    }

    /**
     * 清空分录数据或删除选中行数据
     *
     * @param entryId 分录标识
     * @param clear 是否清空
     */
    private void deleteEntryData(String entryId, boolean clear) {
        // Clear mode removes the invoice relations of every attachment row, empties the entry and
        // drops the attachment cache. Otherwise the selected rows have their relations and card
        // rows removed before the grid rows are deleted, because deleteAttachRelation reads
        // attachid and serial_no3 from those rows; the attachment cache is then filtered by the
        // deleted IDs. Totals are recalculated in every case.
        String pageId = getView().getPageId();
        if (clear) {
            if (ATTACH_GRID_ENTRY.equals(entryId)) {
                deleteAttachRelation(Boolean.TRUE, null);
            }
            getModel().deleteEntryData(entryId);
            FpzsMainService.removeAttachDataCache(pageId);
        } else {
            // 获得当前页面显示的附件值
            EntryGrid entryGrid = (EntryGrid)this.getControl(entryId);
            int[] selectRows = entryGrid.getSelectRows();
            if (ATTACH_GRID_ENTRY.equals(entryId)) {
                // For the attachment grid the selection follows the current view mode, replacing
                // the grid selection read above.
                selectRows = getSelectedRows(ATTACH_GRID_ENTRY);
            }
            if (selectRows != null && selectRows.length >= 1) {
                List<String> deleteAttachIds = new ArrayList<>(selectRows.length);
                if (ATTACH_GRID_ENTRY.equals(entryId)) {
                    deleteAttachIds = deleteAttachRelation(Boolean.FALSE, selectRows);
                }
                getModel().deleteEntryRows(entryId, selectRows);
                // 删除缓存中的当前行数据
                JSONArray attachDataCache = FpzsMainService.getAttachDataCache(pageId);
                List<String> finalDeleteAttachIds = deleteAttachIds;
                // IDs are compared as strings, matching the strings deleteAttachRelation
                // collected.
                JSONArray newAttachDataCache = attachDataCache.stream().filter(f -> {
                    JSONObject attachInfo = (JSONObject) f;
                    String attach_id = attachInfo.getString("id");
                    if (!finalDeleteAttachIds.contains(attach_id)) {
                        return true;
                    }
                    return false;
                }).collect(Collectors.toCollection(JSONArray::new));
                FpzsMainService.setAttachDataCache(pageId, newAttachDataCache.toJSONString());
            } else {
                getView().showTipNotification(ResManager.loadKDString("请先选择记录", "FpzsMainPlugin_148", "imc-rim-formplugin"), 2000);
            }
        }
        calculationSum();
    }

    /**
     * 删除附件文件与发票的关系
     *
     * @param isClear
     * @param selectRows
     */
    private List<String> deleteAttachRelation(Boolean isClear, int[] selectRows) {
        // Collects attachment IDs and non-empty serials from all rows or the selected ones,
        // deletes type-3 relations whose attach_id is in the ID list and relation_id in the serial
        // list, then removes the matching card rows. Example: row A bound to S1 and unbound row B
        // give attach_id in [A,B] and relation_id in [S1]. Returns the collected IDs.
        List<String> deleteAttachIds = new ArrayList<>(16);
        List<String> deleteAttachSerialNos = new ArrayList<>(16);

        if (isClear || selectRows == null) {
            int count = this.getModel().getEntryRowCount(ATTACH_GRID_ENTRY);
            for (int i = 0; i < count; i++) {
                // Every row adds its attachid; only rows with a non-empty serial_no3 add a serial.
                DynamicObject dynamicObject = getView().getModel().getEntryEntity(ATTACH_GRID_ENTRY).get(i);
                deleteAttachIds.add(dynamicObject.getString("attachid"));
                Object serialNoObj = this.getModel().getValue("serial_no3", i);
                if (serialNoObj == null || "".equals(serialNoObj)) {
                    continue;
                }
                deleteAttachSerialNos.add(serialNoObj.toString());
            }
        } else {
            for (int i = 0; i < selectRows.length; i++) {
                deleteAttachIds.add(this.getModel().getValue("attachid", selectRows[i]).toString());
                Object serialNoObj = this.getModel().getValue("serial_no3", selectRows[i]);
                if (serialNoObj == null || "".equals(serialNoObj)) {
                    continue;
                }
                deleteAttachSerialNos.add(serialNoObj.toString());
            }
        }
        Map<String, Object> param = FpzsMainService.getCustomParam(this);
        String billId = "billId";
        if (!CollectionUtils.isEmpty(param)) {
            billId = (String) param.get("billId");
        }
        // 根据关联id和附件id删除关联关系中的附件数据
        QFilter serialNoFilter = new QFilter("relation_id", "in", deleteAttachSerialNos);
        QFilter deleteFilter = new QFilter("attach_id", "in", deleteAttachIds);
        QFilter relationTypeFilter = new QFilter("relation_type", "=", "3");
        // The three filters apply together, so only type-3 relations matching both an ID and a
        // serial in the lists are removed.
        DeleteServiceHelper.delete("rim_attach_relation", new QFilter[]{deleteFilter,serialNoFilter,relationTypeFilter});
        if (isClear) {
            getModel().deleteEntryData(ATTACH_CARD_ENTRY);
        } else {
            getModel().deleteEntryRows(ATTACH_CARD_ENTRY, selectRows);
        }
        return deleteAttachIds;
    }

    /**
     * Redraws the panel for the stored tab, defaulting to the invoice tab; the invoice and oversea
     * tabs share showInvoiceFlex and the attachment tab uses the grid row count. Totals are
     * recalculated afterwards.
     */
    private void showFlex() {
        // 查询所有附件数据
        int attachCount = getModel().getEntryRowCount(ATTACH_GRID_ENTRY);
        String tab = TAB_INVOICE;
        if (null != getPageCache().get("tabSelect")) {
            tab = getPageCache().get("tabSelect");
        }
        if (tab.equalsIgnoreCase(TAB_INVOICE) || tab.equalsIgnoreCase(TAB_OVERSEA)) {
            showInvoiceFlex(tab);
        } else if (tab.equalsIgnoreCase(TAB_ATTACH)) {
            showAttachFlex(attachCount);
        } else if (tab.equalsIgnoreCase(TAB_OVERSEA)) {
            //目前海外和发票一样的。
            showInvoiceFlex(tab);
        }
        calculationSum();
    }

    /**
     * Counts cached invoices by isFilter and shows the import and error panels according to
     * radiogroup: import needs a count above zero and value 1 or 2, error needs a count above zero
     * and value 1 or 3. Example: radiogroup 2 with three importable and two error invoices shows
     * only the import panel. With no invoices the init panel and its hint are shown instead.
     */
    private void showInvoiceFlex(String tab) {
        int importCount = 0;
        int errorCount = 0;
        JSONObject dataJson = FpzsMainService.getInvoiceDataCache(getView().getPageId());
        logger.info("scannerProcess showFlex dataJson : " + dataJson);
        if (dataJson == null) {
            // 缓存不存在时计数均为0
            importCount = 0;
            errorCount = 0;
        } else { // 统计导入成功和失败的个数
            Set<String> keySet = dataJson.keySet();
            Iterator<String> iterator = keySet.iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                JSONObject obj = dataJson.getJSONObject(key);
                if (FpzsMainService.isFilter(obj)) {
                    errorCount++;
                } else {
                    importCount++;
                }

            }
        }
        String flex_init_description = ResManager.loadKDString("请从左侧选择导入发票的方式。", "FpzsMainPlugin_149", "imc-rim-formplugin");
        String radioGroup = (String) getModel().getValue("radiogroup");
        getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap11"});
        getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap1"});
        getView().setVisible(Boolean.FALSE, new String[]{"attach_panel"});
        getView().setVisible(Boolean.TRUE, new String[]{"radio_flex"});
        getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap131"});
        getView().setVisible(Boolean.TRUE, new String[]{"all_invoice"});// 全部发票信息
        if (importCount > 0 && ("1".equals(radioGroup) || "2".equals(radioGroup))) {
            getView().setVisible(Boolean.TRUE, new String[]{"advconap_import"});
        } else {
            getView().setVisible(Boolean.FALSE, new String[]{"advconap_import"});
        }
        if (errorCount > 0 && ("1".equals(radioGroup) || "3".equals(radioGroup))) {
            getView().setVisible(Boolean.TRUE, new String[]{"advconap_error"});
        } else {
            getView().setVisible(Boolean.FALSE, new String[]{"advconap_error"});
        }
        if (importCount == 0 && errorCount == 0) {
            getView().setVisible(Boolean.TRUE, new String[]{"flex_init"});
            getView().setVisible(Boolean.FALSE, new String[]{"all_invoice"});// 全部发票信息
            getView().setVisible(Boolean.FALSE, new String[]{"advconap_import"});
            getView().setVisible(Boolean.FALSE, new String[]{"advconap_error"});
            getView().setVisible(Boolean.FALSE, new String[]{"attach_panel"});
            getModel().setValue("flex_init_description", flex_init_description);
        } else {
            getView().setVisible(Boolean.FALSE, new String[]{"flex_init"});
        }
        showInvoiceModel();
    }

    /**
     * Switches to the attachment area: invoice panels and the radio group are hidden, the
     * attachment panel is shown when rows exist, otherwise the init panel with its hint.
     */
    private void showAttachFlex(int attachCount) {
        // 切换到附件状态
        getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap1"});
        getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap11"});
        getView().setVisible(Boolean.FALSE, new String[]{"all_invoice"});// 全部发票信息
        getView().setVisible(Boolean.FALSE, new String[]{"advconap_import"});
        getView().setVisible(Boolean.FALSE, new String[]{"advconap_error"});
        getView().setVisible(Boolean.FALSE, new String[]{"radio_flex"});
        getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap131"});
        if (attachCount > 0) {
            getView().setVisible(Boolean.TRUE, new String[]{"attach_panel"});
        }
        String flex_init_description = ResManager.loadKDString("请从左侧选择导入附件的方式。", "FpzsMainPlugin_150", "imc-rim-formplugin");
        if (attachCount == 0) {
            getView().setVisible(Boolean.TRUE, new String[]{"flex_init"});
            getView().setVisible(Boolean.FALSE, new String[]{"attach_panel"});
            getModel().setValue("flex_init_description", flex_init_description);
        } else {
            getView().setVisible(Boolean.FALSE, new String[]{"flex_init"});
        }
        showAttachModel();
    }

    /**
     * 显示发票模式（列表或卡片）
     */
    private void showInvoiceModel() {
        // Toggles list and card panels for both invoice sides by setting control metadata vi to 1
        // or 0; an empty invoice_list_model means list mode.
        String invoiceModel = this.getView().getPageCache().get("invoice_list_model");
        Map<String, Object> falseCtrl = new HashMap<>(1);
        falseCtrl.put("vi", 0);
        Map<String, Object> trueCtrl = new HashMap<>(1);
        trueCtrl.put("vi", 1);
        // 处理发票显示模式
        if (StringUtils.isEmpty(invoiceModel)) {
            this.getView().updateControlMetadata("list_invoice_flex", trueCtrl);
            this.getView().updateControlMetadata("error_list_invoice_flex", trueCtrl);
            this.getView().updateControlMetadata("error_card_invoice_flex", falseCtrl);
            this.getView().updateControlMetadata("card_invoice_flex", falseCtrl);
        } else {
            this.getView().updateControlMetadata("list_invoice_flex", falseCtrl);
            this.getView().updateControlMetadata("error_list_invoice_flex", falseCtrl);
            this.getView().updateControlMetadata("error_card_invoice_flex", trueCtrl);
            this.getView().updateControlMetadata("card_invoice_flex", trueCtrl);
        }
    }

    /**
     * 显示附件模式（列表或卡片）
     */
    private void showAttachModel() {
        // Any non-empty attach_list_model shows the picture panel instead of the list.
        String attachModel = this.getView().getPageCache().get("attach_list_model");
        if (StringUtils.isEmpty(attachModel)) {
            getView().setVisible(Boolean.FALSE, new String[]{"picture_attach"});
            getView().setVisible(Boolean.TRUE, new String[]{"list_attach"});
        } else {
            getView().setVisible(Boolean.FALSE, new String[]{"list_attach"});
            getView().setVisible(Boolean.TRUE, new String[]{"picture_attach"});
        }
    }

    /**
     * 计算金额
     */
    private void calculationSum() {
        // Sums totalAmount and totalTaxAmount of cached invoices per side and writes counts and
        // sums to the per-side and summary labels, formatted as ###,##0.00 so 1234.5 becomes
        // 1,234.50. Example: importable 100.00/13.00 and 50.50/6.50 plus error 20.00/0 give 2
        // invoices, 150.50 and 19.50 on the import label, and 3, 170.50 and 19.50 in the summary.
        JSONObject cacheJson = FpzsMainService.getInvoiceDataCache(getView().getPageId());
        BigDecimal importAmount = BigDecimal.ZERO;
        BigDecimal importTaxAmount = BigDecimal.ZERO;
        BigDecimal errorAmount = BigDecimal.ZERO;
        BigDecimal errorTaxAmount = BigDecimal.ZERO;
        int errorTotal = 0;
        int importTotal = 0;
        if (cacheJson != null) {
            Iterator<String> iterator = cacheJson.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                JSONObject obj = cacheJson.getJSONObject(key);
                BigDecimal objTotalAmount = BigDecimal.ZERO;
                BigDecimal objTotalTaxAmount = BigDecimal.ZERO;
                try {
                    // transDecimal turns each amount into a BigDecimal; an exception leaves both
                    // amounts at zero, but the invoice is still counted.
                    objTotalAmount = BigDecimalUtil.transDecimal(obj.getBigDecimal("totalAmount"));
                    objTotalTaxAmount = BigDecimalUtil.transDecimal(obj.getBigDecimal("totalTaxAmount"));
                } catch (Exception e) {
                    logger.info("合计金额计算失败,格式不正确:" + obj.get("totalAmount") + "," + obj.get("totalTaxAmount"));
                }
                if (FpzsMainService.isFilter(obj)) {
                    errorTotal++;
                    errorAmount = errorAmount.add(objTotalAmount);
                    errorTaxAmount = errorTaxAmount.add(objTotalTaxAmount);
                } else {
                    importTotal++;
                    importAmount = importAmount.add(objTotalAmount);
                    importTaxAmount = importTaxAmount.add(objTotalTaxAmount);
                }
            }
        }
        int attachTotal = getModel().getEntryRowCount(ATTACH_GRID_ENTRY);
        // 只改下面标签值
        Label labelapImportMsgCount = (Label) this.getView().getControl("labelap_import_msg_count");
        Label labelapErrorMsgCount = (Label) this.getView().getControl("labelap_error_msg_count");
        Label labelapAttachMsgCount = (Label) this.getView().getControl("labelap_attach_msg_count");
        labelapImportMsgCount.setText(String.format(ResManager.loadKDString("共%1$s张,价税合计：%2$s元  税额：%3$s元", "FpzsMainPlugin_151", "imc-rim-formplugin"), importTotal, BigDecimalUtil.format(importAmount, "###,##0.00"), BigDecimalUtil.format(importTaxAmount, "###,##0.00")));
        labelapErrorMsgCount.setText(String.format(ResManager.loadKDString("共%1$s张,价税合计：%2$s元  税额：%3$s元", "FpzsMainPlugin_151", "imc-rim-formplugin"), errorTotal, BigDecimalUtil.format(errorAmount, "###,##0.00"), BigDecimalUtil.format(errorTaxAmount, "###,##0.00")));
        labelapAttachMsgCount.setText(String.format(ResManager.loadKDString("共%s份", "FpzsMainPlugin_152", "imc-rim-formplugin"), attachTotal));

        // 把下面的所有值也修改一下
        Label labelapInvTotal = (Label) this.getView().getControl("labelap_inv_total");
        Label labelapInvamountTotal = (Label) this.getView().getControl("labelap_invamount_total");
        Label labelapInvtaxTotal = (Label) this.getView().getControl("labelap_invtax_total");
        Label labelapAttachTotal = (Label) this.getView().getControl("labelap_attach_total");
        // 加载标签值
        labelapInvTotal.setText((importTotal + errorTotal + ""));
        labelapInvamountTotal.setText(BigDecimalUtil.format(importAmount.add(errorAmount), "###,##0.00"));
        labelapInvtaxTotal.setText(BigDecimalUtil.format(errorTaxAmount.add(importTaxAmount), "###,##0.00"));
        labelapAttachTotal.setText(attachTotal + "");
    }

    /**
     * 处理数据
     */
    private void operateCustomTable(String type, String operate) {
        // Applies a list operation to one side. clearTable empties the card entry and that side of
        // the cache, then also sends the request to the custom grid. deleteRow in card mode
        // deletes locally, refreshes cache, grid and cards, and returns. Every other case sends
        // {operate, tableId, time} to customcontrol_<type>; the current time makes each payload
        // differ from the previous one.
        String entryId = null;
        if ("error".equals(type)) {
            entryId = ERROR_INVOICE_CARD_ENTRY;
        } else if ("import".equals(type)) {
            entryId = INVOICE_CARD_ENTRY;
        }
        if (entryId != null && "clearTable".equals(operate)) {
            // Card rows go first; clearInvoiceTable then removes that side from the cache and
            // redraws the view.
            getModel().deleteEntryData(entryId);
            JSONObject table = new JSONObject();
            table.put("tableId", getTableId(type));
            clearInvoiceTable(table.toJSONString());
        }
        // 卡片视图删除
        final String invoiceModel = getView().getPageCache().get("invoice_list_model");
        if (!StringUtils.isEmpty(invoiceModel) && "card".equals(invoiceModel) && "deleteRow".equals(operate)) {
            // The card selection is read before anything changes, because the later steps rebuild
            // the cards.
            JSONArray array = getSelectedCardInvoice(getTableId(type));
            deleteCardInvoiceRow(getTableId(type), array);
            updateInvoiceCache(array);

            JSONObject data = FpzsMainService.getInvoiceDataCache(getView().getPageId());
            FpzsMainService.updateInvoiceGrid(this, data);
            updateInvoiceCard(data);
            showFlex();
            return;
        }
        CustomControl control = (CustomControl) getControl(getCustomId(type));
        JSONObject map = new JSONObject();
        map.put("operate", operate);
        map.put("tableId", getTableId(type));
        map.put("time", System.currentTimeMillis());
        control.setData(map);
    }

    /**
     * 更新发票类别
     *
     * @param eventArgs
     */
    private void editClass(String eventArgs) {
        // Reply from the import grid for class editing: re-enables the button, keeps only selected
        // serials present on the import cards, loads those invoices with check status and classes,
        // and passes them to beginEdit; an empty selection only shows a tip.
        this.getView().setEnable(Boolean.TRUE, new String[]{"edit_class"});
        JSONObject json = JSON.parseObject(eventArgs);
        JSONArray array = json.getJSONArray("rows");
        if (CollectionUtils.isEmpty(array)) {
            getView().showTipNotification(ResManager.loadKDString("请先选择记录", "FpzsMainPlugin_148", "imc-rim-formplugin", new Object[0]),
                    Integer.valueOf(2000));
            return;
        }
        DynamicObjectCollection invoiceCardDatas = getModel()
                .getEntryEntity(INVOICE_CARD_ENTRY);
        List<String> serialNoList = new ArrayList<>(invoiceCardDatas.size());
        int i =0;
        for (DynamicObject invoiceCardData : invoiceCardDatas) {
            if (invoiceCardData == null) {
                continue;
            }
            String importSerialNo = invoiceCardData.getString("import_serial_no");
            if (array.size() > 0 && array.contains(importSerialNo)) {
                serialNoList.add(importSerialNo);
            }
            i++;
        }
        if (!CollectionUtils.isEmpty(serialNoList)) {
            DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice", "id, check_status, mul_class",
                    new QFilter[]{new QFilter("serial_no", "in", serialNoList)});
            beginEdit(invoices);
        }
    }

    /**
     * Splits invoices into main IDs, those with check_status "1", and unchecked IDs. If any
     * invoice already has classes in mul_class, the IDs are stored in the page cache and a
     * confirmation is shown, handled in confirmCallBack; otherwise the class chooser opens at
     * once. Both paths return to closedCallBack under editclass_callback.
     */
    private void beginEdit(DynamicObject[] invoices) {
        if (invoices == null) {
            return;
        }
        boolean flag = false;
        List<String> mainIds = Lists.newArrayList();
        List<String> uncheckIds = Lists.newArrayList();
        List<String> ids = Lists.newArrayList();
        for (DynamicObject invoice : invoices) {
            if ("1".equals(invoice.getString("check_status"))) {
                mainIds.add(invoice.getString("id"));
            } else {
                uncheckIds.add(invoice.getString("id"));
            }
            DynamicObjectCollection mul_class = invoice.getDynamicObjectCollection("mul_class");
            if (!CollectionUtils.isEmpty(mul_class)) {
                for (DynamicObject obj : mul_class) {
                    DynamicObject sysOrg = obj.getDynamicObject("fbasedataid");
                    ids.add(sysOrg.getPkValue() + "");
                }
                flag = true;
            }
        }
        if (flag) {
            // The IDs are kept as JSON text in the page cache until the user answers the
            // confirmation.
            getView().getPageCache().put("cache_mainIds", JSON.toJSONString(mainIds));
            getView().getPageCache().put("cache_uncheckIds", JSON.toJSONString(uncheckIds));
            Map<Integer, String> confirmBtnNameMaps = new HashMap<>(2);
            confirmBtnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消", "FpzsMainPlugin_146", "imc-rim-formplugin", new Object[0]));
            confirmBtnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "FpzsMainPlugin_147", "imc-rim-formplugin", new Object[0]));

            this.getView().showConfirm(ResManager.loadKDString("所选发票已有发票标签，请确认是否修改？", "FpzsMainPlugin_163", "imc-rim-formplugin", new Object[0]), "",
                    MessageBoxOptions.YesNo, ConfirmTypes.Delete,
                    new ConfirmCallBackListener("editclass_callback"), confirmBtnNameMaps);
        } else {
            FormShowParameter param = new FormShowParameter();
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setFormId("rim_chose_invoice_class");
            CloseCallBack closeCallBack = new CloseCallBack(this, "editclass_callback");
            param.setCloseCallBack(closeCallBack);
            param.setCustomParam("mainIds", mainIds);
            param.setCustomParam("uncheckIds", uncheckIds);
            this.getView().showForm(param);
        }
    }

    /**
     * The table ID is the page ID plus the side word, so page ID p1 gives p1import; receivers test
     * the suffix.
     */
    private String getTableId(String type) {
        return this.getView().getPageId() + type;
    }

    private String getCustomId(String type) {
        return "customcontrol_" + type;
    }

    /**
     * 扫码完成,刷新列表
     *
     * @param type
     */
    private void scannerProcess(String type) {
        // Refreshes the page from recognition progress under a per-page lock, trying up to 30
        // times for 500 ms each. The status map from RecognitionCheckTask holds one status per
        // file URL, and waiting and failed files are counted before deciding whether the batch is
        // finished.
        final String pageId = getView().getPageId();
        logger.info("scannerProcess-{}-{} coming", pageId, type);
        try (DLock lock = DLock.create("scannerProcess" + pageId, ResManager.loadKDString("刷新卡片锁", "FpzsMainPlugin_153", "imc-rim-formplugin", new Object[0]))) {
            String dialogId = "scanner";
            for (int i = 0; i < 30; ++i) {

                if (lock.tryLock(500L)) {
                    // Setting i past 30 ends the retry loop after this single run.
                    i = 100;
                    // Maps each uploaded file URL to a status such as waiting or fail.
                    JSONObject result = RecognitionCheckTask.queryCacheFile(pageId);
                    logger.info("scannerProcess-{}:{}", pageId, result);
                    try {
                        CustomControl customcontrol = (CustomControl) this.getControl("progressBar_customcontrol");
                        DialogService service = new DialogService(customcontrol);
                        Set<String> urlSet = result.keySet();
                        Iterator<String> it = urlSet.iterator();

                        int waiting = 0;
                        int fail = 0;
                        while (it.hasNext()) {
                            String url = it.next();
                            String status = result.getString(url);
                            if ("waiting".equals(status)) {
                                ++waiting;
                                continue;
                            }
                            if (("fail".equals(status))) {
                                ++fail;
                            }

                        }
                        int total = result.size();
                        logger.info("scannerProcess-{} waiting:{},fail:{},total:{}", pageId, waiting, fail, total);
                        // Only a dialog event with nothing waiting, or no files at all, finishes
                        // the batch: it clears the status cache, opens a retry list for failed
                        // files with their causes, shows the summary, hides the progress dialog
                        // and shows the duplicate tip once. Other calls update the progress
                        // dialog; e.g. total 5 with 2 waiting shows 2 remaining and 3/5 processed.
                        if ("dialog".equals(type) && (total == 0 || waiting == 0)) {
                            // 更新缓存
                            if (total > 0) {
                                // The status cache is cleared only when it held files, so the next
                                // batch starts from an empty map.
                                RecognitionCheckTask.clearCacheFile(pageId);
                            }
                            // 处理失败文件
                            if (fail > 0) {
                                Set<String> urlSet2 = result.keySet();
                                Iterator<String> it2 = urlSet2.iterator();
                                JSONArray retryArray = new JSONArray();
                                while (it2.hasNext()) {
                                    String url = it2.next();
                                    String status = result.getString(url);
                                    if ("fail".equals(status)) {
                                        JSONObject retry =  new JSONObject();
                                        retry.put("fileUrl", url);
                                        // The file name is the text after the last slash, so a URL
                                        // ending in /x/inv.pdf gives inv.pdf.
                                        retry.put("fileName", url.substring(url.lastIndexOf('/') + 1, url.length()));
                                        JSONObject cause = RecognitionCheckTask.queryCacheCause(pageId);
                                        if (cause != null && StringUtils.isNotEmpty(cause.getString(url))) {
                                            retry.put("failDescription", cause.getString(url));
                                        } else {
                                            retry.put("failDescription", ResManager.loadKDString("处理失败", "FpzsMainPlugin_154", "imc-rim-formplugin", new Object[0]));
                                        }
                                        retryArray.add(retry);
                                    }
                                }
                                if (!retryArray.isEmpty()) {
                                    Map<String, Object> customParams = new HashMap<>(4);
                                    customParams.put("retryArray", retryArray);
                                    JSONObject businessParam = FpzsMainService.getBusinessParam(pageId, CollectTypeEnum.PC_UPLOAD.getCode());
                                    customParams.put("businessParam", businessParam);
                                    FormShowParameter showParameter = newPage("rim_inv_recognition_retry", customParams, "retryCallback");
                                    showParameter.setCaption(ResManager.loadKDString("识别失败重试列表", "FpzsMainPlugin_155", "imc-rim-formplugin", new Object[0]));
                                    this.getView().showForm(showParameter);
                                }
                            }
                            if (total > 0 && fail > 0) {
                                this.getView().showTipNotification(String.format(ResManager.loadKDString("上传%1$s个文件，处理失败%2$s个", "FpzsMainPlugin_106", "imc-rim-formplugin", new Object[0]), total, fail), Integer.valueOf(10000));
                            } else if (total > 0) {
                                this.getView().showSuccessNotification(String.format(ResManager.loadKDString("上传%1$s个文件，处理成功%2$s个", "FpzsMainPlugin_107", "imc-rim-formplugin", new Object[0]), total, total), Integer.valueOf(10000));
                            }


                            service.hide();

                            // The flag under page ID plus scannerProcessRepeat, when "true", shows
                            // the duplicate tip once and is then removed.
                            String repeatFlag = this.getView().getPageId() + "scannerProcessRepeat";
                            String scannerProcessRepeat = CacheHelper.get(repeatFlag);
                            if (StringUtils.isNotEmpty(scannerProcessRepeat) && "true".equals(scannerProcessRepeat)) {
                                this.getView().showSuccessNotification(ResManager.loadKDString("发票已存在列表", "FpzsMainPlugin_137", "imc-rim-formplugin", new Object[0]));
                                CacheHelper.remove(repeatFlag);
                            }
                        } else {
                            String[] content = new String[]{String.format(ResManager.loadKDString("待处理文件剩余%1$s个", "FpzsMainPlugin_156", "imc-rim-formplugin", new Object[0]), waiting), String.format(ResManager.loadKDString("正在处理中(%1$s/%2$s)", "FpzsMainPlugin_157", "imc-rim-formplugin", new Object[0]), total - waiting, total)};
                            service.show(dialogId, content, 1000);
                        }

                        // Whichever branch ran, the invoice grid, cards and attachment rows are
                        // rebuilt from the caches and the panels redrawn.
                        JSONObject data = FpzsMainService.getInvoiceDataCache(pageId);
                        FpzsMainService.updateInvoiceGrid(this, data);
                        // 更新发票卡片
                        updateInvoiceCard(data);

                        // 根据附件ID，写入所属发票的序列号
                        Map<String, String> attIdSerialMap = Maps.newLinkedHashMap();
                        // Same attachment-to-serial mapping and paired grid and card rebuild as
                        // showTipRefresh, keeping both attachment entries aligned.
                        for (Map.Entry<String, Object> entry : data.entrySet()) {
                            JSONObject invoiceInfo = (JSONObject) entry.getValue();
                            List<Map<String, Object>> attachList = (List<Map<String, Object>>) invoiceInfo.get("attachList");
                            if (attachList == null || attachList.size() == 0) {
                                continue;
                            }
                            for (Map<String, Object> attachInfo : attachList) {
                                String id = (String) attachInfo.get("id");
                                attIdSerialMap.put(id, invoiceInfo.getString("serialNo"));
                            }
                        }

                        JSONArray attachCache = FpzsMainService.getAttachDataCache(pageId);
                        if (attachCache.size() != 0) {
                            // 清空附件列表
                            getModel().deleteEntryData(ATTACH_GRID_ENTRY);

                            // 清空附件卡片
                            getModel().deleteEntryData(ATTACH_CARD_ENTRY);

                            // 附件列表
                            for (Object attach : attachCache) {
                                JSONObject attachJson = (JSONObject) attach;
                                String id = attachJson.getString("id");
                                // 设置附件类别
                                handleAttachCategory(attachJson);

                                // 设置序列号
                                for (Map.Entry<String, String> entry : attIdSerialMap.entrySet()) {
                                    if (id.equals(entry.getKey())) {
                                        attachJson.put("serial_no", entry.getValue());
                                    }
                                }


                                // 添加附件列表
                                int row = getModel().createNewEntryRow(ATTACH_GRID_ENTRY);
                                getModel().setValue("attachid", attachJson.get("id"), row);
                                getModel().setValue("attach_category_grid", attachJson.get("attach_category"), row);
                                getModel().setValue("attach_name", attachJson.get("attach_name"), row);
                                getModel().setValue("serial_no3", attachJson.get("serial_no"), row);
                                getModel().setValue("attach_type", attachJson.get("attach_type"), row);
                                getModel().setValue("upload_date", attachJson.getDate("create_time"), row);
                                getModel().setValue("attach_remark", attachJson.get("remark"), row);
                                getModel().setValue("attach_path", attachJson.get("attach_url"), row);
                                getModel().setValue("file_extension", attachJson.get("file_extension"), row);
                                getModel().setValue("attach_no", attachJson.get("attach_no"), row);


                                // 添加附件卡片
                                int attachGridIndex = getModel().createNewEntryRow(ATTACH_CARD_ENTRY);
                                String simplify_name = attachJson.getString("simplify_name");
                                if (StringUtils.isEmpty(simplify_name)) {
                                    DynamicObject attachTypeObj = BusinessDataServiceHelper.loadSingle(attachJson.getLong("attach_category"), "bdm_attach_type");
                                    simplify_name = attachTypeObj.getString("simplify_name");
                                }
                                getModel().setValue("attach_category", simplify_name, attachGridIndex);
                                getModel().setValue("attach_name_grid", attachJson.get("attach_name"), attachGridIndex);
                                DynamicObject attachObject = BusinessDataServiceHelper.newDynamicObject("rim_attach");
                                attachObject = DynamicObjectUtil.jsonToDynamicObject(attachJson, attachObject);
                                String imageUrl = getAttachSnapshotUrl(attachObject);
                                getModel().setValue("attach_image_grid", imageUrl, attachGridIndex);
                            }
                        }
                        showFlex();
                    } catch (Exception e) {
                        logger.info("scannerProcess 跳过..");
                    } finally {
                        //有导入票失败展示详情
                        String failResultDataStr = CacheHelper.get(this.getView().getPageId().concat("failResult"));
                        if (StringUtils.isNotBlank(failResultDataStr)) {
                            FormShowParameter failedListForm = new FormShowParameter();
                            failedListForm.setFormId("rim_inv_import_fail");
                            failedListForm.setCustomParam("invoiceFailedList", failResultDataStr);
                            failedListForm.getOpenStyle().setShowType(ShowType.Modal);
                            getView().showForm(failedListForm);
                            CacheHelper.remove(this.getView().getPageId().concat("failResult"));
                        }
                        // The lock is released here even when the refresh threw.
                        lock.unlock();
                    }
                }
            }
        }
    }

    /**
     * Replaces the page's invoice cache with the given JSON text.
     */
    private void saveInvoiceDataCache(String cache) {
        FpzsMainService.setInvoiceDataCache(getView().getPageId(), cache);
    }

    /**
     * Shows the progress dialog with the given lines or a default text, or hides it.
     */
    private void progressBarVisible(boolean visibleFlag, String[] descriptionArray) {
        CustomControl customcontrol = (CustomControl) this.getControl("progressBar_customcontrol");
        DialogService service = new DialogService(customcontrol);
        if (visibleFlag) {
            if (null != descriptionArray) {
                service.show("1", descriptionArray, 1000);
            } else {
                service.show("1", new String[]{ResManager.loadKDString("进行中...", "FpzsMainPlugin_158", "imc-rim-formplugin", new Object[0])}, 1000);
            }
        } else {
            service.hide();
        }
    }

    /**
     * Modal form with title and custom parameters; a close callback is attached only when
     * callBackId is non-empty.
     */
    private FormShowParameter newPage(String formId, Map<String, Object> customParams, String callBackId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setShowTitle(true);
        showParameter.setCustomParams(customParams);
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack;
        if (StringUtils.isNotEmpty(callBackId)) {
            closeCallBack = new CloseCallBack(this, callBackId);
            showParameter.setCloseCallBack(closeCallBack);

        }
        return showParameter;
    }

    /**
     * 保存查验结果
     *
     */
    private void saveVerifyResult(JSONArray invoices){
        // Hands the invoices to VerifyStatisticsService asynchronously with orgId converted to
        // long and userId from custom parameters; an empty or null array does nothing.
        if (CollectionUtils.isEmpty(invoices)) {
            return;
        }
        Map<String, Object> param = FpzsMainService.getCustomParam(this);
        VerifyStatisticsService.asyncSaveVerifyStatistics(invoices, BigDecimalUtil.transDecimal(param.get("orgId")).longValue(), (String) param.get("userId"));
    }
}
