/*
 * Runs the invoice collection page. Invoices arrive through several routes: file uploads from the
 * left toolbar, scanner events, and the scan-gun and manual-entry dialogs. Each one lands in a
 * per-page JSON cache, keyed by serial number, that is reached through
 * InvoiceCollectPluginService. After a change, refreshCardEntry regroups that cache into one card
 * per invoice type plus one sales-list card, and refreshInvoiceGrid redraws the custom table and
 * totals for the selected card. Uploads run on a background InvoiceCollectTask; the client's
 * periodic "dialog" event calls process, which reads progress and batched results from the page
 * cache and folds them in through refreshInvoiceDate. Invoices that need a check and failed it, or
 * that lack a serial number, are kept apart in a checkFailArray list shown as a toolbar badge,
 * while sign, unsign, delete, clear, export and voucher actions read the main cache and their
 * callbacks write changes back before redrawing.
 */
package kd.imc.rim.formplugin.collector;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.BadgeInfo;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.AttachConstant;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.helper.ExcelHelper;
import kd.imc.rim.common.invoice.collector.InvoiceCollectField;
import kd.imc.rim.common.invoice.collector.InvoiceCollectPluginService;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.collector.InvoiceCollectTask;
import kd.imc.rim.common.invoice.collector.ScannerService;
import kd.imc.rim.common.invoice.fpzs.ExpenseRelationService;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.invoice.recognition.impl.RecognitionCheckTask;
import kd.imc.rim.common.invoice.recognition.impl.RecognitionProgress;
import kd.imc.rim.common.invoice.recognition.impl.RecognitionProgressError;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.license.LicenseFormPlugin;
import kd.imc.rim.common.service.DialogService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.InvoiceConfigUtils;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.compress.utils.Lists;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 功能描述: 发票采集 插件页
 */
public class InvoiceCollectPlugin extends LicenseFormPlugin implements UploadListener, RowClickEventListener {

    /**
     * 日志对象
     */
    private static Log logger = LogFactory.getLog(InvoiceCollectPlugin.class);

    /**
     * The two Chinese-named templates are used only when InvoiceConfigUtils.isZhCn() is true; in
     * other locales itemClick passes fixed English file names from the same directory.
     */
    private static final String TEMPLATE_DIR = "templates";
    private static final String TEMPLATE_NAME = "发票查验模板.xlsx";
    private static final String TEMPLATE_NAME_2 = "全票池引入模板.xlsx";

    // 初始flex面板
    private static final String initFlex = "flex_init";
    // 左侧操作目录
    private static final String toolBarLeft = "function_toolbar_left";
    // 右侧功能目录
    private static final String toolBarRight = "function_toolbar_right";
    // 发票列表操作目录
    private static final String toolBarExit = "baritemap2";

    // 修改发票编辑页面
    private static final String invoiceEditPage = "rim_inv_collect_edit";
    // 失败列表页面
    private static final String checkFailPage = "rim_inv_collect_checkfail";
    // excel导入历史
    private static final String excelImportResultPage = "rim_collect_import_result";
    // 签收发票
    private static final String signPage = "rim_inv_collect_sign";
    // 录入发票
    private static final String enterPage = "rim_inv_collect_enter";
    // 校验/识别 失败item
    private static final String checkFailList = "check_fail_list";
    // excel导入历史
    private static final String excelImportResult = "excel_import_result";

    // 自定义扫描仪
    private static final String customScanner = "custom_scanner";
    // 发票卡片
    private static final String invoiceCard = "invoice_card";

    /**
     * Page-cache key for the file-name-to-sequence map that beforeUpload writes and afterUpload
     * reads and then removes, so the order in which files were picked survives the upload round
     * trip.
     */
    private static final String uploadSeq = "upload_seq";
    private static final String export = "export";
    /**
     * Page-cache key for the toolbar item that started the current upload; finishDialog re-enables
     * that item, or btn_upload when the key is empty.
     */
    private static final String upload_itemKey = "upload_itemKey";


    // 调用发票采集
    private InvoiceCollectService invoiceCollectService = new InvoiceCollectService();

    /**
     * Every control whose events should reach itemClick, beforeUpload/afterUpload or entryRowClick
     * must be registered here; an unregistered toolbar or card fires none of this class's
     * handlers.
     */
    @Override
    public void registerListener(EventObject e) {
        // 添加上传附件的监听
        Toolbar functionToolBarLeft = this.getControl(toolBarLeft);
        // Only the left toolbar gets the upload listener, so beforeUpload and afterUpload are
        // driven solely by uploads started from that toolbar.
        functionToolBarLeft.addUploadListener(this);
        functionToolBarLeft.addItemClickListener(this);

        Toolbar functionToolBarRight = this.getControl(toolBarRight);
        functionToolBarRight.addItemClickListener(this);

        Toolbar toolbarap = this.getControl("toolbarap_1");
        toolbarap.addItemClickListener(this);

        // Row clicks on the invoice card entry go to entryRowClick, which switches the grid to the
        // clicked card's invoice type.
        CardEntry card = (CardEntry) this.getView().getControl(invoiceCard);
        card.addRowClickListener(this);


    }


