/*
 * Runs a form where scanned or uploaded images are recognised, grouped under business-document
 * covers and then signed for. Recognised items sit in a page-scoped JSON map keyed by serial
 * number. Beside it are a verify cache of check results per role (invoice, cover, attachment) and
 * page-cache keys for the running file index, the current expense number and each expense's
 * highest index. Scans pass through scannerProcess and sortExpenseInvoice, and uploads through
 * process, recountFileIndex and refreshInvoiceDate. Both end in refreshInvoiceGrid, which rebuilds
 * the tree sorted by fileIndex. Edits and deletions renumber the rows after an insertion point,
 * and signing validates the selected covers before saving relations and a log.
 */
package kd.imc.rim.formplugin.collector;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.ItemClickEvent;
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
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.RimPermItemEnum;
import kd.imc.rim.common.expense.domain.ExpenseAttachDTO;
import kd.imc.rim.common.expense.domain.ExpenseCoverDTO;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.domain.ExpenseInvoiceDTO;
import kd.imc.rim.common.expense.service.ExpenseCallBackService;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.invoice.collector.InvoiceCollectPluginService;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.collector.InvoiceCollectTask;
import kd.imc.rim.common.invoice.collector.ScannerService;
import kd.imc.rim.common.invoice.fpzs.ExpenseRelationService;
import kd.imc.rim.common.invoice.query.AttachSaveService;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.invoice.recognition.impl.RecognitionCheckTask;
import kd.imc.rim.common.invoice.recognition.impl.RecognitionProgress;
import kd.imc.rim.common.invoice.recognition.impl.RecognitionProgressError;
import kd.imc.rim.common.invoice.verify.VerifyService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.invoice.verify.dto.VerifyResultDto;
import kd.imc.rim.common.license.LicenseFormPlugin;
import kd.imc.rim.common.service.DialogService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;
import org.apache.commons.collections4.MapUtils;

/** 按单签收 */
public class InvSignByExpensePlugin extends LicenseFormPlugin implements UploadListener, RowClickEventListener {

    private static Log logger = LogFactory.getLog(InvSignByExpensePlugin.class);

    /**
     * Key of the placeholder panel shown while no items are listed; initView makes it visible and
     * every grid rebuild hides it again.
     */
    private static final String initFlex = "flex_init";
    /**
     * Toolbar whose upload and item-click events reach this plugin once registerListener has added
     * the listeners.
     */
    private static final String toolBarLeft = "function_toolbar_left";
    /**
     * Key of the tree entry grid, also used as the entry-entity key in every getModel call. Grid
     * rows and cached items are linked only through the row's serial_no value, so a row whose
     * serial number is missing from the data map is skipped by most loops below.
     */
    private static final String treeEntryEntity = "treeEntryEntity";
    // 发票编辑页面
    private static final String invoiceEditPage = "rim_inv_collect_edit";
    // 成本归集编辑页面,报销单编号单页面
    private static final String expenseEditPage = "rim_expense_edit";
    // 附件信息编辑页
    private static final String attachEditPage = "rim_fpzs_attach_edit";

    /**
     * Key of the custom control hosting the scanner client; afterCreateNewData binds it to this
     * page and afterDoOperation starts scans through it.
     */
    private static final String customScanner = "custom_scanner";

    /**
     * Service objects are created with each plugin instance; invoiceCollectService performs the
     * actual sign call in beginSignInvoice.
     */
    private InvoiceCollectService invoiceCollectService = new InvoiceCollectService();
    private ExpenseService expenseService = new ExpenseService();
    private ExpenseRelationService expenseRelationService = new ExpenseRelationService();
    private InvoiceQueryService invoiceQueryService = new InvoiceQueryService();
    /**
     * 附件保存的业务类
     */
    private AttachSaveService attachSaveService = new AttachSaveService();

    /**
     * Page-cache key of a JSON object mapping an expense number to the highest fileIndex given to
     * any item of that expense. afterScanner, afterReorder and recountFileIndex add one to it for
     * each further invoice or attachment, and the delete and renumber paths remove or restore
     * entries so numbering can resume from the right place.
     */
    private static final String CACHE_EXPENSE_MAX_SEQ_DATA = "collect_expense_max_seq_cache";

    private static final HashMap<String, String> errorLevelColer = new HashMap<>(3);

    /**
     * Page-cache keys for the cover, invoice and attachment counts from the last grid build;
     * showUploadCount reports them after an upload and deleteUploadCountCache clears them before a
     * new upload or scan.
     */
    private static final String UPLOAD_INVOICE_COUNT = "upload_invoice_count";
    private static final String UPLOAD_COVER_COUNT = "upload_cover_count";
    private static final String UPLOAD_ATTACHMENT_COUNT = "upload_attachment_count";

    static {
        errorLevelColer.put("0", "#ff5257");
        errorLevelColer.put("1", "#ff5f1f");
        errorLevelColer.put("2", "#40bd6e");
    }

    @Override
    public void registerListener(EventObject e) {
        // Registration must happen here so upload, item-click and row-click events reach this
        // plugin; the grid is cast to TreeEntryGrid because the row-click listener is added on
        // that type.
        Toolbar functionToolBarLeft = this.getControl(toolBarLeft);
        functionToolBarLeft.addUploadListener(this);
        functionToolBarLeft.addItemClickListener(this);
        TreeEntryGrid grid = (TreeEntryGrid) getView().getControl(treeEntryEntity);
        grid.addRowClickListener(this);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        // 初始化页面
        this.initView();
        // The scanner control is bound to this page id so the scanner's events come back to this
        // form through customEvent.
        CustomControl scannerControl = this.getControl(customScanner);
        ScannerService.init(scannerControl, this.getView().getPageId());
    }

    /**
     * 发票展示区域的状态
     */
    private void initView() {
        // Resets the form to its empty state. Each page-level key used for index assignment is
        // dropped so the next scan or upload starts numbering from the beginning.
        getView().setVisible(Boolean.TRUE, initFlex);
        this.progressBarVisible(Boolean.FALSE, null);
        // 删除报销单列表数据
        getModel().deleteEntryData(treeEntryEntity);
        // 删除发票暂存的数据
        InvoiceCollectPluginService.setInvoiceDataCache(getView().getPageId(), "{}");
        InvoiceCollectPluginService.setInvoiceSeqCache(getView().getPageId(), "{}");
        InvoiceCollectPluginService.setInvoiceVerifyCache(getView().getPageId(), "{}");
        // Without removing these keys a new batch would continue from the old running fileIndex,
        // the old current expense and the old serial-to-index mappings, and would place new items
        // after rows that no longer exist.
        this.getPageCache().remove("fileIndex");
        this.getPageCache().remove("serial_no_index");
        this.getPageCache().remove("collect_expenseNum");
        this.getPageCache().remove(CACHE_EXPENSE_MAX_SEQ_DATA);
        getView().setVisible(Boolean.FALSE, "flex_invoice_list");
    }

