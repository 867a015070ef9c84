package kd.imc.rim.formplugin.fpzs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.helper.ExcelHelper;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.query.AttachQueryService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.license.LicenseFormPlugin;
import kd.imc.rim.common.service.InvoiceAutoFillBillService;
import kd.imc.rim.common.service.InvoiceLog;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.InvoiceConfigUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 发票助手主界面插件：表单初始化、点击与工具栏事件，以及把采集的发票和附件数据导入单据。
 */
public class FpzsMainPlugin extends LicenseFormPlugin implements RowClickEventListener, UploadListener, TabSelectListener {

    private static Log logger = LogFactory.getLog(FpzsMainPlugin.class);
    private Map<String, String> traceMap;

    private static final String TEMPLATE_DIR = "templates";
    private static final String TEMPLATE_NAME = "发票查验模板.xlsx";
    private static final String ATTACH_PDF_ICON_NAME = "fpy_icon_pdf.png";
    private static final String ATTACH_PDF_ICON_URL = "/rim/attach/" + ATTACH_PDF_ICON_NAME;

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

    private static final List<String> IMPORT_MSG_LIST = new ArrayList<>(Arrays.asList("import_filter_msg", "import_red_msg", "import_yellow_msg"));

    private static final List<String> ERROR_MSG_LIST = new ArrayList<>(Arrays.asList("error_filter_msg", "error_red_msg", "error_yellow_msg"));

    private static final String PAGE_COMPANY_INVOICE = "rim_fpzs_company_invoice";

    private static final String ERROR_INVOICE_LIST = "error";
    private static final String IMPORT_INVOICE_LIST = "import";

    private static final String format = "###,##0.00";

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
            getPageCache().remove(ADD_ATTACH);
            showAttachUpload();
        }
    }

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
        Object linkKey = param.get("linkKey");
        IDataModel dataModel = this.getModel();
        int attachTotal = dataModel.getEntryRowCount(ATTACH_GRID_ENTRY);
        JSONObject returnData = new JSONObject();

        JSONArray attachData = new JSONArray();
        String billId = "billId";
        if (!CollectionUtils.isEmpty(param)) {
            billId = (String) param.get("billId");
        }

        AttachQueryService attachQueryService = new AttachQueryService();

        String entityId = (String) param.get("entityId");
        String resource = (String) param.get("resource");

        JSONArray attachCacheArray = new JSONArray();
        for (int i = 0; i < attachTotal; i++) {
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
            attach.put("originalFileName", attachName + '.' + fileExtension);
            attach.put("attachNo", (String) dataModel.getValue("attach_no", i));
            attach.put("attachUrl", (String) dataModel.getValue("attach_path", i));
            attach.put("remark", (String) dataModel.getValue("attach_remark", i));
            attach.put("attachIcon", (String) dataModel.getValue("attach_icon", i));
            attach.put("uploadDate", dataModel.getValue("upload_date", i));

            dataModel.getValue("attach_category_grid");
            dataModel.getValue("attach_categoryid");


            attach.put("expenseId", billId);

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

        JSONArray invoiceData = new JSONArray();
        JSONArray invoiceVerifyData = new JSONArray();
        Iterator<String> iterator = dataJson.keySet().iterator();

        Long rimUser = FpzsMainService.getRimUser(param);
        while (iterator.hasNext()) {
            String key = iterator.next();
            JSONObject invoice = dataJson.getJSONObject(key);

            //回写查验状态
            invoiceVerifyData.add(invoice);
            String errorLevel = invoice.getString("errorLevel");
            String invoiceType = invoice.getString("invoiceType");
            String serialNo = invoice.getString("serialNo");
            VerifyUtil.updateDataStatus(errorLevel, serialNo, InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType), Boolean.TRUE, rimUser);

            if (FpzsMainService.isFilter(invoice) || invoice.isEmpty()) {
                continue;
            }
            if (!"expense_pc".equals(param.get("resource"))) {
                invoice.remove("validateMessage_html");
            }

            invoiceData.add(invoice);
        }

        saveVerifyResult(invoiceVerifyData);

        if (attachData.size() < 1 && invoiceData.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("不存在符合导入单据的发票，请检查是否已采集发票或采集的发票是否合规",
                    "FpzsMainPlugin_108", "imc-rim-formplugin", new Object[0]), 3000);
            return;
        }
        returnData.put("invoiceData", invoiceData);

        Object pushType = param.get("pushType");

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
                MsgSendFactory.getSender().send(linkKey.toString(), returnData.toJSONString());
            } else if ("poll".equals(pushType.toString())) {
                CacheHelper.put("rim_push:" + linkKey, returnData.toJSONString(), 120);
            }
        } else {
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
}