    /**
     * Dispatches on the clicked item key; unmatched keys do nothing. The three confirm branches
     * only open a message box, and the actual clearing or deleting is done later in
     * confirmCallBack under the callback id given here, and only when the user picks Yes.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {

        if ("clearview".equals(evt.getItemKey())) {
            // The No and Yes buttons are relabelled through a map keyed by MessageBoxResult value;
            // the same pattern repeats in the other two confirm branches.
            Map<Integer, String> btnNameMaps = new HashMap(2);
            btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消", "InvoiceCollectPlugin_0", "imc-rim-formplugin"));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "InvoiceCollectPlugin_1", "imc-rim-formplugin"));
            this.getView().showConfirm(ResManager.loadKDString("清空后数据在当前界面无法查看，是否确认清空？", "InvoiceCollectPlugin_2", "imc-rim-formplugin"), "",
                MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("clearviewCallBack"), btnNameMaps);
        } else if ("del_invoice".equals(evt.getItemKey())) {
            Map<Integer, String> confirmBtnNameMaps = new HashMap(2);
            confirmBtnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消", "InvoiceCollectPlugin_0", "imc-rim-formplugin"));
            confirmBtnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "InvoiceCollectPlugin_1", "imc-rim-formplugin"));
            // On Yes, confirmCallBack hands a "deleteRow" operation to the custom invoice table
            // control instead of editing the cache here.
            this.getView().showConfirm(ResManager.loadKDString("删除后发票将不属于当前用户，是否确认删除？", "InvoiceCollectPlugin_3", "imc-rim-formplugin"), "",
                MessageBoxOptions.YesNo, ConfirmTypes.Delete, new ConfirmCallBackListener("deleteRow"), confirmBtnNameMaps);
          } else if ("clear_invoice".equals(evt.getItemKey())) {
              Map<Integer, String> btnNameMaps = new HashMap(2);
              btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消", "InvoiceCollectPlugin_0", "imc-rim-formplugin"));
              btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "InvoiceCollectPlugin_1", "imc-rim-formplugin"));
              // On Yes, clearCallBack only tells the table to clear the selected card's type,
              // whereas clearviewCallBack resets the whole view.
              this.getView().showConfirm(ResManager.loadKDString("清空后数据在当前界面无法查看，是否确认清空？", "InvoiceCollectPlugin_2", "imc-rim-formplugin"), "",
                MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("clearCallBack"), btnNameMaps);
        } else if (checkFailList.equals(evt.getItemKey())) {
            Map<String, Object> customParams = new HashMap(1);
            // The current fail list goes to the child page as the JSON string held in the page
            // cache; on close, checkFailCallback stores whatever list the child returns.
            customParams.put("checkFailArray", getPageCache().get("checkFailArray"));
            FormShowParameter showParameter = newPage(checkFailPage, customParams, "checkFailCallback");
            this.getView().showForm(showParameter);
        } else if (excelImportResult.equals(evt.getItemKey())) {
            Map<String, Object> customParams = new HashMap(1);
            // No parameters are passed; when the result page closes, importResultCallback only
            // recounts the toolbar badges.
            FormShowParameter showParameter = newPage(excelImportResultPage, customParams, "importResultCallback");
            this.getView().showForm(showParameter);
        } else if ("invoice_sign_list".equals(evt.getItemKey())) {
            signInvoiceList();
        } else if ("scanner".equals(evt.getItemKey())) {
            CustomControl scannerControl = this.getControl(customScanner);
            // The page id is handed to the scanner so that scannerProcess can later read the
            // recognition results filed under this page.
            ScannerService.scanner(scannerControl, this.getView().getPageId(), "invoice");
        } else if ("artificial_enter".equals(evt.getItemKey())) {
            Map<String, Object> customParams = new HashMap(1);
            // getBusinessParam is cached per page after its first call, so the PC_INPUT code here
            // only takes effect if this is the first collect action on the page.
            JSONObject businessParam = getBusinessParam(CollectTypeEnum.PC_INPUT.getCode());
            customParams.put("businessParam", businessParam.toJSONString());
            FormShowParameter showParameter = newPage(enterPage, customParams, "enterCallback");
            this.getView().showForm(showParameter);
        } else if ("san_gun".equals(evt.getItemKey())) {
            // 打开扫码枪页面
            FormShowParameter param = new FormShowParameter();
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setFormId("rim_san_gun");
            // 设置业务参数
            param.setCustomParams(getBusinessParam(CollectTypeEnum.PC_SCAN_GUN.getCode()));
            // Results return to closedCallBack under the "rim_san_gun" action id, and that branch
            // runs only when the page returns data.
            CloseCallBack closeCallBack = new CloseCallBack(this, "rim_san_gun");
            param.setCloseCallBack(closeCallBack);
            this.getView().showForm(param);
        } else if ("downloadTemplate_1".equals(evt.getItemKey())) {
            // Picks the Chinese or English check template by the current locale.
            if (InvoiceConfigUtils.isZhCn()) {
                ExcelHelper.downloadTemplate(this, TEMPLATE_DIR, TEMPLATE_NAME);
            } else {
                ExcelHelper.downloadTemplate(this, TEMPLATE_DIR, "invoicecheck.xlsx");
            }
        } else if ("downloadTemplate_2".equals(evt.getItemKey())) {
            if (InvoiceConfigUtils.isZhCn()) {
                ExcelHelper.downloadTemplate(this, TEMPLATE_DIR, TEMPLATE_NAME_2);
            } else {
                ExcelHelper.downloadTemplate(this, TEMPLATE_DIR, "invoiceImport.xlsx");
            }
        } else if ("invoice_unsign_list".equals(evt.getItemKey()) || "invoice_unsign".equals(evt.getItemKey())) {
            // Both the list item and the single unsign item lead to the same per-type grouping of
            // signed invoices.
            unSignInvoiceList();
        } else if (export.equals(evt.getItemKey())) {
            exportList();
        } else if ("import_deduct_excel".equals(evt.getItemKey())
                || "import_not_deduct_excel".equals(evt.getItemKey())
                || "import_authenticate_excel".equals(evt.getItemKey())) {
            // All three import keys open the same import page and differ only in the excelType
            // custom parameter.
            logger.info("抵扣勾选/不抵扣勾选 excel导入，import_deduct_excel=============");
            this.showImportPage(evt.getItemKey());
        }

    }

    /**
     * Opens the deduction import page modally. Its result comes back under
     * deduction_import_callback, where a code of "0000" shows a processing tip and any other
     * non-empty code shows the returned message as an error.
     */
    private void showImportPage(String itemKey) {
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("excelType", itemKey);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParams(customParams);
        showParameter.setShowTitle(true);
        showParameter.setFormId("deduct_invoice_import");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "deduction_import_callback");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * Exports the cached invoices as an .xlsx download. It writes the seven-column header here in
     * row 0 and leaves the data rows, serialization and download to setCellValues. An empty cache
     * shows a tip and builds no workbook.
     */
    private void exportList() {
        // 获取缓存的发票信息
        JSONObject cacheJson = InvoiceCollectPluginService.getInvoiceDataCache(this.getView().getPageId());
        if (cacheJson.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("无导出数据", "InvoiceCollectPlugin_37", "imc-rim-formplugin"), 3000);
            return;
        }
        // XSSFWorkbook produces the .xlsx format that matches the download file name used in
        // setCellValues.
        Workbook workbook = new XSSFWorkbook();
        Sheet sheet = workbook.createSheet("sheet1");
        Row row = sheet.createRow(0);
        Cell cell = row.createCell(0);
        cell.setCellValue(ResManager.loadKDString("序号", "InvoiceCollectPlugin_39", "imc-rim-formplugin"));
        cell = row.createCell(1);
        cell.setCellValue(ResManager.loadKDString("发票类型", "InvoiceCollectPlugin_40", "imc-rim-formplugin"));
        cell = row.createCell(2);
        cell.setCellValue(ResManager.loadKDString("发票代码", "InvoiceCollectPlugin_41", "imc-rim-formplugin"));
        cell = row.createCell(3);
        cell.setCellValue(ResManager.loadKDString("发票号码", "InvoiceCollectPlugin_42", "imc-rim-formplugin"));
        cell = row.createCell(4);
        cell.setCellValue(ResManager.loadKDString("开票日期", "InvoiceCollectPlugin_43", "imc-rim-formplugin"));
        cell = row.createCell(5);
        cell.setCellValue(ResManager.loadKDString("税额", "InvoiceCollectPlugin_44", "imc-rim-formplugin"));
        cell = row.createCell(6);
        cell.setCellValue(ResManager.loadKDString("抵扣税额", "InvoiceCollectPlugin_45", "imc-rim-formplugin"));
        setCellValues(workbook, sheet, cacheJson);
    }

    /**
     * Writes one row per cached invoice, skipping entries whose type is the attachment-list
     * category. The counter i is both the row index and the sequence cell, and it advances only on
     * written rows, so skipped entries leave no gaps: with three entries where the second is a
     * sales list, rows 1 and 2 hold sequence numbers 1 and 2. The workbook is then serialized to
     * memory, stored in the temp file cache and opened as a URL.
     */
    private void setCellValues(Workbook workbook, Sheet sheet, JSONObject cacheJson) {
        int i = 1;
        for (Map.Entry<String, Object> invoice : cacheJson.entrySet()) {
            JSONObject value = (JSONObject) invoice.getValue();
            Long invoiceType = value.getLong("invoiceType");
            if (AttachConstant.ATTACH_LIST_CATEGORY_ID.equals(invoiceType)) {
                continue;
            }
            Row row = sheet.createRow(i);
            Cell cell = row.createCell(0);
            cell.setCellValue(i);
            cell = row.createCell(1);
            // The type name is looked up from the enum by the cached numeric type code.
            cell.setCellValue(InputInvoiceTypeEnum.getInvoiceType(value.getLong("invoiceType")).getName());
            cell = row.createCell(2);
            cell.setCellValue(value.getString("invoiceCode"));
            cell = row.createCell(3);
            cell.setCellValue(value.getString("invoiceNo"));
            cell = row.createCell(4);
            cell.setCellValue(value.getString("invoiceDate"));
            cell = row.createCell(5);
            // Amounts are written with the String overload, so the spreadsheet holds them as text
            // exactly as cached rather than as numbers.
            cell.setCellValue(value.getString("totalTaxAmount"));
            cell = row.createCell(6);
            cell.setCellValue(value.getString("effectiveTaxAmount"));
            i++;
        }
        // The whole workbook is written to a byte array first; an IOException here becomes a
        // KDBizException so the user sees an error instead of an empty download.
        byte[] bytes = null;
        try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
            workbook.write(os);
            bytes = os.toByteArray();
        } catch (IOException e) {
            throw new KDBizException(e, new ErrorCode("0031", ResManager.loadKDString("生成excel错误", "InvoiceExportService_14", "imc-rim-formplugin")));
        }
        try (InputStream in = new ByteArrayInputStream(bytes)) {
            // Saves the bytes under a localized file name in the temp file cache and opens the
            // returned URL in the client; any failure in this step is only logged and the user
            // gets no download.
            String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(ResManager.loadKDString("发票签收列表数据.xlsx", "InvoiceCollectPlugin_38", "imc-rim-formplugin"), in, 5000);
            this.getView().openUrl(urls);
        } catch (Exception e) {
            logger.info("export exception:{}",e);
        }
    }


    /**
     * Groups the cached invoices that are signed and stored by invoice type into summary records,
     * each holding the type, its name, a count, a two-decimal total amount and the comma-joined
     * serial numbers. The records are shown on the sign page in unsign mode. An empty result shows
     * a tip and opens nothing.
     */
    private void unSignInvoiceList() {
        JSONArray signArray = new JSONArray();
        JSONObject signJsons = new JSONObject();

        JSONObject cacheJson = InvoiceCollectPluginService.getInvoiceDataCache(this.getView().getPageId());
        if (cacheJson != null) {
            Iterator<String> iterator = cacheJson.keySet().iterator();
            while (iterator.hasNext()) {
                String serialNo = iterator.next();
                JSONObject invoice = cacheJson.getJSONObject(serialNo);
                String invoiceType = invoice.getString("invoiceType");
                // An entry is skipped when its key is empty, when originalState is not "1" (not
                // signed), or when isStorage is "0"; an entry with no isStorage value passes this
                // check.
                if (!StringUtils.isNotEmpty(serialNo) || !"1".equals(invoice.getString("originalState")) || "0".equals(invoice.getString("isStorage"))) {
                    continue;
                }
                JSONObject sign = new JSONObject();
                StringJoiner serialNos = new StringJoiner(",");
                serialNos.add(serialNo);
                int invoiceCount = 1;
                // setScale(2) without a rounding mode assumes amounts carry at most two decimal
                // places; a value needing more would raise ArithmeticException.
                BigDecimal invoiceTotalAmount = BigDecimalUtil.transDecimal(invoice.getString("totalAmount")).setScale(2);
                sign.put("invoiceType", invoiceType);
                sign.put("invoiceTypeName", InputInvoiceTypeEnum.getInvoiceType(invoice.getLong("invoiceType")).getName());
                //判断invoiceType签收列表是否存在
                if (null != signJsons.get(invoiceType)) {
                    // Merges into the existing record for this type. For example, type-X invoices
                    // A (100.00) then B (50.50) give {count 1, total 100.00, serialNos "A"} and
                    // then {count 2, total 150.50, serialNos "B,A"}, because the new serial is
                    // added before the stored list.
                    sign = (JSONObject) signJsons.get(invoiceType);
                    invoiceTotalAmount = invoiceTotalAmount.add(sign.getBigDecimal("invoiceTotalAmount")).setScale(2);
                    invoiceCount += sign.getInteger("invoiceCount");
                    //设置批量签收serialNos参数
                    serialNos.add(sign.getString("serialNos"));
                }
                sign.put("invoiceTotalAmount", invoiceTotalAmount);
                sign.put("invoiceCount", invoiceCount);
                sign.put("serialNos", serialNos.toString());
                signJsons.put(invoiceType, sign);
            }
        }

        // Flattens the per-type records into an array in the map's iteration order; that order
        // decides the row order on the sign page.
        Iterator<String> iterator = signJsons.keySet().iterator();
        while (iterator.hasNext()) {
            String invoiceType = iterator.next();
            JSONObject signJson = signJsons.getJSONObject(invoiceType);
            signArray.add(signJson);
        }
        if (CollectionUtils.isEmpty(signArray)) {
            this.getView().showTipNotification(ResManager.loadKDString("无发票可反签收!", "InvoiceCollectPlugin_4", "imc-rim-formplugin"), 3000);
            return;
        }

        Map<String, Object> customParams = new HashMap(2);
        customParams.put("signArray", signArray.toJSONString());
        // Status "0" opens the shared sign page in unsign mode, and its result returns through
        // unSignCallback.
        customParams.put("status", "0");
        FormShowParameter showParameter = newPage(signPage, customParams, "unSignCallback");
        showParameter.setCaption(ResManager.loadKDString("发票反签收", "InvoiceCollectPlugin_5", "imc-rim-formplugin"));
        this.getView().showForm(showParameter);
    }

    /**
     * Sorts each cached invoice into one of three groups. Already-signed invoices are counted as
     * filtered. Those with errorLevel "0" are counted as filtered when the verify_save config is
     * "0". Remaining stored invoices (isStorage not "0") are grouped per type, as in
     * unSignInvoiceList. Unstored invoices that match neither filter are dropped without being
     * counted. The filter counts become a tip string that goes to the sign page or, when nothing
     * is left to sign, is shown on its own.
     */
    private void signInvoiceList() {
        JSONArray signArray = new JSONArray();
        JSONObject signJsons = new JSONObject();

        JSONObject cacheJson = InvoiceCollectPluginService.getInvoiceDataCache(this.getView().getPageId());
        List<String> signedList = Lists.newArrayList();
        List<String> verifyList = Lists.newArrayList();
        // The config is read once before the loop, so every invoice in one call is judged against
        // the same verify_save value.
        final String verifySaveFlag = RimConfigUtils.getConfig("verify_save");
        if (cacheJson != null) {
            Iterator<String> iterator = cacheJson.keySet().iterator();
            while (iterator.hasNext()) {
                String serialNo = iterator.next();
                JSONObject invoice = cacheJson.getJSONObject(serialNo);
                String invoiceType = invoice.getString("invoiceType");
                if ("1".equals(invoice.getString("originalState"))) {
                    signedList.add(serialNo);
                } else if ("0".equals(verifySaveFlag) && "0".equals(invoice.getString("errorLevel"))) {
                    verifyList.add(serialNo);
                } else if (StringUtils.isNotEmpty(serialNo) && !"1".equals(invoice.getString("originalState")) && !"0".equals(invoice.getString("isStorage"))) {
                    JSONObject sign = new JSONObject();
                    StringJoiner serialNos = new StringJoiner(",");
                    serialNos.add(serialNo);
                    int invoiceCount = 1;
                    // Same two-decimal precondition and per-type merge as in unSignInvoiceList;
                    // for example, two invoices of 10.00 and 20.00 of one type give a record with
                    // count 2 and total 30.00.
                    BigDecimal invoiceTotalAmount = BigDecimalUtil.transDecimal(invoice.getString("totalAmount")).setScale(2);
                    sign.put("invoiceType", invoiceType);
                    sign.put("invoiceTypeName", InputInvoiceTypeEnum.getInvoiceType(invoice.getLong("invoiceType")).getName());
                    //判断invoiceType签收列表是否存在
                    if (null != signJsons.get(invoiceType)) {
                        sign = (JSONObject) signJsons.get(invoiceType);
                        invoiceTotalAmount = invoiceTotalAmount.add(sign.getBigDecimal("invoiceTotalAmount")).setScale(2);
                        invoiceCount += sign.getInteger("invoiceCount");
                        //设置批量签收serialNos参数
                        serialNos.add(sign.getString("serialNos"));
                    }
                    sign.put("invoiceTotalAmount", invoiceTotalAmount);
                    sign.put("invoiceCount", invoiceCount);
                    sign.put("serialNos", serialNos.toString());
                    signJsons.put(invoiceType, sign);
                }
            }
        }
        Iterator<String> iterator = signJsons.keySet().iterator();
        while (iterator.hasNext()) {
            String invoiceType = iterator.next();
            JSONObject signJson = signJsons.getJSONObject(invoiceType);
            signArray.add(signJson);
        }
        String tips = "";
        // Builds the filter summary. For example, 2 signed and 1 strictly controlled invoice give
        // the combined message with 2 and 1; when neither is counted, tips stays empty.
        if (signedList.size() > 0 && verifyList.size() > 0) {
            tips = String.format(ResManager.loadKDString("已过滤已签收发票%1$s张,合规性严格管控不入库发票%2$s张", "InvoiceCollectPlugin_34", "imc-rim-formplugin"),
                signedList.size(),verifyList.size());
        } else if(signedList.size() > 0){
            tips = String.format(ResManager.loadKDString("已过滤已签收发票%1$s张", "InvoiceCollectPlugin_35", "imc-rim-formplugin"),
                signedList.size());
        } else if(verifyList.size() > 0){
            tips = String.format(ResManager.loadKDString("已过滤合规性严格管控不入库发票%1$s张", "InvoiceCollectPlugin_36", "imc-rim-formplugin"),
                verifyList.size());
        }
        // With nothing to sign, the filter summary is preferred as the tip, and the generic
        // "nothing to sign" text is used only when no invoice was filtered.
        if (CollectionUtils.isEmpty(signArray)) {
            if (StringUtils.isNotEmpty(tips)) {
                this.getView().showTipNotification(tips, 3000);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("无发票可签收!", "InvoiceCollectPlugin_6", "imc-rim-formplugin"), 3000);
            }
            return;
        }

        Map<String, Object> customParams = new HashMap(1);
        customParams.put("signArray", signArray.toJSONString());
        // Status "1" opens the shared sign page in sign mode; tipsStr carries the filter summary,
        // and the result returns through signCallback.
        customParams.put("status", "1");
        customParams.put("tipsStr", tips);
        FormShowParameter showParameter = newPage(signPage, customParams, "signCallback");
        this.getView().showForm(showParameter);
    }

    /**
     * Acts only when the user chose Yes, selecting the action by callback id. The parent
     * implementation runs first for every result.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            if ("clearviewCallBack".equals(callBackId)) {
                // A full view reset clears the sales-list cache, re-runs initView (which empties
                // the card entry, the invoice cache and the fail list) and drops the shared
                // sequence cache.
                InvoiceCollectPluginService.setCacheSaleList(this.getView().getPageId(), null);
                initView();
                // The sequence cache key carries no page id, unlike the page-cache keys used
                // elsewhere in this class.
                CacheHelper.remove("collect_invoice_seq_cache");
            } else if ("clearCallBack".equals(callBackId)) {
                // Only sends the clear request to the custom table; cache entries of that type are
                // removed by the datagrid_clearTable branch of customEvent, not here.
                operateCustomTable("clearTable");
                CacheHelper.remove("collect_invoice_seq_cache");

            } else if ("downJsScanner".equals(callBackId)) {
                // Runs when Yes is chosen on a box opened under the downJsScanner callback id.
                ScannerService.downJsScanner(this);
            } else if ("deleteRow".equals(callBackId)) {
                // 删除明细数据，需要循环遍历
                operateCustomTable("deleteRow");
            }
        }

    }

    /**
     * 删除明细数据
     *
     * @param rowsParam
     */
    private void deleteRows(String rowsParam) {
        // Deletes invoices by the row keys sent from the custom table. The keys are serial
        // numbers, so each key is looked up in the page cache, the stored invoice is deleted
        // through delInvoice, and the key is removed. The cache is then written back and the cards
        // redrawn. An empty parameter string or an empty rows array shows a tip and changes
        // nothing.
        if (StringUtils.isEmpty(rowsParam)) {
            this.getView().showTipNotification(ResManager.loadKDString("找不到所在需要删除的内容", "InvoiceCollectPlugin_7", "imc-rim-formplugin"));
            return;
        }
        JSONObject json = JSON.parseObject(rowsParam);
        JSONArray rowsArray = json.getJSONArray("rows");
        String tableId = json.getString("tableId");
        if (CollectionUtils.isEmpty(rowsArray)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择需要删除的发票", "InvoiceCollectPlugin_8", "imc-rim-formplugin"), 2000);
            return;
        }
        CustomControl scannerControl = this.getControl(customScanner);
        JSONObject dataJson = InvoiceCollectPluginService.getInvoiceDataCache(this.getView().getPageId());
        if (dataJson != null) {
            for (int i = 0; i < rowsArray.size(); i++) {
                // A key with no cached invoice skips the service delete but is still removed from
                // the cache below.
                JSONObject invoice = dataJson.getJSONObject(rowsArray.getString(i));
                if (invoice != null) {
                    extracted(invoice.getString("serialNo"));
                }
                // The key leaves the page cache even when delInvoice reports failure; in that case
                // only the failure tip is shown.
                dataJson.remove(rowsArray.getString(i));
            }
            InvoiceCollectPluginService.setInvoiceDataCache(this.getView().getPageId(), dataJson.toJSONString());
        }
        // Cards are redrawn even when there was no cache to edit.
        refreshCardEntry();
    }


    /**
     * Deletes one stored invoice through the collect service. A false result shows a failure tip,
     * and in a multi-row delete each failed row shows the tip again.
     */
    private void extracted(String serialNo) {
        boolean delResult = invoiceCollectService.delInvoice(serialNo);
        if (!delResult) {
            this.getView().showTipNotification(ResManager.loadKDString("删除失败!", "InvoiceCollectPlugin_9", "imc-rim-formplugin"), 3000);
        }
    }

    /**
     * Handles the return data of every child page opened by this class, dispatched by action id.
     * The data is cast to a Map, and most branches return early when it, or the key they need, is
     * missing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Map<String, Object> callBackData = (Map<String, Object>) closedCallBackEvent.getReturnData();

        if ("editCallback".equals(closedCallBackEvent.getActionId())) {
            if (null == callBackData) {
                return;
            }
            logger.info("修改结果：" + SerializationUtils.toJsonString(callBackData));
            editCallback(callBackData);

        } else if ("checkFailCallback".equals(closedCallBackEvent.getActionId())) {
            if (null == callBackData || null == callBackData.get("checkFailArray")) {
                return;
            }
            // The child returns the list as a JSONArray object; it is stored back as a string
            // because refreshToolBarBadgeInfo and refreshInvoiceDate parse it from the page cache.
            JSONArray checkFailArray = (JSONArray) callBackData.get("checkFailArray");
            getPageCache().put("checkFailArray", checkFailArray.toJSONString());
            refreshToolBarBadgeInfo();
            JSONArray successInvoiceArray = (JSONArray) callBackData.get("successInvoiceArray");
            if (CollectionUtils.isEmpty(successInvoiceArray)) {
                return;
            }
            // Each invoice the child reports as fixed goes through refreshInvoiceDate, which
            // either re-files it in the fail list or loads it into the invoice cache; the cards
            // are redrawn once after the loop.
            int invoiceSize = successInvoiceArray.size();
            for (int invoiceIndex = 0; invoiceIndex < invoiceSize; invoiceIndex++) {
                JSONObject invoice = successInvoiceArray.getJSONObject(invoiceIndex);
                refreshInvoiceDate(invoice);
            }
            refreshCardEntry();
        } else if ("signCallback".equals(closedCallBackEvent.getActionId())) {
            if (null == callBackData || null == callBackData.get("serialNos")) {
                return;
            }
            String serialNos = (String) callBackData.get("serialNos");
            // Marks the returned serial numbers as signed in the cache and redraws.
            refreshSignStatus(serialNos);
        } else if ("enterCallback".equals(closedCallBackEvent.getActionId())) {
            if (null == callBackData || null == callBackData.get("invoice")) {
                return;
            }
            JSONObject invoice = (JSONObject) callBackData.get("invoice");
            // Verification runs before refreshInvoiceDate, so the status updates it writes come
            // before the invoice is cached.
            verifyById(invoice);
            refreshInvoiceDate(invoice);
            refreshCardEntry();
        } else if (callBackData != null && "rim_san_gun".equals(closedCallBackEvent.getActionId())) {
            JSONArray checkResults = (JSONArray) callBackData.get("checkResults");
            if (!CollectionUtils.isEmpty(checkResults)) {
                for (int i = 0; i < checkResults.size(); i++) {
                    JSONObject checkResult = checkResults.getJSONObject(i);
                    // Each scan result is verified, cached and followed by its own card redraw
                    // inside the loop.
                    verifyById(checkResult);
                    refreshInvoiceDate(checkResult);
                    refreshCardEntry();
                }
            }
        } else if (callBackData != null && "retryCallback".equals(closedCallBackEvent.getActionId())) {
            // successData is read through its string form, so it may arrive as a JSON array object
            // or as a string holding one.
            JSONArray successData = JSONArray.parseArray(callBackData.get("successData").toString());
            logger.info("台账发票采集重试处理完毕:" + successData);
            if (successData.size() > 0) {
                int invoiceSize =successData.size();
                for (int invoiceIndex = 0; invoiceIndex < invoiceSize; invoiceIndex++) {
                    JSONObject invoice = successData.getJSONObject(invoiceIndex);
                    verifyById(invoice);
                    refreshInvoiceDate(invoice);
                }
                refreshCardEntry();
            }
        } else if (callBackData != null && "unSignCallback".equals(closedCallBackEvent.getActionId())) {
            if (StringUtils.isNotEmpty(MapUtils.getString(callBackData, "serialNos"))) {
                String serialNos = (String) callBackData.get("serialNos");
                // Reverses the sign state of the returned serials in the cache.
                refreshUnSignStatus(serialNos);
            }
        } else if ("importResultCallback".equals(closedCallBackEvent.getActionId())) {
            refreshToolBarBadgeInfo();
        } else if ("collect_vouch_list".equals(closedCallBackEvent.getActionId())) {
            // Reloads the voucher status of the invoices that addVoucher sent to the voucher
            // dialog.
            refeshVouchStatus();
        } else if ("deduction_import_callback".equals(closedCallBackEvent.getActionId())) {
            if(callBackData != null && StringUtils.isNotEmpty(MapUtils.getString(callBackData, "code"))){
                // "0000" is treated as accepted and shows a processing tip; any other code shows
                // the returned message as an error notification.
                if("0000".equals(callBackData.get("code"))){
                    this.getView().showTipNotification(ResManager.loadKDString("发票正在处理中，请您耐心等待!您可以点击【查看发票引入结果】查看进度并下载结果!", "InvoiceCollectPlugin_46", "imc-rim-formplugin"), 2000);
                }else {
                    this.getView().showErrorNotification((String)callBackData.get("message"));
                }
            }
        }
    }

    /**
     * Refreshes the voucher status of cached invoices after the voucher dialog closes. It reads
     * the serials addVoucher stored under vouch_serals, loads their rim_invoice rows in one query,
     * and copies invoice_info and expense_status into the matching cache entries. It then writes
     * the cache back and redraws. It does nothing when no serials are stored or no rows are found.
     */
    private void refeshVouchStatus() {
        /**
         * 刷新发票入账状态。
         */
        String serials = this.getPageCache().get("vouch_serals");
        if (StringUtils.isNotEmpty(serials)) {
            List<String> serialNos = CommonUtils.getMultiValues(serials);
            QFilter serialFilter = new QFilter("serial_no", "in", serialNos);
            DynamicObjectCollection invoices = QueryServiceHelper.query("rim_invoice", "serial_no,invoice_info,expense_status", serialFilter.toArray());
            if (CollectionUtils.isEmpty(invoices)) {
                return;
            }
            // The rows are indexed by serial_no so that each cache entry is matched without
            // another query.
            Map<String, DynamicObject> statusMap = new HashMap(invoices.size());
            for (DynamicObject invoice : invoices) {
                statusMap.put(invoice.getString("serial_no"), invoice);
            }
            JSONObject dataJson = InvoiceCollectPluginService.getInvoiceDataCache(this.getView().getPageId());
            if (dataJson != null) {
                Iterator<Map.Entry<String, Object>> iterator = dataJson.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, Object> entry = iterator.next();
                    String serialNo = entry.getKey();
                    JSONObject invoice = dataJson.getJSONObject(serialNo);
                    // Only entries whose key is in the stored serial list are updated; the rest of
                    // the cache is written back unchanged.
                    if (serialNos.contains(serialNo)) {
                        DynamicObject statusObj = statusMap.get(serialNo);
                        String invoice_info = statusObj.getString("invoice_info");
                        invoice.put("invoice_info", invoice_info);
                        // The same expense_status value is stored under both expenseStatus and
                        // expendStatus.
                        invoice.put("expenseStatus", statusObj.getString("expense_status"));
                        invoice.put("expendStatus", statusObj.getString("expense_status"));
                    }

                }
                InvoiceCollectPluginService.setInvoiceDataCache(this.getView().getPageId(), dataJson.toJSONString());
                refreshCardEntry();
            }
        }

    }

    /**
     * Verifies a single stored invoice by its mainId through VerifyUtil.verifyByMainIds, using the
     * buyer parameters from getCustomParam. It then writes each result's errorLevel back through
     * updateDataStatus, keyed by serial number and by the type code mapped to the internal type.
     * An invoice without a mainId, or a null invoice, is left untouched.
     */
    private void verifyById(JSONObject invoice) {
        if (invoice == null) {
            return;
        }
        String mainId = invoice.getString("mainId");
        if (StringUtils.isNotEmpty(mainId)) {
            JSONArray invoiceArray = VerifyUtil.verifyByMainIds(getCustomParam(),
                Stream.of(Long.valueOf(Long.parseLong(mainId))).collect(Collectors.toList()), null, true);
            for (int i = 0; i < invoiceArray.size(); i++) {
                JSONObject info = invoiceArray.getJSONObject(i);
                String level = info.getString("errorLevel");
                String serialNo = info.getString("serialNo");
                VerifyUtil.updateDataStatus(level, serialNo,InputInvoiceTypeEnum.getInvoiceTypeByAwsType(info.getString("invoiceType")), Boolean.TRUE);
            }
        }
    }

    /**
     * Replaces an edited invoice in the page cache. The new version is stored under its new serial
     * number and keeps the original's uploadSeq, so its sort position in the fail list does not
     * move. If the serial changed, the old key is removed. For example, editing S1 (uploadSeq
     * 1000) into S2 leaves only S2, with uploadSeq 1000. The sequence relation and invoice list
     * caches are then refreshed for its mainId, and the cards redrawn.
     */
    private void editCallback(Map<String, Object> returnData) {
        JSONObject dataJson = InvoiceCollectPluginService.getInvoiceDataCache(this.getView().getPageId());
        // A missing cache is treated as empty, so the edited invoice becomes its only entry.
        if (dataJson == null) {
            dataJson = new JSONObject();
        }
        // 拿到编辑后的结果
        JSONObject invoice = (JSONObject) returnData.get("invoice");
        String oldSerialNo = (String) returnData.get("oldSerialNo");
        String newSerialNo = invoice.getString("serialNo");
        JSONObject oldInvoice = dataJson.getJSONObject(oldSerialNo);
        //编辑重识别发票顺序与原发票一致
        if(oldInvoice!=null){
            Long uploadSeq = BigDecimalUtil.transDecimal(oldInvoice.get("uploadSeq")).longValue();
            // Only a non-negative stored sequence is copied onto the edited invoice.
            if(uploadSeq>=0){
                invoice.put("uploadSeq",uploadSeq);
            }
        }
        dataJson.put(newSerialNo, invoice);
        if (!newSerialNo.equals(oldSerialNo)) {
            dataJson.remove(oldSerialNo);
        }
        InvoiceCollectPluginService.setInvoiceDataCache(this.getView().getPageId(), dataJson.toJSONString());
        Long mainId = invoice.getLong("mainId");
        // The sequence relation is cached only for an invoice that has a serial number.
        if (StringUtils.isNotEmpty(invoice.getString("serialNo"))) {
            JSONArray invoiceArray = new JSONArray();
            invoiceArray.add(invoice);
            InvoiceCollectPluginService.cacheInvoiceSeqRelation(invoiceArray);
        }
        InvoiceCollectPluginService.cacheInvoiceList(this.getView().getPageId(), getCustomParam(), Stream.of(mainId).collect(Collectors.toList()), null, null, Boolean.TRUE, Boolean.TRUE);
        refreshCardEntry();
    }


    /**
     * 上传附件前的控制
     *
     * @param evt
     */
    @Override
    public void beforeUpload(BeforeUploadEvent evt) {
        // 转菊花
        this.progressBarVisible(Boolean.TRUE, null);
        // Each file gets the timestamp plus its index as its sequence. For example, three files
        // picked at base 1000 get 1000, 1001 and 1002, which afterUpload later uses to restore the
        // picking order.
        long currentTimestamp = new Date().getTime();
        // The progress spinner is already shown when this returns for an upload without attachment
        // info.
        if (CollectionUtils.isEmpty(evt.getAttachInfos())) {
            return;
        }
        List<Map<String, Object>> attachInfos = evt.getAttachInfos();
        //上传文件顺序
        Map<String, Long> nameSeqMap = new LinkedHashMap<>(16);
        for (int i = 0; i < attachInfos.size(); i++) {
            Map<String, Object> attachMap = attachInfos.get(i);
            Long timeIndexSeq = currentTimestamp + i;
            nameSeqMap.put(String.valueOf(attachMap.get("name")), timeIndexSeq);
        }
        if (!CollectionUtils.isEmpty(nameSeqMap)) {
            getPageCache().put(uploadSeq, SerializationUtils.toJsonString(nameSeqMap));
        }
    }

    /**
     * Builds the verification parameters from scratch on every call. They include the current
     * orgId, one-element buyer tax-number and buyer-name lists when company info exists for that
     * org, and a billType. The billType is "invoice_collect" when the page has no custom
     * parameters, the page's billType when one is given, and "fpqs" otherwise.
     */
    private Map<String, Object> getCustomParam() {
        JSONObject json = new JSONObject();
        // 获取发票税号
        Long orgId = RequestContext.get().getOrgId();
        Map<String, String> companyInfo = TenantUtils.getCompanyNameAndTaxNoByOrgId(orgId);
        json.put("orgId", orgId);
        if (!companyInfo.isEmpty()) {
            List<String> taxList = new ArrayList(1);
            List<String> nameList = new ArrayList(1);
            taxList.add(companyInfo.get("taxNo"));
            nameList.add(companyInfo.get("name"));
            json.put("buyer_tax_no", taxList);
            json.put("buyer_name", nameList);
        }
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        json.put("billType", "invoice_collect");
        // For example, custom parameters {billType: "x"} give "x", custom parameters without
        // billType give "fpqs", and null custom parameters keep "invoice_collect".
        if (customParams != null) {
            Object billType = customParams.get("billType");
            if (billType == null) {
                billType = "fpqs";
            }
            json.put("billType", String.valueOf(billType));
        }
        logger.info("发票签收校验参数：" + json);
        return json;
    }

    /**
     * 监听上传
     *
     * @param evt 上传文件信息event对象
     */
    @Override
    public void afterUpload(UploadEvent evt) {
        // 上传附件的目录item
        String itemKey = evt.getCallbackKey();
        // 上传成功的路径数组
        Object[] urls = evt.getUrls();
        // Turns the uploaded URLs into an ordered work queue and starts background recognition. It
        // pairs each URL with its file name and the sequence recorded by beforeUpload, sorts by
        // that sequence, and stores the comma-joined URLs as taskUrls. It then sets startprogress
        // and hands the files to InvoiceCollectTask on the CollectorProgressPool. process later
        // drains the results from the page cache. An empty URL array does nothing.
        logger.info("上传文件:{}-{}", itemKey, urls);
        if (urls.length <= 0) {
            return;
        }
        // 上传成功的路径拼接
        StringJoiner taskUrls = new StringJoiner(",");
        List<Map<String, String>> fileUrls = new ArrayList<>(urls.length);
        String mapSeqStr = getPageCache().get(uploadSeq);
        Map<String, Object> nameSeq = new HashMap<>(urls.length);
        if (StringUtils.isNotEmpty(mapSeqStr)) {
            nameSeq = (Map) SerializationUtils.fromJsonString(mapSeqStr, nameSeq.getClass());
        }
        int size = urls.length;
        for (int i = 0; i < size; i++) {
            String url = urls[i].toString();
            // 47 is the character code of '/', so the file name is the text after the last slash,
            // which is what the beforeUpload map is keyed on.
            String fileName = url.substring(url.lastIndexOf(47) + 1);
            Map<String, String> map = new HashMap(2);
            map.put("url", url);
            map.put("name", fileName);
            if (!CollectionUtils.isEmpty(nameSeq)) {
                String seq = java.util.Objects.toString(nameSeq.get(fileName), null);
                // A file with no recorded sequence gets no seq field at all.
                if (StringUtils.isNotEmpty(seq)) {
                    map.put("seq", seq);
                }
            }
            fileUrls.add(map);
        }
        // 排序
        Collections.sort(fileUrls, (o1, o2) -> {
            Long uploadSeq1 = BigDecimalUtil.transDecimal(o1.get("seq")).longValue();
            Long uploadSeq2 = BigDecimalUtil.transDecimal(o2.get("seq")).longValue();
            return uploadSeq1.compareTo(uploadSeq2);
        });
        // 排序完成
        for (Map<String, String> fileUrl : fileUrls) {
            taskUrls.add(fileUrl.get("url"));
        }
        // The upload item is remembered for finishDialog, the sequence map is dropped once used,
        // and taskUrls becomes the queue that loadFileResult works through.
        getPageCache().put(upload_itemKey, itemKey);
        getPageCache().remove(uploadSeq);
        getPageCache().put("taskUrls", taskUrls.toString());
        progressBarVisible(Boolean.TRUE, new String[]{ResManager.loadKDString("进行中...", "InvoiceCollectPlugin_10", "imc-rim-formplugin")});
        // process checks this flag and, if it is absent, only hides the progress bar.
        getPageCache().put("startprogress", "true");
        JSONObject businessParam = getBusinessParam(CollectTypeEnum.PC_UPLOAD.getCode());
        businessParam.put("itemKey", itemKey);
        // The RequestContext of this request thread is handed to the task because the task runs on
        // a pool thread.
        InvoiceCollectTask collectTask = new InvoiceCollectTask(RequestContext.get(), this.getView().getPageId(), fileUrls, businessParam);
        ThreadPools.executeOnce("CollectorProgressPool", collectTask);
    }

    /**
     * Prepares a new page: resets the view, initializes the scanner for this page id, then hides
     * toolbar items the current user lacks permission for. invoice_unsign starts hidden and is
     * shown only to users without the sign-list permission who do have the unsign permission.
     * Users with the sign-list permission lose invoice_unsign_list when they lack the unsign
     * permission.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        this.initView();
        CustomControl scannerControl = this.getControl(customScanner);
        ScannerService.init(scannerControl, this.getView().getPageId());
        // 权限控制
        RequestContext request = RequestContext.get();
        String userId = request.getUserId();
        this.getView().setVisible(Boolean.FALSE, "invoice_unsign");
        // 上传权限
        if (!PermissionUtils.checkPermission(userId, request.getOrgId(), this.getView(), "1PAF60J9M7WZ")) {
            this.getView().setVisible(Boolean.FALSE, "btn_upload");
        }
        // 导入权限
        if (!PermissionUtils.checkPermission(userId, request.getOrgId(), this.getView(), "2KWI8JKKG+35")) {
            this.getView().setVisible(Boolean.FALSE, "import_tax_excel");
        }
        // 录入权限
        if (!PermissionUtils.checkPermission(userId, request.getOrgId(), this.getView(), "1PAF7SR=C+7R")) {
            this.getView().setVisible(Boolean.FALSE, "artificial_enter");
        }
        // 扫描仪权限
        if (!PermissionUtils.checkPermission(userId, request.getOrgId(), this.getView(), "1PAF9M===5VG")) {
            this.getView().setVisible(Boolean.FALSE, "scanner");
        }
        // 扫码枪权限
        if (!PermissionUtils.checkPermission(userId, request.getOrgId(), this.getView(), "1PAFDMU3AIX/")) {
            this.getView().setVisible(Boolean.FALSE, "san_gun");
        }
        // 签收列表权限
        if (!PermissionUtils.checkPermission(userId, request.getOrgId(), this.getView(), "1VXP9=N6T3O6")) {
            this.getView().setVisible(Boolean.FALSE, "invoice_sign_list");
            // 发票反签收权限
            if (PermissionUtils.checkPermission(userId, request.getOrgId(), this.getView(), "2633TNGWR5RK")) {
                this.getView().setVisible(Boolean.TRUE, "invoice_unsign");
            }
        } else {
            // 发票反签收权限
            if (!PermissionUtils.checkPermission(userId, request.getOrgId(), this.getView(), "2633TNGWR5RK")) {
                this.getView().setVisible(Boolean.FALSE, "invoice_unsign_list");
            }
        }
        // The import-result item is hidden by either of two failed checks below, so it stays
        // visible only when both permission checks pass.
        if (!PermissionUtils.checkPermission(userId, request.getOrgId(), this.getView(), "232T7GFDOWDW")) {
            this.getView().setVisible(Boolean.FALSE, "downloadTemplate_1");
        }
        if (!PermissionUtils.checkPermission(userId, request.getOrgId(), this.getView(), "1PAFGP5MO1NU")) {
            this.getView().setVisible(Boolean.FALSE, "downloadTemplate_2");
            this.getView().setVisible(Boolean.FALSE, excelImportResult);
        }
        if (!PermissionUtils.checkPermission(userId, request.getOrgId(), this.getView(), "263VK6XB31JH")) {
            this.getView().setVisible(Boolean.FALSE, excelImportResult);
        }
        // Export starts hidden and is shown only when the collect_export config is "1".
        this.getView().setVisible(Boolean.FALSE, export);
        String isCollectExport = RimConfigUtils.getConfig("collect_export");
        if ("1".equals(isCollectExport)) {
            this.getView().setVisible(Boolean.TRUE, export);
        }
    }

    /**
     * Redraws the grid for the clicked card's invoice type. Clicks on rows of other card entries,
     * or rows with no entity, do nothing.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        int row = evt.getRow();
        CardEntry cardEntry = (CardEntry) evt.getSource();
        IDataModel model = cardEntry.getModel();
        String key = cardEntry.getKey();
        DynamicObject entryRowEntity = model.getEntryRowEntity(key, row);
        if (entryRowEntity == null) {
            return;
        }

        if (invoiceCard.equals(key)) {
            // 按点击的卡片发票类型刷新表格
            Long invoiceType = entryRowEntity.getLong("card_invoice_type");
            this.refreshInvoiceGrid(invoiceType);
        }
    }


    /**
     * 界面初始化
     */
    private void initView() {
        // 隐藏工具栏按钮
        ViewUtil.hideToolbar(this, toolBarExit);
        // 显示初始界面
        this.getView().setVisible(Boolean.TRUE, initFlex);
        // 关闭进度条
        this.progressBarVisible(Boolean.FALSE, null);
        // 清空卡片栏
        this.getModel().deleteEntryData(invoiceCard);
        // 移除缓存
        InvoiceCollectPluginService.setInvoiceDataCache(this.getView().getPageId(), "{}");
        // 隐藏发票列表
        this.getView().setVisible(Boolean.FALSE, "flex_invoice_list");

        // 未查验通过的发票列表
        getPageCache().put("checkFailArray", "[]");
        // Runs after checkFailArray is reset to "[]", so the fail badge drops to zero along with
        // the cleared cards.
        this.refreshToolBarBadgeInfo();
    }

    /**
     * Sets two badges on the right toolbar, each capped at 99. One is the size of the page's fail
     * list. The other is the number of Excel import results for this user: ids listed in the
     * shared cache under excel_file_id plus the user id, counted only when their result is still
     * cached and belongs to the user.
     */
    private void refreshToolBarBadgeInfo() {
        Toolbar functionToolBarRight = this.getControl(toolBarRight);
        // 未查验通过的发票列表
        JSONArray checkFailArray = JSON.parseArray(getPageCache().get("checkFailArray"));
        BadgeInfo checkFailInfo = new BadgeInfo();
        checkFailInfo.setOverflowCount(99);
        checkFailInfo.setOffset(new String[]{"-5px", "-5px"});
        checkFailInfo.setDot(false);
        checkFailInfo.setCount(checkFailArray.size());
        functionToolBarRight.setBadgeInfo(checkFailList, checkFailInfo);
        String fileKey = "excel_file_id" + RequestContext.get().getUserId();
        //EXCEL导入后引入结果
        JSONArray fileResultIds = JSONArray.parseArray(CacheHelper.get(fileKey));
        int size = 0;
        String userId = RequestContext.get().getUserId();
        if (fileResultIds != null && fileResultIds.size() > 0) {
            for (int i = 0; i < fileResultIds.size(); i++) {
                String fileResultId = fileResultIds.getString(i);
                // Ids that are empty, or whose result is no longer in the cache, are not counted.
                if (StringUtils.isEmpty(fileResultId) || StringUtils.isBlank(CacheHelper.get(fileResultId))) {
                    continue;
                }
                JSONObject importResult = JSONObject.parseObject(CacheHelper.get(fileResultId));
                if (importResult == null) {
                    continue;
                }
                // With an empty current user id every cached result counts; otherwise only results
                // whose operate_user equals the user id count, so ["f1","f2"] with owners u1 and
                // u2 gives 1 for user u1.
                if(!StringUtils.isNotEmpty(userId) || userId.equals(importResult.getString("operate_user"))){
                    size++;
                }
            }
        }
        BadgeInfo importResultInfo = new BadgeInfo();
        importResultInfo.setOverflowCount(99);
        importResultInfo.setOffset(new String[]{"-5px", "-5px"});
        importResultInfo.setDot(false);
        importResultInfo.setCount(size);
        functionToolBarRight.setBadgeInfo(excelImportResult, importResultInfo);
    }

    /**
     * 刷新发票数据
     *
     * @param invoice 缓存发票信息
     */
    private void refreshInvoiceDate(JSONObject invoice) {


        // The condition reads needCheck AND ((checkStatus set and not "1") OR serialNo empty). For
        // a type that needs checking, checkStatus "0" files the invoice as failed, an empty
        // checkStatus with serial "S1" takes the normal path, and an empty serial files it as
        // failed. Types that need no check always take the normal path.
        if (InputInvoiceTypeEnum.needCheck(invoice.getLong("invoiceType"))
            && (StringUtils.isNotEmpty(invoice.getString("checkStatus")) && !"1".equals(invoice.getString("checkStatus"))
            || StringUtils.isEmpty(invoice.getString("serialNo")))) {

            // 去重
            PageCache page = new PageCache(this.getView().getPageId());
            // The list is read through a PageCache built from the page id and written back through
            // getPageCache(); both address this page.
            JSONArray checkFailArray = JSON.parseArray(page.get("checkFailArray"));
            boolean isAlive = false;
            int failSize = checkFailArray.size();
            // De-duplication compares serial numbers, and entries without one never match, so
            // every serial-less invoice is appended even if it is already in the list.
            for (int i = 0; i < failSize; i++) {
                JSONObject checkFailInvoice = checkFailArray.getJSONObject(i);
                if (StringUtils.isNotEmpty(checkFailInvoice.getString("serialNo")) && checkFailInvoice.getString("serialNo").equals(invoice.getString("serialNo"))) {
                    isAlive = true;
                }
            }
            if (!isAlive) {
                checkFailArray.add(invoice);
            }
            // 排序
            checkFailArray.sort((o1, o2) -> ((JSONObject) o1).getLong("uploadSeq").compareTo(((JSONObject) o2).getLong("uploadSeq")));
            // 写入页面缓存
            getPageCache().put("checkFailArray", checkFailArray.toJSONString());
            logger.info("未查验通过的发票列表：" + checkFailArray);
            refreshToolBarBadgeInfo();
            return;
        }

        // On the normal path, an invoice with a mainId is loaded by id through cacheInvoiceList
        // and also recorded for the sequence relation, while one without a mainId is passed as-is
        // in the show array.
        List<Long> invoiceIds = new ArrayList(8);
        JSONArray invoiceArray = new JSONArray();

        JSONArray showInvoiceArray = new JSONArray();
        String mainId = invoice.getString("mainId");
        if (StringUtils.isNotEmpty(mainId)) {
            invoiceIds.add(Long.parseLong(mainId));
            invoiceArray.add(invoice);
        } else {
            showInvoiceArray.add(invoice);
        }
        // For an invoice without a mainId, invoiceArray is empty here, so the relation call
        // receives an empty array.
        if (StringUtils.isNotEmpty(invoice.getString("serialNo"))) {
            InvoiceCollectPluginService.cacheInvoiceSeqRelation(invoiceArray);
        }

        InvoiceCollectPluginService.cacheInvoiceList(this.getView().getPageId(), getCustomParam(), invoiceIds, null, showInvoiceArray, Boolean.TRUE, Boolean.TRUE);
    }


    /**
     * 刷新卡片栏
     */
    private void refreshCardEntry() {

        // The finishFlag entry guards against re-entry: while it is set for this page, another
        // refresh returns at once. It is removed after the rebuild whether the rebuild succeeded
        // or threw, and the exception itself is neither logged nor rethrown.
        String pageId = this.getView().getPageId();
        String finishFlag = getPageCache().get("finishFlag" + pageId);
        if (StringUtils.isNotEmpty(finishFlag)) {
            return;
        }
        getPageCache().put("finishFlag" + pageId, "1");
        try {
            // 是否还未有发票
            boolean initFlexFlag = true;
            // 界面卡片栏
            JSONObject cardEntrys = new JSONObject();
            // 获取缓存的发票信息
            JSONObject cacheJson = InvoiceCollectPluginService.getInvoiceDataCache(this.getView().getPageId());
            // Each cached invoice with an attach_url adds to the single sales-list card, and every
            // other invoice is summed into the card of its own type.
            logger.info("刷新卡片数字的缓存数据：{}", cacheJson);
            // 混合发票信息至卡片信息
            if (cacheJson != null) {
                logger.info("刷新卡片数字的缓存发票数量：{}", cacheJson.size());
                Iterator<String> iterator = cacheJson.keySet().iterator();
                while (iterator.hasNext()) {
                    String serialNo = iterator.next();
                    JSONObject invoice = cacheJson.getJSONObject(serialNo);

                    String attachUrl = invoice.getString("attach_url");
                    if (StringUtils.isNotEmpty(attachUrl)) {
                        this.mixSalerListCard(cardEntrys, invoice);
                    } else {
                        this.mixNormalCard(cardEntrys, invoice);
                    }
                }
            }
            logger.info("刷新卡片数字的缓存数据2：{}", cardEntrys);

            // 卡片类型
            CardEntry card = this.getControl(invoiceCard);
            // 卡片直接删除，重新新增(不新增无数据】
            this.getModel().deleteEntryData(invoiceCard);

            // The entry is rebuilt from scratch: a new row is created per group, and index holds
            // that row's position for the setValue and visibility calls.
            int index = 0;
            Iterator<String> iterator = cardEntrys.keySet().iterator();

            while (iterator.hasNext()) {
                String invoiceType = iterator.next();
                JSONObject invoice = cardEntrys.getJSONObject(invoiceType);
                index = this.getModel().createNewEntryRow(invoiceCard);
                // The sales-list card shows only its page-count panel, while an invoice card shows
                // counts and amounts; the panels are toggled per row index.
                if (InvoiceCollectPluginService.typeofsalerlist.toString().equals(invoiceType)) {

                    card.setChildVisible(false, index, new String[]{"cardentryflexpanelap4", "cardentryflexpanelap5", "card_tax_amount", "card_totalamount"});
                    card.setChildVisible(true, index, new String[]{"cardentryflexpanelap"});

                    this.getModel().setValue("card_invoice_type", InvoiceCollectPluginService.typeofsalerlist, index);
                    this.getModel().setValue("card_invoice_type_name", ResManager.loadKDString("销货清单", "InvoiceCollectPlugin_11", "imc-rim-formplugin"), index);
                    this.getModel().setValue("salerlist_count", invoice.getInteger("salerlist_count"), index);
                } else {
                    card.setChildVisible(true, index, new String[]{"cardentryflexpanelap4", "cardentryflexpanelap5", "card_tax_amount", "card_totalamount"});
                    card.setChildVisible(false, index, new String[]{"cardentryflexpanelap"});

                    this.getModel().setValue("card_invoice_type", Long.valueOf(invoiceType), index);
                    this.getModel().setValue("card_invoice_type_name", invoice.getString("card_invoice_type_name"), index);
                    this.getModel().setValue("card_invoice_count", invoice.getInteger("card_invoice_count"), index);
                    this.getModel().setValue("card_non_invoice_count", invoice.getInteger("card_non_invoice_count"), index);

                    this.getModel().setValue("card_totalamount", invoice.getBigDecimal("card_totalamount"), index);
                    this.getModel().setValue("card_tax_amount", invoice.getBigDecimal("card_tax_amount"), index);
                    this.getModel().setValue("card_invoiceamount", invoice.getBigDecimal("card_invoiceamount"), index);
                }
                // Any created row means there are invoices, so the empty-state panel is hidden
                // below.
                initFlexFlag = false;
                // Each row's background icon is pushed to the client by its type code and row
                // index.
                this.setBackground(Long.valueOf(invoiceType), index);

            }
            // 更新 初始化面板
            this.getView().setVisible(initFlexFlag, initFlex);
            // 无发票 flag为true,隐藏发票列表面板，有发票时flag为false，要显示发票列表面板
            if (initFlexFlag) {
                // With no cards the invoice list panel is hidden; otherwise it is shown and the
                // grid is redrawn for the selected or first card.
                this.getView().setVisible(Boolean.FALSE, "flex_invoice_list");
            } else {
                this.getView().setVisible(Boolean.TRUE, "flex_invoice_list");
                // 刷新表格，选择第一组卡片(刷新表格，需要将卡片重选)
                this.refreshInvoiceGrid(null);
            }


        } catch (Exception e) {
            // The guard flag is cleared on failure so that a later refresh can run again.
            getPageCache().remove("finishFlag" + pageId);
        }
        getPageCache().remove("finishFlag" + pageId);


    }

    /**
     * Counts sales-list pages: each invoice routed here adds one to salerlist_count under the
     * sales-list type key. For example, three invoices with attachment URLs give a card with count
     * 3.
     */
    private void mixSalerListCard(JSONObject cardEntrys, JSONObject invoice) {
        JSONObject cardEntry = new JSONObject();
        cardEntry.put("card_invoice_type_name", ResManager.loadKDString("销货清单", "InvoiceCollectPlugin_11", "imc-rim-formplugin"));

        int count = 0;
        if (null != cardEntrys.get(InvoiceCollectPluginService.typeofsalerlist.toString())) {
            cardEntry = (JSONObject) cardEntrys.get(InvoiceCollectPluginService.typeofsalerlist.toString());
            count = cardEntry.getInteger("salerlist_count") + 1;
        } else {
            count = 1;
        }
        cardEntry.put("salerlist_count", count);
        cardEntrys.put(InvoiceCollectPluginService.typeofsalerlist.toString(), cardEntry);
    }

    /**
     * Adds one invoice to its type's card. The two-decimal amounts are summed, and the invoice is
     * counted as card_invoice_count when errorLevel is "3" and as card_non_invoice_count
     * otherwise. For example, two type-T invoices with totals 100.00 and 200.00, taxes 13.00 and
     * 26.00, and errorLevels "3" and "1" give totals 300.00 and 39.00 and counts 1 and 1.
     */
    private void mixNormalCard(JSONObject cardEntrys, JSONObject invoice) {
        String invoiceType = invoice.getString("invoiceType");
        JSONObject cardEntry = (JSONObject) cardEntrys.get(invoiceType);
        int card_invoice_count = 0;
        int card_non_invoice_count = 0;

        // Like the sign lists, setScale(2) without a rounding mode expects amounts with at most
        // two decimal places.
        BigDecimal card_totalamount = BigDecimalUtil.transDecimal(invoice.getString("totalAmount")).setScale(2);
        BigDecimal card_tax_amount = BigDecimalUtil.transDecimal(invoice.getString("totalTaxAmount")).setScale(2);
        BigDecimal card_invoiceamount = BigDecimalUtil.transDecimal(invoice.getString("invoiceAmount")).setScale(2);
        if (null != cardEntrys.get(invoiceType)) {
            card_invoice_count = cardEntry.getInteger("card_invoice_count");
            card_non_invoice_count = cardEntry.getInteger("card_non_invoice_count");

            card_totalamount = card_totalamount.add(cardEntry.getBigDecimal("card_totalamount")).setScale(2);
            card_tax_amount = card_tax_amount.add(cardEntry.getBigDecimal("card_tax_amount")).setScale(2);
            card_invoiceamount = card_invoiceamount.add(cardEntry.getBigDecimal("card_invoiceamount")).setScale(2);
        } else {
            cardEntry = new JSONObject();
        }
        // The type name is rewritten on every invoice, but it is always the name of the same type.
        cardEntry.put("card_invoice_type_name", InputInvoiceTypeEnum.getInvoiceType(invoice.getLong("invoiceType")).getName());
        // 校验级别为3计入card_invoice_count，其余计入card_non_invoice_count
        if (!"3".equals(invoice.getString("errorLevel"))) {
            card_non_invoice_count++;
        } else {
            card_invoice_count++;
        }
        // 缓存至卡片
        cardEntry.put("card_totalamount", card_totalamount);
        cardEntry.put("card_tax_amount", card_tax_amount);
        cardEntry.put("card_invoiceamount", card_invoiceamount);
        cardEntry.put("card_invoice_count", card_invoice_count);
        cardEntry.put("card_non_invoice_count", card_non_invoice_count);

        cardEntrys.put(invoiceType, cardEntry);
    }

    /**
     * 刷新表格数据
     */
    private void refreshInvoiceGrid(Long invoiceType) {
        // 默认情况下，走首行记录
        CardEntry cardEntry = (CardEntry) this.getView().getControl(invoiceCard);
        // With no type given (after a rebuild), the first selected row, or row 0, is reselected so
        // that a changed card order still leaves a selection. With a type given (a row click), the
        // current selection must exist. Either way the type actually used is re-read from the
        // selected card below, so the argument only chooses the branch.
        int cardEntryRow = 0;
        if (null == invoiceType) {
            if (cardEntry.getSelectRows().length > 0) {
                cardEntryRow = cardEntry.getSelectRows()[0];
            }
            // 不传类型默认勾选第一行，防止卡片变化后，序列号变化不选中任何一项
            cardEntry.selectRows(cardEntryRow);
        } else {
            // 传入类型时取当前选中行
            cardEntryRow = cardEntry.getSelectRows()[0];
        }
        DynamicObject cardDynamicObject = this.getModel().getEntryEntity(invoiceCard).get(cardEntryRow);
        invoiceType = cardDynamicObject.getLong("card_invoice_type");

        // 操作自定义表格
        JSONObject invoiceJson = InvoiceCollectPluginService.getInvoiceDataCache(this.getView().getPageId());
        // The custom table is redrawn from the whole invoice cache, filtered by the service to the
        // selected type.
        InvoiceCollectPluginService.updateInvoiceGrid(this, invoiceJson, invoiceType);
        if (InvoiceCollectPluginService.typeofsalerlist.equals(invoiceType)) {
            // A sales-list card reports its page count, blanks the amount labels and separators,
            // and hides the delete button.
            int listCount = cardDynamicObject.getInt("salerlist_count");
            Label list_count = this.getControl("list_count");
            list_count.setText(String.format(ResManager.loadKDString("共%1$s页清单", "InvoiceCollectPlugin_12", "imc-rim-formplugin"), listCount));
            Label labelap1 = this.getControl("labelap1");
            labelap1.setText("");
            Label labelap2 = this.getControl("labelap2");
            labelap2.setText("");
            Label labelap3 = this.getControl("labelap3");
            labelap3.setText("");
            Label labelap4 = this.getControl("labelap4");
            labelap4.setText("");

            Label list_totalamount = this.getControl("list_totalamount");
            list_totalamount.setText("");
            Label list_totaltaxamount = this.getControl("list_totaltaxamount");
            list_totaltaxamount.setText("");
            Label list_invoiceamount = this.getControl("list_invoiceamount");
            list_invoiceamount.setText("");
            this.getView().setVisible(Boolean.FALSE, "del_invoice");
        } else {
            // The shown count is the card's passing and non-passing invoices together.
            int listCount = cardDynamicObject.getInt("card_invoice_count") + cardDynamicObject.getInt("card_non_invoice_count");
            try {
                BigDecimal listTotalAmount = cardDynamicObject.getBigDecimal("card_totalamount");
                BigDecimal listTaxAmount = cardDynamicObject.getBigDecimal("card_tax_amount");
                BigDecimal listInvoiceAmount = cardDynamicObject.getBigDecimal("card_invoiceamount");
                Label list_count = this.getControl("list_count");
                list_count.setText(String.format(ResManager.loadKDString("共%1$s张发票", "InvoiceCollectPlugin_13", "imc-rim-formplugin"), listCount));
                Label list_totalamount = this.getControl("list_totalamount");
                list_totalamount.setText("￥" + listTotalAmount);
                Label list_totaltaxamount = this.getControl("list_totaltaxamount");
                list_totaltaxamount.setText("￥" + listTaxAmount);

                Label labelap1 = this.getControl("labelap1");
                labelap1.setText(ResManager.loadKDString("合计金额：", "InvoiceCollectPlugin_14", "imc-rim-formplugin"));
                Label labelap2 = this.getControl("labelap2");
                labelap2.setText(ResManager.loadKDString("合计税额：", "InvoiceCollectPlugin_15", "imc-rim-formplugin"));
                Label labelap3 = this.getControl("labelap3");
                labelap3.setText("|");
                Label labelap4 = this.getControl("labelap4");
                labelap4.setText("|");

                // The pre-tax amount column is shown only for the invoice types listed in
                // isShowInvoiceamount.
                if (this.isShowInvoiceamount(invoiceType)) {
                    this.getView().setVisible(Boolean.TRUE, new String[]{"lab1_invoiceamout", "lab2_invoiceamount", "list_invoiceamount"});
                    Label lab1_invoiceamout = this.getControl("lab1_invoiceamout");
                    lab1_invoiceamout.setText("|");
                    Label lab2_invoiceamount = this.getControl("lab2_invoiceamount");
                    lab2_invoiceamount.setText(ResManager.loadKDString("合计不含税金额：", "InvoiceCollectPlugin_16", "imc-rim-formplugin"));
                    Label list_invoiceamount = this.getControl("list_invoiceamount");
                    list_invoiceamount.setText("￥" + listInvoiceAmount);

                } else {
                    this.getView().setVisible(Boolean.FALSE, new String[]{"lab1_invoiceamout", "lab2_invoiceamount", "list_invoiceamount"});
                }
                // 显示删除按钮
                this.getView().setVisible(Boolean.TRUE, "del_invoice");
            } catch (Exception e) {
                //不做处理

            }
        }
    }

    /**
     * True only for the eight listed invoice-type codes; a null type gives false because equals is
     * called on the enum codes.
     */
    private boolean isShowInvoiceamount(Long invoicetype) {
        return InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoicetype)
            || InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoicetype)
            || InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoicetype)
            || InputInvoiceTypeEnum.ORDINARY_ROLL.getCode().equals(invoicetype)
            || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoicetype)
            || InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoicetype)
            || InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoicetype)
            || InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoicetype);
    }

    /**
     * 设置卡片背景图片
     *
     * @param invoiceType
     * @param index
     */
    private void setBackground(Long invoiceType, int index) {
        // Sets the card row's background picture by asking the client to run setCustomProperties
        // on the card control, with the row index and the icon URL of the type under
        // picturefield/bgik.
        Map<String, Object> pmap = new HashMap(2);
        Map<String, Object> pictureMap = new HashMap(2);
        pictureMap.put("bgik", InvoiceCollectField.getIconUrl(invoiceType));
        pmap.put("picturefield", pictureMap);
        ClientViewProxy client = (ClientViewProxy) this.getView().getService(IClientViewProxy.class);
        client.invokeControlMethod(invoiceCard, "setCustomProperties", new Object[]{index, pmap});

    }

    /**
     * Builds a modal form parameter with a title; a close callback is attached only when a
     * callback id is given, so a page opened with an empty id reports nothing back to
     * closedCallBack.
     */
    private FormShowParameter newPage(String formId, Map<String, Object> customParams, String callBackId) {

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setShowTitle(true);
        showParameter.setCustomParams(customParams);
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        if (StringUtils.isNotEmpty(callBackId)) {
            CloseCallBack closeCallBack = new CloseCallBack(this, callBackId);
            showParameter.setCloseCallBack(closeCallBack);
        }

        return showParameter;
    }

    /**
     * Marks the given comma-separated serials as signed in the cache. In invoice_info the token
     * or_0 becomes or_1, and "or_1," is appended when neither token is present; for example
     * "x,or_0," becomes "x,or_1," and "x," becomes "x,or_1,". originalState is set to "1", then
     * the cache is written back and the cards redrawn.
     */
    private void refreshSignStatus(String serialNos) {
        if (StringUtils.isNotEmpty(serialNos)) {
            JSONObject dataJson = InvoiceCollectPluginService.getInvoiceDataCache(this.getView().getPageId());
            if (dataJson != null) {
                Iterator<Map.Entry<String, Object>> iterator = dataJson.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, Object> entry = iterator.next();
                    String serialNo = entry.getKey();
                    JSONObject invoice = dataJson.getJSONObject(serialNo);
                    if (java.util.Arrays.asList(serialNos.split(",")).contains(serialNo)) {
                        String invoice_info = invoice.getString("invoice_info");
                        if(invoice_info.indexOf("or_0")!=-1){
                            invoice_info=invoice_info.replace("or_0","or_1");
                        }else if(invoice_info.indexOf("or_1")==-1){
                            invoice_info=invoice_info+"or_1,";
                        }
                        invoice.put("invoice_info", invoice_info);
                        invoice.put("originalState", "1");
                    }

                }
                InvoiceCollectPluginService.setInvoiceDataCache(this.getView().getPageId(), dataJson.toJSONString());
                refreshCardEntry();
            }
        }

    }

    /**
     * 反勾选签收
     *
     * @param serialNos
     */
    private void refreshUnSignStatus(String serialNos) {
        // The mirror of refreshSignStatus: matched serials get or_1 turned into or_0 (or "or_0,"
        // appended), originalState "0", and a cleared originalTime and receiver, which is how
        // unSignInvoiceList later stops counting them.
        if (StringUtils.isNotEmpty(serialNos)) {
            JSONObject dataJson = InvoiceCollectPluginService.getInvoiceDataCache(this.getView().getPageId());
            if (dataJson != null) {
                Iterator<Map.Entry<String, Object>> iterator = dataJson.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, Object> entry = iterator.next();
                    String serialNo = entry.getKey();
                    JSONObject invoice = dataJson.getJSONObject(serialNo);
                    if (java.util.Arrays.asList(serialNos.split(",")).contains(serialNo)) {
                        String invoice_info = invoice.getString("invoice_info");
                        if (invoice_info.indexOf("or_1") != -1) {
                            invoice_info = invoice_info.replace("or_1", "or_0");
                        } else if (invoice_info.indexOf("or_0") == -1) {
                            invoice_info = invoice_info + "or_0,";
                        }
                        invoice.put("invoice_info", invoice_info);
                        invoice.put("originalState", "0");
                        invoice.put("originalTime", null);
                        invoice.put("receiver", null);
                    }

                }
                InvoiceCollectPluginService.setInvoiceDataCache(this.getView().getPageId(), dataJson.toJSONString());
                refreshCardEntry();
            }
        }
    }

    /**
     * Handles client-side events by name: scanner progress and results, actions on the custom
     * invoice table, and the periodic "dialog" poll that drives upload progress. Unknown event
     * names are ignored.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        //设置缓存信息
        String eventArgs = e.getEventArgs();
        String pageId = this.getView().getPageId();
        // 扫描仪提交失败 调用js识别
        if ("scanner_fail".equals(e.getEventName())) {
            // scannerProcess with "uploadFinish" folds any finished results and shows progress,
            // but never runs the closing steps that only the "dialog" type triggers.
            if (ScannerService.scannerFail(this, eventArgs)) {
                scannerProcess("uploadFinish");
            }
        } else if ("scanner_uploadFinish".equals(e.getEventName())) {
            // js 调用扫描仪上传成功
            if (!ScannerService.uploadFinish(eventArgs)) {
                scannerProcess("uploadFinish");
            }
            // 扫描仪识别成功，缓存发票信息，刷新卡片信息(js，硬件等走此处)
        } else if ("scanner_success".equals(e.getEventName())) {
            logger.info("扫描仪：" + eventArgs);
            JSONObject json = JSON.parseObject(eventArgs);
            JSONObject data = json.getJSONObject("data");
            String url = data.getString("url");
            String name = data.getString("name");
            JSONObject businessParam = getBusinessParam(CollectTypeEnum.PC_SCANNER.getCode());
            // The upload index from the event data goes into the business parameters, and the
            // result is later read by scannerProcess under this page id.
            businessParam.put("uploadIndex", ScannerService.getUploadIndex(data));
            ScannerService.recognitionInvoice("collect", this.getView().getPageId(), url, name, businessParam, null);
        } else if ("datagrid_deleteRow".equals(e.getEventName())) {
            // 移除缓存
            JSONObject json = JSON.parseObject(eventArgs);
            // Rows are cache keys. A removed sales-list entry is also dropped from the sales-list
            // map, keyed by invoice code and number, and that map is written back only when
            // something was removed from it.
            JSONArray array = json.getJSONArray("rows");
            if (CollectionUtils.isEmpty(array)) {
                this.getView().showTipNotification(ResManager.loadKDString("找不到需要删除的内容", "InvoiceCollectPlugin_17", "imc-rim-formplugin"), 2000);
                return;
            }
            JSONObject dataJson = InvoiceCollectPluginService.getInvoiceDataCache(pageId);
            if (dataJson != null) {
                boolean changeSale = false;
                Map<String, List<String>> salerListMap = InvoiceCollectPluginService.getCacheSaleList(pageId);
                for (int i = 0; i < array.size(); i++) {
                    JSONObject invoice = dataJson.getJSONObject(array.getString(i));
                    if (invoice != null) {
                        if (AttachConstant.ATTACH_LIST_CATEGORY_ID.equals(invoice.getLong("invoiceType")) && salerListMap != null) {
                            String no = invoice.getString("invoiceCode") + '_' + invoice.getString("invoiceNo");
                            salerListMap.remove(no);
                            changeSale = true;
                        }
                        extracted(invoice.getString("serialNo"));
                    }
                    dataJson.remove(array.getString(i));
                }
                if (changeSale) {
                    InvoiceCollectPluginService.setCacheSaleList(pageId, salerListMap);
                }
                InvoiceCollectPluginService.setInvoiceDataCache(pageId, dataJson.toJSONString());
            }
            refreshCardEntry();
        } else if ("datagrid_clearTable".equals(e.getEventName())) {
            JSONObject json = JSON.parseObject(eventArgs);
            String tableId = json.getString("tableId");
            // The type is the part of the table id after its last underscore; operateCustomTable
            // builds ids as pageId_customInvoice_type, so "p_customInvoice_4" yields 4.
            Long invoiceType = Long.valueOf(tableId.substring(tableId.lastIndexOf('_') + 1, tableId.length()));
            // 移除缓存
            JSONObject dataJson = InvoiceCollectPluginService.getInvoiceDataCache(this.getView().getPageId());
            if (dataJson != null) {
                Iterator<Map.Entry<String, Object>> iterator = dataJson.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, Object> entry = iterator.next();
                    String serialNo = entry.getKey();
                    JSONObject invoice = dataJson.getJSONObject(serialNo);
                    if (invoiceType.equals(invoice.getLong("invoiceType"))) {
                        extracted(invoice.getString("serialNo"));
                        // Entries are removed through the iterator, which avoids
                        // ConcurrentModificationException while the cache is being walked.
                        iterator.remove();
                    }
                    // Any attachment-list entry seen in the scan, removed or not, resets the whole
                    // sales-list cache.
                    if (AttachConstant.ATTACH_LIST_CATEGORY_ID.equals(invoice.getLong("invoiceType"))) {
                        InvoiceCollectPluginService.setCacheSaleList(pageId, null);
                    }

                }
                InvoiceCollectPluginService.setInvoiceDataCache(this.getView().getPageId(), dataJson.toJSONString());
                refreshCardEntry();
            }
            // The shared sequence cache is dropped even when there was no invoice cache.
            CacheHelper.remove("collect_invoice_seq_cache");
        } else if ("datagrid_click".equals(e.getEventName())) {
            // 点击触发js，传递参数为上传序号，获取发票缓存信息，传给编辑/预览界面
            JSONObject json = JSON.parseObject(eventArgs);
            // The row key is the invoice's serial number. viewInvoice opens the edit/preview page,
            // openInvoice opens the related expense documents, and viewAttach opens the
            // attachments.
            String clickkey = json.getString("clickkey");

            String serialNo = json.getString("rowkey");
            if ("viewInvoice".equals(clickkey)) {
                this.showInvoiceEdit(serialNo);
            } else if ("openInvoice".equals(clickkey)) {
                this.showExpenseList(serialNo);
            } else if ("viewAttach".equals(clickkey)) {
                String attachNo = json.getString("rowkey");
                this.showAttachView(attachNo);
            }
        } else if ("dialog".equals(e.getEventName())) {
            // The client's timer event; process either advances scanner results or drains upload
            // results.
            this.process(eventArgs);
        } else if ("datagrid_confirmDelete".equals(e.getEventName())) {
            JSONObject json = JSON.parseObject(eventArgs);
            // 删除明细数据
            deleteRows(json.toJSONString());
        }

    }

    /**
     * Opens the attachment viewer for a cached sales-list entry. The attachment number is built
     * from the entry's invoice code and number, as in the sales-list map, and rim_attach is
     * queried for it. A blank key does nothing, and no matching attachment shows a tip.
     */
    private void showAttachView(String serailNo) {

        if (StringUtils.isBlank(serailNo)) {
            return;
        }
        JSONObject josn = InvoiceCollectPluginService.getInvoiceDataCache(this.getView().getPageId());
        JSONObject obj = josn.getJSONObject(serailNo);
        String attachNo = obj.getString("invoiceCode") + '_' + obj.getString("invoiceNo");

        QFilter attachNofilter = new QFilter("attach_no", "=", attachNo);
        String attachFields = MetadataUtil.getFields("rim_attach");
        DynamicObjectCollection attachCollection = QueryServiceHelper.query("rim_attach", attachFields, new QFilter[]{attachNofilter});
        if (CollectionUtils.isEmpty(attachCollection)) {
            this.getView().showTipNotification(ResManager.loadKDString("没有附件信息", "InvoiceCollectPlugin_18", "imc-rim-formplugin"), 2000);
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        Map<String, Object> customParams = new HashMap(8);
        List<Map<String, Object>> attachInfoList = DynamicObjectUtil.dynamicObjectColletction2ListMap(attachCollection);
        customParams.put("attachInfoList", attachInfoList);
        customParams.put("viewAttach", "viewAttach");
        showParameter.setCustomParams(customParams);
        showParameter.setFormId("rim_fpzs_attach_edit");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "rim_fpzs_attach_edit");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the expense documents related to one invoice serial. With no relation a tip is shown.
     * With exactly one, every serial linked to that expense id is collected and the invoice view
     * opens, or a tip is shown when the expense id is blank. With several relations, a list dialog
     * lets the user choose.
     */
    private void showExpenseList(String serialNo) {

        if (StringUtils.isBlank(serialNo)) {
            return;
        }
        QFilter serialNofilter = new QFilter("serial_no", "=", serialNo);
        DynamicObjectCollection list = QueryServiceHelper.query("rim_expense_relation", "resource,view_page,entityid,expense_id,expense_num,expense_type,create_time,reimbursingid", new QFilter[]{serialNofilter});
        if (CollectionUtils.isEmpty(list)) {
            this.getView().showTipNotification(ResManager.loadKDString("没有报销单信息", "InvoiceCollectPlugin_19", "imc-rim-formplugin"), 2000);
        } else if (list.size() == 1) {
            DynamicObject expense = list.get(0);
            String expenseId = expense.getString("expense_id");
            if (!StringUtils.isBlank(expenseId)) {
                String expenseType = expense.getString("expense_type");
                QFilter qFilters = new QFilter("expense_id", "=", expenseId);
                ExpenseRelationService expenseRelationService = new ExpenseRelationService();
                DynamicObjectCollection relCollection = expenseRelationService.findByFilter("serial_no", qFilters);
                // Serials are gathered by expense id, so the invoice view shows every invoice on
                // that expense, not just the clicked one.
                List<String> serialNos = (List) relCollection.stream().map(c -> {
                    return c.getString("serial_no");
                }).collect(Collectors.toList());
                this.openInvoceList(expenseType, expenseId, serialNos);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("没有报销单详情", "InvoiceCollectPlugin_20", "imc-rim-formplugin"), 2000);
            }
        } else {
            FormShowParameter showParameter = new FormShowParameter();
            Map<String, Object> customParams = new HashMap(8);
            List<Map<String, Object>> expenseList = DynamicObjectUtil.dynamicObjectColletction2ListMap(list);
            customParams.put("expense", expenseList);
            customParams.put("openInvoice", "openInvoice");
            showParameter.setCustomParams(customParams);
            showParameter.setFormId("rim_expense_list");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack closeCallBack = new CloseCallBack(this, "rim_expense_list");
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Opens rim_view_invoice modally for one expense, passing its bill type, id, a fixed resource
     * label and the serial list.
     */
    private void openInvoceList(String expenseType, String expenseId, List<String> serialList) {
        FormShowParameter param = new FormShowParameter();
        Map<String, Object> customParams = new HashMap(8);
        customParams.put("billType", expenseType);
        customParams.put("expenseId", expenseId);
        customParams.put("resource", "发票助手4");
        customParams.put("serialList", serialList);
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("rim_view_invoice");
        CloseCallBack closeCallBack = new CloseCallBack(this, "rim_view_invoice");
        param.setCloseCallBack(closeCallBack);
        this.getView().showForm(param);

    }

    /**
     * Returns the business parameters for collect calls. The first call on a page builds them from
     * collectType, the isAdmin permission, the original_state config and the page's custom
     * parameters, and caches them in the page cache. Later calls return the cached copy, so their
     * collectType is ignored: a first call with the upload code keeps that code for a later
     * manual-entry call. addCustomField's fields are merged on every call and are not cached.
     */
    private JSONObject getBusinessParam(String collectType) {
        // 1、获取入参
        // 2、构造符合业务要求的参数
        // 3、返回
        JSONObject businessParam = new JSONObject();
        // 优先使用页面缓存中的业务参数
        IPageCache pageCache = this.getView().getPageCache();
        String businessParamCache = pageCache.get("businessParam");
        if (businessParamCache != null) {
            businessParam = JSON.parseObject(businessParamCache);
        } else {
            RequestContext request = RequestContext.get();
            businessParam.put("collect_type", collectType);
            businessParam.put("resource","收票管理");
            businessParam.put("isAdmin", PermissionUtils.checkPermission(request.getUserId(), request.getOrgId(), this.getView(), "1PAFGP5MO1NU"));
            String state = RimConfigUtils.getConfig("original_state");
            if ("1".equals(state)) {
                businessParam.put("originalState", "1");
            }
            // 并入页面自定义参数
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            if (!CollectionUtils.isEmpty(customParams)) {
                businessParam.putAll(customParams);
            }
            // billType is set after the custom parameters are merged, so a page-supplied billType
            // never reaches these parameters.
            businessParam.put("billType", "fpqs");
            // 处理完参数，放置缓存
            pageCache.put("businessParam", businessParam.toJSONString());
        }
        InvoiceCollectService collect=new InvoiceCollectService();
        Map<String, Object> custom = collect.addCustomField(this);
        if(custom!=null){
            businessParam.putAll(custom);
        }
        logger.info("发票签收采集参数:" + businessParam);

        return businessParam;
    }

    /**
     * 扫描仪识别结果填充处理
     *
     * @param type 类型 dialog(定时查询缓存中的结果)/uploadFinish上传成功
     */
    public void scannerProcess(String type) {
        // 轮询查询结果
        String pageId = this.getView().getPageId();
        // Uses a per-page distributed lock. Up to 30 attempts of 500 ms each are made, and once
        // the lock is held, times jumps to 100 so the body runs once and the loop ends. If the
        // lock never comes free, the call returns without doing anything. The lock is released in
        // finally and closed by try-with-resources.
        try (DLock lock = DLock.create("scannerProcess" + pageId, ResManager.loadKDString("刷新卡片锁", "InvoiceCollectPlugin_21", "imc-rim-formplugin"))) {
            int times = 0;
            String dialogId = "scanner";
            while (times < 30) {
                times++;
                if (lock.tryLock(500L)) {
                    times = 100;
                    // The result maps each file URL to "waiting", "success" or "fail".
                    JSONObject result = RecognitionCheckTask.queryCacheFile(pageId);
                    try {
                        CustomControl customcontrol = (CustomControl) this.getControl("progressBar_customcontrol");
                        DialogService service = new DialogService(customcontrol);
                        // 根据缓存数据填充发票信息
                        Set<String> urlSet = result.keySet();
                        Iterator<String> it = urlSet.iterator();
                        int waiting = 0;
                        int fail = 0;
                        // 发票处理个数
                        int dealCount = 0;
                        while (it.hasNext()) {
                            String url = it.next();
                            String status = result.getString(url);
                            if ("waiting".equals(status)) {
                                waiting++;
                                continue;
                            } else if ("success".equals(status)) {
                                // 获取缓存的识别结果并处理，处理后清除该结果
                                JSONArray invoiceArray = RecognitionCheckTask.queryCacheFileResult(url);
                                if (!invoiceArray.isEmpty()) {
                                    RecognitionCheckTask.saveCacheFileResult(url, null);
                                    int invoiceSize =invoiceArray.size();
                                    for (int invoiceIndex = 0; invoiceIndex < invoiceSize; invoiceIndex++) {
                                        JSONObject invoice = invoiceArray.getJSONObject(invoiceIndex);
                                        logger.info("扫描仪识别预览发票："+invoice);
                                        this.refreshInvoiceDate(invoice);
                                        dealCount++;
                                    }
                                } else {
                                    logger.info("数据结果为空:" + url);
                                }
                            } else if ("fail".equals(status)) {
                                fail++;
                            }
                        }

                        // 有数据时刷新发票卡片
                        if (dealCount > 0) {
                            this.refreshCardEntry();
                        }
                        int total = result.size();
                        // Closing runs only for the "dialog" type and only when nothing is
                        // waiting. For example, total 5, waiting 0 and fail 2 clears the file
                        // cache, opens a retry list with 2 rows and tips "5 files, 2 failed"; with
                        // total 5 and waiting 2, the dialog instead shows "3/5".
                        if ("dialog".equals(type) && (total == 0 || waiting == 0)) {
                            logger.info("scannerProcess2:" + total + type + waiting + result);
                            if (total > 0) {
                                // 扫描仪的处理完清空缓存
                                RecognitionCheckTask.clearCacheFile(pageId);
                            }
                            if (fail > 0) {
                                Set<String> urlSet2 = result.keySet();
                                Iterator<String> it2 = urlSet2.iterator();
                                JSONArray retryArray = new JSONArray();
                                while (it2.hasNext()) {
                                    String url = it2.next();
                                    String status = result.getString(url);
                                    if ("fail".equals(status)) {
                                        JSONObject retry = new JSONObject();
                                        retry.put("fileUrl", url);
                                        retry.put("fileName", url.substring(url.lastIndexOf('/') + 1, url.length()));
                                        retry.put("failDescription", ResManager.loadKDString("处理失败", "InvoiceCollectPlugin_22", "imc-rim-formplugin"));
                                        retryArray.add(retry);
                                    }
                                }
                                if (!retryArray.isEmpty()) {
                                    Map<String, Object> customParams = new HashMap(4);
                                    customParams.put("retryArray", retryArray);
                                    JSONObject businessParam = this.getBusinessParam(CollectTypeEnum.PC_SCANNER.getCode());
                                    customParams.put("businessParam", businessParam);
                                    FormShowParameter showParameter = newPage("rim_inv_recognition_retry", customParams, "retryCallback");
                                    showParameter.setCaption(ResManager.loadKDString("识别失败重试列表", "InvoiceCollectPlugin_23", "imc-rim-formplugin"));
                                    this.getView().showForm(showParameter);
                                }
                            }
                            if (total > 0 && fail > 0) {
                                this.getView().showTipNotification(String.format(ResManager.loadKDString("上传%1$s个文件，处理失败%2$s个", "InvoiceCollectPlugin_24", "imc-rim-formplugin"), total, fail), 10000);
                            } else if (total > 0) {
                                // With no failures every file counts as a success, so total
                                // appears twice in the message.
                                this.getView().showSuccessNotification(String.format(ResManager.loadKDString("上传%1$s个文件，处理成功%2$s个", "InvoiceCollectPlugin_25", "imc-rim-formplugin"), total, total), 10000);
                            }
                            service.hide();
                        } else {
                            String countMsg = (total - waiting) + "/" + total;
                            String[] content = new String[]{
                                    String.format(ResManager.loadKDString("待处理文件剩余%1$s个", "InvoiceCollectPlugin_26", "imc-rim-formplugin"), waiting),
                                    String.format(ResManager.loadKDString("正在处理中(%1$s)", "InvoiceCollectPlugin_32", "imc-rim-formplugin"), countMsg)
                            };
                            service.show(dialogId, content, 1000);
                        }
                    } catch (Exception e) {
                        logger.error("处理扫描仪结果失败:", e);
                    } finally {
                        lock.unlock();
                    }
                }
            }
        }
    }

    /**
     * 进度条可见
     *
     * @param visibleFlag
     * @param descriptionArray
     */
    private void progressBarVisible(Boolean visibleFlag, String[] descriptionArray) {
        // Shows or hides the shared progress dialog under dialog id "1"; a null description falls
        // back to the localized "in progress" text.
        CustomControl customcontrol = (CustomControl) this.getControl("progressBar_customcontrol");
        DialogService service = new DialogService(customcontrol);
        if (visibleFlag) {
            if (null != descriptionArray) {
                service.show("1", descriptionArray, 500);
            } else {
                service.show("1", new String[]{ResManager.loadKDString("进行中...", "InvoiceCollectPlugin_10", "imc-rim-formplugin")}, 500);
            }
        } else {
            service.hide();
        }

    }


    /**
     * 查看编辑页面发票，缓存预览/编辑发票至界面缓存
     *
     * @param serialNo 上传序号
     */
    private void showInvoiceEdit(String serialNo) {

        // Opens the preview/edit page for one serial. An invoice missing from the page cache is
        // loaded from the stored detail instead. collect_type is added from the stored invoice,
        // and editAllow plus the edit caption are set only when canEdit approves. On close,
        // editCallback stores the result.
        FormShowParameter param = new FormShowParameter();
        param.setCaption(ResManager.loadKDString("发票预览", "InvoiceCollectPlugin_28", "imc-rim-formplugin"));
        Map<String, Object> customParams = new HashMap(8);
        JSONObject cacheJson = InvoiceCollectPluginService.getInvoiceDataCache(this.getView().getPageId());
        // 拿到发票
        JSONObject invoiceJson = cacheJson.getJSONObject(serialNo);
        if(ObjectUtils.isEmpty(invoiceJson)){
            Map<String, DynamicObject> mainDetailMap = VerifyUtil.queryInvoiceDynamicObjectBySerialNo(serialNo);
            DynamicObject detail = mainDetailMap.get("detail");
            invoiceJson=JSON.parseObject(JSON.toJSONString(detail));
        }
        this.setInvoiceFiled(invoiceJson);
        int invoiceIndex = 0;
        customParams.put("invoice", invoiceJson);
        customParams.put("row", invoiceIndex);
        if (InvoiceCollectPluginService.canEdit(invoiceJson)) {
            customParams.put("editAllow", Boolean.TRUE);
            param.setCaption(ResManager.loadKDString("发票编辑", "InvoiceCollectPlugin_29", "imc-rim-formplugin"));
        }
        // 加入业务参数
        JSONObject businessParam = this.getBusinessParam(CollectTypeEnum.PC_INPUT.getCode());
        // invoiceJson is already in customParams, so setting org_id on it here still reaches the
        // page, because the same object is mutated before showForm.
        invoiceJson.put("org_id",businessParam.getString("org_id"));
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId(invoiceEditPage);
        CloseCallBack closeCallBack = new CloseCallBack(this, "editCallback");
        param.setCloseCallBack(closeCallBack);

        this.getView().showForm(param);
    }

    /**
     * Copies collect_type from the first stored invoice row with this serial number onto the JSON;
     * a blank serial or no stored row leaves it unchanged.
     */
    private void setInvoiceFiled(JSONObject invoiceJson) {
        String serialNo = invoiceJson.getString("serialNo");
        if(org.apache.commons.lang3.StringUtils.isBlank(serialNo)){
            return;
        }
        QFilter qFilter = new QFilter("serial_no", "=", serialNo);
        InvoiceQueryService invoiceQueryService = new InvoiceQueryService();
        DynamicObjectCollection collection = invoiceQueryService.findByFilter("collect_type", qFilter);
        if(!CollectionUtils.isEmpty(collection)) {
            invoiceJson.put("collect_type", collection.get(0).getString("collect_type"));
        }
    }


    /**
     * 操作自定义表格
     *
     * @param operate 操作
     */
    private void operateCustomTable(String operate) {
        // 获取点击的卡片数据
        CardEntry cardEntry = (CardEntry) this.getView().getControl(invoiceCard);
        // Assumes a card row is selected; the selected card's type decides which custom table
        // receives the operation.
        int cardEntryRow = cardEntry.getSelectRows()[0];
        DynamicObject cardDynamicObject = this.getModel().getEntryEntity(invoiceCard).get(cardEntryRow);
        Long invoiceType = cardDynamicObject.getLong("card_invoice_type");
        // 直接向自定义表格传递参数，操作自定义表格
        CustomControl customInvoiceControl = this.getControl("custom_invoice");
        JSONObject map = new JSONObject();
        map.put("operate", operate);
        map.put("tableId", this.getView().getPageId() + "_customInvoice_" + invoiceType);
        // The timestamp makes each payload differ from the previous one, even when the same
        // operation is sent twice.
        map.put("time", System.currentTimeMillis());
        customInvoiceControl.setData(map);
    }

    /**
     * 1、获取当前页面中的缓存信息
     * 2、若有缓存信息，则从缓存中获取信息，有数据则终止定时任务
     */
    private void process(String eventArgs) {
        //处理扫描仪弹框
        if (eventArgs != null && eventArgs.indexOf("scanner") >= 0) {
            // Dialog events whose arguments mention "scanner" are routed to scannerProcess; upload
            // polling is skipped for them.
            this.scannerProcess("dialog");
            return;
        }
        // Without the startprogress flag set by afterUpload, a poll only hides the progress bar.
        String startProgress = getPageCache().get("startprogress");
        if (StringUtils.isBlank(startProgress)) {
            this.progressBarVisible(Boolean.FALSE, null);
            return;
        }

        String pageId = this.getView().getPageId();
        // tryLock does not wait: a poll that finds the per-page lock held skips this round
        // entirely.
        try (DLock lock = DLock.create("collectProcess" + pageId, "刷新卡片锁")) {
            // 尝试加锁， 拿到锁才执行
            if (lock.tryLock()) {
                // 页面缓存中获取刷新进度
                int progress = 0;
                String cacheProgress = getPageCache().get("progress");
                RecognitionProgress recognitionProgress = null;

                if (StringUtils.isNotEmpty(cacheProgress)) {
                    logger.info("进度结果：" + cacheProgress);
                    try {
                        // When the progress JSON cannot be parsed, an error is shown and progress
                        // stays 0, so finishDialog cannot run in this poll.
                        recognitionProgress = JSON.parseObject(cacheProgress, RecognitionProgress.class);
                    } catch (Exception e) { // 转换异常时提示
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("%1$s转换对象异常", "InvoiceCollectPlugin_30", "imc-rim-formplugin"), cacheProgress));
                    }

                }
                // 计算进度，刷新页面
                if (recognitionProgress != null) {
                    progress = recognitionProgress.getProgress();
                    // 获取进度描述
                    String handleUrl = recognitionProgress.getHandleUrl();
                    int handleUrlIndex = recognitionProgress.getHandleUrlIndex();
                    int handleUrlSize = recognitionProgress.getHandleUrlSize();
                    handleUrlSize = handleUrlSize == 0 ? 1 : handleUrlSize;
                    int unHandleSize = recognitionProgress.getUnHandleSize();
                    int handleSize = recognitionProgress.getHandleSize();
                    // 有进度再刷
                    if (StringUtils.isNotEmpty(handleUrl)) {
                        // Files done equals handleSize minus unHandleSize; for example, 4 handled
                        // with 1 left shows "3/4".
                        String countMsg = (handleSize - unHandleSize) + "/" + handleSize;
                        String[] descriptionArray = new String[]{
                                String.format(ResManager.loadKDString("待处理文件剩余%1$s个", "InvoiceCollectPlugin_26", "imc-rim-formplugin"), unHandleSize),
                                String.format(ResManager.loadKDString("正在处理中(%1$s)", "InvoiceCollectPlugin_32", "imc-rim-formplugin"), countMsg)
                        };
                        progressBarVisible(Boolean.TRUE, descriptionArray);
                    }
                }
                String taskUrls = getPageCache().get("taskUrls");
                // 进度条并不能代表异步处理的完成，所以还需要根据处理结果将界面缓存中的发票展示
                if (progress >= 100 && StringUtils.isEmpty(taskUrls)) {
                    this.finishDialog(recognitionProgress);
                }
                // 根据缓存服务的信息，将发票（同时需要刷新缓存——此处为页面缓存）缓存到invoiceArray中
                // 此处如果抽成公用方法，当多个页面访问时，同时间同一个对象方法修改缓存不好处理
                if (StringUtils.isNotEmpty(taskUrls)) {
                    loadFileResult(taskUrls);
                }
            }
        }
    }

    /**
     * Closes an upload run. If the progress carries errors, the Excel errors are shown as
     * notifications, and the other files are collected into a retry dialog. A file with page-level
     * retry rows stored by loadFileResult uses those rows; otherwise it gets one row with the
     * error's description. The method then clears progress and taskUrls, re-enables the upload
     * item, hides the bar, shows any rejected invoices, and recounts badges. Last, it re-verifies
     * every invoice still in the fail list.
     */
    private void finishDialog(RecognitionProgress recognitionProgress) {
        if (null != recognitionProgress && null != recognitionProgress.getRecognitionProgressErrors() && recognitionProgress.getRecognitionProgressErrors().size() > 0) {
            List<RecognitionProgressError> recognitionProgressErrors = recognitionProgress.getRecognitionProgressErrors();
            recognitionProgress.setRecognitionProgressErrors(null);
            // 未处理的
            getPageCache().put("progress", JSONObject.toJSONString(recognitionProgress));
            //识别失败的提示
            JSONArray retryArray = new JSONArray();
            for (RecognitionProgressError error : recognitionProgressErrors) {
                String errUrl = error.getUrl();
                String fileName = errUrl.substring(errUrl.lastIndexOf('/') + 1, errUrl.length());
                // Excel files are not retried; their error and tip texts are shown directly.
                if(FileUtils.isExcel(fileName)){
                    if(!StringUtils.isEmpty(error.getDescription())){
                        this.getView().showErrorNotification(error.getDescription());
                    }
                    if(!StringUtils.isEmpty(error.getTipDescription())){
                        this.getView().showTipNotification(error.getTipDescription());
                    }
                    continue;
                }
                String retryStr = getPageCache().get(fileName);
                // Page-level retry rows replace the generic file row and are removed from the page
                // cache once used.
                if(StringUtils.isNotEmpty(retryStr)){
                    JSONArray cacheArray = JSON.parseArray(retryStr);
                    retryArray.addAll(cacheArray);
                    getPageCache().remove(fileName);
                }
                if(StringUtils.isEmpty(retryStr)){
                    JSONObject retry = new JSONObject();
                    retry.put("fileUrl", errUrl);
                    retry.put("fileName", errUrl.substring(errUrl.lastIndexOf('/') + 1, errUrl.length()));
                    retry.put("failDescription", error.getDescription());
                    retryArray.add(retry);
                }
            }
            JSONObject businessParam = this.getBusinessParam(CollectTypeEnum.PC_UPLOAD.getCode());
            Map<String, Object> customParams = new HashMap(4);
            customParams.put("retryArray", retryArray);
            customParams.put("businessParam", businessParam);
            FormShowParameter showParameter = newPage("rim_inv_recognition_retry", customParams, "retryCallback");
            showParameter.setCaption(ResManager.loadKDString("识别失败重试列表", "InvoiceCollectPlugin_23", "imc-rim-formplugin"));
            // The retry dialog opens only when at least one retry row was built.
            if (!CollectionUtils.isEmpty(retryArray)) {
                this.getView().showForm(showParameter);
            }

        }
        logger.info("台账发票采集:识别查验结果处理完毕：" + JSONObject.toJSONString(recognitionProgress));
        getPageCache().remove("progress");
        getPageCache().remove("taskUrls");
        String itemKey = getPageCache().get(upload_itemKey);
        if (StringUtils.isNotEmpty(itemKey)) {
            this.getView().setEnable(Boolean.TRUE, itemKey);
        } else {
            this.getView().setEnable(Boolean.TRUE, "btn_upload");
        }
        this.progressBarVisible(Boolean.FALSE, null);

        //发票淘汰弹窗
        String failedInvoiceStr = getPageCache().get("failed_invoice");
        // Rejected invoices gathered by loadFileResult are shown once in their own dialog, then
        // removed from the page cache.
        if (StringUtils.isNotEmpty(failedInvoiceStr)) {
            FormShowParameter failedListForm = new FormShowParameter();
            failedListForm.setFormId("rim_inv_import_fail");
            failedListForm.setCustomParam("invoiceFailedList", failedInvoiceStr);
            failedListForm.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(failedListForm);
            getPageCache().remove("failed_invoice");
        }
        this.refreshToolBarBadgeInfo();
        // 清除销货清单缓存
        String saleListArray = getPageCache().get("saleListArray");
        if (StringUtils.isNotEmpty(saleListArray)) {
            getPageCache().remove("saleListArray");
        }

        // 处理查验失败，判断是否有修改，进行查验处理
        String checkFailArray = getPageCache().get("checkFailArray");
        // Each serial in the fail list is re-verified, and its new errorLevel is written back
        // through updateDataStatus with the type mapped from its code.
        if (StringUtils.isNotEmpty(checkFailArray)) {
            JSONArray invoiceArray = JSON.parseArray(checkFailArray);
            List<String> serialNos = Lists.newArrayList();
            for (int i = 0; i < invoiceArray.size(); i++) {
                serialNos.add(invoiceArray.getJSONObject(i).getString("serialNo"));
            }
            if (serialNos.size() > 0) {
                JSONArray verifyInvoiceArray = VerifyUtil.verifyBySerialNos(getCustomParam(), serialNos, true);
                logger.info("invoiceCollectPlugin verifyInvoiceArray:{}", verifyInvoiceArray);
                for (int i = 0; i < verifyInvoiceArray.size(); i++) {
                    String level = verifyInvoiceArray.getJSONObject(i).getString("errorLevel");
                    String serialNo = verifyInvoiceArray.getJSONObject(i).getString("serialNo");
                    String type = verifyInvoiceArray.getJSONObject(i).getString("invoiceType");
                    Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(type);
                    VerifyUtil.updateDataStatus(level, serialNo,invoiceType, Boolean.TRUE);
                }
            }

        }

    }


    /**
     * Drains one result batch per queued file on each poll. Each file has four page-cache entries:
     * task_<url> holds its batch count, task_handle_<url> the next batch (default 1),
     * task_<url>_<n> the batch itself, and failed_task_<url>_<n> its rejected invoices. For
     * example, with 3 batches, successive polls handle 1, 2 and 3, and the next finds index 4 > 3
     * and drops the file. Files whose batches are not finished are written back as the new
     * taskUrls.
     */
    private void loadFileResult(String taskUrls) {
        logger.info("loadFileResult taskUrls:{}", taskUrls);
        String[] urls = taskUrls.split(",");

        JSONArray invoiceArray = new JSONArray();
        JSONArray retryArray = new JSONArray();
        List<String> watingUrl = new ArrayList(urls.length);

        int size = urls.length;
        for (int i = 0; i < size; i++) {
            String url = urls[i];
            String resultFile = getPageCache().get("exportResult_" + url);
            if (StringUtils.isNotEmpty(resultFile)) {
                // A ready export result for the file is opened once and then removed.
                this.getView().openUrl(resultFile);
                this.getView().getPageCache().remove("exportResult_" + url);
            }
            String fileName = url.substring(url.lastIndexOf('/') + 1, url.length());
            // 按页分批处理文件的识别结果
            String taskResultSize = getPageCache().get("task_" + url);
            if (StringUtils.isNotEmpty(taskResultSize)) {
                int consumeSize = Integer.parseInt(taskResultSize);
                int taskIndex = 1;
                String taskHandleIndex = getPageCache().get("task_handle_" + url);
                if (StringUtils.isNotEmpty(taskHandleIndex)) {
                    taskIndex = Integer.parseInt(taskHandleIndex);
                }
                invoiceArray.clear();
                String taskResult = getPageCache().get("task_" + url + "_" + taskIndex);
                String failedResult = getPageCache().get("failed_task_" + url + "_" + taskIndex);
                logger.info(taskResultSize + "台账发票采集:" + fileName + "第" + taskIndex + "页识别查验处理中:" + taskResult);

                // The index moves forward only when the batch exists, so a batch that is not yet
                // written is retried on the next poll.
                if (StringUtils.isNotEmpty(taskResult)) {
                    invoiceArray = JSON.parseArray(taskResult);
                    logger.info(taskResultSize + "台账发票采集:" + fileName + "第" + taskIndex + "页识别查验结果处理开始：" + invoiceArray);
                    getPageCache().remove("task_" + url + "_" + taskIndex);
                    getPageCache().put("task_handle_" + url, (taskIndex + 1) + "");
                }
                // Rejected invoices accumulate across batches and files under failed_invoice until
                // finishDialog shows them.
                if (StringUtils.isNotEmpty(failedResult)) {
                    JSONArray invoiceFailedResultArray = JSONArray.parseArray(failedResult);
                    String cachedFailedInvoice = getPageCache().get("failed_invoice");
                    if (StringUtils.isNotEmpty(cachedFailedInvoice)) {
                        JSONArray cachedFailedInvoiceArray = JSONArray.parseArray(cachedFailedInvoice);
                        invoiceFailedResultArray.addAll(cachedFailedInvoiceArray);
                    }

                    getPageCache().put("failed_invoice", invoiceFailedResultArray.toJSONString());
                }

                if (!CollectionUtils.isEmpty(invoiceArray)) {
                    retryArray.clear();
                    int invoiceSize =invoiceArray.size();
                    for (int invoiceIndex = 0; invoiceIndex < invoiceSize; invoiceIndex++) {
                        JSONObject invoice = invoiceArray.getJSONObject(invoiceIndex);
                        // An entry carrying isFalse marks a page that failed recognition. A retry
                        // row naming the file and page index is put ahead of the file's earlier
                        // retry rows, under the file name, for finishDialog to use.
                        Object isFalse = invoice.get("isFalse");
                        if (isFalse != null) {
                            String errUrl = invoice.getString("pageUrl");
                            JSONObject retry = new JSONObject();
                            retry.put("fileUrl", errUrl);
                            retry.put("fileName", errUrl.substring(errUrl.lastIndexOf('/') + 1, errUrl.length()));
                            String pageIndex = invoice.getString("pageIndex");
                            StringBuilder description = new StringBuilder();
                            description.append(fileName).append('第').append(pageIndex).append(
                                    ResManager.loadKDString("页识别失败，请重试", "InvoiceCollectPlugin_31", "imc-rim-formplugin"));
                            retry.put("failDescription", description.toString());
                            retryArray.clear();
                            retryArray.add(retry);
                            String retryArrayStr = getPageCache().get(fileName);
                            if (!StringUtils.isEmpty(retryArrayStr)) {
                                JSONArray cacheRetry = JSON.parseArray(retryArrayStr);
                                retryArray.addAll(cacheRetry);
                            }
                            getPageCache().put(fileName, retryArray.toJSONString());
                        } else {
                            // Successful entries get invoiceMessage copied from invoice_info and
                            // are then cached through refreshInvoiceDate.
                            invoice.put("invoiceMessage", invoice.getString("invoice_info"));
                            this.refreshInvoiceDate(invoice);
                        }

                    }
                    this.refreshCardEntry();
                    logger.info(taskResultSize + "台账发票采集:" + fileName + "第" + taskIndex + "页识别查验结果处理完毕:" + invoiceArray);
                }


                // A file is done when it reports 0 batches or its next index is past the count;
                // its counters are removed and the queue is shortened.
                if (consumeSize == 0 || taskIndex > consumeSize) {
                    getPageCache().remove("task_" + url);
                    getPageCache().remove("task_handle_" + url);
                    // 当前文件已处理结束，将第一个剔除
                    if (taskUrls.indexOf(',') != -1) {
                        int sort = taskUrls.indexOf(',') + 1;
                        taskUrls = taskUrls.substring(sort);
                        // 更新缓存
                        getPageCache().put("taskUrls", taskUrls);


                    } else {
                        getPageCache().remove("taskUrls");
                        // 按钮可用
                        this.getView().setEnable(Boolean.TRUE, "btn_upload");
                    }
                } else {
                    // A file that still has batches left stays queued.
                    watingUrl.add(url);
                }
            } else {
                // A file with no batch count yet is still being processed and stays queued.
                watingUrl.add(url);
            }
        }

        // The queue is rewritten from the files still waiting, replacing whatever the loop stored.
        // An empty queue removes taskUrls and re-enables btn_upload, which lets process call
        // finishDialog once progress reaches 100.
        if (watingUrl.isEmpty()) {
            getPageCache().remove("taskUrls");
            // 按钮可用
            this.getView().setEnable(Boolean.TRUE, "btn_upload");
        } else {
            getPageCache().put("taskUrls", String.join(",", watingUrl));
        }


    }

    /**
     * Of all completed operations, only add_voucher is handled.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("add_voucher".equals(operateKey)) {
            this.addVoucher();
        }
    }

    /**
     * Opens the voucher dialog for the cached invoices already stored in rim_invoice. It queries
     * them by the cached serials, passes their rows and the joined serials to the dialog, and
     * stores the serials under vouch_serals, which refeshVouchStatus reads when the dialog closes
     * as collect_vouch_list. An empty cache does nothing, and no stored rows shows an error.
     */
    private void addVoucher() {
        JSONObject cacheJson = InvoiceCollectPluginService.getInvoiceDataCache(this.getView().getPageId());
        if (cacheJson == null || cacheJson.isEmpty()) {
            return;
        }
        Set<String> serialNos = cacheJson.keySet();
        QFilter serialFilter = new QFilter("serial_no", "in", serialNos);
        DynamicObjectCollection invoices = QueryServiceHelper.query("rim_invoice", "id,serial_no,invoice_type,invoice_code,invoice_no,vouch_no,total_amount", serialFilter.toArray());
        if (CollectionUtils.isEmpty(invoices)) {
            this.getView().showErrorNotification(ResManager.loadKDString("没有已入库的数据", "InvoiceCollectPlugin_33", "imc-rim-formplugin"));
            return;
        }
        Map<String, Object> customParams = new HashMap(8);
        List<Map<String, Object>> vouchList = DynamicObjectUtil.dynamicObjectColletction2ListMap(invoices);
        customParams.put("vouch", vouchList);
        // The serials come from the query result rather than the cache, so only stored invoices
        // are sent; the Set removes any duplicates.
        Set<String> serial_nos = (Set)invoices.stream().map((s) -> {
            return s.getString("serial_no");
        }).collect(Collectors.toSet());
        String serials = String.join(",", serial_nos);
        customParams.put("serials", serials);
        getPageCache().put("vouch_serals", serials);
        ViewUtil.openDialog(this, null, customParams, "rim_collect_vouch_list", "collect_vouch_list");

    }
}