    /**
     * 扫描仪模式讲各类文件插入
     *
     * @param invoice
     */
    private void refreshInvoiceData(JSONObject invoice) {
        // Scanner-path counterpart of refreshInvoiceDate: caches one recognised item and patches
        // it with scanner fields, but builds no verify record; sortExpenseInvoice builds those
        // once the whole scan has completed.
        logger.info("扫描仪合规性校验发票之前：" + invoice);
        // The item goes into exactly one list for cacheInvoiceList: an unCheckId wins over a
        // mainId, and an item with neither is cached from the recognition JSON itself.
        List<Long> invoiceIds = new ArrayList<>(8);
        List<Long> uncheckInvoiceIds = new ArrayList<>(8);
        JSONArray showInvoiceArray = new JSONArray();
        String mainId = invoice.getString("mainId");
        String unCheckId = invoice.getString("unCheckId");
        if (StringUtils.isNotEmpty(unCheckId)) {
            uncheckInvoiceIds.add(Long.valueOf(unCheckId));
        } else {
            if (StringUtils.isNotEmpty(mainId)) {
                invoiceIds.add(Long.parseLong(mainId));
            } else {
                // 将发票放到缓存中
                showInvoiceArray.add(invoice);
            }
        }
        // Only items carrying a serial number are passed to cacheInvoiceSeqRelation.
        if (StringUtils.isNotEmpty(invoice.getString("serialNo"))) {
            JSONArray invoiceArray = new JSONArray();
            invoiceArray.add(invoice);
            // 更新流水与发票对照关系缓存
            InvoiceCollectPluginService.cacheInvoiceSeqRelation(invoiceArray);
        }
        InvoiceCollectPluginService.cacheInvoiceList(this.getView().getPageId(), getCustomParam(), invoiceIds, uncheckInvoiceIds, showInvoiceArray,
                Boolean.FALSE, Boolean.TRUE);
        String serialNo = invoice.getString("serialNo");

        logger.info("扫描仪合规性校验发票之后流水号：[{}]", serialNo);
        // The return value of cacheInvoiceList is not used on this path; the data map is reloaded
        // from the page cache so the entry that was just added can be patched.
        JSONObject invoiceJson = InvoiceCollectPluginService.getInvoiceDataCache(this.getView().getPageId());
        // The entry under this serial number is expected to exist after caching; scannerProcess
        // gives every item a non-empty serial number before calling this method.
        JSONObject invoiceTemp = invoiceJson.getJSONObject(serialNo);
        // A recognition error code other than 0000 rewrites the ch_1 marker in invoice_info to
        // ch_2, or appends ch_2 when neither marker is there; for example 'ch_1,' becomes 'ch_2,'
        // and an info without either gets 'ch_2,' added at the end.
        if (StringUtils.isNotEmpty(invoice.getString("errcode")) && !"0000".equals(invoice.getString("errcode"))) {
            String invoice_info = invoiceTemp.getString("invoice_info");
            if (invoice_info.indexOf("ch_1") != -1) {
                invoice_info = invoice_info.replace("ch_1", "ch_2");
            } else if (invoice_info.indexOf("ch_2") == -1) {
                invoice_info = invoice_info + "ch_2,";
            }
            invoiceTemp.put("invoice_info", invoice_info);
            invoiceTemp.put("delete", "2");
        }
        // tempFileIndex holds the scanner's position for this file; sortExpenseInvoice later turns
        // it into a permanent fileIndex, so the cached entry must keep it until then.
        invoiceTemp.put("tempFileIndex", invoice.get("tempFileIndex"));
        invoiceTemp.put("delete", invoice.get("delete"));
        // For other-type invoices the first barcode entry is taken as the expense number; this is
        // what makes the item a cover that groups the items after it.
        if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoice.getLong("invoiceType"))) {
            JSONArray barcodeArray = invoice.getJSONArray("barcode");
            if (!CollectionUtils.isEmpty(barcodeArray)) {
                invoiceTemp.put("barcode", invoice.get("barcode"));
                invoiceTemp.put("kdcloudUrl", invoice.get("kdcloudUrl"));
                String expenseNum = (String) barcodeArray.get(0);
                if (StringUtils.isNotEmpty(expenseNum)) {
                    invoiceTemp.put("expenseNum", expenseNum);
                }
            }
        }
        invoiceTemp.put("fileName", invoice.get("fileName"));
        invoiceJson.put(serialNo, invoiceTemp);
        // 清理重复附件
        clearDoubleAttachment(invoiceJson);
        InvoiceCollectPluginService.setInvoiceDataCache(this.getView().getPageId(), SerializationUtils.toJsonString(invoiceJson));
    }

    /**
     * 刷新发票缓存并生成校验结果
     *
     * @param invoice
     */
    private void refreshInvoiceDate(JSONObject invoice) {
        // Upload and retry path: caches one recognised item, copies its fileIndex and role onto
        // the cached entry, and builds its three-role verify record immediately.
        logger.info("合规性校验发票之前：" + invoice);
        // 已缓存相同单据编号时不再处理
        if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoice.getLong("invoiceType"))) {
            JSONArray barcodeArray = invoice.getJSONArray("barcode");
            if (!CollectionUtils.isEmpty(barcodeArray) && StringUtils.isNotEmpty(barcodeArray.get(0) + "")) {
                String expenseNum;
                JSONObject invoiceSeqCache;
                String cache = this.getPageCache().get("serial_no_index");
                if (StringUtils.isNotEmpty(cache)) {
                    invoiceSeqCache = JSON.parseObject(cache);
                } else {
                    invoiceSeqCache = new JSONObject();
                }
                expenseNum = barcodeArray.get(0) + "";
                Integer index = invoiceSeqCache.getInteger(expenseNum);
                if (index != null && !index.equals(invoice.getInteger("fileIndex"))) {
                    return;
                }
            }
        }

        List<Long> invoiceIds = new ArrayList<>(8);
        List<Long> uncheckInvoiceIds = new ArrayList<>(8);
        JSONArray showInvoiceArray = new JSONArray();
        String mainId = invoice.getString("mainId");
        String unCheckId = invoice.getString("unCheckId");
        if (StringUtils.isNotEmpty(unCheckId)) {
            uncheckInvoiceIds.add(Long.valueOf(unCheckId));
        } else {
            if (StringUtils.isNotEmpty(mainId)) {
                invoiceIds.add(Long.parseLong(mainId));
            } else {
                // 将发票放到缓存中
                showInvoiceArray.add(invoice);
            }
        }
        if (StringUtils.isNotEmpty(invoice.getString("serialNo"))) {
            JSONArray invoiceArray = new JSONArray();
            invoiceArray.add(invoice);
            // 更新流水与发票对照关系缓存
            InvoiceCollectPluginService.cacheInvoiceSeqRelation(invoiceArray);
        }
        // cacheInvoiceList returns the page's data map, from which the freshly cached entry is
        // taken and patched before the map is written back at the end.
        JSONObject invoiceJson = InvoiceCollectPluginService.cacheInvoiceList(this.getView().getPageId(), getCustomParam(), invoiceIds,
                uncheckInvoiceIds, showInvoiceArray, Boolean.FALSE, Boolean.TRUE);
        String serialNo = invoice.getString("serialNo");
        logger.info("合规性校验发票之后流水号：[{}]", serialNo);
        JSONObject invoiceTemp = invoiceJson.getJSONObject(serialNo);

        if (StringUtils.isNotEmpty(invoice.getString("errcode")) && !"0000".equals(invoice.getString("errcode"))) {
            String invoice_info = invoiceTemp.getString("invoice_info");
            if (invoice_info.indexOf("ch_1") != -1) {
                invoice_info = invoice_info.replace("ch_1", "ch_2");
            } else if (invoice_info.indexOf("ch_2") == -1) {
                invoice_info = invoice_info + "ch_2,";
            }
            invoiceTemp.put("invoice_info", invoice_info);
            invoiceTemp.put("delete", "2");
        }
        // 文件索引
        invoiceTemp.put("fileIndex", invoice.get("fileIndex"));
        // 扩展保存图片类型
        invoiceTemp.put("imageType", invoice.get("imageType"));
        invoiceTemp.put("delete", invoice.get("delete"));
        if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoice.getLong("invoiceType"))) {
            JSONArray barcodeArray = invoice.getJSONArray("barcode");
            if (!CollectionUtils.isEmpty(barcodeArray)) {
                invoiceTemp.put("barcode", invoice.get("barcode"));
                invoiceTemp.put("kdcloudUrl", invoice.get("kdcloudUrl"));
                String expenseNum = (String) barcodeArray.get(0);
                if (StringUtils.isNotEmpty(expenseNum)) {
                    invoiceTemp.put("expenseNum", expenseNum);
                }
            }
        }
        invoiceTemp.put("fileName", invoice.get("fileName"));
        // Builds the verify record for this serial number. 'invoice' copies the entry's own check
        // result, while 'cover' and 'attachment' are computed below, so propertyChanged can switch
        // to the matching result when the user changes the image type.
        JSONObject invoiceVerifyJson = InvoiceCollectPluginService.getInvoiceVerifyCache(this.getView().getPageId());
        JSONObject verify = new JSONObject();
        JSONObject invoiceVerify = new JSONObject(4);
        invoiceVerify.put("errorLevel", invoiceTemp.get("errorLevel"));
        invoiceVerify.put("validateMessage", invoiceTemp.get("validateMessage"));
        invoiceVerify.put("verifyResult", invoiceTemp.get("verifyResult"));
        invoiceVerify.put("validateMessage_html", invoiceTemp.get("validateMessage_html"));
        verify.put("invoice", invoiceVerify);
        JSONObject expenseVerify = new JSONObject(4);
        String expenseNum = invoiceTemp.getString("expenseNum");
        // A missing expense number gives a level-0 result, and level 0 is what validateSign treats
        // as blocking; a cover without an expense number therefore cannot be signed until it is
        // edited.
        if (StringUtils.isEmpty(expenseNum)) {
            List<VerifyResultDto> resultList = new ArrayList<>(2);
            VerifyResultDto dto = new VerifyResultDto();
            dto.setName(
                    ResManager
                            .loadKDString(
                                    "业务单据编号缺失，请编辑补全",
                                    "InvSignByExpensePlugin_88", "imc-rim-formplugin",
                                    new Object[0]));
            dto.setConfig("0");
            dto.setMsg(
                    ResManager
                            .loadKDString(
                                    "业务单据编号缺失，请编辑补全",
                                    "InvSignByExpensePlugin_88", "imc-rim-formplugin",
                                    new Object[0]));
            resultList.add(dto);

            expenseVerify.put("errorLevel", "0");
            expenseVerify.put("validateMessage", VerifyService.getResultMsg(resultList));
            expenseVerify.put("verifyResult", resultList);
            expenseVerify.put("validateMessage_html", VerifyService.getResultMsgHtml(resultList));
            // Only an item currently typed as cover takes the cover result as its visible error;
            // for other types it is only kept in the verify record for a later type change.
            if ("cover".equals(invoiceTemp.getString("imageType"))) {
                invoiceTemp.put("errorLevel", "0");
                invoiceTemp.put("validateMessage", expenseVerify.get("validateMessage"));
                invoiceTemp.put("verifyResult", resultList);
                invoiceTemp.put("validateMessage_html", expenseVerify.get("validateMessage_html"));
            }
        } else {
            // Level 3 marks the role as passing; propertyChanged and updateExpenseData remove the
            // messages when they meet it.
            expenseVerify.put("errorLevel", "3");
            if ("cover".equals(invoiceTemp.getString("imageType"))) {
                invoiceTemp.put("errorLevel", "3");
            }
        }
        verify.put("cover", expenseVerify);
        JSONObject attachVerify = new JSONObject(4);
        String fileName = invoiceTemp.getString("fileName");
        // Same pattern for the attachment role, keyed on the file name.
        if (StringUtils.isEmpty(fileName)) {
            List<VerifyResultDto> resultList = new ArrayList<>(2);
            VerifyResultDto dto = new VerifyResultDto();
            dto.setName(
                    ResManager
                            .loadKDString(
                                    "附件名称缺失，请编辑补全",
                                    "InvSignByExpensePlugin_89", "imc-rim-formplugin",
                                    new Object[0]));
            dto.setConfig("0");
            dto.setMsg(
                    ResManager
                            .loadKDString(
                                    "附件名称缺失，请编辑补全",
                                    "InvSignByExpensePlugin_89", "imc-rim-formplugin",
                                    new Object[0]));
            resultList.add(dto);

            attachVerify.put("errorLevel", "0");
            attachVerify.put("validateMessage", VerifyService.getResultMsg(resultList));
            attachVerify.put("verifyResult", resultList);
            attachVerify.put("validateMessage_html", VerifyService.getResultMsgHtml(resultList));
            if ("attachment".equals(invoiceTemp.getString("imageType"))) {
                invoiceTemp.put("errorLevel", "0");
                invoiceTemp.put("validateMessage", attachVerify.get("validateMessage"));
                invoiceTemp.put("verifyResult", resultList);
                invoiceTemp.put("validateMessage_html", attachVerify.get("validateMessage_html"));
            }
        } else {
            attachVerify.put("errorLevel", "3");
            if ("attachment".equals(invoiceTemp.getString("imageType"))) {
                invoiceTemp.put("errorLevel", "3");
            }
        }
        verify.put("attachment", attachVerify);
        // The whole verify map is stored as one JSON string per page, so it is rewritten for every
        // item.
        invoiceVerifyJson.put(serialNo, verify);
        InvoiceCollectPluginService.setInvoiceVerifyCache(this.getView().getPageId(),
                SerializationUtils.toJsonString(invoiceVerifyJson));

        // Stored back under the entry's own serialNo field, which is the key it was read from.
        invoiceJson.put(invoiceTemp.getString("serialNo"), invoiceTemp);
        // 清理重复附件
        clearDoubleAttachment(invoiceJson);
        InvoiceCollectPluginService.setInvoiceDataCache(this.getView().getPageId(), SerializationUtils.toJsonString(invoiceJson));
    }

	/**
	 * 按单据排序
	 * @param operate 操作类型（scanner、delete、update 等）
	 */
	private void sortExpenseInvoice(String operate) {
		// Turns tempFileIndex values into fileIndex values. When a rescan range is set, the rows
		// around it are prepared first. Then every item holding a tempFileIndex is fed in
		// ascending order to afterReorder (rows moved by the range) or afterScanner (new scan
		// results), and its verify record is rebuilt.
		logger.info("扫描仪识别调用方法次数");
		JSONObject invoiceJson = InvoiceCollectPluginService.getInvoiceDataCache(this.getView().getPageId());
		String rescanBeginIndex = this.getPageCache().get("rescan_begin_index");// 重扫开始位置
		String rescanEndIndex = this.getPageCache().get("rescan_end_index");// 重扫结束位置
		// The range is set by the rescan, delete, expense-edit and image-type paths. Without it,
		// only items already holding a tempFileIndex are placed, continuing from the current
		// counters.
		if (StringUtils.isNotEmpty(rescanBeginIndex) && StringUtils.isNotEmpty(rescanEndIndex)) {
			int beginIndex = Integer.parseInt(rescanBeginIndex);
			int endIndex = Integer.parseInt(rescanEndIndex);
			// dealCount is the number of items the scanner run produced; outside a scan it is
			// normally absent, so moved rows are then numbered from 0.
			int imagesNum = ObjectUtils.isEmpty(this.getPageCache().get("dealCount")) ? 0 : Integer.parseInt(this.getPageCache().get("dealCount"));
			int count = 0;
			// A scan renumbers the whole list from zero. All index caches are cleared and the rows
			// are numbered again in grid order, with the new files placed at the insertion point.
			if ("scanner".equals(operate)) {
				InvoiceCollectPluginService.setInvoiceSeqCache(this.getView().getPageId(), "{}");// 初始化流水缓存
				InvoiceCollectPluginService.setInvoiceVerifyCache(this.getView().getPageId(), "{}");// 初始化校验结果缓存
				this.getPageCache().remove("fileIndex");
				this.getPageCache().remove("serial_no_index");
				this.getPageCache().remove("collect_expenseNum");
				this.getPageCache().remove(CACHE_EXPENSE_MAX_SEQ_DATA);
				String scannerSerialNoCache = this.getPageCache().get("scanner_serialNo");
				JSONObject scannerSerialNo = new JSONObject();
				if (StringUtils.isNotEmpty(scannerSerialNoCache)) {
					scannerSerialNo = JSON.parseObject(scannerSerialNoCache);
				}
				logger.info("本次扫描的文件：[{}]", scannerSerialNo);
				int rescanIndex = 0;
				// 先处理补扫切入点前面的文件
				for (int i = 0; i < beginIndex; i++) {
					// Example: rows 0..4, rescan inserted after row 1, two new files at scanner
					// positions 0 and 1. Rows 0 and 1 get tempFileIndex 0 and 1, the new files
					// become 2 and 3, imagesNum becomes 4, and rows 2..4 get 4, 5 and 6.
					DynamicObject dynamicObject = getModel().getEntryEntity(treeEntryEntity).get(i);
					String serialNo = dynamicObject.getString("serial_no");
					String imageType = dynamicObject.getString("image_type");
					String expenseNumber = dynamicObject.getString("expense_num");

					// A row counts as part of this scan when its serial number, or for a cover its
					// expense number, is a key of scanner_serialNo; such rows keep the position
					// the scanner gave them instead of a grid position.
					if (!ObjectUtils.isEmpty(scannerSerialNo.get(serialNo)) || ("cover".equals(imageType) && !ObjectUtils.isEmpty(scannerSerialNo.get(expenseNumber)))) {
						// 本次上传的文件保持原来的顺序
					} else {
						JSONObject invoice = invoiceJson.getJSONObject(serialNo);
						if (ObjectUtils.isEmpty(invoice)) {
							continue;
						}
						invoice.remove("fileIndex");
						logger.info("补扫之后切入点前面文件[{}]的临时索引是：[{}]", StringUtils.isNotEmpty(expenseNumber) ? expenseNumber : dynamicObject.getString("invoice_no"), rescanIndex);
						invoice.put("tempFileIndex", rescanIndex);// 调整临时index
						// reorderFlag sends the item to afterReorder, which classifies it by its
						// stored imageType rather than re-deriving the role from the barcode.
						invoice.put("reorderFlag", "1");
						rescanIndex++;
					}
				}

				// 处理本次扫描的文件
				for (Map.Entry<String, Object> entry : scannerSerialNo.entrySet()) {
					String value = (String) entry.getValue();
					JSONObject invoice = invoiceJson.getJSONObject(value);
					if (ObjectUtils.isEmpty(invoice)) {
						continue;
					}
					invoice.remove("fileIndex");
					int tempFileIndex = invoice.getIntValue("tempFileIndex");
					invoice.put("tempFileIndex", tempFileIndex + rescanIndex);// 调整临时index
					logger.info("补扫文件[{}]的临时索引是：[{}]", value, tempFileIndex + rescanIndex);
				}
				// Scanned items occupy positions rescanIndex onward, so rows after the insertion
				// point start at rescanIndex plus the number of scanned keys.
				imagesNum = rescanIndex + scannerSerialNo.keySet().size();
			}

			JSONObject invoiceSeqCache = new JSONObject();
			// Rows from the insertion point to the end that still lack a tempFileIndex are
			// appended after imagesNum, one higher each. Their old index-cache entries are removed
			// so afterReorder gives them new ones instead of reusing stale values.
			for (int i = beginIndex; i <= endIndex; i++) {
				DynamicObject dynamicObject = getModel().getEntryEntity(treeEntryEntity).get(i);
				String serialNo = dynamicObject.getString("serial_no");
				JSONObject invoice = invoiceJson.getJSONObject(serialNo);
				if (ObjectUtils.isEmpty(invoice)) {
					continue;
				}
				invoice.remove("fileIndex");
				if (ObjectUtils.isEmpty(invoice.get("tempFileIndex"))) {
					invoice.put("tempFileIndex", imagesNum + count);// 调整临时index
					invoice.put("reorderFlag", "1");
					logger.info("补扫之后切入点后面文件的重置临时索引是：[{}]", imagesNum + count);
					count++;// 避免切入点后面文件序号重复
					invoiceJson.put(serialNo, invoice);
					//更新流水缓存、页面缓存、发票缓存
					String cache = this.getPageCache().get("serial_no_index");
					// The serial map is reloaded from the page cache for every row because earlier
					// iterations have already written it back.
					invoiceSeqCache.clear();
					if (StringUtils.isNotEmpty(cache)) {
						invoiceSeqCache = JSON.parseObject(cache);
					}
					String expenseMaxSeqCache = this.getPageCache().get(CACHE_EXPENSE_MAX_SEQ_DATA);
					JSONObject  expenseMaxIndex;
					if (StringUtils.isNotEmpty(expenseMaxSeqCache)) {
						expenseMaxIndex = JSON.parseObject(expenseMaxSeqCache);
					}else{
						expenseMaxIndex = new JSONObject();
					}
					String imageType=invoice.getString("imageType");
					String expenseNumber = invoice.getString("expenseNum");
					logger.info("补扫之后切入点后面文件影像类型：[{}]", imageType);
					// 业务单据封面：删除流水缓存以及最大的流水缓存
					if ( "cover".equals(imageType) && StringUtils.isNotEmpty(expenseNumber)) {
						logger.info("补扫之后切入点后面文件出现的单据号：[{}]", expenseNumber);
						invoiceSeqCache.remove(expenseNumber);
						expenseMaxIndex.remove(expenseNumber);
						this.getPageCache().put(CACHE_EXPENSE_MAX_SEQ_DATA, expenseMaxIndex.toJSONString());
					}
					invoiceSeqCache.remove(serialNo);
					this.getPageCache().put("serial_no_index", invoiceSeqCache.toJSONString());
				}
			}

			// 非扫描操作要对切入点之前文件的信息重新设置
			if (!"scanner".equals(operate)) {
				// For delete the range begins one past the deleted row, so the row before the
				// deletion is beginIndex - 2; other operations begin the range at the changed row,
				// so it is beginIndex - 1. Example: deleting row 3 sets begin 4, and row 2 is
				// used.
				int preRowIndex;
				if ("delete".equals(operate))
					preRowIndex = beginIndex - 2; // 删除影像时取切入点前第二行
				else
					preRowIndex = beginIndex - 1;
				if (preRowIndex >= 0) { //切入点在第一个，不存在切入点前面文件

					DynamicObject preDynamicObject = getModel().getEntryEntity(treeEntryEntity).get(preRowIndex);
					String preSerialNo = preDynamicObject.getString("serial_no");
					JSONObject preInvoice = invoiceJson.getJSONObject(preSerialNo);

					boolean noExpenseNum = true;
					//更新流水缓存、页面缓存、发票缓存
					JSONObject expenseMaxIndex=new JSONObject();
					// Walks back to the nearest cover with an expense number and restores its
					// state. The running fileIndex becomes the cover's index and the current
					// expense becomes its number. That expense's maximum becomes the index of the
					// row just before the insertion point, so moved rows continue from there.
					for (int i = preRowIndex; i >= 0; i--) {
						DynamicObject dynamicObject = getModel().getEntryEntity(treeEntryEntity).get(i);
						String serialNo = dynamicObject.getString("serial_no");
						JSONObject invoice = invoiceJson.getJSONObject(serialNo);
						String imageType = invoice.getString("imageType");
						String expenseNum = invoice.getString("expenseNum");
						if ("cover".equals(imageType) && StringUtils.isNotEmpty(expenseNum)) {
							noExpenseNum = false;
							String fileIndex = invoice.getString("fileIndex");
							this.getPageCache().put("fileIndex", fileIndex);
							this.getPageCache().put("collect_expenseNum", expenseNum);
							String expenseMaxSeqCache = this.getPageCache().get(CACHE_EXPENSE_MAX_SEQ_DATA);
							expenseMaxIndex.clear();
							if (StringUtils.isNotEmpty(expenseMaxSeqCache)) {
								expenseMaxIndex = JSON.parseObject(expenseMaxSeqCache);
							}
							expenseMaxIndex.put(expenseNum,preInvoice.getString("fileIndex"));
							this.getPageCache().put(CACHE_EXPENSE_MAX_SEQ_DATA, expenseMaxIndex.toJSONString());
							break;
						}
					}

					//前面没有业务单据封面时取前一文件的序号
					if (noExpenseNum) {
						// Without a preceding numbered cover, moved rows continue as plain items
						// after the preceding row's index.
						String fileIndex = preInvoice.getString("fileIndex");
						this.getPageCache().put("fileIndex", fileIndex);
						this.getPageCache().remove("collect_expenseNum");
					}
				} else if (preRowIndex < 0) { //删除第一页或插入到第一页默认走
					InvoiceCollectPluginService.setInvoiceSeqCache(this.getView().getPageId(), "{}");// 初始化流水缓存
					// An update keeps the verify cache, which is also not rewritten later in an
					// update sort, so stored check results survive the renumbering.
					if(!"update".equals(operate))
						InvoiceCollectPluginService.setInvoiceVerifyCache(this.getView().getPageId(), "{}");// 初始化校验结果缓存
					this.getPageCache().remove("fileIndex");
					this.getPageCache().remove("serial_no_index");
					this.getPageCache().remove("collect_expenseNum");
					this.getPageCache().remove(CACHE_EXPENSE_MAX_SEQ_DATA);
				}
			}
		}

		//1.将tempFileIndex的索引值和serialNo加入到seqMap集合当中
		Map<Integer, String> seqMap = new HashMap<Integer, String>(invoiceJson.entrySet().size());
		// Only items holding a tempFileIndex take part; items placed earlier keep their fileIndex.
		// Two items with the same tempFileIndex share one key and the later put wins, which is why
		// scannerProcess renumbers mixed-invoice results to distinct positions first.
		for (Map.Entry<String, Object> entry : invoiceJson.entrySet()) {
			JSONObject obj = (JSONObject) entry.getValue();
			// 判断本张影像是否被重扫过，如果被重扫过则tempFileIndex有值
			if (StringUtils.isNotEmpty(obj.getString("tempFileIndex"))) {
				seqMap.put(obj.getInteger("tempFileIndex"), obj.getString("serialNo"));
				logger.info("扫描仪识别单据发票临时序号：[{}]，流水号：[{}]", obj.getInteger("tempFileIndex"), obj.getString("serialNo"));
			}
		}

		// 2.将seqMap中的有效index进行升序排序
		Map<Integer, String> sortMap = seqMap.entrySet().stream().sorted(Map.Entry.comparingByKey())
				.collect(Collectors.toMap(Map.Entry::getKey,
						Map.Entry::getValue,
						(oleValue, newValue) -> oleValue,
						LinkedHashMap::new));
		logger.info("扫描仪识别之后发票的临时排序是[{}]", sortMap);

		// 3.重新排完序需要再对流水号进行计算和更新：封面流水信息重算和更新+发票流水信息重算
		Iterator iter = sortMap.entrySet().iterator();
		// Order matters because each call advances the shared counters (running fileIndex,
		// collect_expenseNum, per-expense maxima), so covers must be met before the invoices that
		// follow them.
		while (iter.hasNext()) {
			Map.Entry<Integer, String> entry = (Map.Entry) iter.next();
			String serialNo = entry.getValue();
			JSONObject invoice = invoiceJson.getJSONObject(serialNo);
			String reorderFlag = invoice.getString("reorderFlag");
			// Example of the numbering: a cover with no running index gets 1 and its invoices get
			// 2 and 3 from the expense maximum. The next cover gets 1 + 500 = 501, because invoice
			// indexes do not move the running counter.
			if (StringUtils.isNotEmpty(reorderFlag))
				afterReorder(serialNo, invoice);
			else
				afterScanner(serialNo, invoice);

			// The verify record is rebuilt for every placed item in the same three-role shape that
			// refreshInvoiceDate produces.
			JSONObject invoiceVerifyJson = InvoiceCollectPluginService.getInvoiceVerifyCache(this.getView().getPageId());
			JSONObject verify = new JSONObject();

			// 发票自检结果
			JSONObject invoiceVerify = new JSONObject(4);
			invoiceVerify.put("errorLevel", invoice.get("errorLevel"));
			invoiceVerify.put("validateMessage", invoice.get("validateMessage"));
			invoiceVerify.put("verifyResult", invoice.get("verifyResult"));
			invoiceVerify.put("validateMessage_html", invoice.get("validateMessage_html"));
			verify.put("invoice", invoiceVerify);

			// 封面自检结果
			JSONObject expenseVerify = new JSONObject(4);
			String expenseNumber = invoice.getString("expenseNum");
			if (StringUtils.isEmpty(expenseNumber)) {
				List<VerifyResultDto> resultList = new ArrayList<>(2);
				VerifyResultDto dto = new VerifyResultDto();
				dto.setName(ResManager.loadKDString("业务单据编号缺失，请编辑补全", "InvSignByExpensePlugin_88", "imc-rim-formplugin", new Object[0]));
				dto.setConfig("0");
				dto.setMsg(ResManager.loadKDString("业务单据编号缺失，请编辑补全", "InvSignByExpensePlugin_88", "imc-rim-formplugin", new Object[0]));
				resultList.add(dto);
				expenseVerify.put("errorLevel", "0");
				expenseVerify.put("validateMessage", VerifyService.getResultMsg(resultList));
				expenseVerify.put("verifyResult", resultList);
				expenseVerify.put("validateMessage_html", VerifyService.getResultMsgHtml(resultList));
				if ("cover".equals(invoice.getString("imageType"))) {
					invoice.put("errorLevel", "0");
					invoice.put("validateMessage", expenseVerify.get("validateMessage"));
					invoice.put("verifyResult", resultList);
					invoice.put("validateMessage_html", expenseVerify.get("validateMessage_html"));
				}
			} else {
				expenseVerify.put("errorLevel", "3");
				if ("cover".equals(invoice.getString("imageType"))) {
					invoice.put("errorLevel", "3");
				}
			}
			verify.put("cover", expenseVerify);

			// 附件自检结果
			JSONObject attachVerify = new JSONObject(4);
			String fileName = invoice.getString("fileName");
			if (StringUtils.isEmpty(fileName)) {
				List<VerifyResultDto> resultList = new ArrayList<>(2);
				VerifyResultDto dto = new VerifyResultDto();
				dto.setName(ResManager.loadKDString("附件名称缺失，请编辑补全", "InvSignByExpensePlugin_89", "imc-rim-formplugin", new Object[0]));
				dto.setConfig("0");
				dto.setMsg(ResManager.loadKDString("附件名称缺失，请编辑补全", "InvSignByExpensePlugin_89", "imc-rim-formplugin", new Object[0]));
				resultList.add(dto);
				attachVerify.put("errorLevel", "0");
				attachVerify.put("validateMessage", VerifyService.getResultMsg(resultList));
				attachVerify.put("verifyResult", resultList);
				attachVerify.put("validateMessage_html", VerifyService.getResultMsgHtml(resultList));
				if ("attachment".equals(invoice.getString("imageType"))) {
					invoice.put("errorLevel", "0");
					invoice.put("validateMessage", attachVerify.get("validateMessage"));
					invoice.put("verifyResult", resultList);
					invoice.put("validateMessage_html", attachVerify.get("validateMessage_html"));
				}
			} else {
				attachVerify.put("errorLevel", "3");
				if ("attachment".equals(invoice.getString("imageType"))) {
					invoice.put("errorLevel", "3");
				}
			}
			verify.put("attachment", attachVerify);

			invoiceVerifyJson.put(invoice.getString("serialNo"), verify);
			// For an update the records are built but not saved, leaving the cached results as
			// they were.
			if (!"update".equals(operate)) {
				InvoiceCollectPluginService.setInvoiceVerifyCache(this.getView().getPageId(), SerializationUtils.toJsonString(invoiceVerifyJson));
			}
			// The flag is removed so a later sort handles the item as an ordinary entry.
			invoice.remove("reorderFlag");
			invoiceJson.put(invoice.getString("serialNo"), invoice);
		}
		// The whole map, including items that took no part in the sort, is written back once at
		// the end.
		clearDoubleAttachment(invoiceJson);
		InvoiceCollectPluginService.setInvoiceDataCache(this.getView().getPageId(), SerializationUtils.toJsonString(invoiceJson));
	}

    private void afterReorder(String serialNo, JSONObject invoice){
        // Gives a fileIndex to a row moved by a rescan, delete, edit or type change, using its
        // stored imageType. It reads and advances the same page-cache state as afterScanner:
        // collect_expenseNum, the running fileIndex, serial_no_index and the per-expense maxima.
        String expenseNum = getPageCache().get("collect_expenseNum");
        logger.info("[{}]重排序单据的流水号是[{}]", expenseNum, serialNo);
        String imageType = invoice.getString("imageType");
        // A cover's lookup key becomes its barcode expense number. A cover already indexed under
        // that number then reuses its old index, and the number becomes the current expense for
        // the rows after it.
        if ("cover".equals(imageType)) {
            JSONArray barcodeArray = invoice.getJSONArray("barcode");
            if (!CollectionUtils.isEmpty(barcodeArray)) {
                //此时已为条形码识别的结果，则优先获取主单单据号
                String expenseNumTemp = (String) barcodeArray.get(0);
                if (StringUtils.isNotEmpty(expenseNumTemp)) {
                    expenseNum = expenseNumTemp;
                    serialNo = expenseNumTemp;
                    logger.info("重排序再一次设置的单据号是：[{}]", expenseNum);
                    getPageCache().put("collect_expenseNum", expenseNum);
                }
            }
        }
        String cache = getPageCache().get("serial_no_index");
        JSONObject invoiceSeqCache;
        if (StringUtils.isNotEmpty(cache)) {
            invoiceSeqCache = JSON.parseObject(cache);
        } else {
            invoiceSeqCache = new JSONObject();
        }
        Integer index = invoiceSeqCache.getInteger(serialNo);
        logger.info("流水号[{}]对应的重排序索引是[{}]", serialNo, index);
        // A known key reuses the cached index. Otherwise, inside an expense, invoices and
        // attachments take the expense maximum + 1, and a cover of an expense with no maximum
        // takes the running fileIndex + 500 (or 1 when there is none). With no current expense,
        // every row takes the running fileIndex + 1.
        if (index != null && StringUtils.isNotEmpty(serialNo)) {
            invoice.put("fileIndex", index);
            invoice.remove("tempFileIndex");
        } else {
            //单据号以及该单据的最大索引缓存
            String expenseMaxSeqCache = getPageCache().get(CACHE_EXPENSE_MAX_SEQ_DATA);
            JSONObject expenseMaxIndex;
            if (StringUtils.isNotEmpty(expenseMaxSeqCache)) {
                expenseMaxIndex = JSON.parseObject(expenseMaxSeqCache);
            } else {
                expenseMaxIndex = new JSONObject();
            }
            logger.info("[{}]单据的重排序索引缓存是[{}]", expenseNum, expenseMaxIndex);
            if(StringUtils.isNotEmpty(expenseNum)){
                String maxIndex = expenseMaxIndex.getString(expenseNum);
                logger.info("[{}]单据的重排序最大索引是[{}]", expenseNum, maxIndex);
                if (StringUtils.isNotEmpty(maxIndex)) {
                    // Example: an expense maximum of 501 gives this attachment 502, and the
                    // maximum becomes 502; the running fileIndex keeps the cover's value.
                    if ("attachment".equals(imageType)) {
                        int attachIndex = Integer.parseInt(maxIndex) + 1;
                        expenseMaxIndex.put(expenseNum, attachIndex);
                        getPageCache().put(CACHE_EXPENSE_MAX_SEQ_DATA, expenseMaxIndex.toJSONString());
                        invoice.put("fileIndex", attachIndex);
                        invoice.remove("tempFileIndex");
                        logger.info("重排序重置索引是[{}]", attachIndex);
                        if (StringUtils.isNotEmpty(serialNo)) {
                            invoiceSeqCache.put(serialNo, attachIndex);
                            getPageCache().put("serial_no_index", invoiceSeqCache.toJSONString());
                        }
                    } else if ("invoice".equals(imageType)) {
                        int invoicesIndex = Integer.parseInt(maxIndex)+1;
                        expenseMaxIndex.put(expenseNum, invoicesIndex);
                        getPageCache().put(CACHE_EXPENSE_MAX_SEQ_DATA, expenseMaxIndex.toJSONString());
                        invoice.put("fileIndex", invoicesIndex);
                        invoice.remove("tempFileIndex");
                        logger.info("重排序重置索引是[{}]", invoicesIndex);
                        if (StringUtils.isNotEmpty(serialNo)) {
                            invoiceSeqCache.put(serialNo, invoicesIndex);
                            getPageCache().put("serial_no_index", invoiceSeqCache.toJSONString());
                        }
                    }
                }
                else{
                    // A cover opens a new block 500 above the running index, which leaves room for
                    // up to 499 items numbered from its maximum before the next block starts.
                    if("cover".equals(imageType)){
                        int expenseIndex = ObjectUtils.isEmpty(getPageCache().get("fileIndex"))? 1:(Integer.parseInt(getPageCache().get("fileIndex"))+500);
                        getPageCache().put("fileIndex",String.valueOf(expenseIndex));
                        expenseMaxIndex.put(expenseNum, expenseIndex);
                        getPageCache().put(CACHE_EXPENSE_MAX_SEQ_DATA, expenseMaxIndex.toJSONString());
                        invoice.put("fileIndex", expenseIndex);
                        invoice.remove("tempFileIndex");
                        logger.info("重排序重置索引是[{}]", expenseIndex);
                        if (StringUtils.isNotEmpty(serialNo)) {
                            invoiceSeqCache.put(serialNo, expenseIndex);
                            getPageCache().put("serial_no_index", invoiceSeqCache.toJSONString());
                        }
                    }
                }
            }
            else {
                // Rows outside any expense advance the running index by one, e.g. 3 becomes 4, and
                // record it under their serial number.
                int beginIndex = ObjectUtils.isEmpty(getPageCache().get("fileIndex"))? 1:(Integer.parseInt(getPageCache().get("fileIndex"))+1);
                getPageCache().put("fileIndex",String.valueOf(beginIndex));
                invoice.put("fileIndex", beginIndex);
                logger.info("重排序重置索引是[{}]", beginIndex);
                if (StringUtils.isNotEmpty(serialNo)) {
                    invoiceSeqCache.put(serialNo, beginIndex);
                    getPageCache().put("serial_no_index", invoiceSeqCache.toJSONString());
                }
                invoice.remove("tempFileIndex");
            }
        }
    }

    /**
     * 识别
     *
     * @param serialNo
     * @param invoice
     */
    private void afterScanner(String serialNo, JSONObject invoice) {
        // Places a newly scanned item. Unlike afterReorder, it detects covers by invoice type and
        // barcode (other-type items with a first barcode), and it sets imageType through
        // setImageType before the index is chosen.
        String expenseNum = getPageCache().get("collect_expenseNum");
        logger.info("[{}]扫描仪识别单据的流水号是[{}]", expenseNum, serialNo);
        // The barcode expense number replaces both the current expense and the lookup key, so
        // rescanning a cover that is already in serial_no_index brings back its former index.
        if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoice.getLong("invoiceType"))) {
            JSONArray barcodeArray = invoice.getJSONArray("barcode");
            if (!CollectionUtils.isEmpty(barcodeArray)) {
                //此时已为条形码识别的结果，则优先获取主单单据号
                String expenseNumTemp = (String) barcodeArray.get(0);
                if (StringUtils.isNotEmpty(expenseNumTemp)) {
                    expenseNum = expenseNumTemp;
                    serialNo = expenseNumTemp;
                    logger.info("扫描仪识别再一次设置的单据号是：[{}]", expenseNum);
                    getPageCache().put("collect_expenseNum", expenseNum);
                }
            }
        }
        String cache = getPageCache().get("serial_no_index");
        JSONObject invoiceSeqCache;
        if (StringUtils.isNotEmpty(cache)) {
            invoiceSeqCache = JSON.parseObject(cache);
        } else {
            invoiceSeqCache = new JSONObject();
        }
        Integer index = invoiceSeqCache.getInteger(serialNo);
        logger.info("流水号[{}]对应的扫描仪识别索引是[{}]", serialNo, index);
        if (index != null && StringUtils.isNotEmpty(serialNo)) {//复排
            invoice.put("fileIndex", index);
            setImageType(invoice);
            invoice.remove("tempFileIndex");
        } else {
            //也可能是增加或者覆盖，都要维护缓存
            //单据号以及该单据的最大索引缓存
            String expenseMaxSeqCache = getPageCache().get(CACHE_EXPENSE_MAX_SEQ_DATA);
            JSONObject expenseMaxIndex;
            if (StringUtils.isNotEmpty(expenseMaxSeqCache)) {
                expenseMaxIndex = JSON.parseObject(expenseMaxSeqCache);
            } else {
                expenseMaxIndex = new JSONObject();
            }
            logger.info("[{}]单据的扫描仪识别索引缓存是[{}]", expenseNum, expenseMaxIndex);
            // Inside an expense with a known maximum, non-other invoices and other-type images
            // without a barcode (attachments) take maximum + 1, and the new maximum and serial
            // mapping are saved.
            if(StringUtils.isNotEmpty(expenseNum)){
                String maxIndex = expenseMaxIndex.getString(expenseNum);
                logger.info("[{}]单据的扫描仪识别最大索引是[{}]", expenseNum, maxIndex);
                setImageType(invoice);
                if (StringUtils.isNotEmpty(maxIndex)) {   //先存在该单据，再判断是否是覆盖还是增加
                    if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoice.getLong("invoiceType"))) {
                        JSONArray barcodeArray = invoice.getJSONArray("barcode");
                        if (CollectionUtils.isEmpty(barcodeArray) || StringUtils.isEmpty(barcodeArray.get(0) + "")) {
                            //如果为附件
                            int attachIndex = Integer.parseInt(maxIndex) + 1;
                            expenseMaxIndex.put(expenseNum, attachIndex);
                            getPageCache().put(CACHE_EXPENSE_MAX_SEQ_DATA, expenseMaxIndex.toJSONString());
                            invoice.put("fileIndex", attachIndex);
                            invoice.remove("tempFileIndex");
                            logger.info("扫描仪识别重置索引是[{}]", attachIndex);
                            if (StringUtils.isNotEmpty(serialNo)) {
                                invoiceSeqCache.put(serialNo, attachIndex);
                                getPageCache().put("serial_no_index", invoiceSeqCache.toJSONString());
                            }
                        }
                    } else {
                        int invoicesIndex = Integer.parseInt(maxIndex) + 1;
                        expenseMaxIndex.put(expenseNum, invoicesIndex);
                        getPageCache().put(CACHE_EXPENSE_MAX_SEQ_DATA, expenseMaxIndex.toJSONString());
                        invoice.put("fileIndex", invoicesIndex);
                        invoice.remove("tempFileIndex");
                        logger.info("扫描仪识别重置索引是[{}]", invoicesIndex);
                        if (StringUtils.isNotEmpty(serialNo)) {
                            invoiceSeqCache.put(serialNo, invoicesIndex);
                            getPageCache().put("serial_no_index", invoiceSeqCache.toJSONString());
                        }
                    }
                }else{
                    // First item of an expense (normally its cover): running fileIndex + 500, or 1
                    // when nothing has been numbered yet. The expense maximum starts at the same
                    // value.
                    int expenseIndex = ObjectUtils.isEmpty(getPageCache().get("fileIndex"))? 1:(Integer.parseInt(getPageCache().get("fileIndex"))+500);
                    getPageCache().put("fileIndex",String.valueOf(expenseIndex));
                    expenseMaxIndex.put(expenseNum, expenseIndex);
                    getPageCache().put(CACHE_EXPENSE_MAX_SEQ_DATA, expenseMaxIndex.toJSONString());
                    invoice.put("fileIndex", expenseIndex);
                    invoice.remove("tempFileIndex");
                    logger.info("扫描仪识别重置索引是[{}]", expenseIndex);
                    if (StringUtils.isNotEmpty(serialNo)) {
                        invoiceSeqCache.put(serialNo, expenseIndex);
                        getPageCache().put("serial_no_index", invoiceSeqCache.toJSONString());
                    }
                }
            }
            //没有单据号
            else{
                // Without a current expense the running index advances by one per item, starting
                // at 1.
                int beginIndex = ObjectUtils.isEmpty(getPageCache().get("fileIndex"))? 1:(Integer.parseInt(getPageCache().get("fileIndex"))+1);
                getPageCache().put("fileIndex",String.valueOf(beginIndex));
                invoice.put("fileIndex", beginIndex);
                logger.info("扫描仪识别重置索引是[{}]", beginIndex);
                if (StringUtils.isNotEmpty(serialNo)) {
                    invoiceSeqCache.put(serialNo, beginIndex);
                    getPageCache().put("serial_no_index", invoiceSeqCache.toJSONString());
                }
                setImageType(invoice);
                invoice.remove("tempFileIndex");
            }
        }
    }

    /**
     * 设置图片类型
     *
     * @param invoice
     */
    private void setImageType(JSONObject invoice) {
        // Other-type invoices without a usable first barcode become attachments. A barcode
        // matching the batch pattern becomes batch; otherwise it becomes cover when it matches the
        // cover pattern, or attachment when it does not. With no cover pattern every barcode
        // counts as a cover. The sales-list type gets an empty role and every other type is an
        // invoice.
        if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoice.getLong("invoiceType"))) {
            JSONArray barcodeArray = invoice.getJSONArray("barcode");
            if (CollectionUtils.isEmpty(barcodeArray) ||StringUtils.isEmpty(barcodeArray.get(0) + "")) {
                invoice.put("imageType", "attachment");
            } else {
                // Patterns are read from configuration on each call; batch is tested first, so a
                // barcode matching both patterns becomes batch.
                Pattern pattern = getBatchPattern();
                boolean isBatch = false;
                if (pattern != null) {
                    if (pattern.matcher(barcodeArray.getString(0)).find()) {
                        isBatch = true;
                        invoice.put("imageType", "batch");
                    }
                }
                if (!isBatch) {
                    Pattern coverpattern = getCoverPattern();
                    if (coverpattern != null) {
                        if (coverpattern.matcher(barcodeArray.getString(0)).find()) {
                            invoice.put("imageType", "cover");
                        } else {
                            invoice.put("imageType", "attachment");
                        }
                    } else {
                        invoice.put("imageType", "cover");
                    }
                }
            }
        } else if (InvoiceCollectPluginService.typeofsalerlist.equals(invoice.getLong("invoiceType"))){
            invoice.put("imageType","");
        }else {
            invoice.put("imageType", "invoice");
        }
    }

    /**
     * 更新发票列表
     * @param operate
     */
    private void refreshInvoiceGrid(String operate){
        // The change flag makes propertyChanged ignore the setValue calls fired while the grid is
        // rebuilt; it is removed once the rebuild is done.
        getPageCache().put("change","1");
        JSONObject invoiceJson = InvoiceCollectPluginService.getInvoiceDataCache(getView().getPageId());
        String cache = getPageCache().get("serial_no_index");
        String expenseMaxSeqCache = getPageCache().get(CACHE_EXPENSE_MAX_SEQ_DATA);
        logger.info("最后顺序缓存：{}",cache);
        logger.info("单据号最大索引缓存：{}",expenseMaxSeqCache);
        if (invoiceJson != null) {
            updateExpenseInvoiceGrid(invoiceJson, operate);
        }
        if(invoiceJson!=null){
            boolean initFlexFlag = false;
            getView().setVisible(initFlexFlag, new String[]{initFlex});
            getView().setVisible(Boolean.TRUE,new String[]{"flex_invoice_list"});
        }
        getPageCache().remove("change");
    }

    /**
     * 更新发票列表信息
     *
     * @param invoiceArray
     */
    public void updateExpenseInvoiceGrid(JSONObject invoiceArray, String operate) {
        // 隐藏flex
        boolean initFlexFlag = false;
        // Rebuilds the whole tree from the data map. Rows are deleted, items are sorted by
        // fileIndex, and each cover or batch opens a parent row under which the following invoices
        // and attachments are inserted.
        getView().setVisible(initFlexFlag, initFlex);

        getModel().deleteEntryData(treeEntryEntity);
        TreeEntryGrid entryGrid = getView().getControl(treeEntryEntity);

        // 1、获取所有索引缓存到map
        Map<Integer, String> seqMap = new HashMap<>(invoiceArray.entrySet().size());
        // Items without a fileIndex are not shown. Two items with the same fileIndex share one
        // key, and only the later one put is kept.
        for (Map.Entry<String, ?> entry : invoiceArray.entrySet()) {
            JSONObject obj = (JSONObject) entry.getValue();
            if (StringUtils.isNotEmpty(obj.getString("fileIndex"))) {
                seqMap.put(obj.getInteger("fileIndex"), obj.getString("serialNo"));
                logger.info("单据发票索引：[{}]，流水号：[{}]", obj.getInteger("fileIndex"), obj.getString("serialNo"));
            }
        }
        // 2、按索引排序，保证列表递增
        Map<Integer, String> sortMap = seqMap.entrySet().stream().sorted(Map.Entry.comparingByKey()).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (oleValue, newValue) -> oleValue, LinkedHashMap::new));
        // hasExpenseNum turns true at the first cover or batch. Items before it become top-level
        // rows, and items after it become children of the latest parent row held in newEntryRow.
        boolean hasExpenseNum = false;
        int newEntryRow = 0;
        // 填充最大索引，识别验证过程关注焦点
        int maxRowIndex = 0;

        int coverCount = 0;
        int invoiceCount = 0;
        int attachnentCount = 0;

        Iterator<Map.Entry<Integer, String>> iter = sortMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Integer, String> entry = iter.next();
            String serialNo = entry.getValue();
            JSONObject invoice = invoiceArray.getJSONObject(serialNo);

            // 按票种调整展示的代码、号码
            Long invoiceType = invoice.getLong("invoiceType");
            // Train and air tickets keep their identifiers in other fields, so those are copied
            // into the code, number and passenger fields the grid shows.
            if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
                invoice.put("invoiceCode", invoice.getString("trainNum"));
                invoice.put("invoiceNo", invoice.getString("printingSequenceNo"));
            } else if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
                invoice.put("invoiceNo", invoice.getString("electronicTicketNum"));
                invoice.put("passengerName", invoice.getString("customerName"));
            } else if (InvoiceCollectPluginService.typeofsalerlist.equals(invoiceType)) {
                invoice.put("imageType", "");
            }
            logger.info("列表发票索引：[{}]，单据号：[{}]，发票号码：[{}]", invoice.getInteger("fileIndex"), invoice.getString("expenseNum"), invoice.getString("invoiceNo"));

            // 设置操作列可操作的按钮名称
            List<String> button = new ArrayList<>(1);
            // 是否是封面或拆分批
            String imageType = invoice.getString("imageType");
            if ("cover".equals(imageType) || "batch".equals(imageType)) {
                // 封面统计
                coverCount++;
                hasExpenseNum = true;
                newEntryRow = getModel().createNewEntryRow(treeEntryEntity);
                getModel().setValue("expense_num", invoice.getString("expenseNum"), newEntryRow);
                getModel().setValue("image_type", imageType, newEntryRow);
                getModel().setValue("serial_no", invoice.getString("serialNo"), newEntryRow);
                getModel().setValue("error_level", invoice.getString("errorLevel"), newEntryRow);
                // hideOperateItems hides the listed button, so an editable cover keeps the edit
                // button and a non-editable one keeps the view button.
                if (expenseRelationService.canEdit(invoice.getString("expenseNum"))) {
                    // 查看
                    button.add("select_view");
                    entryGrid.hideOperateItems("operationcolumnap", newEntryRow, button);
                } else {
                    button.add("select_edit");
                    entryGrid.hideOperateItems("operationcolumnap", newEntryRow, button);
                }
                // maxRowIndex follows the row of the last item in fileIndex order;
                // recognition_check refreshes focus it.
                maxRowIndex = newEntryRow;
            } else if ("invoice".equals(invoice.getString("imageType"))) {
                // 发票总数
                invoiceCount++;
                int insertEntryRow;
                if (hasExpenseNum) {
                    // insertEntryRow with the parent row index makes this row a child of the
                    // current cover or batch.
                    insertEntryRow = getModel().insertEntryRow(treeEntryEntity, newEntryRow);
                } else {
                    insertEntryRow = getModel().createNewEntryRow(treeEntryEntity);
                }
                getModel().setValue("image_type", "invoice", insertEntryRow);
                logger.info("发票信息中的invoice_info是：[{}]", invoice.getString("invoice_info"));
                getModel().setValue("invoice_info", invoice.getString("invoice_info"), insertEntryRow);
                getModel().setValue("invoice_type", InputInvoiceTypeEnum.getInvoiceType(invoiceType).getName(), insertEntryRow);
                getModel().setValue("total_amount", invoice.getString("totalAmount"), insertEntryRow);
                getModel().setValue("total_tax_amount", invoice.getString("totalTaxAmount"), insertEntryRow);
                getModel().setValue("invoice_date", invoice.getString("invoiceDate"), insertEntryRow);
                getModel().setValue("invoice_code", invoice.getString("invoiceCode"), insertEntryRow);
                getModel().setValue("invoice_no", invoice.getString("invoiceNo"), insertEntryRow);
                getModel().setValue("buyer_name", invoice.getString("buyerName"), insertEntryRow);
                getModel().setValue("buyer_tax_no", invoice.getString("buyerTaxNo"), insertEntryRow);
                getModel().setValue("passenger_name", invoice.getString("passengerName"), insertEntryRow);
                getModel().setValue("serial_no", invoice.getString("serialNo"), insertEntryRow);
                getModel().setValue("error_level", invoice.getString("errorLevel"), insertEntryRow);
                // 可编辑的发票隐藏查看按钮，否则隐藏编辑按钮
                if (InvoiceCollectPluginService.canEditInvoice(invoice)) {
                    // 查看
                    button.add("select_view");
                    entryGrid.hideOperateItems("operationcolumnap", insertEntryRow, button);
                } else {
                    button.add("select_edit");
                    entryGrid.hideOperateItems("operationcolumnap", insertEntryRow, button);
                }
                maxRowIndex = insertEntryRow;
            } else {
                // 附件总数
                attachnentCount++;
                int insertEntryRow;
                if (hasExpenseNum) {
                    insertEntryRow = getModel().insertEntryRow(treeEntryEntity, newEntryRow);
                } else {
                    insertEntryRow = getModel().createNewEntryRow(treeEntryEntity);
                }
                getModel().setValue("image_type", "attachment", insertEntryRow);
                getModel().setValue("serial_no", invoice.getString("serialNo"), insertEntryRow);
                getModel().setValue("error_level", invoice.getString("errorLevel"), insertEntryRow);
                // 判断识别的发票是不是销货清单
                if (InvoiceCollectPluginService.typeofsalerlist.equals(invoiceType)) {
                    getModel().setValue("invoice_type", ResManager.loadKDString("销货清单", "InvSignByExpensePlugin_90", "imc-rim-formplugin"), insertEntryRow);
                    getModel().setValue("invoice_code", invoice.getString("invoiceCode"), insertEntryRow);
                    getModel().setValue("invoice_no", invoice.getString("invoiceNo"), insertEntryRow);
                    // The image-type cell of a sales-list row is disabled in this row only.
                    getView().setEnable(Boolean.FALSE, insertEntryRow, "image_type");
                }
                // 查看
                button.add("select_view");
                entryGrid.hideOperateItems("operationcolumnap", insertEntryRow, button);
                maxRowIndex = insertEntryRow;
            }
        }
        // 设置数量到缓存
        getPageCache().put(UPLOAD_COVER_COUNT, String.valueOf(coverCount));
        getPageCache().put(UPLOAD_INVOICE_COUNT, String.valueOf(invoiceCount));
        getPageCache().put(UPLOAD_ATTACHMENT_COUNT, String.valueOf(attachnentCount));

        // 展开节点
        entryGrid.setCollapse(false);

        // After a type change the edited row gets focus back; after recognition the focus moves to
        // the row of the last item, so the newest entry is visible.
        if ("property_changed".equals(operate)) {
            // 保持焦点
            String rowIndex = getPageCache().get("focusRowIndex");
            if (StringUtils.isNotEmpty(rowIndex)) {
                entryGrid.focusCell(Integer.parseInt(rowIndex), "image_type");
                getPageCache().remove("focusRowIndex");
            }
        } else if ("recognition_check".equals(operate)) {
            // 连续编辑时，重置焦点
            logger.info("每次识别查验设置的最大索引是：[{}]", maxRowIndex);
            entryGrid.focusCell(maxRowIndex, "operationcolumnap");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 处理属性值变化
        String flag = this.getPageCache().get("change");
        if (StringUtils.isNotEmpty(flag)) {
            // 调整位置带来的变化不做处理
            return;
        }

        String fieldKey = e.getProperty().getName();
        // 影像类别发生变化，调整发票信息
        int index = getModel().getEntryCurrentRowIndex(treeEntryEntity);
        DynamicObject dynamicObject = getModel().getEntryRowEntity(treeEntryEntity, index);
        // 获取流水号
        String serialNo = dynamicObject.getString("serial_no");
        // 尝试使用流水号
        JSONObject invoiceJson = InvoiceCollectPluginService.getInvoiceDataCache(this.getView().getPageId());
        JSONObject invoice = invoiceJson.getJSONObject(serialNo);
        // Only image_type changes on rows with a serial number are handled, and the cached item
        // for that serial is expected to exist.
        if ("image_type".equals(fieldKey) && StringUtils.isNotEmpty(serialNo)) {
            // 影像类别
            String newImageType = (String) e.getChangeSet()[0].getNewValue();
            String oldImageType = (String) e.getChangeSet()[0].getOldValue();
            // 合规校验结果
            JSONObject verifyJson = InvoiceCollectPluginService.getInvoiceVerifyCache(this.getView().getPageId());
            JSONObject verify = verifyJson.getJSONObject(serialNo);
            logger.info("合规性校验信息缓存：{}", verify);
            // Switches the visible check result to the record stored for the new role, and a
            // level-3 (passing) role clears the messages. Example: turning an attachment without a
            // file name into an invoice replaces the attachment error with the invoice's own
            // result.
            if (verify != null) {
                JSONObject newVerify = verify.getJSONObject(newImageType);
                if (newVerify != null) {
                    String errorLevel = newVerify.getString("errorLevel");
                    if (!"3".equals(errorLevel)) {
                        invoice.put("errorLevel", newVerify.get("errorLevel"));
                        invoice.put("validateMessage", newVerify.get("validateMessage"));
                        invoice.put("verifyResult", newVerify.get("verifyResult"));
                        invoice.put("validateMessage_html", newVerify.get("validateMessage_html"));
                    } else {
                        invoice.put("errorLevel", "3");
                        invoice.remove("validateMessage");
                        invoice.remove("verifyResult");
                        invoice.remove("validateMessage_html");
                    }
                }
            }
            invoice.put("imageType", newImageType);
            if ("invoice".equals(newImageType) && "attachment".equals(oldImageType) && InvoiceCollectPluginService.typeofsalerlist.equals(invoice.getLong("invoiceType"))) {
                // 从附件类型变成发票类型，设置为其他发票
                invoice.put("invoiceType", InputInvoiceTypeEnum.OTHER_INVOICE.getCode());
            }
            invoiceJson.put(serialNo, invoice);
            // 更新数据到缓存
            InvoiceCollectPluginService.setInvoiceDataCache(this.getView().getPageId(), SerializationUtils.toJsonString(invoiceJson));
            // 保持焦点
            setRowFocus(index);
            // Changing to or from cover alters grouping. The index entries of this row (and of its
            // expense) are dropped, and everything from this row down is renumbered through
            // sortExpenseInvoice('update').
            if ("cover".equals(newImageType) || "cover".equals(oldImageType)) {
                // 触发索引排序
                String cache = this.getPageCache().get("serial_no_index");
                JSONObject invoiceSeqCache;
                if (StringUtils.isNotEmpty(cache)) {
                    invoiceSeqCache = JSON.parseObject(cache);
                } else {
                    invoiceSeqCache = new JSONObject();
                }
                // 获取最大索引缓存
                String expenseMaxSeqCache = this.getPageCache().get(CACHE_EXPENSE_MAX_SEQ_DATA);
                JSONObject expenseMaxIndex;
                if (StringUtils.isNotEmpty(expenseMaxSeqCache)) {
                    expenseMaxIndex = JSON.parseObject(expenseMaxSeqCache);
                } else {
                    expenseMaxIndex = new JSONObject();
                }
                // 删除指定index
                String expenseNumber = invoice.getString("expenseNum");
                if (StringUtils.isNotEmpty(expenseNumber)) {
                    expenseMaxIndex.remove(expenseNumber);
                    invoiceSeqCache.remove(expenseNumber);
                    this.getPageCache().put(CACHE_EXPENSE_MAX_SEQ_DATA, expenseMaxIndex.toJSONString());
                }
                invoiceSeqCache.remove(serialNo);
                this.getPageCache().put("serial_no_index", invoiceSeqCache.toJSONString());
                // Renumbering runs only when the item has an expense number; otherwise the grid is
                // only redrawn.
                if (StringUtils.isNotEmpty(invoice.getString("expenseNum"))) {
                    DynamicObjectCollection collection = getModel().getEntryEntity(treeEntryEntity);
                    int maxRowIndex = collection.size() - 1;
                    int selectRow = index;
                    logger.info("当前行的索引是：[{}]", selectRow);
                    if (selectRow <= maxRowIndex) {
                        this.getPageCache().put("rescan_begin_index", String.valueOf(selectRow));
                        this.getPageCache().put("rescan_end_index", String.valueOf(maxRowIndex));
                        logger.info("切换影像类别起始行索引是：[{}]，终止行索引是：[{}]", selectRow, maxRowIndex);
                    }
                    // 重新排序
                    this.sortExpenseInvoice("update");
                    // The range keys are removed right after the sort so a later sort does not act
                    // on them again.
                    this.getPageCache().remove("rescan_begin_index");
                    this.getPageCache().remove("rescan_end_index");
                }
            }
            // 刷列表
            this.refreshInvoiceGrid("property_changed");
        }
    }

    /**
     * 设置当前行焦点
     *
     * @param index
     */
    private void setRowFocus(int index) {
        // Read by updateExpenseInvoiceGrid, which refocuses this row after a property_changed
        // rebuild and then removes the key.
        this.getPageCache().remove("focusRowIndex");
        this.getPageCache().put("focusRowIndex", index + "");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Clearing first asks for confirmation, and confirmCallBack runs initView only when the
        // user answers Yes.
        if ("clearview".equals(evt.getItemKey())) {
            Map<Integer, String> btnNameMaps = new HashMap<>(2);
            btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消", "InvSignByExpensePlugin_91", "imc-rim-formplugin"));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "InvSignByExpensePlugin_92", "imc-rim-formplugin"));
            getView().showConfirm(ResManager.loadKDString("清空后数据在当前界面无法查看，是否确认清空？", "InvSignByExpensePlugin_93", "imc-rim-formplugin"),
                    "", MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("clearviewCallBack"), btnNameMaps);
        } else if ("del_invoice".equals(evt.getItemKey())) {
            // 清空操作按钮
            operateCustomTable();
        } else if ("delete_invoice".equals(evt.getItemKey())) {
            // 删除操作按钮
            operateCustomTable();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only Yes answers act. clearCallBack deletes the checked rows, and downJsScanner is
        // handed to ScannerService.downJsScanner.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            if ("clearviewCallBack".equals(callBackId)) {
                initView();
            } else if ("clearCallBack".equals(callBackId)) {
                operateCustomTable();
            } else if ("downJsScanner".equals(callBackId)) {
                ScannerService.downJsScanner(this);
            }
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Map<String, Object> callBackData = (Map<String, Object>) closedCallBackEvent.getReturnData();
        // Dispatches on the action id of the form that closed: editCallback from the invoice
        // editor, retryCallback from the recognition retry list, and the expense and attachment
        // editors' form ids.
        if (callBackData != null && "editCallback".equals(closedCallBackEvent.getActionId())) {
            logger.info("修改结果：" + SerializationUtils.toJsonString(callBackData));
            editCallback(callBackData);
        } else if (callBackData != null && "retryCallback".equals(closedCallBackEvent.getActionId())) {
            // Items that succeeded on retry enter the upload path through refreshInvoiceDate,
            // without passing through recountFileIndex first, and the grid is rebuilt once after
            // all of them.
            JSONArray successData = JSONArray.parseArray(callBackData.get("successData").toString());
            logger.info("台账发票采集重试处理完毕:" + successData);
            if (successData.size() > 0) {
                int invoiceSize = successData.size();
                for (int invoiceIndex = 0; invoiceIndex < invoiceSize; invoiceIndex++) {
                    JSONObject invoice = successData.getJSONObject(invoiceIndex);
                    refreshInvoiceDate(invoice);
                }
                // 重新处理识别查验
                this.refreshInvoiceGrid("recognition_check");
            }
        } else if (callBackData != null && "rim_expense_edit".equals(closedCallBackEvent.getActionId())) {
            this.updateExpenseData(callBackData);
        } else if (callBackData != null && "rim_fpzs_attach_edit".equals(closedCallBackEvent.getActionId())) {
            this.updateAttachData(callBackData);
        }
    }

    private void updateExpenseData(Map<String, Object> returnData) {
        // Applies the expense editor's result to a cover. It rewrites the cover check, stores the
        // expense number as the single barcode entry and as expenseNum, and renumbers from the
        // current row down when a number is present.
        JSONObject dataJson = InvoiceCollectPluginService.getInvoiceDataCache(getView().getPageId());
        if (dataJson == null) {
            return;
        }
        String serialNo = MapUtils.getString(returnData, "serialNo");
        JSONObject invoice = dataJson.getJSONObject(serialNo);
        // 业务单据编号，如果删除了则需要提示错误
        JSONObject verifyJson = InvoiceCollectPluginService.getInvoiceVerifyCache(getView().getPageId());
        JSONObject verify = verifyJson.getJSONObject(serialNo);
        if (verify != null) {
            JSONObject coverVerify = verify.getJSONObject("cover");
            if (coverVerify != null) {
                // An emptied expense number makes the cover role level 0 (blocking); a filled one
                // makes it level 3 and removes the messages.
                if (StringUtils.isEmpty(MapUtils.getString(returnData, "expenseNum"))) {
                    List<VerifyResultDto> resultList = new ArrayList(2);
                    VerifyResultDto dto = new VerifyResultDto();
                    dto.setName(ResManager.loadKDString("业务单据编号缺失，请编辑补全", "InvSignByExpensePlugin_88",
                            "imc-rim-formplugin", new Object[0]));
                    dto.setConfig("0");
                    dto.setMsg(ResManager.loadKDString("业务单据编号缺失，请编辑补全", "InvSignByExpensePlugin_88",
                            "imc-rim-formplugin", new Object[0]));
                    resultList.add(dto);

                    coverVerify.put("errorLevel", "0");
                    coverVerify.put("validateMessage", VerifyService.getResultMsg(resultList));
                    coverVerify.put("verifyResult", resultList);
                    coverVerify.put("validateMessage_html", VerifyService.getResultMsgHtml(resultList));

                    if ("cover".equals(invoice.getString("imageType"))) {
                        invoice.put("errorLevel", "0");
                        invoice.put("validateMessage", coverVerify.get("validateMessage"));
                        invoice.put("verifyResult", resultList);
                        invoice.put("validateMessage_html", coverVerify.get("validateMessage_html"));
                    }
                } else {
                    coverVerify.put("errorLevel", "3");
                    coverVerify.remove("validateMessage");
                    coverVerify.remove("verifyResult");
                    coverVerify.remove("validateMessage_html");

                    if ("cover".equals(invoice.getString("imageType"))) {
                        invoice.put("errorLevel", "3");
                        invoice.remove("validateMessage");
                        invoice.remove("verifyResult");
                        invoice.remove("validateMessage_html");
                    }
                }
            }
            verify.put("cover", coverVerify);
            verifyJson.put(serialNo, verify);
            InvoiceCollectPluginService.setInvoiceVerifyCache(getView().getPageId(),
                    SerializationUtils.toJsonString(verifyJson));
        }

        //将业务单据编号添加到条形码
        JSONArray barcodeArray = new JSONArray(1);
        // The barcode is replaced because afterScanner, afterReorder and setImageType read
        // barcode[0] to find the expense number.
        barcodeArray.add(returnData.get("expenseNum"));
        invoice.put("barcode", barcodeArray);

        // 冗余一份expenseNum
        invoice.put("expenseNum", returnData.get("expenseNum"));
        dataJson.put(serialNo, invoice);
        logger.info("编辑后的发票信息是：[{}]", invoice);
        InvoiceCollectPluginService.setInvoiceDataCache(getView().getPageId(),
                SerializationUtils.toJsonString(dataJson));
        int selectRow = getModel().getEntryCurrentRowIndex(treeEntryEntity);
        String expenseNum = (String) returnData.get("expenseNum");
        logger.info("切入点的索引是：[{}]", selectRow);
        // 设置补扫插入点
        if (StringUtils.isNotEmpty(expenseNum)) {
            DynamicObjectCollection collection = getModel().getEntryEntity(treeEntryEntity);
            int maxRowIndex = collection.size() - 1;
            // The range runs from the edited cover to the last row. afterReorder then gives the
            // cover its index under the new number and moves the rows after it.
            if (selectRow <= maxRowIndex) {
                // 表示需要补扫录入
                getPageCache().put("rescan_begin_index", String.valueOf(selectRow));
                getPageCache().put("rescan_end_index", String.valueOf(maxRowIndex));
                logger.info("补扫插入起始rowIndex是：[{}]，终止rowIndex是：[{}]", String.valueOf(selectRow), maxRowIndex);
            }
            sortExpenseInvoice("update");
            getPageCache().remove("rescan_begin_index");
            getPageCache().remove("rescan_end_index");
        }
        refreshInvoiceGrid(null);
    }

    private void updateAttachData(Map<String, Object> returnData) {
        // Mirrors updateExpenseData for attachments. The attachment check depends on attach_name,
        // and name, remark and category are copied onto the cached item with no renumbering.
        JSONObject dataJson = InvoiceCollectPluginService.getInvoiceDataCache(getView().getPageId());
        if (dataJson == null) {
            return;
        }
        String serialNo = MapUtils.getString(returnData, "serialNo");
        JSONObject invoice = dataJson.getJSONObject(serialNo);
        JSONObject verifyJson = InvoiceCollectPluginService.getInvoiceVerifyCache(getView().getPageId());
        JSONObject verify = verifyJson.getJSONObject(serialNo);
        if (verify != null) {
            JSONObject attachVerify = verify.getJSONObject("attachment");
            if (attachVerify != null) {
                // 如果是删除了，那么需要提示附件名称缺失
                if (StringUtils.isEmpty(MapUtils.getString(returnData, "attach_name"))) {
                    List<VerifyResultDto> resultList = new ArrayList(2);
                    VerifyResultDto dto = new VerifyResultDto();
                    dto.setName(ResManager.loadKDString("附件名称缺失，请编辑补全", "InvSignByExpensePlugin_89",
                            "imc-rim-formplugin", new Object[0]));
                    dto.setConfig("0");
                    dto.setMsg(ResManager.loadKDString("附件名称缺失，请编辑补全", "InvSignByExpensePlugin_89",
                            "imc-rim-formplugin", new Object[0]));
                    resultList.add(dto);

                    attachVerify.put("errorLevel", "0");
                    attachVerify.put("validateMessage", VerifyService.getResultMsg(resultList));
                    attachVerify.put("verifyResult", resultList);
                    attachVerify.put("validateMessage_html", VerifyService.getResultMsgHtml(resultList));

                    if ("attachment".equals(invoice.getString("imageType"))) {
                        invoice.put("errorLevel", "0");
                        invoice.put("validateMessage", attachVerify.get("validateMessage"));
                        invoice.put("verifyResult", resultList);
                        invoice.put("validateMessage_html", attachVerify.get("validateMessage_html"));
                    }
                } else {
                    attachVerify.put("errorLevel", "3");
                    attachVerify.remove("validateMessage");
                    attachVerify.remove("verifyResult");
                    attachVerify.remove("validateMessage_html");

                    if ("attachment".equals(invoice.getString("imageType"))) {
                        invoice.put("errorLevel", "3");
                        invoice.remove("validateMessage");
                        invoice.remove("verifyResult");
                        invoice.remove("validateMessage_html");
                    }
                }
            }
            verify.put("attachment", attachVerify);
            verifyJson.put(serialNo, verify);
            InvoiceCollectPluginService.setInvoiceVerifyCache(getView().getPageId(),
                    SerializationUtils.toJsonString(verifyJson));
        }

        // 冗余一份
        invoice.put("fileName", returnData.get("attach_name"));
        invoice.put("attachRemark", returnData.get("attach_remark"));
        invoice.put("attach_category", returnData.get("attach_category"));
        dataJson.put(serialNo, invoice);
        InvoiceCollectPluginService.setInvoiceDataCache(getView().getPageId(),
                SerializationUtils.toJsonString(dataJson));
        refreshInvoiceGrid(null);
    }

    private void editCallback(Map<String, Object> returnData) {
        // Merges the invoice editor's result. The returned invoice replaces the cached one when
        // its serial number is unchanged, and the old entry is dropped when it changed. The item
        // is then recached by id and patched with the fields this form owns.
        JSONObject dataJson = InvoiceCollectPluginService.getInvoiceDataCache(getView().getPageId());
        if (dataJson == null) {
            dataJson = new JSONObject();
        }
        JSONObject invoice = (JSONObject) returnData.get("invoice");
        String oldSerialNo = (String) returnData.get("oldSerialNo");
        String newSerialNo = invoice.getString("serialNo");
        // 新旧发票流水号一致时覆盖缓存，不一致时移除原有的发票缓存
        if (newSerialNo.equals(oldSerialNo)) {
            dataJson.put(newSerialNo, invoice);
        }
        if (!newSerialNo.equals(oldSerialNo)) {
            dataJson.remove(oldSerialNo);
        }
        InvoiceCollectPluginService.setInvoiceDataCache(getView().getPageId(), dataJson.toJSONString());
        if (StringUtils.isNotEmpty(invoice.getString("serialNo"))) {
            JSONArray invoiceArray = new JSONArray();
            invoiceArray.add(invoice);
            InvoiceCollectPluginService.cacheInvoiceSeqRelation(invoiceArray);
        }

        /**
         * 按unCheckId或mainId重新缓存发票
         */
        Long mainId = invoice.getLong("mainId");
        Long unCheckId = invoice.getLong("unCheckId");
        if (unCheckId != null) {
            // Recaching prefers unCheckId over mainId, the same routing refreshInvoiceDate uses
            // for new items.
            InvoiceCollectPluginService.cacheInvoiceList(getView().getPageId(), getCustomParam(), null, Stream.of(unCheckId).collect(Collectors.toList()), null, Boolean.FALSE, Boolean.FALSE);
        } else {
            InvoiceCollectPluginService.cacheInvoiceList(getView().getPageId(), getCustomParam(), Stream.of(mainId).collect(Collectors.toList()), null, null, Boolean.FALSE, Boolean.FALSE);
        }

        //替换原有Invoice
        JSONObject invoiceJson = InvoiceCollectPluginService.getInvoiceDataCache(getView().getPageId());
        // The entry under the new serial number is expected to exist after recaching. Grid
        // position (fileIndex), role and delete flag are copied from the returned invoice so the
        // row stays in place.
        JSONObject invoiceTemp = invoiceJson.getJSONObject(invoice.getString("serialNo"));
        invoiceTemp.put("fileIndex", invoice.get("fileIndex"));
        invoiceTemp.put("imageType", invoice.get("imageType"));
        invoiceTemp.put("delete", invoice.get("delete"));

        // 冗余一份业务单据号
        String expenseNum = invoice.getString("expenseNum");
        if (StringUtils.isNotEmpty(expenseNum)) {
            invoiceTemp.put("expenseNum", expenseNum);
        }

        if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoice.getLong("invoiceType"))) {
            JSONArray barcodeArray = invoice.getJSONArray("barcode");
            if (CollectionUtils.isEmpty(barcodeArray) || StringUtils.isEmpty(barcodeArray.get(0) + "")) {
                //编号为空时保持不变
            } else {
                //其他发票在确定编号后，需要更新条码
                barcodeArray.clear();
                barcodeArray.add(expenseNum);
                // barcodeArray is the returned invoice's own array, cleared and refilled with
                // expenseNum, so this copies a one-element array holding the expense number.
                invoiceTemp.put("barcode", invoice.getJSONArray("barcode"));
                invoiceTemp.put("kdcloudUrl", invoice.get("kdcloudUrl"));
            }
        }

        // 如果是附件，则需要将附件名称和备注更新过来
        String fileName = invoice.getString("fileName");
        if (StringUtils.isNotEmpty(fileName)) {
            invoiceTemp.put("fileName", fileName);
        }

        String attachRemark = invoice.getString("attachRemark");
        if (StringUtils.isNotEmpty(attachRemark)) {
            invoiceTemp.put("attachRemark", attachRemark);
        }
        invoiceJson.put(invoice.getString("serialNo"), invoiceTemp);
        InvoiceCollectPluginService.setInvoiceDataCache(getView().getPageId(),
                SerializationUtils.toJsonString(invoiceJson));
        // A changed serial number moves its verify record and its serial_no_index entry to the new
        // key, so the row keeps its check results and position. Example: old S1 with index 7
        // becomes new S2 with index 7.
        if (!newSerialNo.equals(oldSerialNo)) {
            JSONObject invoiceVerifyJson = InvoiceCollectPluginService.getInvoiceVerifyCache(getView().getPageId());
            JSONObject verify = invoiceVerifyJson.getJSONObject(oldSerialNo);
            if (!ObjectUtils.isEmpty(verify)) {
                JSONObject invoiceVerify = verify.getJSONObject("invoice");
                // The invoice role takes the edited invoice's level, and level 3 means no messages
                // are kept.
                invoiceVerify.put("errorLevel", invoice.get("errorLevel"));
                if ("3".equals(invoiceVerify.getString("errorLevel"))) {
                    invoiceVerify.remove("validateMessage");
                    invoiceVerify.remove("verifyResult");
                    invoiceVerify.remove("validateMessage_html");
                } else {
                    invoiceVerify.put("validateMessage", invoice.get("validateMessage"));
                    invoiceVerify.put("verifyResult", invoice.get("verifyResult"));
                    invoiceVerify.put("validateMessage_html", invoice.get("validateMessage_html"));
                }
                verify.put("invoice", invoiceVerify);
                invoiceVerifyJson.put(newSerialNo, verify);
                invoiceVerifyJson.remove(oldSerialNo);
            }
            // 将流水号序号缓存迁移到新流水号
            String cache = getPageCache().get("serial_no_index");
            JSONObject invoiceSeqCache;
            if (StringUtils.isNotEmpty(cache)) {
                invoiceSeqCache = JSON.parseObject(cache);
            } else {
                invoiceSeqCache = new JSONObject();
            }
            invoiceSeqCache.put(newSerialNo, invoiceSeqCache.get(oldSerialNo));
            invoiceSeqCache.remove(oldSerialNo);
            getPageCache().put("serial_no_index", invoiceSeqCache.toJSONString());
        }
        refreshInvoiceGrid(null);
    }

    private void signInvoiceList(boolean isValidate) {
        // Signs the checked rows in two passes. expenseAndInvoiceMap groups every grid row under
        // the nearest cover above it, and validateInvoice turns the selection into one ExpenseDTO
        // per checked cover. validateSign then checks and signs each DTO, removeSignedRow drops
        // fully signed groups, and a summary is shown.
        TreeEntryGrid entryGrid = getView().getControl(treeEntryEntity);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length < 1) {
            getView().showTipNotification(
                    ResManager.loadKDString("请勾选进行签收", "InvSignByExpensePlugin_94", "imc-rim-formplugin",
                            new Object[0]), 3000);
            return;
        }

        // 发票信息
        JSONObject invoiceJson = InvoiceCollectPluginService.getInvoiceDataCache(getView().getPageId());
        if (invoiceJson == null || invoiceJson.size() < 1) {
            getView().showTipNotification(
                    ResManager.loadKDString("无单据发票可签收", "InvSignByExpensePlugin_95",
                            "imc-rim-formplugin", new Object[0]), 3000);
            return;
        }
        DynamicObjectCollection collection = getModel().getEntryEntity(treeEntryEntity);
        Map<String, List<String>> expenseAndInvoiceMap = new HashMap(2);
        String expenseNumSerialNo = null;
        // Example: rows cover A, inv1, att1, cover B, inv2 give {A: [inv1, att1], B: [inv2]}. Rows
        // above the first cover are left out, and batch rows join the preceding cover's list.
        for (DynamicObject dynamicObject : collection) {
            String serialNo = dynamicObject.getString("serial_no");
            if ("cover".equals(dynamicObject.getString("image_type"))) {
                //单据封面
                expenseNumSerialNo = serialNo;
                List<String> invoiceAndAttach = new ArrayList(2);
                expenseAndInvoiceMap.put(serialNo, invoiceAndAttach);
            } else {
                List<String> invoiceAndAttach = expenseAndInvoiceMap.get(expenseNumSerialNo);
                if (invoiceAndAttach == null) {
                    //尚未出现单据封面则跳过
                    continue;
                } else {
                    invoiceAndAttach.add(serialNo);
                }
            }
        }
        // The linked map keeps DTOs in selection order, which is the order they are signed and
        // counted in.
        Map<String, ExpenseDTO> expenseDTOMap = new LinkedHashMap<>(6);
        Map<String, String> expenseSerialNoMap = new HashMap<>(2);
        boolean hasFault = validateInvoice(selectRows, invoiceJson, expenseAndInvoiceMap, expenseDTOMap,
                expenseSerialNoMap);
        if (hasFault) {
            return;
        }
        // 单据计数器
        int expense_success_cnt = 0;
        // 发票计数器
        int invoice_success_cnt = 0;
        //附件计数器
        int attach_success_cnt = 0;

        int expense_fail_cnt = 0;
        int invoice_fail_cnt = 0;
        int attach_fail_cnt = 0;
        Set<String> failExpenseSerialNoSet = new HashSet(2);
        // validateSign advances this iterator itself, taking exactly one entry per call.
        Iterator<Map.Entry<String, ExpenseDTO>> it = expenseDTOMap.entrySet().iterator();
        while (it.hasNext()) {
            validateSign(invoiceJson, expenseSerialNoMap, failExpenseSerialNoSet, it, isValidate);
        }
        // 删除选中行、签收计数、生成签收提示信息
        removeSignedRow(expenseDTOMap, expenseSerialNoMap, failExpenseSerialNoSet);

        Iterator<Map.Entry<String, ExpenseDTO>> iterator = expenseDTOMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, ExpenseDTO> entry = iterator.next();
            String expenseSerialNo = entry.getKey();
            ExpenseDTO expenseDTO = entry.getValue();
            int invoiceCnt = CollectionUtils.isEmpty(expenseDTO.getInvoiceList()) ?
                    0 : expenseDTO.getInvoiceList().size();
            int attachCnt = CollectionUtils.isEmpty(expenseDTO.getAttachDTOList()) ?
                    0 : expenseDTO.getAttachDTOList().size();
            String expenseNumTemp = expenseSerialNoMap.get(expenseSerialNo);
            // With validation a cover checked without any invoice or attachment counts as a
            // failure; forced signing counts it as a success.
            boolean flag = invoiceCnt == 0 && attachCnt == 0;
            if (!isValidate) {
                flag = false;
            }
            // Tallies use the DTO lists, so a failed cover adds all its checked invoices and
            // attachments to the failure counts.
            if (failExpenseSerialNoSet.contains(expenseSerialNo) || flag) {
                logger.info("签收失败的单据号是：[{}]", expenseNumTemp);
                expense_fail_cnt++;
                invoice_fail_cnt = invoice_fail_cnt + invoiceCnt;
                attach_fail_cnt = attach_fail_cnt + attachCnt;
            } else {
                expense_success_cnt++;
                invoice_success_cnt = invoice_success_cnt + invoiceCnt;
                attach_success_cnt = attach_success_cnt + attachCnt;
            }
        }

        // The six placeholders are filled in order: signed documents, invoices and attachments,
        // then failed documents, invoices and attachments.
        getView().showSuccessNotification(String.format(ResManager.loadKDString(
                "成功签收：共计单据%1$s份，发票%2$s份，附件%3$s份。签收失败：共计单据%4$s份，发票%5$s份，附件%6$s份。签收失败的发票请检查是否正确关联单据封面，或检查“!”上的具体错误提示。",
                "InvSignByExpensePlugin_80", "imc-rim-formplugin", new Object[0]),
                expense_success_cnt, invoice_success_cnt, attach_success_cnt, expense_fail_cnt, invoice_fail_cnt,
                attach_fail_cnt), 30000);

    }

    private void validateSign(JSONObject invoiceJson, Map<String, String> expenseSerialNoMap, Set<String> failExpenseSerialNoSet,
                              Iterator<Map.Entry<String, ExpenseDTO>> it, boolean isValidate) {
        // Checks one cover's group against stored relations and check results, writes any new
        // messages into the data cache, and signs the group unless a check failed with validation
        // on. In forced mode failures are still marked on the items, but failExpenseSerialNoSet is
        // left alone and signing goes ahead.
        Map.Entry<String, ExpenseDTO> entry = it.next();
        String expenseSerialNo = entry.getKey();
        ExpenseDTO expenseDTO = entry.getValue();

        //判断校验是否针对该报销单
        boolean signFlag = true;

        // expenseSerialNoMap maps the cover's serial number to the expense number typed on its
        // row.
        String expenseNumTemp = expenseSerialNoMap.get(expenseSerialNo);
        boolean expenseRelationExitst = true;
        Set<String> extraSerials = Sets.newHashSet();
        String resource = "";
        //单据编号非空的逻辑
        if (StringUtils.isNotEmpty(expenseNumTemp)) {
            QFilter qFilters = new QFilter("expense_num", "=", expenseNumTemp);
            expenseRelationExitst = expenseService.isExitst(qFilters);

            if (expenseRelationExitst) {
                //获取业务单据ID和单据来源
                DynamicObjectCollection expenseCollection = expenseService.findByFilter(
                        "expense_id,resource", qFilters);
                // Resource and expense id come from the first stored expense row; 6 is the
                // resource that validateInvoice gives new DTOs.
                if (!CollectionUtils.isEmpty(expenseCollection)) {
                    resource = expenseCollection.get(0).getString("resource");
                    expenseDTO.setExpenseId(expenseCollection.get(0).getString("expense_id"));
                }

                //查询已经存在的发票流水号
                QFilter expenseRelationFilters = new QFilter("expense_num", "=", expenseNumTemp);
                DynamicObjectCollection expenseRelation = expenseRelationService.findByFilter(
                        "serial_no", expenseRelationFilters);
                List<String> serialNos = expenseRelation.stream().map(c -> c.getString("serial_no")).collect(Collectors.toList());

                //存在关系数据时逐张核对
                if (!CollectionUtils.isEmpty(serialNos)) {
                    for (ExpenseInvoiceDTO expenseInvoiceDTO : expenseDTO.getInvoiceList()) {
                        String serialNo = expenseInvoiceDTO.getSerialNo();
                        JSONObject invoice = invoiceJson.getJSONObject(serialNo);

                        //验证前端的发票流水号和数据层面的是否一致
                        if (!serialNos.contains(serialNo) && !"6".equals(resource)) {
                            signFlag = false;
                            if (isValidate) {
                                failExpenseSerialNoSet.add(expenseSerialNo);
                            }
                            extraSerials.add(serialNo);
                            addVerifyMsg(invoiceJson, serialNo, invoice, ResManager.loadKDString("多扫或错扫", "InvSignByExpensePlugin_96", "imc-rim-formplugin"), ResManager.loadKDString("该单据前端业务人员没有采集该发票，不能做签收操作，请检查是否多扫或错扫", "InvSignByExpensePlugin_97", "imc-rim-formplugin"));
                            continue;
                        } else {
                            clearVerifyMsg(invoiceJson, serialNo, invoice, ResManager.loadKDString("多扫或错扫", "InvSignByExpensePlugin_96", "imc-rim-formplugin"));
                        }
                    }

                    //是否缺少纸质发票的判断
                    if (signFlag && !"6".equals(resource)) {
                        // Example: the relation lists S1, S2 and S3, and S2 is a paper type.
                        // Checking only S1 and S3 fails because S2 is missing, and every checked
                        // invoice is marked.
                        QFilter qFilter = new QFilter("serial_no", "in", serialNos);
                        qFilter.and("invoice_type", "in", InputInvoiceTypeEnum.getPaperTypes());
                        DynamicObjectCollection paperInvoices = QueryServiceHelper.query("rim_invoice", "serial_no", qFilter.toArray());
                        List<String> paperSerialNos = paperInvoices.stream().map(s -> s.getString("serial_no")).collect(Collectors.toList());
                        //本次签收的发票数据
                        List<String> signSerialNos = expenseDTO.getInvoiceList().stream().map(ExpenseInvoiceDTO::getSerialNo).collect(Collectors.toList());
                        if (!CollectionUtils.isEmpty(paperSerialNos) && !signSerialNos.containsAll(paperSerialNos)) {
                            for (ExpenseInvoiceDTO expenseInvoiceDTO : expenseDTO.getInvoiceList()) {
                                String serialNo = expenseInvoiceDTO.getSerialNo();
                                JSONObject invoice = invoiceJson.getJSONObject(serialNo);
                                signFlag = false;
                                if (isValidate) {
                                    failExpenseSerialNoSet.add(expenseSerialNo);
                                }
                                addVerifyMsg(invoiceJson, serialNo, invoice, ResManager.loadKDString("缺少纸质发票", "InvSignByExpensePlugin_98", "imc-rim-formplugin"), ResManager.loadKDString("该单据缺少纸质发票，请检查", "InvSignByExpensePlugin_99", "imc-rim-formplugin"));
                            }
                        } else {
                            for (ExpenseInvoiceDTO expenseInvoiceDTO : expenseDTO.getInvoiceList()) {
                                String serialNo = expenseInvoiceDTO.getSerialNo();
                                JSONObject invoice = invoiceJson.getJSONObject(serialNo);

                                clearVerifyMsg(invoiceJson, serialNo, invoice, ResManager.loadKDString("缺少纸质发票", "InvSignByExpensePlugin_98", "imc-rim-formplugin"));
                            }
                        }
                    } else {
                        for (ExpenseInvoiceDTO expenseInvoiceDTO : expenseDTO.getInvoiceList()) {
                            String serialNo = expenseInvoiceDTO.getSerialNo();
                            JSONObject invoice = invoiceJson.getJSONObject(serialNo);

                            clearVerifyMsg(invoiceJson, serialNo, invoice, ResManager.loadKDString("缺少发票", "InvSignByExpensePlugin_100", "imc-rim-formplugin"));
                        }
                    }
                } else {
                    // A known expense without relation rows is handled as a new one, so the
                    // duplicate-reimbursement check below applies to it.
                    expenseRelationExitst = false;
                }
            }

            //关系表不存在
            if (!expenseRelationExitst || "6".equals(resource)) {
                // For a new expense, or resource 6, an invoice whose first relation with a status
                // other than 1 names a different expense is marked as reimbursed twice; invoices
                // without such a relation pass.
                for (ExpenseInvoiceDTO expenseInvoiceDTO : expenseDTO.getInvoiceList()) {
                    String serialNo = expenseInvoiceDTO.getSerialNo();
                    //判断是否重复报销
                    QFilter expenseRelationFilters = new QFilter("serial_no", "=", serialNo);
                    expenseRelationFilters.and("status", "!=", "1");
                    DynamicObjectCollection expenseRelation = expenseRelationService.findByFilter(
                            "expense_num", expenseRelationFilters);
                    JSONObject invoice = invoiceJson.getJSONObject(serialNo);
                    if (CollectionUtils.isEmpty(expenseRelation)) {
                        continue;
                    } else {
                        if (!expenseNumTemp.equals(expenseRelation.get(0).getString("expense_num"))) {
                            signFlag = false;
                            if (isValidate) {
                                failExpenseSerialNoSet.add(expenseSerialNo);
                            }
                            addVerifyMsg(invoiceJson, serialNo, invoice, ResManager.loadKDString("重复报销", "InvSignByExpensePlugin_101", "imc-rim-formplugin"), ResManager.loadKDString("重复报销", "InvSignByExpensePlugin_101", "imc-rim-formplugin"));
                            continue;
                        } else {
                            clearVerifyMsg(invoiceJson, serialNo, invoice, ResManager.loadKDString("重复报销", "InvSignByExpensePlugin_101", "imc-rim-formplugin"));
                        }
                    }
                }
            }

            //发票校验结果
            for (ExpenseInvoiceDTO expenseInvoiceDTO : expenseDTO.getInvoiceList()) {
                String serialNo = expenseInvoiceDTO.getSerialNo();
                JSONObject invoice = invoiceJson.getJSONObject(serialNo);
                // Any invoice still at level 0, including errors from recognition and earlier
                // checks, blocks the group.
                if ("0".equals(invoice.getString("errorLevel"))) {
                    signFlag = false;
                    if (isValidate) {
                        failExpenseSerialNoSet.add(expenseSerialNo);
                    }
                }
            }
        }

        //附件的校验结果
        for (ExpenseAttachDTO expenseAttachDTO : expenseDTO.getAttachDTOList()) {
            String serialNo = expenseAttachDTO.getSerialNo();
            JSONObject invoice = invoiceJson.getJSONObject(serialNo);
            if ("0".equals(invoice.getString("errorLevel"))) {
                signFlag = false;
                if (isValidate) {
                    failExpenseSerialNoSet.add(expenseSerialNo);
                }
            }
        }

        //单据编号为空
        if (StringUtils.isEmpty(expenseNumTemp)) {
            // A group without an expense number never passes validated signing. signFlag is
            // cleared, but the group joins the failure set only when one of its invoices is at
            // level 0.
            signFlag = false;
            logger.info("单据编号是空");
            for (ExpenseInvoiceDTO expenseInvoiceDTO : expenseDTO.getInvoiceList()) {
                String serialNo = expenseInvoiceDTO.getSerialNo();
                JSONObject invoice = invoiceJson.getJSONObject(serialNo);
                if ("0".equals(invoice.getString("errorLevel")) && isValidate) {
                    failExpenseSerialNoSet.add(expenseSerialNo);
                }
            }
        }

        // Written before the early return so added or cleared messages show on the next grid
        // refresh.
        InvoiceCollectPluginService.setInvoiceDataCache(this.getView().getPageId(), SerializationUtils.toJsonString(invoiceJson));
        //信息核对不通过进行下一条处理
        if (!signFlag && isValidate) {
            return;
        }

        logger.info("签收规则通过：[{}]", expenseNumTemp);

        // With validation, signing only gets this far when no extra invoice was found, so the set
        // is emptied.
        if (isValidate) {
            extraSerials.clear();
        }

        beginSignInvoice(invoiceJson, expenseDTO, expenseRelationExitst, resource, extraSerials, isValidate);
    }

    private void addVerifyMsg(JSONObject invoiceJson, String serialNo, JSONObject invoice, String msgKey, String msgValue) {
        // verifyResult is round-tripped through JSON to get typed DTOs from whatever list form is
        // cached. Appending forces the item to level 0 and regenerates both message forms through
        // VerifyService.
        List<VerifyResultDto> resultList = JSON.parseArray(JSON.toJSONString(invoice.get("verifyResult")), VerifyResultDto.class);
        if (CollectionUtils.isEmpty(resultList)) {
            resultList = new ArrayList<>(2);
        } else {
            String validateMessage = invoice.getString("validateMessage");
            // A cached message already containing the key means the same error was recorded
            // before, so it is not added twice.
            if (StringUtils.isNotEmpty(validateMessage) && validateMessage.indexOf(msgKey) != -1) {
                return;
            }
        }

        VerifyResultDto dto = new VerifyResultDto();
        dto.setName(msgValue);
        dto.setConfig("0");
        dto.setMsg(msgValue);
        resultList.add(dto);
        invoice.put("errorLevel", "0");
        invoice.put("validateMessage", VerifyService.getResultMsg(resultList));
        invoice.put("verifyResult", resultList);
        invoice.put("validateMessage_html", VerifyService.getResultMsgHtml(resultList));
        invoiceJson.put(serialNo, invoice);
    }

    private void clearVerifyMsg(JSONObject invoiceJson, String serialNo, JSONObject invoice, String msgKey) {
        // Removes the first result whose message contains the key, then recomputes the level as
        // the smallest config left, starting from 3. Example: remaining configs 2 and 1 give level
        // 1, and none left gives 3. Nothing is written when no message matched.
        List<VerifyResultDto> verifyList = JSON.parseArray(JSON.toJSONString(invoice.get("verifyResult")), VerifyResultDto.class);

        if (CollectionUtils.isEmpty(verifyList)) {
            return;
        } else {
            boolean haveError = false;
            Iterator<VerifyResultDto> iterator = verifyList.iterator();
            while (iterator.hasNext()) {
                VerifyResultDto dto = iterator.next();
                String msg = dto.getMsg();
                if (StringUtils.isNotEmpty(msg) && msg.indexOf(msgKey) != -1) {
                    haveError = true;
                    iterator.remove();
                    break;
                }
            }
            if (haveError) {
                String level = "3";
                for (VerifyResultDto dto : verifyList) {
                    // Configs are compared as integers, so each must be a numeric string.
                    if (Integer.parseInt(dto.getConfig()) < Integer.parseInt(level)) {
                        level = dto.getConfig();
                    }
                }
                invoice.put("errorLevel", level);
                invoice.put("validateMessage", VerifyService.getResultMsg(verifyList));
                invoice.put("verifyResult", verifyList);
                invoice.put("validateMessage_html", VerifyService.getResultMsgHtml(verifyList));
                invoiceJson.put(serialNo, invoice);
            }
        }
    }

    private void beginSignInvoice(JSONObject invoiceJson, ExpenseDTO expenseDTO, boolean expenseRelationExitst, String resource, Set<String> extraSerials, boolean isValidate) {
        //保存封面和附件
        attachSaveService.save(expenseDTO);
        expenseDTO.setDeleteAttachRelation(true);

        // An existing related expense only has its batch updated (when a batch pattern is
        // configured) and its cover and attachment relations saved. Otherwise the whole expense is
        // saved and each invoice's expense number, status and info are reloaded from the stored
        // invoice.
        if (expenseRelationExitst && !"6".equals(resource)) {
            //更新批次号
            if (getBatchPattern() != null) {
                QFilter filer = new QFilter("expense_id", "=", expenseDTO.getExpenseId());
                if (!StringUtils.isEmpty(resource)) {
                    filer = filer.and(new QFilter("resource", "=", resource));
                }
                // The filter narrows by resource only when one is known.
                DynamicObject[] expenses = BusinessDataServiceHelper.load("rim_expense",
                        "id,batch,expense_id,update_time", filer.toArray());
                if (expenses != null && expenses.length > 0) {
                    for (DynamicObject expense : expenses) {
                        expense.set("batch", expenseDTO.getBatch());
                        expense.set("update_time", new Date());
                    }
                    SaveServiceHelper.save(expenses);
                }
            }

            expenseService.saveCoverAndAttachmentRelation(expenseDTO);
        } else {
            //保存单据数据
            expenseService.save(expenseDTO);

            for (ExpenseInvoiceDTO expenseInvoiceDTO : expenseDTO.getInvoiceList()) {
                QFilter qFilter = new QFilter("tenant_no", "=", TenantUtils.getTenantNo());
                String serialNo = expenseInvoiceDTO.getSerialNo();
                qFilter.and("serial_no", "=", serialNo);
                // queryOne is expected to find the invoice for this tenant and serial number, and
                // its fields replace the cached ones so the grid shows the saved state.
                DynamicObject invoiceMain = invoiceQueryService.queryOne("expense_num, expense_status, invoice_info", qFilter);
                JSONObject invoice = invoiceJson.getJSONObject(serialNo);
                invoice.put("expenseNum", invoiceMain.get("expense_num"));
                invoice.put("expenseStatus", invoiceMain.get("expense_status"));
                invoice.put("invoice_info", invoiceMain.get("invoice_info"));
                invoiceJson.put(serialNo, invoice);
            }
        }

        List<String> serialNosList = new ArrayList<>(2);

        //往缓存中变更发票 “已签收状态” 和 发票那边的删除标识
        for (ExpenseInvoiceDTO expenseInvoiceDTO : expenseDTO.getInvoiceList()) {
            String serialNo = expenseInvoiceDTO.getSerialNo();
            JSONObject invoice = invoiceJson.getJSONObject(serialNo);
            // Items with isStorage 0 are left out of signing. For the rest, or_0 in invoice_info
            // becomes or_1, or or_1 is appended when neither exists; removeSignedRow later looks
            // for or_1. Example: 'or_0,' becomes 'or_1,'.
            if (StringUtils.isNotEmpty(serialNo) && !"0".equals(invoice.getString("isStorage"))) {
                serialNosList.add(serialNo);
                logger.info("刷新签收状态的发票号码：[{},delete:{},list:{}]", invoice.getString("invoiceNo"), invoice.getString("fdelete"), serialNosList);
                String invoice_info = invoice.getString("invoice_info");
                if (invoice_info.indexOf("or_0") != -1) {
                    invoice_info = invoice_info.replace("or_0", "or_1");
                } else if (invoice_info.indexOf("or_1") == -1) {
                    invoice_info += "or_1,";
                }
                invoice.put("invoice_info", invoice_info);
                invoice.put("originalState", "1");
                invoice.put("delete", "1");
                // The delete status of the matching rim_invoice_uncheck record is updated for each
                // serial that is signed.
                VerifyUtil.updateInvoiceDelStatus(serialNo, "rim_invoice_uncheck");
                invoiceJson.put(serialNo, invoice);
            }
        }

        InvoiceCollectPluginService.setInvoiceDataCache(this.getView().getPageId(), SerializationUtils.toJsonString(invoiceJson));

        //调用发票签收服务
        logger.info("循环签收发票的数量是：[{}]", serialNosList.size());

        if (!CollectionUtils.isEmpty(serialNosList)) {
            // The callback batch runs only when signInvoice reports success.
            boolean signResult = invoiceCollectService.signInvoice(serialNosList, "1");
            if (signResult) {
                ExpenseCallBackService.signInvoiceBatch(serialNosList, "1");
            }
        }

        // The log is written whether or not the sign call succeeded.
        saveSignLog(expenseDTO, invoiceJson, isValidate);
    }

    private void saveSignLog(ExpenseDTO expenseDTO, JSONObject invoiceJson, boolean isValidate) {
        // Writes one rim_invsign_log record per signed group, with sign_type 1 for validated and 2
        // for forced signing, and one entry per invoice that lists other expenses already
        // referencing it.
        RequestContext cotext = RequestContext.get();
        DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject("rim_invsign_log");
        // 创建者
        logObj.set("creater", cotext.getCurrUserId());
        // 创建日期
        logObj.set("createdate", new Date());
        // traceId
        logObj.set("traceid", cotext.getTraceId());
        // 单据号
        logObj.set("expense_num", expenseDTO.getExpenseNum());
        // 报销单id
        logObj.set("expense_id", expenseDTO.getExpenseId());
        //批次号
        logObj.set("batch",expenseDTO.getBatch());

        // 签收类型
        if (isValidate) {
            logObj.set("sign_type", "1");
        } else {
            logObj.set("sign_type", "2");
        }

        List<ExpenseInvoiceDTO> invoiceList = expenseDTO.getInvoiceList();
        List<ExpenseAttachDTO> attachList = expenseDTO.getAttachDTOList();
        if (invoiceList != null) {
            // 发票数
            logObj.set("invoice_count", invoiceList.size());
            // 查看发票-报账单绑定关系
            List<String> serialList = new ArrayList<>(invoiceList.size());
            for (ExpenseInvoiceDTO invoiceDto : invoiceList) {
                serialList.add(invoiceDto.getSerialNo());
            }
            QFilter filter = new QFilter("serial_no", "in", serialList);
            DynamicObjectCollection expenseCollect = QueryServiceHelper.query("rim_expense_relation",
                    "serial_no,status,expense_num", filter.toArray());
            Map<String, Set<String>> expenseMap = new HashMap<>(invoiceList.size());
            Map<String, Integer> statusMap = new HashMap<>(invoiceList.size());
            // Relation rows of this same expense are skipped. For the rest, expense numbers are
            // collected per serial and the highest status is kept, starting at 1. Example: S1
            // linked to X with status 2 and Y with status 3 gives exists_num 'X,Y' in set order
            // and status 3.
            for (DynamicObject obj : expenseCollect) {
                String expenseNo = obj.getString("expense_num");
                String serial_no = obj.getString("serial_no");
                if (expenseDTO.getExpenseNum().equals(expenseNo)) {
                    continue;
                }
                Set<String> set = expenseMap.get(serial_no);
                if (set == null) {
                    set = new HashSet<>(4);
                }
                set.add(expenseNo);
                expenseMap.put(serial_no, set);
                Integer status = statusMap.get(serial_no);
                if (status == null) {
                    status = 1;
                }
                Integer currentStats = BigDecimalUtil.transDecimal(obj.getString("status")).intValue();
                if (currentStats > status) {
                    status = currentStats;
                }
                statusMap.put(serial_no, status);
            }

            for (ExpenseInvoiceDTO invoiceDto : invoiceList) {
                DynamicObject item = logObj.getDynamicObjectCollection("invoice_entryentity").addNew();
                JSONObject invoice = invoiceJson.getJSONObject(invoiceDto.getSerialNo());
                // 发票验证信息
                String validateMessage = invoice.getString("validateMessage");
                item.set("serial_no", invoiceDto.getSerialNo()); // 序列号
                item.set("invoice_no", invoice.getString("invoiceNo")); // 发票号码
                item.set("invoice_code", invoice.getString("invoiceCode")); // 发票代码
                if (statusMap.get(invoiceDto.getSerialNo()) != null) {
                    item.set("expense_status", statusMap.get(invoiceDto.getSerialNo())); // 报账单状态
                } else {
                    item.set("expense_status", "1");
                }
                if (expenseMap.get(invoiceDto.getSerialNo()) != null) {
                    Set<String> noSet = expenseMap.get(invoiceDto.getSerialNo());
                    String num = String.join(",", noSet);
                    // Stored texts are cut: the other-expense list to 450 characters here and the
                    // check message to 500 below.
                    if (num.length() > 450) {
                        item.set("exists_num", num.substring(0, 450)); // 已存在的单据编号
                    } else {
                        item.set("exists_num", num); // 已存在的单据编号
                    }
                } else {
                    item.set("expense_status", "1"); // 报账单状态
                }
                if (validateMessage != null && validateMessage.length() > 500) {
                    item.set("verify_msg", validateMessage.substring(0, 500)); // 验证描述
                } else {
                    item.set("verify_msg", validateMessage); // 验证描述
                }
                // Amounts pass through BigDecimalUtil.transDecimal before being stored in the
                // entry.
                item.set("invoice_amount", BigDecimalUtil.transDecimal(invoice.get("invoiceAmount"))); // 发票金额
                item.set("total_tax_amount", BigDecimalUtil.transDecimal(invoice.get("totalTaxAmount"))); // 税额
                item.set("total_amount", BigDecimalUtil.transDecimal(invoice.get("totalAmount"))); // 总金额
                item.set("invoice_type", InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType")));
            }
        }
        if (attachList != null) {
            logObj.set("attach_count", attachList.size());
        }

        SaveServiceHelper.save(new DynamicObject[] { logObj });
    }

    /**
     * 简单验证
     *
     * @param selectRows
     *            选择行
     * @param invoiceJson
     *            发票数据
     */
    private boolean validateInvoice(int[] selectRows, JSONObject invoiceJson,
                                    Map<String, List<String>> expenseAndInvoiceMap, Map<String, ExpenseDTO> expenseDTOMap, Map<String, String> expenseSerialNoMap) {
        // Walks the checked rows in the order getSelectRows returns and builds the DTO map. Each
        // cover opens a DTO, later invoices and attachments join the most recent cover, and batch
        // rows set the batch used by the covers after them. Returns true after showing a tip as
        // soon as a rule fails.
        Set<String> expenseNumSet = new HashSet<>(selectRows.length);
        logger.info("validateInvoice:{}", invoiceJson);
        String expenseNum = null;
        Pattern batchPattern = getBatchPattern();
        String batch = null;
        for (int i = 0; i < selectRows.length; i++) {
            int rowIndex = selectRows[i];
            DynamicObject dynamicObject = getModel().getEntryRowEntity(treeEntryEntity, rowIndex);
            if (ObjectUtils.isEmpty(dynamicObject)) {
                continue;
            }
            String serialNo = dynamicObject.getString("serial_no");
            JSONObject invoice = invoiceJson.getJSONObject(serialNo);
            // With a batch pattern configured, a batch row's number must match it; without one,
            // batch rows are ignored.
            if ("batch".equals(dynamicObject.getString("image_type"))) {
                if(batchPattern!=null){
                    String ducExpenseNum = dynamicObject.getString("expense_num");
                    if (batchPattern.matcher(ducExpenseNum).find()) {
                        batch = ducExpenseNum;
                    }else{
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行批次号格式错误","InvSignByExpensePlugin_118", "imc-rim-formplugin"), rowIndex+1), 3000);
                        return true;
                    }
                }
            } else if ("cover".equals(dynamicObject.getString("image_type"))) {

                // 单号重复判断
                String ducExpenseNum = dynamicObject.getString("expense_num");
                // Set.add returns false for a second cover with the same expense number, which
                // stops the whole sign.
                if (!expenseNumSet.add(ducExpenseNum)) {
                    this.getView().showTipNotification(ResManager.loadKDString("单据号不能重复", "InvSignByExpensePlugin_102", "imc-rim-formplugin")
                            , 3000);
                    return true;
                }
                // expenseNum here holds the cover's serial number, which keys expenseDTOMap and
                // expenseAndInvoiceMap; the typed number goes into expenseSerialNoMap.
                expenseNum = serialNo;
                expenseSerialNoMap.put(serialNo, ducExpenseNum);
                ExpenseDTO dto = new ExpenseDTO();
                // New DTOs use the typed number as both expense id and number, resource 6 and
                // status 60, with the current org and user.
                dto.setExpenseId(ducExpenseNum);
                dto.setExpenseNum(ducExpenseNum);
                dto.setResource("6");
                dto.setStatus("60");
                dto.setOrgId(RequestContext.get().getOrgId());
                dto.setBillUser(RequestContext.get().getUserId());
                dto.setInvoiceList(new ArrayList(2));
                dto.setAttachDTOList(new ArrayList(2));
                dto.setRowIndex(rowIndex);
                // When batches are in use, a cover with no preceding batch row takes the batch
                // stored on its existing expense. If none is found, signing stops and reports the
                // 1-based row number.
                if(batchPattern!=null){
                    if(StringUtils.isEmpty(batch)){
                        QFilter filter = new QFilter("expense_id", "=", dto.getExpenseId());
                        DynamicObject obj =  QueryServiceHelper.queryOne("rim_expense", "batch",filter.toArray() );
                        if(obj!=null){
                            batch =obj.getString("batch");
                        }
                    }
                   if(StringUtils.isEmpty(batch)){
                       this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行批次号不能为空","InvSignByExpensePlugin_119", "imc-rim-formplugin"), rowIndex+1), 3000);
                       return true;
                   }
                    dto.setBatch(batch);
                }
                if (!ObjectUtils.isEmpty(invoice)) {
                    ExpenseCoverDTO expenseCoverDTO = new ExpenseCoverDTO();
                    // The cover image URL is the first non-empty one of downloadUrl, attach_url,
                    // snapshotUrl and snapshot_url; a pdf type gives file type 1, anything else 2.
                    String localUrl = invoice.getString("downloadUrl");
                    if (StringUtils.isEmpty(localUrl)) {
                        localUrl = invoice.getString("attach_url");
                    }
                    if (StringUtils.isEmpty(localUrl)) {
                        localUrl = invoice.getString("snapshotUrl");
                    }
                    if (StringUtils.isEmpty(localUrl)) {
                        localUrl = invoice.getString("snapshot_url");
                    }
                    String type = FileUtils.getFileType(localUrl);
                    if ("pdf".equalsIgnoreCase(type)) {
                        expenseCoverDTO.setFileType(1);
                    } else {
                        expenseCoverDTO.setFileType(2);
                    }
                    expenseCoverDTO.setLocalUrl(localUrl);
                    List<ExpenseCoverDTO> coverDTOList = new ArrayList(1);
                    coverDTOList.add(expenseCoverDTO);
                    dto.setCoverDTOList(coverDTOList);
                }
                expenseDTOMap.put(expenseNum, dto);
            } else if ("invoice".equals(dynamicObject.getString("image_type"))) {
                // An invoice checked under a cover must be one of the rows below that cover in the
                // grid. Example: checking cover A and an invoice that sits under an unchecked
                // cover B is rejected, because A's list does not contain it.
                List<String> invoiceAndAttach = expenseAndInvoiceMap.get(expenseNum);
                if (invoiceAndAttach != null) {
                    if (!invoiceAndAttach.contains(serialNo)) {
                        this.getView().showTipNotification(ResManager.loadKDString("该单据前端业务人员没有采集该发票，不能做签收操作，请检查是否多扫或错扫", "InvSignByExpensePlugin_97", "imc-rim-formplugin"), 3000);
                        return true;
                    }
                }
                ExpenseInvoiceDTO expenseInvoiceDTO = new ExpenseInvoiceDTO();
                expenseInvoiceDTO.setSerialNo(serialNo);
                expenseInvoiceDTO.setRowIndex(rowIndex);
                // Invoices checked before any cover have no DTO to join and are left out.
                ExpenseDTO expenseDTO = expenseDTOMap.get(expenseNum);
                if (expenseDTO != null) {
                    expenseDTO.getInvoiceList().add(expenseInvoiceDTO);
                }
            } else {
                List<String> invoiceAndAttach = expenseAndInvoiceMap.get(expenseNum);
                if (invoiceAndAttach != null) {
                    if (!invoiceAndAttach.contains(serialNo)) {
                        this.getView().showTipNotification(ResManager.loadKDString("该单据前端业务人员没有采集该附件，不能做签收操作，请检查是否多扫或错扫", "InvSignByExpensePlugin_103", "imc-rim-formplugin"), 3000);
                        return true;
                    }
                }
                // Attachments use the snapshot URL, attach type 2 and relation type 1, and carry
                // the cached id as attach id.
                ExpenseAttachDTO expenseAttachDTO = new ExpenseAttachDTO();
                expenseAttachDTO.setAttachType("2");
                expenseAttachDTO.setAttachName(invoice.getString("fileName"));
                expenseAttachDTO.setAttachUrl(invoice.getString("snapshotUrl"));
                expenseAttachDTO.setAttachRemark(invoice.getString("attachRemark"));
                expenseAttachDTO.setRelationType("1");
                expenseAttachDTO.setSerialNo(serialNo);
                expenseAttachDTO.setRowIndex(rowIndex);
                expenseAttachDTO.setAttachId(invoice.getString("id"));
                ExpenseDTO expenseDTO = expenseDTOMap.get(expenseNum);
                if (expenseDTO != null) {
                    expenseDTO.getAttachDTOList().add(expenseAttachDTO);
                }
            }
        }

        // At least one cover must be checked, otherwise there is nothing to sign.
        if (StringUtils.isEmpty(expenseNum)) {
            this.getView().showTipNotification(ResManager.loadKDString("签收失败，未勾选发票对应的单据封面", "InvSignByExpensePlugin_104", "imc-rim-formplugin"), 3000);
            return true;
        }
        return false;
    }

    /**
     * 删除已经结案的单据的图片和发票，如果该单据下面的图片和发票没有未成功的，就删
     *
     * @param expenseDTOMap
     *            已经结案的单据和对应的发票
     * @param expenseSerialNoMap
     *            已经结案单据的serial_no
     * @param failExpenseSerialNoSet
     *            失败的已经结案单据的serial_no
     */
    private void removeSignedRow(Map<String, ExpenseDTO> expenseDTOMap, Map<String, String> expenseSerialNoMap,
                                 Set<String> failExpenseSerialNoSet) {
        // Collects the grid rows of each group that signed completely and deletes them together
        // through batchDeleteRow. Groups that failed, have no expense number or have no items stay
        // in the grid.
        List<Integer> rowIndexs = new ArrayList<>(2); // 需要移除的索引
        JSONObject invoiceJson = InvoiceCollectPluginService.getInvoiceDataCache(this.getView().getPageId());
        if (invoiceJson == null) { return; }
        Iterator<Map.Entry<String, ExpenseDTO>> it = expenseDTOMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, ExpenseDTO> entry = it.next();
            String expenseSerialNo = entry.getKey();
            ExpenseDTO expenseDTO = entry.getValue();
            String expenseNumTemp = expenseSerialNoMap.get(expenseSerialNo);
            if (StringUtils.isEmpty(expenseNumTemp)) {
                continue;
            }
            // 如果签收失败则不删除
            if (failExpenseSerialNoSet.contains(expenseSerialNo)) {
                continue;
            }
            boolean expenseModeFlag = CollectionUtils.isEmpty(expenseDTO.getInvoiceList())
                    && CollectionUtils.isEmpty(expenseDTO.getAttachDTOList());
            if (expenseModeFlag) {
                continue;
            }
            // A group counts as signed when every invoice's invoice_info holds or_1, the marker
            // beginSignInvoice writes; a group of attachments only passes this test.
            boolean haveUnSign = false;
            for (ExpenseInvoiceDTO expenseInvoiceDTO : expenseDTO.getInvoiceList()) {
                String serialNo = expenseInvoiceDTO.getSerialNo();
                JSONObject invoice = invoiceJson.getJSONObject(serialNo);
                String invoice_info = invoice.getString("invoice_info");
                if (invoice_info.indexOf("or_1") == -1) {
                    haveUnSign = true;
                    break;
                }
            }
            if (!haveUnSign) {
                rowIndexs.add(expenseDTO.getRowIndex());
                for (ExpenseInvoiceDTO expenseInvoiceDTO : expenseDTO.getInvoiceList()) {
                    rowIndexs.add(expenseInvoiceDTO.getRowIndex());
                }
                for (ExpenseAttachDTO expenseAttachDTO : expenseDTO.getAttachDTOList()) {
                    rowIndexs.add(expenseAttachDTO.getRowIndex());
                }
            }
        }

        logger.info("需要移除的行：{}", rowIndexs);

        int[] selectRows = rowIndexs.stream().mapToInt(Integer::intValue).toArray();
        // With no rows to remove, the grid is still rebuilt so new messages appear.
        if (ArrayUtils.isEmpty(selectRows)) {
            logger.info("没有需要移除的行");
            refreshInvoiceGrid(null);
            return;
        }
        batchDeleteRow(selectRows, invoiceJson);
    }

    private void deleteRow(){

        // Deletes the grid's current row, and returns early when its serial number no longer has a
        // cached item.
        int index = this.getModel().getEntryCurrentRowIndex(treeEntryEntity);

        DynamicObject dynamicObject = this.getModel().getEntryRowEntity(treeEntryEntity, index);

        logger.info("删除的索引是：[{}]，行数据是：[{}]", index, dynamicObject);

        // 删除发票缓存
        JSONObject dataJson = InvoiceCollectPluginService.getInvoiceDataCache(this.getView().getPageId());
        String serialNo = dynamicObject.getString("serial_no");
        JSONObject invoice = dataJson.getJSONObject(serialNo);
        logger.info("删除的发票数据是：[{}]", invoice);
        if(ObjectUtils.isEmpty(invoice)){
            return;
        }
        deleteOperate(index, dataJson, serialNo, invoice);
    }

    private void deleteOperate(int index, JSONObject dataJson, String serialNo, JSONObject invoice) {
        // 清除缓存中的序列号
        String cache = getPageCache().get("serial_no_index");
        JSONObject invoiceSeqCache;
        if(StringUtils.isNotEmpty(cache)){
            invoiceSeqCache = JSON.parseObject(cache);
        }else{
            invoiceSeqCache = new JSONObject();

        }
        // 清除缓存中的已经结案的报销单最后的位置
        String expenseMaxSeqCache = this.getPageCache().get(CACHE_EXPENSE_MAX_SEQ_DATA);
        JSONObject expenseMaxIndex;
        if(StringUtils.isNotEmpty(expenseMaxSeqCache)){
            expenseMaxIndex = JSON.parseObject(expenseMaxSeqCache);
        }else{
            expenseMaxIndex = new JSONObject();

        }
        String expenseNumber = invoice.getString("expenseNum");
        if("cover".equals(invoice.getString("imageType"))){
            if(StringUtils.isNotEmpty(expenseNumber)) {
                expenseMaxIndex.remove(expenseNumber);
                invoiceSeqCache.remove(expenseNumber);
                this.getPageCache().put(CACHE_EXPENSE_MAX_SEQ_DATA, expenseMaxIndex.toJSONString());
            }
        }

        invoiceSeqCache.remove(serialNo);
        getPageCache().put("serial_no_index", invoiceSeqCache.toJSONString());

        DynamicObjectCollection collection = this.getModel().getEntryEntity(treeEntryEntity);
        int maxRowIndex = collection.size() - 1;

        int selectRow = index;
        logger.info("切入点的索引是：[{}]", selectRow);
        // Example: deleting row 2 of rows 0..5 sets the range 3..5; sortExpenseInvoice then
        // restores counters from row 1 (beginIndex - 2) and renumbers rows 3..5.
        if (selectRow < maxRowIndex) {
            // 补扫设置rescan_begin_index为当前index+1

            getPageCache().put("rescan_begin_index", String.valueOf(selectRow+1));
            // 补扫设置rescan_end_index为最大行索引
            getPageCache().put("rescan_end_index", String.valueOf(maxRowIndex));
            logger.info("补扫插入起始rowIndex是：[{}]，终止rowIndex是：[{}]", String.valueOf(selectRow+1), maxRowIndex);
        } else {
            // 删除的是最后一行,前一张扫描前的最大位置还原为前一张发票的位置

            // 如果存在前一行，说明删除当前行后还有至少一行数据
            int preRowIndex = index-1;
            // When the last row is deleted nothing follows it, so the counters are only restored
            // from the nearest preceding cover, or reset entirely when it was the only row.
            if(preRowIndex>= 0){
                DynamicObject preDynamicObject = this.getModel().getEntryEntity(treeEntryEntity).get(preRowIndex);
                String preSerialNo = preDynamicObject.getString("serial_no");
                JSONObject preInvoiceObject = dataJson.getJSONObject(preSerialNo);
                boolean noExpenseNum = true;
                // 从前一行往前遍历，逐个查看是否是单据封面
                for(int i=index-1;i>=0;--i) {
                    DynamicObject invoiceObject = this.getModel().getEntryEntity(treeEntryEntity).get(i);
                    String serial_no = invoiceObject.getString("serial_no");
                    JSONObject preInvoice = dataJson.getJSONObject(serial_no);

                    String imageType = preInvoice.getString("imageType");
                    String expenseNum = preInvoice.getString("expenseNum");
                    // The expense maximum is set to the previous row's index, so the next scan
                    // continues right after it.
                    if("cover".equals(imageType) && StringUtils.isNotEmpty(expenseNum)){
                        noExpenseNum = false;
                        String fileIndex = preInvoice.getString("fileIndex");
                        getPageCache().put("fileIndex", fileIndex);
                        getPageCache().put("collect_expenseNum", expenseNum);
                        expenseMaxIndex.put(expenseNum, preInvoiceObject.getString("fileIndex"));
                        this.getPageCache().put(CACHE_EXPENSE_MAX_SEQ_DATA, expenseMaxIndex.toJSONString());
                        break;
                    }
                }
                // 如果没有单据封面影像，则更新至前一张影像
                if(noExpenseNum){
                    String fileIndex = preInvoiceObject.getString("fileIndex");
                    getPageCache().put("fileIndex", fileIndex);
                    getPageCache().remove("collect_expenseNum");
                }
            } else {
                // 没有数据了，全部清除
                InvoiceCollectPluginService.setInvoiceSeqCache(this.getView().getPageId(), "{}");
                InvoiceCollectPluginService.setInvoiceVerifyCache(this.getView().getPageId(), "{}");
                getPageCache().remove("fileIndex");
                getPageCache().remove("serial_no_index");
                getPageCache().remove("collect_expenseNum");
                getPageCache().remove(CACHE_EXPENSE_MAX_SEQ_DATA);
            }
        }

        // The item leaves the data map before the sort, so its row, still shown in the grid, is
        // skipped there.
        dataJson.remove(serialNo);
        InvoiceCollectPluginService.setInvoiceDataCache(this.getView().getPageId(), dataJson.toJSONString());

        // 删除成功后。排序并合并发票和单据
        sortExpenseInvoice("delete");
        // 清除补扫的起始和结束位置
        getPageCache().remove("rescan_begin_index");
        getPageCache().remove("rescan_end_index");

        // 刷新页面数据
        refreshInvoiceGrid(null);
        // Focus moves to the row above the deleted one.
        if(index>0){
            TreeEntryGrid entryGrid = (TreeEntryGrid)this.getView().getControl(treeEntryEntity);
            entryGrid.focusCell(index - 1, "operationcolumnap");
        }
    }

    /**
     * @description: 人工删除自定义表格中勾选的行
     * @return: void
     */
    private void operateCustomTable() {
        // Deletes the checked rows through batchDeleteRow; needs at least one checked row and an
        // existing data cache.
        TreeEntryGrid treeEntryGrid = getView().getControl(treeEntryEntity);
        int[] selectRows = treeEntryGrid.getSelectRows();
        if (ArrayUtils.isEmpty(selectRows)) {
            this.getView().showTipNotification(ResManager.loadKDString("请勾选进行删除", "InvSignByExpensePlugin_105", "imc-rim-formplugin"), 3000);
            return;
        }
        JSONObject dataJson = InvoiceCollectPluginService.getInvoiceDataCache(this.getView().getPageId());
        if (dataJson == null) {
            return;
        }
        batchDeleteRow(selectRows, dataJson);
    }

    /**
     * 批量删除选中行，并重置后续行的索引
     *
     * @param selectRows 选中的行
     * @param dataJson   发票数据缓存
     */
    private void batchDeleteRow(int[] selectRows, JSONObject dataJson) {
        // Deletes several rows at once. Index entries of every row from the first checked row down
        // are cleared so they can be renumbered. The counters are then either restored from the
        // row above (tail deletion) or a rescan range is set for batchDeleteResetIndex.
        JSONObject invoiceSeqCache;
        String cache = this.getPageCache().get("serial_no_index");
        if (StringUtils.isNotEmpty(cache)) {
            invoiceSeqCache = JSON.parseObject(cache);
        } else {
            invoiceSeqCache = new JSONObject();
        }
        JSONObject expenseMaxIndex;
        String expenseMaxSeqCache = this.getPageCache().get(CACHE_EXPENSE_MAX_SEQ_DATA);
        if (StringUtils.isNotEmpty(expenseMaxSeqCache)) {
            expenseMaxIndex = JSON.parseObject(expenseMaxSeqCache);
        } else {
            expenseMaxIndex = new JSONObject();
        }
        DynamicObjectCollection collection = getModel().getEntryEntity(treeEntryEntity);
        int maxRowIndex = collection.size() - 1;
        // selectRows[0] is taken as the earliest deleted row.
        int firstRowIndex = selectRows[0];
        logger.info("删除的起始索引是：[{}]", firstRowIndex);
        // 当前索引后面所有，因为可能在前面重新改变过索引，所以要以dynamicobject的serial_no为键来取
        for (int i = firstRowIndex; i < collection.size(); i++) {
            DynamicObject dynamicObject = getModel().getEntryRowEntity(treeEntryEntity, i);
            String serialNo = dynamicObject.getString("serial_no");
            JSONObject invoice = dataJson.getJSONObject(serialNo);
            if (ObjectUtils.isEmpty(invoice)) {
                continue;
            }
            String expenseNumber = invoice.getString("expenseNum");
            if ("cover".equals(invoice.getString("imageType")) && StringUtils.isNotEmpty(expenseNumber)) {
                expenseMaxIndex.remove(expenseNumber);
                invoiceSeqCache.remove(expenseNumber);
                this.getPageCache().put(CACHE_EXPENSE_MAX_SEQ_DATA, expenseMaxIndex.toJSONString());
            }
            // 清空当前索引之后所有的缓存
            invoiceSeqCache.remove(serialNo);
            this.getPageCache().put("serial_no_index", invoiceSeqCache.toJSONString());
        }
        // 如果选中的是末尾连续的行
        if (collection.size() - firstRowIndex == selectRows.length) {
            // Example: with 6 rows, checking 3, 4 and 5 is a tail (6 - 3 = 3 rows). Checking 2 and
            // 4 is not (6 - 2 = 4), so rows 3..5 are renumbered and row 4, being deleted, is
            // skipped.
            int preRowIndex = firstRowIndex - 1;
            // 有上一行就尝试找上一行最近合法的业务单据 "serial_no"
            if (preRowIndex >= 0) {
                DynamicObject preDynamicObject = getModel().getEntryEntity(treeEntryEntity).get(preRowIndex);
                String preSerialNo = preDynamicObject.getString("serial_no");
                JSONObject preInvoiceObject = dataJson.getJSONObject(preSerialNo);
                boolean noExpenseNum = true;
                for (int i = preRowIndex; i >= 0; i--) {
                    DynamicObject invoiceObject = getModel().getEntryEntity(treeEntryEntity).get(i);
                    String serial_no = invoiceObject.getString("serial_no");
                    JSONObject preInvoice = dataJson.getJSONObject(serial_no);
                    String imageType = preInvoice.getString("imageType");
                    String expenseNum = preInvoice.getString("expenseNum");
                    if ("cover".equals(imageType) && StringUtils.isNotEmpty(expenseNum)) {
                        // 记住封面的序号
                        noExpenseNum = false;
                        String fileIndex = preInvoice.getString("fileIndex");
                        this.getPageCache().put("fileIndex", fileIndex);
                        this.getPageCache().put("collect_expenseNum", expenseNum);

                        expenseMaxIndex.put(expenseNum, preInvoiceObject.getString("fileIndex"));
                        this.getPageCache().put(CACHE_EXPENSE_MAX_SEQ_DATA, expenseMaxIndex.toJSONString());
                        break;
                    }
                }
                // 往前都没有带业务单据编号的封面，拿preInvoiceObject的序号记住
                if (noExpenseNum) {
                    String fileIndex = preInvoiceObject.getString("fileIndex");
                    this.getPageCache().put("fileIndex", fileIndex);
                    this.getPageCache().remove("collect_expenseNum");
                }
            } else {
                // A tail starting at row 0 removes every row, so all index state and the verify
                // cache are reset.
                InvoiceCollectPluginService.setInvoiceSeqCache(getView().getPageId(), "{}");
                InvoiceCollectPluginService.setInvoiceVerifyCache(getView().getPageId(), "{}");
                this.getPageCache().remove("fileIndex");
                this.getPageCache().remove("serial_no_index");
                this.getPageCache().remove("collect_expenseNum");
                this.getPageCache().remove(CACHE_EXPENSE_MAX_SEQ_DATA);
            }
        } else {
            this.getPageCache().put("rescan_begin_index", String.valueOf(firstRowIndex + 1));
            this.getPageCache().put("rescan_end_index", String.valueOf(maxRowIndex));
            logger.info("重置索引的起始rowIndex是：[{}]，终止rowIndex是：[{}]", String.valueOf(firstRowIndex + 1), maxRowIndex);
        }
        // 再根据选中的删除
        for (int i = 0; i < selectRows.length; i++) {
            int index = selectRows[i];
            DynamicObject dynamicObject = getModel().getEntryRowEntity(treeEntryEntity, index);
            if (dynamicObject != null) {
                String serialNo = dynamicObject.getString("serial_no");
                dataJson.remove(serialNo);
            }
        }
        InvoiceCollectPluginService.setInvoiceDataCache(this.getView().getPageId(), dataJson.toJSONString());
        // The data map is written before batchDeleteResetIndex, which reloads it from the page
        // cache.
        batchDeleteResetIndex();
        getPageCache().remove("rescan_begin_index");
        getPageCache().remove("rescan_end_index");
        refreshInvoiceGrid(null);
        // Focus moves to the row above the first deleted one.
        if (firstRowIndex > 0) {
            TreeEntryGrid entryGrid = this.getView().getControl(treeEntryEntity);
            entryGrid.focusCell(firstRowIndex - 1, "operationcolumnap");
        }
    }

    /**
     * @description: 删除之后重置后面行的索引并重新刷入校验结果
     * @return: void
     */
    private void batchDeleteResetIndex() {
        // Same renumbering as sortExpenseInvoice for non-scan operations. Rows in the range that
        // still exist get consecutive tempFileIndex values and the reorder flag, counters are
        // restored from the row above the first deleted row, and flagged items are placed through
        // afterReorder with rebuilt verify records.
        JSONObject invoiceJson = InvoiceCollectPluginService.getInvoiceDataCache(this.getView().getPageId());

        String rescanBeginIndex = this.getPageCache().get("rescan_begin_index");
        String rescanEndIndex = this.getPageCache().get("rescan_end_index");
        if (StringUtils.isNotEmpty(rescanBeginIndex) && StringUtils.isNotEmpty(rescanEndIndex)) {
            int beginIndex = Integer.parseInt(rescanBeginIndex);
            int endIndex = Integer.parseInt(rescanEndIndex);
            // dealCount is normally absent outside a scan, so the rows are numbered 0, 1, 2 and
            // onward.
            int imagesNum = ObjectUtils.isEmpty(this.getPageCache().get("dealCount")) ? 0 : Integer.parseInt(this.getPageCache().get("dealCount"));
            int count = 0;
            for (int i = beginIndex; i <= endIndex; i++) {
                DynamicObject dynamicObject = getModel().getEntryEntity(treeEntryEntity).get(i);
                String serialNo = dynamicObject.getString("serial_no");
                JSONObject invoice = invoiceJson.getJSONObject(serialNo);
                if (ObjectUtils.isEmpty(invoice)) {
                    continue;
                }
                invoice.remove("fileIndex");
                invoice.put("tempFileIndex", imagesNum + count);
                invoice.put("reorderFlag", "1");
                logger.info("删除之后后面行的重置临时索引是：[{}]", imagesNum + count);
                count++;
                // 重新放入invoiceJson
                invoiceJson.put(serialNo, invoice);
                logger.info("删除之后后面行的流水号是：[{}]", serialNo);
            }
            // 找前一封面的页码
            int preRowIndex = beginIndex - 2;
            // beginIndex was set to the first deleted row + 1, so beginIndex - 2 is the row just
            // above the deletion.
            if (preRowIndex >= 0) {
                DynamicObject preDynamicObject = getModel().getEntryEntity(treeEntryEntity).get(preRowIndex);
                String preSerialNo = preDynamicObject.getString("serial_no");
                JSONObject preInvoice = invoiceJson.getJSONObject(preSerialNo);
                boolean noExpenseNum = true;
                JSONObject expenseMaxIndex = new JSONObject();
                for (int i = preRowIndex; i >= 0; i--) {
                    DynamicObject dynamicObject = getModel().getEntryEntity(treeEntryEntity).get(i);
                    String serialNo = dynamicObject.getString("serial_no");
                    JSONObject invoice = invoiceJson.getJSONObject(serialNo);
                    // Rows already removed from the data map are skipped while looking for the
                    // nearest cover.
                    if (ObjectUtils.isEmpty(invoice)) {
                        continue;
                    }
                    String imageType = invoice.getString("imageType");
                    String expenseNum = invoice.getString("expenseNum");
                    if ("cover".equals(imageType) && StringUtils.isNotEmpty(expenseNum)) {
                        // 记住封面的序号
                        noExpenseNum = false;
                        String fileIndex = invoice.getString("fileIndex");
                        this.getPageCache().put("fileIndex", fileIndex);
                        this.getPageCache().put("collect_expenseNum", expenseNum);

                        String expenseMaxSeqCache = this.getPageCache().get(CACHE_EXPENSE_MAX_SEQ_DATA);
                        expenseMaxIndex.clear();
                        if (StringUtils.isNotEmpty(expenseMaxSeqCache)) {
                            expenseMaxIndex = JSON.parseObject(expenseMaxSeqCache);
                        }
                        expenseMaxIndex.put(expenseNum, preInvoice.getString("fileIndex"));
                        this.getPageCache().put(CACHE_EXPENSE_MAX_SEQ_DATA, expenseMaxIndex.toJSONString());
                        break;
                    }
                }
                // 往前都没有带业务单据编号的封面，拿preInvoice的序号记住
                if (noExpenseNum) {
                    String fileIndex = preInvoice.getString("fileIndex");
                    this.getPageCache().put("fileIndex", fileIndex);
                    this.getPageCache().remove("collect_expenseNum");
                }
            } else {
                InvoiceCollectPluginService.setInvoiceSeqCache(getView().getPageId(), "{}");
                InvoiceCollectPluginService.setInvoiceVerifyCache(getView().getPageId(), "{}");
                this.getPageCache().remove("fileIndex");
                this.getPageCache().remove("serial_no_index");
                this.getPageCache().remove("collect_expenseNum");
                this.getPageCache().remove(CACHE_EXPENSE_MAX_SEQ_DATA);
            }
        }

        // 重新对这样的数据设置新的索引
        Map<Integer, String> seqMap = new HashMap<>(invoiceJson.entrySet().size());
        for (Map.Entry<String, Object> entry : invoiceJson.entrySet()) {
            JSONObject obj = (JSONObject) entry.getValue();
            if (StringUtils.isNotEmpty(obj.getString("tempFileIndex"))) {
                seqMap.put(obj.getInteger("tempFileIndex"), obj.getString("serialNo"));
                logger.info("删除之后后面行的临时序号：[{}]，流水号：[{}]", obj.getInteger("tempFileIndex"), obj.getString("serialNo"));
            }
        }
        Map<Integer, String> sortMap = seqMap.entrySet().stream().sorted(Map.Entry.comparingByKey()).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,
                (oleValue, newValue) -> oleValue, LinkedHashMap::new));
        logger.info("删除之后后面行的临时排序是[{}]", sortMap);
        Iterator iter = sortMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Integer, String> entry = (Map.Entry<Integer, String>) iter.next();
            String serialNo = entry.getValue();
            JSONObject invoice = invoiceJson.getJSONObject(serialNo);
            String reorderFlag = invoice.getString("reorderFlag");
            if (StringUtils.isNotEmpty(reorderFlag)) {
                afterReorder(serialNo, invoice);
            } else {
                afterScanner(serialNo, invoice);
            }
            // 重新刷入验证结果里面去
            JSONObject invoiceVerifyJson = InvoiceCollectPluginService.getInvoiceVerifyCache(getView().getPageId());
            JSONObject verify = new JSONObject();
            // invoice
            JSONObject invoiceVerify = new JSONObject(4);
            invoiceVerify.put("errorLevel", invoice.get("errorLevel"));
            invoiceVerify.put("validateMessage", invoice.get("validateMessage"));
            invoiceVerify.put("verifyResult", invoice.get("verifyResult"));
            invoiceVerify.put("validateMessage_html", invoice.get("validateMessage_html"));
            verify.put("invoice", invoiceVerify);
            // cover
            JSONObject expenseVerify = new JSONObject(4);
            String expenseNumber = invoice.getString("expenseNum");
            if (StringUtils.isEmpty(expenseNumber)) {
                List<VerifyResultDto> resultList = new ArrayList<>(2);
                VerifyResultDto dto = new VerifyResultDto();
                dto.setName(ResManager.loadKDString("业务单据编号缺失，请编辑补全", "InvSignByExpensePlugin_88", "imc-rim-formplugin"));
                dto.setConfig("0");
                dto.setMsg(ResManager.loadKDString("业务单据编号缺失，请编辑补全", "InvSignByExpensePlugin_88", "imc-rim-formplugin"));
                resultList.add(dto);
                expenseVerify.put("errorLevel", "0");
                expenseVerify.put("validateMessage", VerifyService.getResultMsg(resultList));
                expenseVerify.put("verifyResult", resultList);
                expenseVerify.put("validateMessage_html", VerifyService.getResultMsgHtml(resultList));
                if ("cover".equals(invoice.getString("imageType"))) {
                    invoice.put("errorLevel", "0");
                    invoice.put("validateMessage", expenseVerify.get("validateMessage"));
                    invoice.put("verifyResult", resultList);
                    invoice.put("validateMessage_html", expenseVerify.get("validateMessage_html"));
                }
            } else {
                expenseVerify.put("errorLevel", "3");
                if ("cover".equals(invoice.getString("imageType"))) {
                    invoice.put("errorLevel", "3");
                }
            }
            verify.put("cover", expenseVerify);
            // attachments
            JSONObject attachVerify = new JSONObject(4);
            String fileName = invoice.getString("fileName");
            if (StringUtils.isEmpty(fileName)) {
                List<VerifyResultDto> resultList = new ArrayList<>(2);
                VerifyResultDto dto = new VerifyResultDto();
                dto.setName(ResManager.loadKDString("附件名称缺失，请编辑补全", "InvSignByExpensePlugin_89", "imc-rim-formplugin"));
                dto.setConfig("0");
                dto.setMsg(ResManager.loadKDString("附件名称缺失，请编辑补全", "InvSignByExpensePlugin_89", "imc-rim-formplugin"));
                resultList.add(dto);
                attachVerify.put("errorLevel", "0");
                attachVerify.put("validateMessage", VerifyService.getResultMsg(resultList));
                attachVerify.put("verifyResult", resultList);
                attachVerify.put("validateMessage_html", VerifyService.getResultMsgHtml(resultList));
                if ("attachment".equals(invoice.getString("imageType"))) {
                    invoice.put("errorLevel", "0");
                    invoice.put("validateMessage", attachVerify.get("validateMessage"));
                    invoice.put("verifyResult", resultList);
                    invoice.put("validateMessage_html", attachVerify.get("validateMessage_html"));
                }
            } else {
                attachVerify.put("errorLevel", "3");
                if ("attachment".equals(invoice.getString("imageType"))) {
                    invoice.put("errorLevel", "3");
                }
            }
            verify.put("attachment", attachVerify);
            invoiceVerifyJson.put(invoice.getString("serialNo"), verify);
            // Unlike an update sort, the verify cache is saved for each placed item.
            InvoiceCollectPluginService.setInvoiceVerifyCache(this.getView().getPageId(), SerializationUtils.toJsonString(invoiceVerifyJson));
            // 重新刷入为原状态
            invoice.remove("reorderFlag");
            invoiceJson.put(invoice.getString("serialNo"), invoice);
        }
        // 更新一次dataCache
        InvoiceCollectPluginService.setInvoiceDataCache(this.getView().getPageId(), SerializationUtils.toJsonString(invoiceJson));
    }

    /**
     * 删除发票，失败时提示
     *
     * @param serialNo 流水号
     */
    private void extracted(String serialNo) {
        boolean delResult = invoiceCollectService.delInvoice(serialNo);
        if (!delResult) {
            this.getView().showTipNotification(ResManager.loadKDString("删除失败!", "InvSignByExpensePlugin_106", "imc-rim-formplugin"), 3000);
        }
    }

    @Override
    public void beforeUpload(BeforeUploadEvent evt) {
        // Without upload permission nothing is shown here; afterUpload repeats the check and
        // raises the error.
        if (!checkPermission(RimPermItemEnum.RIM_PC_UPLOAD, "btn_upload")) {
            return;
        }
        progressBarVisible(Boolean.TRUE, null);
    }

    /**
     * 获取签收校验参数，结果缓存在页面缓存中
     *
     * @return 校验参数
     */
    private Map<String, Object> getCustomParam() {
        // Built once per page and cached under customParam: plugin name, org id, the company's tax
        // number and name as one-element buyer lists, and billType from the show parameters,
        // defaulting to adqs.
        JSONObject json;
        if (this.getView().getPageCache().get("customParam") != null) {
            json = JSON.parseObject(this.getView().getPageCache().get("customParam"));
        } else {
            Long orgId = RequestContext.get().getOrgId();
            Map<String, String> companyInfo = TenantUtils.getCompanyNameAndTaxNoByOrgId(orgId);
            json = new JSONObject();
            json.put("resourcePlugin", "sign_by_expense");
            json.put("orgId", orgId);
            if (companyInfo != null && !companyInfo.isEmpty()) {
                List<String> taxList = new ArrayList<>(1);
                List<String> nameList = new ArrayList<>(1);
                taxList.add(companyInfo.get("taxNo"));
                nameList.add(companyInfo.get("name"));
                json.put("buyer_tax_no", taxList);
                json.put("buyer_name", nameList);
            }
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            if (customParams != null) {
                String billType = (String) customParams.get("billType");
                if (StringUtils.isEmpty(billType)){
                    billType = "adqs";
                }
                json.put("billType",billType );
            }
            this.getView().getPageCache().put("customParam", json.toJSONString());
        }
        logger.info("发票签收校验参数：" + json);
        return json;
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        // Permission is enforced by throwing KDBizException, naming the form caption (or a default
        // caption) and the permission item.
        if (!checkPermission(RimPermItemEnum.RIM_PC_UPLOAD, "btn_upload")) {
            String caption = getView().getFormShowParameter().getCaption();
            if (StringUtils.isEmpty(caption)) {
                caption = ResManager.loadKDString("按单签收", "InvSignByExpensePlugin_107", "imc-rim-formplugin");
            }
            throw new KDBizException(String.format(ResManager.loadKDString("无“%1$s”的“%2$s”权限，请联系管理员。", "InvSignByExpensePlugin_81", "imc-rim-formplugin"),
                    caption, RimPermItemEnum.RIM_PC_UPLOAD.getDescription()));
        }
        // Counts from a previous upload are cleared so showUploadCount reports only this one.
        deleteUploadCountCache();
        Object[] urls = evt.getUrls();
        if (urls.length > 0) {
            // 组装文件地址参数
            StringJoiner taskUrls = new StringJoiner(",");
            List<Map<String, String>> fileUrls = new ArrayList<>(urls.length);

            int size = urls.length;

            for (int i = 0; i < size; i++) {
                String url = urls[i].toString();
                Map<String, String> map = new HashMap<>(2);
                map.put("url", url);
                fileUrls.add(map);
                taskUrls.add(url);
            }

            // 处理期间禁用上传按钮
            getView().setEnable(Boolean.FALSE, new String[]{"btn_upload"});
            // taskUrls is the comma-joined list that process() works through, removing one URL at
            // a time from the front.
            getPageCache().put("taskUrls", taskUrls.toString());

            progressBarVisible(Boolean.TRUE, new String[]{ResManager.loadKDString("进行中...", "InvSignByExpensePlugin_108", "imc-rim-formplugin")});
            // startprogress tells process() that an upload is running; without it process() only
            // hides the progress bar.
            getPageCache().put("startprogress", "true");
            JSONObject businessParam = getBusinessParam(CollectTypeEnum.PC_UPLOAD.getCode());
            InvoiceCollectTask collectTask = new InvoiceCollectTask(RequestContext.get(), getView().getPageId(), fileUrls, businessParam);
            // InvoiceCollectTask runs on a pool thread. process() then polls page-cache keys
            // (progress, task_<url>, task_<url>_<page>, failed_task_...) that this class reads but
            // never writes.
            ThreadPools.executeOnce("SignCollectorProgressPool", collectTask);
        }
    }

    /**
     * 鉴权
     * @param permItemEnum 权限项
     * @param metadataId 实体元数据id
     * @return 是否有权限
     */
    public boolean checkPermission(RimPermItemEnum permItemEnum, String metadataId) {
        // Resolves entity and app from the view; permission holds only when
        // PermissionServiceHelper returns 1.
        String entityId = PermissionUtils.getEntityIdByView(this.getView());
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
        String appId = mainEntityType.getAppId();
        boolean havePermission = true;
        RequestContext requestContext = RequestContext.get();
        if (PermissionServiceHelper.checkPermission(Long.parseLong(requestContext.getUserId()),
                requestContext.getOrgId(), appId, entityId, permItemEnum.getPermId()) != 1) {
            havePermission = false;
        }
        return havePermission;
    }

    // 获取业务参数
    private JSONObject getBusinessParam(String collectType) {
        // Built once per page and cached, so collect_type keeps the value of the first call even
        // when a later call passes another type. originalState 1 is added when the original_state
        // setting is 1.
        JSONObject businessParam = new JSONObject();

        if (this.getView().getPageCache().get("businessParam") != null) {
            businessParam = JSON.parseObject(this.getView().getPageCache().get("businessParam"));
        } else {
            RequestContext request = RequestContext.get();
            businessParam.put("collect_type", collectType);
            businessParam.put("resource", "收票管理");
            businessParam.put("isAdmin", PermissionUtils.checkPermission(request.getUserId(), request.getOrgId(), this.getView(),
                    "1PAFGP5MO1NU"));
            String state = RimConfigUtils.getConfig("original_state");
            if ("1".equals(state)) {
                businessParam.put("originalState", "1");
            }
            businessParam.put("resourcePlugin", "sign_by_expense");
            businessParam.put("billType", "adqs");
            getView().getPageCache().put("businessParam", businessParam.toJSONString());
        }
        logger.info("发票签收采集参数:" + businessParam);
        return businessParam;
    }

    /**
     * 自定义弹出页面
     *
     * @param formId        弹出页面的id
     * @param customParams  自定义参数
     * @param callBackHandler 回调方法id
     * @return 弹出页面的参数对象
     */
    private FormShowParameter newPage(String formId, Map<String, Object> customParams, String callBackHandler) {
        // Opens the form modally with a title; the close callback is attached only when an action
        // id is given.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setShowTitle(true);
        showParameter.setCustomParams(customParams);
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        if (StringUtils.isNotEmpty(callBackHandler)) {
            CloseCallBack closeCallBack = new CloseCallBack(this, callBackHandler);
            showParameter.setCloseCallBack(closeCallBack);
        }
        return showParameter;
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        // Client events for the scanner and the progress dialog arrive here. scanner_success
        // records each file's scanner position and starts recognition, while the fail,
        // uploadFinish and dialog events poll scannerProcess or process.
        String eventArgs = e.getEventArgs();
        if (Objects.equals(e.getEventName(), "scanner_fail")) {
            if (ScannerService.scannerFail(this, eventArgs)) {
                this.scannerProcess("uploadFinish");
            }
        } else if (Objects.equals(e.getEventName(), "scanner_uploadFinish")) {
            logger.info("扫描仪上传成功：" + eventArgs);
            // When ScannerService.uploadFinish returns false, the image count from the event is
            // kept in imagesNum, which scannerProcess compares with the number of recognised files
            // before sorting.
            if (!ScannerService.uploadFinish(eventArgs)) {
                JSONObject json = JSON.parseObject(eventArgs);
                JSONObject data = json.getJSONObject("data");
                String imagesNum = data.getString("imagesNum");
                this.getPageCache().put("imagesNum",imagesNum);
                this.scannerProcess("uploadFinish");
            }
        }  else if (Objects.equals(e.getEventName(), "scanner_success")) {
            logger.info("扫描仪：" + eventArgs);
            JSONObject json = JSON.parseObject(eventArgs);
            JSONObject data = json.getJSONObject("data");
            String url = data.getString("url");
            String name = data.getString("name");
            int index = data.getIntValue("index");
            // The file name maps to its scanner position so scannerProcess can give each
            // recognised item its tempFileIndex.
            JSONObject invoiceSeqCache = InvoiceCollectPluginService.getInvoiceSeqCache(this.getView().getPageId());
            invoiceSeqCache.put(name,index);
            InvoiceCollectPluginService.setInvoiceSeqCache(this.getView().getPageId(),invoiceSeqCache.toJSONString());
            JSONObject businessParam = getBusinessParam(CollectTypeEnum.PC_SCANNER.getCode());
            ScannerService.recognitionInvoice("collect", this.getView().getPageId(), url, name, businessParam, null);
        } else if (Objects.equals(e.getEventName(), "dialog")) {
            process(eventArgs);
        } else if (Objects.equals("show_verify_html", e.getEventName())) {
            // 验真后合规性检查提示悬浮
            if (StringUtils.isNotEmpty(eventArgs)) {
                // eventArgs is the grid row index, and the tip shows that row's
                // validateMessage_html in a floating form.
                int index = Integer.parseInt(eventArgs);
                DynamicObject dynamicObject = this.getModel().getEntryRowEntity(treeEntryEntity, index);
                if (ObjectUtils.isEmpty(dynamicObject)) {
                    return;
                }
                String serialNo = dynamicObject.getString("serial_no");
                logger.info("合规性校验提示索引：[{}]的临时索引是：[{}]", serialNo, index);
                JSONObject invoiceJson = InvoiceCollectPluginService.getInvoiceDataCache(this.getView().getPageId());
                JSONObject invoice = invoiceJson.getJSONObject(serialNo);
                logger.info("缓存的发票信息：[{}]", invoice);
                String resultHtml = invoice.getString("validateMessage_html");
                if (StringUtils.isEmpty(resultHtml)) {
                    return;
                }

                // 提示信息的行数
                int blackListTxt = 0;
                List<VerifyResultDto> resultList = JSON.parseArray(JSON.toJSONString(invoice.get("verifyResult")), VerifyResultDto.class);
                if (!CollectionUtils.isEmpty(resultList)) {
                    // Each message adds floor(length / 21) lines to the height estimate; e.g. a
                    // 50-character message gives 2.38, which is floored to 2.
                    for (VerifyResultDto verifyResultDto : resultList) {
                        String msg = verifyResultDto.getMsg();
                        DecimalFormat decimalFormat = new DecimalFormat("0.00");
                        String divide = decimalFormat.format((float) msg.length() / 21);
                        double count = Double.parseDouble(divide);
                        count = Math.floor(count);
                        blackListTxt += (int) count;
                    }
                }
                Map<String, Object> customParams = new HashMap<>(1);
                customParams.put("validateMessage_html", resultHtml);
                customParams.put("verifyResult", invoice.get("verifyResult"));
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setShowTitle(false);
                showParameter.setCustomParams(customParams);
                showParameter.setFormId("rim_inv_verify_info");
                showParameter.getOpenStyle().setShowType(ShowType.Floating);
                StyleCss style = new StyleCss();
                style.setWidth("300");

                // 统计 div、img、p 标签出现的次数（每个标签替换掉 4 个字符）
                int div = resultHtml.length() - resultHtml.replaceAll("<div","").length();
                int img = resultHtml.length() - resultHtml.replaceAll("<img","").length();
                int p = resultHtml.length() - resultHtml.replaceAll("</p>","").length();

                // 按标签数量和提示行数估算浮窗高度
                int length = (div / 4 * 15)  + (img / 4 * 22)  + (p / 4 * 15) + blackListTxt * 5;
                // Example: 2 divs, 1 img, 3 closing p tags and 2 extra lines give 30 + 22 + 45 +
                // 10 = 107 as the height.
                style.setHeight(length + "");
                showParameter.getOpenStyle().setInlineStyleCss(style);
                this.getView().showForm(showParameter);
            }
        }
    }

    /**
     * 扫描仪进度条
     *
     * @param type 调用类型（uploadFinish 或 dialog）
     */
    public void scannerProcess(String type) {
        // Polls recognition results of a scanner run under a per-page distributed lock, with up to
        // 30 tryLock(500) attempts; setting time to 100 ends the loop once the lock was taken.
        // Successful files are cached and counted. On a dialog poll with nothing waiting and the
        // expected file count, the run is sorted, de-duplicated and shown, and the progress dialog
        // is closed or updated.
        String pageId = this.getView().getPageId();
        try (DLock lock = DLock.create("scannerProcess" + pageId,
                ResManager.loadKDString("刷新卡片锁", "InvSignByExpensePlugin_109",
                        "imc-rim-formplugin"))) {
            String dialogId = "scanner";
            for (int time = 0; time < 30; time++) {
                if (lock.tryLock(500)) {
                    time = 100;
                    // queryCacheFile returns each scanned file URL with its status: waiting,
                    // success or fail.
                    JSONObject result = RecognitionCheckTask.queryCacheFile(pageId);
                    try {
                        CustomControl customcontrol = this.getControl("progressBar_customcontrol");
                        DialogService service = new DialogService(customcontrol);
                        Set<String> urlSet = result.keySet();
                        Iterator<String> it = urlSet.iterator();
                        int waiting = 0;
                        int fail = 0;
                        int dealCount = 0;
                        logger.info("扫描文件总数量：[{}]", urlSet.size());
                        while (it.hasNext()) {
                            String url = it.next();
                            String status = result.getString(url);
                            if (Objects.equals("waiting", status)) {
                                waiting++;
                            } else if (Objects.equals("success", status)) {
                                JSONArray invoiceArray = RecognitionCheckTask.queryCacheFileResult(url);
                                if (!invoiceArray.isEmpty()) {
                                    // The stored result is cleared after reading so a later poll
                                    // does not process the same file again.
                                    RecognitionCheckTask.saveCacheFileResult(url,null);
                                    JSONObject scannerSerialNo = new JSONObject();
                                    int invoiceSize = invoiceArray.size();
                                    for (int invoiceIndex = 0; invoiceIndex < invoiceSize; invoiceIndex++) {
                                        JSONObject invoice = invoiceArray.getJSONObject(invoiceIndex);
                                        logger.info("扫描仪识别预览发票：" + invoice);
                                        String fileName = invoice.getString("fileName");
                                        JSONObject invoiceSeqCache = InvoiceCollectPluginService.getInvoiceSeqCache(this.getView().getPageId());
                                        logger.info("[{}]扫描仪之后缓存的临时索引是：[{}]", fileName, invoiceSeqCache);
                                        // getIntValue gives 0 when the file name has no recorded
                                        // position.
                                        int scanIndex = invoiceSeqCache.getIntValue(fileName);
                                        invoice.put("tempFileIndex", scanIndex);
                                        String serialNo = invoice.getString("serialNo");
                                        if (StringUtils.isEmpty(serialNo)) {
                                            // Items without a serial number get a generated one so
                                            // they can be keyed in the data map.
                                            serialNo = UUID.randomUUIDZero();
                                            invoice.put("serialNo", serialNo);
                                        }
                                        // 处理返回结果
                                        this.refreshInvoiceData(invoice);

                                        // 关联行保存
                                        String scannerSerialNoCache = this.getPageCache().get("scanner_serialNo");
                                        scannerSerialNo.clear();
                                        if (StringUtils.isNotEmpty(scannerSerialNoCache)) {
                                            scannerSerialNo = JSON.parseObject(scannerSerialNoCache);
                                        }

                                        // 其他票处理
                                        if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoice.getLong("invoiceType"))) {
                                            JSONArray barcodeArray = invoice.getJSONArray("barcode");
                                            if (!CollectionUtils.isEmpty(barcodeArray) && StringUtils.isNotEmpty(barcodeArray.get(0) + "")) {
                                                scannerSerialNo.put(barcodeArray.get(0) + "", serialNo);
                                            } else {
                                                scannerSerialNo.put(serialNo, serialNo);
                                            }
                                        } else {
                                            scannerSerialNo.put(serialNo, serialNo);
                                        }
                                        this.getPageCache().put("scanner_serialNo",scannerSerialNo.toJSONString());
                                        int count;
                                        // dealCount counts recognised items, which can exceed the
                                        // number of images when one image holds several invoices.
                                        if (ObjectUtils.isEmpty(this.getPageCache().get("dealCount"))) {
                                            count  = 1;
                                        }else {
                                            count = Integer.parseInt(this.getPageCache().get("dealCount")) + 1;
                                        }
                                        this.getPageCache().put("dealCount",String.valueOf(count));
                                    }
                                    logger.info("处理到目前为止发票数量：[{}]， 扫描文件的数量：[{}]",this.getPageCache().get("dealCount"),this.getPageCache().get("imagesNum"));
                                }
                            } else if (Objects.equals("fail", status)) {
                                fail++;
                            }
                        }
                        int total = result.size();
                        // 处理完成的数量
                        String handleCount = this.getPageCache().get("dealCount");
                        logger.info("处理数量：[{}]，剩余扫描件数量：[{}]", handleCount, urlSet.size());

                        // 扫描影像总数
                        int imagesNum = StringUtils.isNotEmpty(this.getPageCache().get("imagesNum")) ? Integer.parseInt(this.getPageCache().get("imagesNum")) : -1;

                        // Finalises only on a dialog poll, with no file waiting and one result per
                        // scanned image.
                        if (waiting == 0 && "dialog".equals(type) && total == imagesNum) {
                            // 0.处理两张混贴发票
                            if (BigDecimalUtil.transDecimal(handleCount).intValue() > imagesNum) {
                                // 0.1 按临时序号重新排序并更新临时序号
                                logger.info("处理混贴发票");
                                // More items than images means some images held several invoices
                                // sharing one scanner position. All items with a tempFileIndex are
                                // renumbered 0..n-1 in their current order, so each has its own
                                // key in sortExpenseInvoice. Example: positions 0, 1, 1, 2 become
                                // 0, 1, 2, 3.
                                JSONObject invoiceJson = InvoiceCollectPluginService.getInvoiceDataCache(this.getView().getPageId());
                                Map<String,Integer> seqMap = new HashMap<>(invoiceJson.entrySet().size());
                                for(Map.Entry<String,Object> entry : invoiceJson.entrySet()){
                                    JSONObject obj = (JSONObject)entry.getValue();
                                    if(StringUtils.isNotEmpty(obj.getString("tempFileIndex"))){
                                        seqMap.put(obj.getString("serialNo"),obj.getInteger("tempFileIndex"));
                                        logger.info("扫描仪识别混贴发票流水号：[{}]，临时序号：[{}]", obj.getString("serialNo"),obj.getInteger("tempFileIndex"));
                                    }
                                }
                                Map<String, Integer> sortMap = seqMap.entrySet().stream().sorted(Map.Entry.comparingByValue())
                                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,(oleValue, newValue) -> oleValue,
                                        LinkedHashMap::new));
                                logger.info("扫描仪识别混贴发票的临时排序是[{}]",sortMap);
                                Iterator iter = sortMap.entrySet().iterator();
                                int tempFileIndex = 0;
                                while (iter.hasNext()) {
                                    Map.Entry<String, Integer> entry = (Map.Entry) iter.next();
                                    String serialNo = entry.getKey();
                                    JSONObject invoice = invoiceJson.getJSONObject(serialNo);
                                    invoice.put("tempFileIndex", tempFileIndex);
                                    tempFileIndex++;
                                    invoiceJson.put(serialNo, invoice);
                                }
                                InvoiceCollectPluginService.setInvoiceDataCache(this.getView().getPageId(), SerializationUtils.toJsonString(invoiceJson));
                            }
                            // 1.发票按照序号排序
                            this.sortExpenseInvoice("scanner");
                            // The scan-session keys are removed only after sorting, which reads
                            // them.
                            this.getPageCache().remove("dealCount");
                            this.getPageCache().remove("imagesNum");
                            this.getPageCache().remove("rescan_begin_index");
                            this.getPageCache().remove("rescan_end_index");
                            this.getPageCache().remove("scanner_serialNo");
                            // 2.处理其他票
                            JSONObject invoiceJson = InvoiceCollectPluginService.getInvoiceDataCache(this.getView().getPageId());
                            // Consecutive other-type items with the same barcode are treated as
                            // repeats and only the first is kept, in the cached map's iteration
                            // order. Example: barcodes E1, E1, E2 drop the second E1.
                            String expenseNum = "";
                            List<String> delSerialNos = new ArrayList<String>(1);
                            for (Map.Entry<String, Object> entry : invoiceJson.entrySet()) {
                                JSONObject invoice = (JSONObject) entry.getValue();
                                // 其他票处理
                                if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoice.getLong("invoiceType"))) {
                                    JSONArray barcodeArray = invoice.getJSONArray("barcode");
                                    if (!CollectionUtils.isEmpty(barcodeArray) && StringUtils.isNotEmpty(barcodeArray.get(0) + "")) {
                                        String barcode = barcodeArray.get(0) + "";
                                        if (expenseNum.equals(barcode)) {
                                            delSerialNos.add(invoice.getString("serialNo"));
                                        }
                                        expenseNum = barcode;
                                    }
                                }
                            }
                            logger.info("需要删除的流水号集合：[{}]", delSerialNos);
                            for (String serialNo : delSerialNos) {
                                invoiceJson.remove(serialNo);
                            }
                            InvoiceCollectPluginService.setInvoiceDataCache(this.getView().getPageId(), SerializationUtils.toJsonString(invoiceJson));

                            // 3.刷新发票列表
                            this.refreshInvoiceGrid("recognition_check");

                            // Scanner positions are only meaningful for this run, so the file-name
                            // map is reset.
                            InvoiceCollectPluginService.setInvoiceSeqCache(this.getView().getPageId(),"{}");
                        }

                        // 文件处理完毕则展示提示信息
                        if ("dialog".equals(type) && (total == 0 || waiting == 0 )) {
                            logger.info("scannerProcess2:" + total + type + waiting + result);

                            // 2.清除缓存文件
                            if (total > 0) {
                                // clearCacheFile is skipped when there were no files.
                                RecognitionCheckTask.clearCacheFile(pageId);
                            }
                            // 3.显示失败重试列表
                            if (fail > 0) {
                                Set<String> urlSet2 = result.keySet();
                                Iterator<String> it2 = urlSet2.iterator();
                                JSONArray retryArray = new JSONArray();
                                while (it2.hasNext()) {
                                    String url = it2.next();
                                    String status = result.getString(url);
                                    if (Objects.equals("fail", status)) {
                                        JSONObject retry = new JSONObject();
                                        retry.put("fileUrl", url);
                                        // The name shown in the retry list is the part of the URL
                                        // after the last slash.
                                        retry.put("fileName", url.substring(url.lastIndexOf('/') + 1, url.length()));
                                        retry.put("failDescription", ResManager.loadKDString("处理失败", "InvSignByExpensePlugin_110",
                                                "imc-rim-formplugin"));
                                        retryArray.add(retry);
                                    }
                                }
                                if (!retryArray.isEmpty()) {
                                    Map<String, Object> customParams = new HashMap<>(4);
                                    customParams.put("retryArray", retryArray);
                                    JSONObject businessParam = getBusinessParam(CollectTypeEnum.PC_SCANNER.getCode());
                                    customParams.put("businessParam", businessParam);
                                    FormShowParameter showParameter = newPage("rim_inv_recognition_retry", customParams,"retryCallback");
                                    showParameter.setCaption(ResManager.loadKDString("识别失败重试列表", "InvSignByExpensePlugin_111",
                                            "imc-rim-formplugin"));
                                    this.getView().showForm(showParameter);
                                }
                            }
                            // 4.显示提示框
                            if (total > 0 && fail > 0) {
                                this.getView().showTipNotification(String.format(ResManager.loadKDString("上传%1$s个文件，处理失败%2$s个",
                                        "InvSignByExpensePlugin_82", "imc-rim-formplugin"), total, fail), 15000);
                            } else if (total > 0) {
                                this.getView().showSuccessNotification(String.format(ResManager.loadKDString("上传%1$s个文件，处理成功%2$s个",
                                        "InvSignByExpensePlugin_83", "imc-rim-formplugin"), total, total, 15000));
                            }
                            // 删除扫描进度条
                            service.hide();
                        } else {
                            // While files are waiting the dialog shows remaining and processed
                            // counts; e.g. 10 files with 3 waiting give 3 remaining and 7/10.
                            String[] content = {String.format(ResManager.loadKDString("待处理文件剩余%1$s个", "InvSignByExpensePlugin_84",
                                    "imc-rim-formplugin"), waiting),
                                    String.format(ResManager.loadKDString("正在处理中(%1$s/%2$s)", "InvSignByExpensePlugin_85",
                                            "imc-rim-formplugin"), total - waiting, total)};
                            service.show(dialogId, content, 1000);

                        }
                    } finally {
                        lock.unlock();
                    }
                }
            }
        }



    }

	private void progressBarVisible(Boolean visibleFlag, String[] descriptionArray) {

		// Shows dialog '1' with the given lines or a default in-progress line, or hides it.
		CustomControl customcontrol = getControl("progressBar_customcontrol");
		DialogService service = new DialogService(customcontrol);

		if (visibleFlag) {
			if (null != descriptionArray) {
				service.show("1", descriptionArray, 500);
			} else {
				service.show("1",
						new String[] { ResManager.loadKDString("进行中...", "InvSignByExpensePlugin_108", "imc-rim-formplugin") },
						500);
			}
		} else {
			service.hide();
		}
	}

	private void process(String eventArgs) {

		// Dialog events from a scanner run go to scannerProcess; everything else follows an upload
		// started in afterUpload.
		if (eventArgs != null && eventArgs.indexOf("scanner") >= 0) {
			scannerProcess("dialog");
			return;
		}
		String startProgress = this.getPageCache().get("startprogress");
		// With no upload running, the bar is simply hidden.
		if (StringUtils.isBlank(startProgress)) {
			progressBarVisible(false, null);
			return;
		}
		// 进度
		int progress = 0;
		// 获取进度
		String cacheProgress = this.getPageCache().get("progress");
		RecognitionProgress recognitionProgress = null;
		if (StringUtils.isNotEmpty(cacheProgress)) {
			logger.info("进度结果：" + cacheProgress);
			try {
				// A progress value that cannot be parsed is reported, and processing continues as
				// if none were cached.
				recognitionProgress = JSON.parseObject(cacheProgress, RecognitionProgress.class);
			} catch (Exception e1) {
				this.getView().showErrorNotification(
						String.format(ResManager.loadKDString("%1$s转换对象异常", "InvSignByExpensePlugin_86", "imc-rim-formplugin"),
								cacheProgress));
			}
		}
		if (recognitionProgress != null) {
			// 获取进度
			progress = recognitionProgress.getProgress();
			// 正在处理链接
			String handleUrl = recognitionProgress.getHandleUrl();
			// 处理链接索引
			recognitionProgress.getHandleUrlIndex();
			// 正在处理链接大小（总）
			int handleUrlSize = recognitionProgress.getHandleUrlSize();
			handleUrlSize = handleUrlSize == 0 ? 1 : handleUrlSize;
			// 剩余未处理链接大小
			int unHandleSize = recognitionProgress.getUnHandleSize();
			// 正在处理链接大小
			int handleSize = recognitionProgress.getHandleSize();
			// Progress lines are shown only while a URL is being handled; e.g. handleSize 5 with 2
			// unhandled shows 2 remaining and 3/5.
			if (StringUtils.isNotEmpty(handleUrl)) {
				String[] descriptionArray = new String[2];
				descriptionArray[0] = String.format(
						ResManager.loadKDString("待处理文件剩余%1$s个", "InvSignByExpensePlugin_84", "imc-rim-formplugin"), unHandleSize);
				descriptionArray[1] = String.format(
						ResManager.loadKDString("正在处理中(%1$s/%2$s)", "InvSignByExpensePlugin_85", "imc-rim-formplugin"),
						handleSize - unHandleSize, handleSize);
				progressBarVisible(true, descriptionArray);
			}
		}
		String taskUrls = this.getPageCache().get("taskUrls");
		// Completion needs progress of at least 100 and every task URL consumed.
		if (progress >= 100 && StringUtils.isEmpty(taskUrls)) {
			if (null != recognitionProgress && null != recognitionProgress.getRecognitionProgressErrors()
					&& recognitionProgress.getRecognitionProgressErrors().size() > 0) {
				List<RecognitionProgressError> recognitionProgressErrors = recognitionProgress
						.getRecognitionProgressErrors();
				// Errors are removed from the cached progress so the retry list is built only
				// once.
				recognitionProgress.setRecognitionProgressErrors(null);
				this.getPageCache().put("progress", JSONObject.toJSONString(recognitionProgress));

				JSONArray retryArray = new JSONArray();
				for (RecognitionProgressError error : recognitionProgressErrors) {
					String errUrl = error.getUrl();
					String fileName = errUrl.substring(errUrl.lastIndexOf('/') + 1, errUrl.length());
					// Excel files are reported through their own messages; other failed files go
					// to the retry list.
					if (FileUtils.isExcel(fileName)) {
						if (!StringUtils.isEmpty(error.getDescription())) {
							this.getView().showErrorNotification(error.getDescription());
						}
						if (!StringUtils.isEmpty(error.getTipDescription())) {
							this.getView().showTipNotification(error.getTipDescription());
						}

					} else {
						JSONObject retry = new JSONObject();
						retry.put("fileUrl", errUrl);
						retry.put("fileName", errUrl.substring(errUrl.lastIndexOf('/') + 1, errUrl.length()));
						retry.put("failDescription", error.getDescription());
						retryArray.add(retry);
					}
				}
				JSONObject businessParam = getBusinessParam(CollectTypeEnum.PC_UPLOAD.getCode());
				Map<String, Object> customParams = new HashMap<>(4);
				customParams.put("retryArray", retryArray);
				customParams.put("businessParam", businessParam);
				FormShowParameter showParameter = newPage("rim_inv_recognition_retry", customParams, "retryCallback");
				showParameter.setCaption(ResManager.loadKDString("识别失败重试列表", "InvSignByExpensePlugin_111", "imc-rim-formplugin"));
				if (!CollectionUtils.isEmpty(retryArray)) {
					getView().showForm(showParameter);
				}
			}

			logger.info("台账发票采集:识别查验结果处理完毕：" + JSONObject.toJSONString(recognitionProgress));
			// Clears the upload state, enables the upload button again, reports counts and hides
			// the bar.
			this.getPageCache().remove("progress");
			this.getPageCache().remove("taskUrls");
			this.getView().setEnable(true, "btn_upload");
			showUploadCount();
			progressBarVisible(false, null);
			// 处理失败的发票
			String failedInvoiceStr = this.getPageCache().get("failed_invoice");
			// failed_invoice collects failed invoices from every page below and is shown once at
			// the end.
			if (StringUtils.isNotEmpty(failedInvoiceStr)) {
				FormShowParameter failedListForm = new FormShowParameter();
				failedListForm.setFormId("rim_inv_import_fail");
				failedListForm.setCustomParam("invoiceFailedList", failedInvoiceStr);
				failedListForm.getOpenStyle().setShowType(ShowType.Modal);
				getView().showForm(failedListForm);
				this.getPageCache().remove("failed_invoice");
			}

		}
		if (StringUtils.isNotEmpty(taskUrls)) {
			// Each URL's results arrive in pages. task_<url> holds the page count,
			// task_handle_<url> holds the next page to handle (1 at first), and task_<url>_<page>
			// holds that page's items.
			String[] urls = taskUrls.split(",");
			int length = urls.length;
			for (int i = 0; i < length; i++) {
				String url = urls[i];
				// 判断是否有导出结果
				String resultFile = this.getPageCache().get("exportResult_" + url);
				if (StringUtils.isNotEmpty(resultFile)) {
					// 获取到导出文件信息，执行下载
					this.getView().openUrl(resultFile);
					this.getView().getPageCache().remove("exportResult_" + url);
				}
				String fileName = url.substring(url.lastIndexOf('/') + 1, url.length());
				String taskResultSize = this.getPageCache().get("task_" + url);
				if (StringUtils.isNotEmpty(taskResultSize)) {
					int consumeSize = Integer.parseInt(taskResultSize);
					int taskIndex = 1;
					String taskHandleIndex = this.getPageCache().get("task_handle_" + url);
					if (StringUtils.isNotEmpty(taskHandleIndex)) {
						taskIndex = Integer.parseInt(taskHandleIndex);
					}

					JSONArray invoiceArray = new JSONArray();
					String taskResult = this.getPageCache().get("task_" + url + "_" + taskIndex);
					String failedResult = this.getPageCache().get("failed_task_" + url + "_" + taskIndex);
					logger.info(taskResultSize + "台账发票采集:" + fileName + "第" + taskIndex + "页识别查验处理中:" + taskResult);
					if (StringUtils.isNotEmpty(taskResult)) {
						invoiceArray = JSON.parseArray(taskResult);
						logger.info(
								taskResultSize + "台账发票采集:" + fileName + "第" + taskIndex + "页识别查验结果处理开始：" + invoiceArray);
						this.getPageCache().remove("task_" + url + "_" + taskIndex);
						// The stored next page advances only when a page was found, so a poll made
						// before a page exists tries the same page again next time.
						this.getPageCache().put("task_handle_" + url, taskIndex + 1 + "");
					}
					// 解析失败发票
					if (StringUtils.isNotEmpty(failedResult)) {
						JSONArray invoiceFailedResultArray = JSONArray.parseArray(failedResult);
						// 此处加载缓存，缓存存在则合并
						String cachedFailedInvoice = this.getPageCache().get("failed_invoice");
						if (StringUtils.isNotEmpty(cachedFailedInvoice)) {
							JSONArray cachedFailedInvoiceArray = JSONArray.parseArray(cachedFailedInvoice);
							invoiceFailedResultArray.addAll(cachedFailedInvoiceArray);
						}
						this.getPageCache().put("failed_invoice", invoiceFailedResultArray.toJSONString());
					}
					if (!CollectionUtils.isEmpty(invoiceArray)) {
						int invoiceSize = invoiceArray.size();
						for (int invoiceIndex = 0; invoiceIndex < invoiceSize; invoiceIndex++) {
							JSONObject invoice = invoiceArray.getJSONObject(invoiceIndex);
							// invoice_info is copied to invoiceMessage before the item is numbered
							// and cached.
							invoice.put("invoiceMessage", invoice.getString("invoice_info"));
							logger.info("发票索引是[{}]", invoice.getString("fileIndex"));
							// recountFileIndex gives the item its fileIndex and imageType before
							// refreshInvoiceDate caches it and builds its verify record.
							recountFileIndex(invoiceIndex, invoice);
							refreshInvoiceDate(invoice);
						}
						refreshInvoiceGrid("recognition_check");
						logger.info(taskResultSize + "台账发票采集:" + fileName + "第" + taskIndex + "页识别查验结果处理完毕:"
								+ invoiceArray);
					}

					// Example with 2 pages: the first two polls handle pages 1 and 2, and the
					// third starts at page 3; since 3 > 2 it finishes the URL. A page count of 0
					// finishes at once.
					if (consumeSize == 0 || taskIndex > consumeSize) {
						this.getPageCache().remove("task_" + url);
						this.getPageCache().remove("task_handle_" + url);
						// 剔除已处理的
						if (taskUrls.indexOf(',') != -1) {
							int sort = taskUrls.indexOf(',') + 1;
							taskUrls = taskUrls.substring(sort);
							this.getPageCache().put("taskUrls", taskUrls);
						} else {
							this.getPageCache().remove("taskUrls");
							this.getView().setEnable(true, "btn_upload");
						}
					}
				}
			}
		}
	}

	private void showUploadCount() {
		// Counts missing from the cache count as 0. Nothing is shown when all three are 0, and the
		// counts are cleared only after being shown.
		String cover = getPageCache().get(UPLOAD_COVER_COUNT);
		String invoice = getPageCache().get(UPLOAD_INVOICE_COUNT);
		String attachment = getPageCache().get(UPLOAD_ATTACHMENT_COUNT);
		cover = Optional.ofNullable(cover).orElse("0");
		invoice = Optional.ofNullable(invoice).orElse("0");
		attachment = Optional.ofNullable(attachment).orElse("0");
		if (!("0".equals(cover) && "0".equals(invoice) && "0".equals(attachment))) {
			getView().showSuccessNotification(String.format(
					ResManager.loadKDString("识别查验完成，封面%1$s份，发票%2$s份，附件%3$s份。",
							"InvSignByExpensePlugin_87", "imc-rim-formplugin"),
					cover, invoice, attachment), 15000);
			deleteUploadCountCache();
		}
	}

	private void deleteUploadCountCache() {
		this.getPageCache().remove(UPLOAD_INVOICE_COUNT);
		this.getPageCache().remove(UPLOAD_COVER_COUNT);
		this.getPageCache().remove(UPLOAD_ATTACHMENT_COUNT);
	}

	private void recountFileIndex(int invoiceIndex, JSONObject invoice) {
		// 获取当前发票在扫描件中的索引
		logger.info("当前发票在扫描件中的索引是：[{}]", invoiceIndex);
		// Delegates with this page's id and cached custom parameters; the returned map is not used
		// here.
		recountFileIndex(getView().getPageId(), getCustomParam(), invoiceIndex, invoice);

	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		// A scan starts with cleared counts and without the invoice_rescan key.
		String operateKey = args.getOperateKey();
		if ("scanner".equals(operateKey)) {
			deleteUploadCountCache();
			this.getPageCache().remove("invoice_rescan");
			CustomControl scannerControl = getControl(customScanner);
			ScannerService.scanner(scannerControl, getView().getPageId(), "invoice");
		} else if (Arrays.asList("select_edit", "select_view").contains(operateKey)) {
			// Opens the editor for the current row by its image type: cover and batch open the
			// expense editor, invoices the invoice editor, anything else the attachment editor.
			int index = getModel().getEntryCurrentRowIndex(treeEntryEntity);
			DynamicObject dynamicObject = this.getModel().getEntryRowEntity(treeEntryEntity, index);
			if (ObjectUtils.isEmpty(dynamicObject)) {
				return;
			}
			String serialNo = dynamicObject.getString("serial_no");
			String imageType = dynamicObject.getString("image_type");
			if ("batch".equals(imageType)) {
				showExpenseEdit(serialNo);
			} else if ("cover".equals(imageType)) {
				showExpenseEdit(serialNo);
			} else if ("invoice".equals(imageType)) {
				showInvoiceEdit(serialNo);
			} else {
				showAttachEdit(serialNo);
			}
		} else if ("delete_row".equals(operateKey)) {
			deleteRow();
		} else if ("invoice_sign_list".equals(operateKey)) {
			// invoice_sign_list signs with validation; compel_sign signs with validation turned
			// off.
			signInvoiceList(true);
		} else if ("compel_sign".equals(operateKey)) {
			signInvoiceList(false);
		} else if ("invoice_rescan".equals(operateKey)) {
			// 触发补扫
			TreeEntryGrid entryGrid = getView().getControl(treeEntryEntity);
			int[] selectRows = entryGrid.getSelectRows();
			// A rescan needs exactly one checked row as the insertion point.
			if (selectRows.length != 1) {
				// 个数不正确，提示并返回
				getView().showTipNotification(ResManager.loadKDString("请勾选补扫插入的一个位置!", "InvSignByExpensePlugin_112",
						"imc-rim-formplugin"), 3000);
				return;
			}
			// 正确，启动扫描
			// 获取行的总数
			DynamicObjectCollection collection = getModel().getEntryEntity(treeEntryEntity);
			// 获取最后一行索引位置
			int maxRowIndex = (collection.size() - 1);
			// 获取选中的行索引
			int selectRow = selectRows[0];
			logger.info("切入点的索引是：[{}]", selectRow);
			// Inserting after the last row needs no range, because new files simply follow the
			// current counters.
			if (selectRow < maxRowIndex) {
				getPageCache().put("rescan_begin_index", String.valueOf(selectRow + 1));
				getPageCache().put("rescan_end_index", String.valueOf(maxRowIndex));
				logger.info("补扫插入起始索引是：[{}]，终止索引是：[{}]", String.valueOf(selectRow + 1), maxRowIndex);
			}

			CustomControl scannerControl = getControl(customScanner);
			ScannerService.scanner(scannerControl, getView().getPageId(), "invoice");
		}
	}

	private void showAttachEdit(String serialNo) {
		// Sales lists open in view mode with the cached item as the only entry; other attachments
		// pass name, type, remark, category and URLs. The file type comes from the name, or from
		// the URL when the name has none; pdf gives attach_type 1, else 2.
		FormShowParameter param = new FormShowParameter();
		param.setCaption(ResManager.loadKDString("附件预览", "InvSignByExpensePlugin_113", "imc-rim-formplugin"));
		Map<String, Object> customParams = new HashMap<>(8);
		JSONObject cacheJson = InvoiceCollectPluginService.getInvoiceDataCache(getView().getPageId());
		JSONObject invoice = cacheJson.getJSONObject(serialNo);
		setInvoiceFiled(invoice);
		if (InvoiceCollectPluginService.typeofsalerlist.equals(invoice.getLong("invoiceType"))) {
			JSONArray attachInfoList = new JSONArray();
			attachInfoList.add(invoice);
			customParams.put("attachInfoList", attachInfoList);
			customParams.put("viewAttach", "viewAttach");
		} else {
			customParams.put("serialNo", serialNo);
			String fileName = invoice.getString("fileName");
			String fileType = FileUtils.getFileType(fileName);
			String url = invoice.getString("downloadUrl");
			if (StringUtils.isEmpty(url)) {
				url = invoice.getString("imageUrl");
			}
			if (StringUtils.isBlank(fileType)) {
				fileType = FileUtils.getFileType(url);
			}
			customParams.put("attach_name", fileName);
			customParams.put("file_extension", fileType);
			customParams.put("attach_remark", invoice.getString("attachRemark"));
			customParams.put("upload_date", new Date());
			if ("pdf".equalsIgnoreCase(fileType)) {
				customParams.put("attach_type", "1");
			} else {
				customParams.put("attach_type", "2");
			}
			customParams.put("attach_category", invoice.getLong("attach_category"));
			customParams.put("attach_url", url);
			customParams.put("snapshot_url", invoice.getString("snapshotUrl"));
			customParams.put("attachid", null);
		}
		param.setCustomParams(customParams);
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setFormId("rim_fpzs_attach_edit");
		// The close action id equals the form id, which closedCallBack routes to updateAttachData.
		CloseCallBack closeCallBack = new CloseCallBack(this, "rim_fpzs_attach_edit");
		param.setCloseCallBack(closeCallBack);
		getView().showForm(param);
	}

	private void showBatchEdit(String serialNo) {
	}

	private void showExpenseEdit(String serialNo) {
		// Opens the expense editor for a cover or batch row, using the cached item or, when
		// absent, the stored invoice detail looked up by serial number. Editing is allowed when
		// the relation service permits the expense number, and closing routes to
		// updateExpenseData.
		FormShowParameter param = new FormShowParameter();
		param.setCaption(ResManager.loadKDString("单据预览", "InvSignByExpensePlugin_114", "imc-rim-formplugin"));
		Map<String, Object> customParams = new HashMap<>(8);
		JSONObject cacheJson = InvoiceCollectPluginService.getInvoiceDataCache(getView().getPageId());
		JSONObject invoiceJson = cacheJson.getJSONObject(serialNo);
		if (ObjectUtils.isEmpty(invoiceJson)) {
			Map<String, DynamicObject> mainDetailMap = VerifyUtil.queryInvoiceDynamicObjectBySerialNo(serialNo);
			DynamicObject detail = mainDetailMap.get("detail");
			invoiceJson = JSON.parseObject(JSON.toJSONString(detail));
		}
		setInvoiceFiled(invoiceJson);
		int invoiceIndex = 0;
		customParams.put("invoice", invoiceJson);
		customParams.put("row", invoiceIndex);
		if (expenseRelationService.canEdit(invoiceJson.getString("expenseNum"))) {
			customParams.put("editAllow", Boolean.TRUE);
			param.setCaption(ResManager.loadKDString("编辑界面", "InvSignByExpensePlugin_115", "imc-rim-formplugin"));
		}
		customParams.put("resourcePlugin", "sign_by_expense");
		JSONObject businessParam = getBusinessParam(CollectTypeEnum.PC_UPLOAD.getCode());
		invoiceJson.put("org_id", businessParam.getString("org_id"));
		param.setCustomParams(customParams);
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setFormId("rim_expense_edit");
		CloseCallBack closeCallBack = new CloseCallBack(this, "rim_expense_edit");
		param.setCloseCallBack(closeCallBack);
		getView().showForm(param);
	}

    /**
     * 展示发票编辑页面
     */
    private void showInvoiceEdit(String serialNo) {
        // Same flow for invoices: editing is allowed by canEditInvoice and the close is handled by
        // editCallback.
        FormShowParameter param = new FormShowParameter();
        param.setCaption(ResManager.loadKDString("发票预览", "InvSignByExpensePlugin_116", "imc-rim-formplugin", new Object[0]));
        Map<String, Object> customParams = new HashMap<String, Object>(8);
        JSONObject cacheJson = InvoiceCollectPluginService.getInvoiceDataCache(getView().getPageId());
        JSONObject invoiceJson = cacheJson.getJSONObject(serialNo);
        if (ObjectUtils.isEmpty(invoiceJson)){//缓存中没有时按流水号查询生成JSONObject
            Map<String,DynamicObject> mainDetailMap = VerifyUtil.queryInvoiceDynamicObjectBySerialNo(serialNo);
            DynamicObject detail =  mainDetailMap.get("detail");
            invoiceJson = JSON.parseObject(JSON.toJSONString(detail));
        }
        setInvoiceFiled(invoiceJson);
        // 参数
        int invoiceIndex = 0;
        customParams.put("invoice", invoiceJson);
        customParams.put("row", invoiceIndex);
        // 允许编辑时切换为编辑模式
        if (InvoiceCollectPluginService.canEditInvoice(invoiceJson)) {
            customParams.put("editAllow", Boolean.TRUE);
            param.setCaption(ResManager.loadKDString("发票编辑", "InvSignByExpensePlugin_117", "imc-rim-formplugin", new Object[0]));
        }
        JSONObject businessParam = getBusinessParam(CollectTypeEnum.PC_UPLOAD.getCode());
        invoiceJson.put("org_id",businessParam.getString("org_id"));
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("rim_inv_collect_edit");
        CloseCallBack closeCallBack = new CloseCallBack(this, "editCallback");
        param.setCloseCallBack(closeCallBack);
        getView().showForm(param);
    }

    private void setInvoiceFiled(JSONObject invoiceJson) {
        // Adds the stored collect_type for the item's serial number; items without a serial number
        // are left unchanged.
        String serialNo = invoiceJson.getString("serialNo");
        if (StringUtils.isEmpty(serialNo)) {
            return;
        }
        QFilter qFilter = new QFilter("serial_no","=", serialNo);
        InvoiceQueryService invoiceQueryService = new InvoiceQueryService();
        DynamicObjectCollection collection = invoiceQueryService.findByFilter("collect_type", qFilter);
        if (!CollectionUtils.isEmpty(collection)) {
            invoiceJson.put("collect_type", collection.get(0).getString("collect_type"));
        }
    }

    /**
     * 重新设置发票索引（文件索引和所属费用相关）
     */
    public JSONObject recountFileIndex(String pageId, Map<String, Object> customParam, int invoiceIndex,
        JSONObject invoice) {
        // Gives an uploaded item its fileIndex under a per-page lock, with the same rules as
        // afterScanner but reading PageCache by page id. It tries the lock up to 30 times at 500
        // ms and returns null if it never gets it; otherwise it returns the page's data map.
        DLock lock =
            DLock.create("recountFileIndex" + pageId, ResManager.loadKDString("重新设置发票索引", "InvSignByExpensePlugin_120", "imc-rim-formplugin", new Object[0]));
        try {
            int seq = 0;
            while (seq < 30) {
                if (lock.tryLock(500)) {
                    try {
                        JSONObject dataJson = InvoiceCollectPluginService.getInvoiceDataCache(pageId);
                        logger.info("调用重新设置发票索引方法的次数");
                        String serialNo = invoice.getString("serialNo");
                        if (StringUtils.isEmpty(serialNo)) {
                            serialNo = UUID.randomUUIDZero();
                            invoice.put("serialNo", serialNo);
                        }
                        // 获取缓存的费用报销单数据
                        String expenseNum = new PageCache(pageId).get("collect_expenseNum");
                        logger.info("[{}]单据的流水号是[{}]",expenseNum,serialNo);
                        // An other-type item with a barcode becomes the current expense and is
                        // looked up under that number.
                        if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoice.getLong("invoiceType"))) {
                            JSONArray JSONArray = invoice.getJSONArray("barcode");
                            if (!CollectionUtils.isEmpty(JSONArray)) {
                                String expenseNumTemp = (String)JSONArray.get(0);
                                if (StringUtils.isNotEmpty(expenseNumTemp)) {
                                    // 条码中带有单据号
                                    expenseNum = expenseNumTemp;
                                    serialNo = expenseNumTemp;
                                    logger.info("再一次设置的单据号是：[{}]",expenseNum);
                                    new PageCache(pageId).put("collect_expenseNum", expenseNum);
                                }
                            }
                        }
                        String cache = new PageCache(pageId).get("serial_no_index");
                        JSONObject invoiceSeqCache;
                        if (StringUtils.isNotEmpty(cache)) {
                            invoiceSeqCache = JSON.parseObject(cache);
                        } else {
                            invoiceSeqCache = new JSONObject();
                        }
                        //获取明细唯一编号对应的索引
                        Integer index = invoiceSeqCache.getInteger(serialNo);
                        logger.info("流水号[{}]对应的索引是[{}]",serialNo,index);
                        // imageType is set before the early return, so an item with a reused index
                        // still gets its role.
                        setImageType(invoice);
                        // A known key keeps its earlier index, and the counters are not moved.
                        if (index != null && StringUtils.isNotEmpty(serialNo)) {
                            invoice.put("fileIndex", index);
                            return dataJson;
                        }

                        // 获取缓存的索引信息
                        String expenseMaxSeqCache = new PageCache(pageId).get(CACHE_EXPENSE_MAX_SEQ_DATA);
                        JSONObject expenseMaxIndex;
                        if (StringUtils.isNotEmpty(expenseMaxSeqCache)) {
                            expenseMaxIndex = JSON.parseObject(expenseMaxSeqCache);
                        } else {
                            expenseMaxIndex = new JSONObject();
                        }
                        logger.info("[{}]单据的索引缓存是[{}]",expenseNum,expenseMaxIndex);
                        if (StringUtils.isNotEmpty(expenseNum)) {
                            // 获取该单据下的最大序号（索引）
                            String maxIndex = expenseMaxIndex.getString(expenseNum);
                            logger.info("[{}]单据的最大索引是[{}]",expenseNum,maxIndex);
                            if (StringUtils.isNotEmpty(maxIndex)) {
                                if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoice.getLong("invoiceType"))) {
                                    // 其他发票，仅在条码中没有单据号时递增索引
                                    JSONArray barcode = invoice.getJSONArray("barcode");
                                    if (CollectionUtils.isEmpty(barcode) || StringUtils.isEmpty(barcode.get(0) + "")) {
                                        // 在最大索引上递增
                                        int attachIndex = Integer.parseInt(maxIndex) + 1;
                                        expenseMaxIndex.put(expenseNum, attachIndex);
                                        new PageCache(pageId).put(CACHE_EXPENSE_MAX_SEQ_DATA,
                                            expenseMaxIndex.toJSONString());
                                        invoice.put("fileIndex", attachIndex);
                                        logger.info("重置索引是[{}]",attachIndex);
                                        //更新流水号对应的缓存
                                        if(StringUtils.isNotEmpty(serialNo)){
                                            invoiceSeqCache.put(serialNo,attachIndex);
                                            new PageCache(pageId).put("serial_no_index", invoiceSeqCache.toJSONString());
                                        }
                                    }
                                } else {
                                    // 非其他发票，直接获取序号，更新索引
                                    int invoicesIndex = Integer.parseInt(maxIndex) + 1;
                                    expenseMaxIndex.put(expenseNum, invoicesIndex);
                                    new PageCache(pageId).put(CACHE_EXPENSE_MAX_SEQ_DATA,
                                        expenseMaxIndex.toJSONString());
                                    invoice.put("fileIndex", invoicesIndex);
                                    logger.info("重置索引是[{}]",invoicesIndex);
                                    if(StringUtils.isNotEmpty(serialNo)){
                                        invoiceSeqCache.put(serialNo,invoicesIndex);
                                        new PageCache(pageId).put("serial_no_index", invoiceSeqCache.toJSONString());
                                    }
                                }
                            } else {
                                // 新单据，索引在上一个索引基础上加500
                                int expenseIndex = ObjectUtils.isEmpty(new PageCache(pageId).get("fileIndex"))
                                    ? invoiceIndex + 1
                                    : Integer.parseInt(new PageCache(pageId).get("fileIndex")) + 500;
                                // Without a running index the first cover starts at its position
                                // in the page + 1; e.g. position 0 gives 1, and the next new cover
                                // gives 1 + 500 = 501.
                                new PageCache(pageId).put("fileIndex", String.valueOf(expenseIndex));
                                // 更新缓存
                                expenseMaxIndex.put(expenseNum, expenseIndex);
                                new PageCache(pageId).put(CACHE_EXPENSE_MAX_SEQ_DATA,
                                    expenseMaxIndex.toJSONString());
                                invoice.put("fileIndex", expenseIndex);
                                logger.info("重置索引是[{}]",expenseIndex);
                                if(StringUtils.isNotEmpty(serialNo)){
                                    invoiceSeqCache.put(serialNo,expenseIndex);
                                    new PageCache(pageId).put("serial_no_index", invoiceSeqCache.toJSONString());
                                }
                            }
                        } else {
                            // 没有单据号，索引逐一递增
                            int beginIndex = ObjectUtils.isEmpty(new PageCache(pageId).get("fileIndex"))
                                ? invoiceIndex + 1 : Integer.parseInt(new PageCache(pageId).get("fileIndex")) + 1;
                            // Items outside an expense take the next running number, or position +
                            // 1 when none has been given yet.
                            new PageCache(pageId).put("fileIndex", String.valueOf(beginIndex));
                            invoice.put("fileIndex", beginIndex);
                            logger.info("重置索引是[{}]",beginIndex);
                            if(StringUtils.isNotEmpty(serialNo)){
                                invoiceSeqCache.put(serialNo,beginIndex);
                                new PageCache(pageId).put("serial_no_index", invoiceSeqCache.toJSONString());
                            }
                        }

                        return dataJson;
                    } finally {
                        lock.unlock();
                    }
                }
                seq++;
            }
        } finally {
            // close runs in every case, including after 30 failed attempts.
            lock.close();
        }
        return null;
    }

    /**
     * 同一文件索引的附件只保留一份明细
     */
    private JSONObject clearDoubleAttachment(JSONObject dataJson) {
        // Keeps the first attachment met for each fileIndex in the map's iteration order and
        // removes the others. Keys are collected first because a map cannot be changed while it is
        // being iterated.
        Set<String> set = new HashSet<>(4);
        List<String> removeset = new ArrayList<>(4);
        for(Map.Entry<String ,Object> entry : dataJson.entrySet()){
            String key = entry.getKey();
            JSONObject invoice = dataJson.getJSONObject(key);
            if(ObjectUtils.isEmpty(invoice)){
                continue;
            }
            String fileIndex = invoice.getString("fileIndex");
            String imageType = invoice.getString("imageType");
            if("attachment".equals(imageType)
                && StringUtils.isNotEmpty(fileIndex)
                && !set.add(fileIndex)){
                removeset.add(key);
            }
        }
        removeset.forEach(val -> dataJson.remove(val));
        return dataJson;
    }

    private Pattern getBatchPattern(){
        // Compiled from the rim_invsign batchpattern setting on every call. It is null when unset,
        // which turns batch handling off in setImageType, validateInvoice and beginSignInvoice.
        String pat = ImcConfigUtil.getValue("rim_invsign", "batchpattern");
        if(!StringUtils.isEmpty(pat)){
            return Pattern.compile(pat);
        }
        return null;
    }

    private Pattern getCoverPattern(){
        // Null when the coverpattern setting is empty, in which case setImageType treats every
        // barcode as a cover.
        String pat = ImcConfigUtil.getValue("rim_invsign", "coverpattern");
        if(!StringUtils.isEmpty(pat)){
            return Pattern.compile(pat);
        }
        return null;
    }

}
