package kd.imc.rim.formplugin.collector;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.invoice.collector.InvoiceCollectPluginService;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.collector.ScannerService;
import kd.imc.rim.common.invoice.fpzs.ExpenseRelationService;
import kd.imc.rim.common.invoice.query.AttachSaveService;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.invoice.verify.VerifyService;
import kd.imc.rim.common.invoice.verify.dto.VerifyResultDto;
import kd.imc.rim.common.license.LicenseFormPlugin;

public class InvSignByExpensePlugin extends LicenseFormPlugin implements UploadListener, RowClickEventListener {

    private static Log logger = LogFactory.getLog(InvSignByExpensePlugin.class);

    private static final String initFlex = "flex_init";
    private static final String toolBarLeft = "function_toolbar_left";
    private static final String treeEntryEntity = "treeEntryEntity";
    // 发票编辑页面
    private static final String invoiceEditPage = "rim_inv_collect_edit";
    // 成本归集编辑页面,报销单编号单页面
    private static final String expenseEditPage = "rim_expense_edit";
    // 附件信息编辑页
    private static final String attachEditPage = "rim_fpzs_attach_edit";

    private static final String customScanner = "custom_scanner";

    private InvoiceCollectService invoiceCollectService = new InvoiceCollectService();
    private ExpenseService expenseService = new ExpenseService();
    private ExpenseRelationService expenseRelationService = new ExpenseRelationService();
    private InvoiceQueryService invoiceQueryService = new InvoiceQueryService();
    /**
     * 附件保存的业务类
     */
    private AttachSaveService attachSaveService = new AttachSaveService();

    private static final String CACHE_EXPENSE_MAX_SEQ_DATA = "collect_expense_max_seq_cache";

    private static final HashMap<String, String> errorLevelColer = new HashMap<>(3);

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
        CustomControl scannerControl = this.getControl(customScanner);
        ScannerService.init(scannerControl, this.getView().getPageId());
    }

    /**
     * 发票展示区域的状态
     */
    private void initView() {
        getView().setVisible(Boolean.TRUE, initFlex);
        this.progressBarVisible(Boolean.FALSE, null);
        // 删除报销单列表数据
        getModel().deleteEntryData(treeEntryEntity);
        // 删除发票暂存的数据
        InvoiceCollectPluginService.setInvoiceDataCache(getView().getPageId(), "{}");
        InvoiceCollectPluginService.setInvoiceSeqCache(getView().getPageId(), "{}");
        InvoiceCollectPluginService.setInvoiceVerifyCache(getView().getPageId(), "{}");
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
        logger.info("扫描仪合规性校验发票之前：" + invoice);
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
        InvoiceCollectPluginService.cacheInvoiceList(this.getView().getPageId(), getCustomParam(), invoiceIds, uncheckInvoiceIds, showInvoiceArray,
                Boolean.FALSE, Boolean.TRUE);
        String serialNo = invoice.getString("serialNo");

        logger.info("扫描仪合规性校验发票之后流水号：[{}]", serialNo);
        JSONObject invoiceJson = InvoiceCollectPluginService.getInvoiceDataCache(this.getView().getPageId());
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
        invoiceTemp.put("tempFileIndex", invoice.get("tempFileIndex"));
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
                if (index != null) {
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
            if ("cover".equals(invoiceTemp.getString("imageType"))) {
                invoiceTemp.put("errorLevel", "0");
                invoiceTemp.put("validateMessage", expenseVerify.get("validateMessage"));
                invoiceTemp.put("verifyResult", resultList);
                invoiceTemp.put("validateMessage_html", expenseVerify.get("validateMessage_html"));
            }
        } else {
            expenseVerify.put("errorLevel", "3");
            if ("cover".equals(invoiceTemp.getString("imageType"))) {
                invoiceTemp.put("errorLevel", "3");
            }
        }
        verify.put("cover", expenseVerify);
        JSONObject attachVerify = new JSONObject(4);
        String fileName = invoiceTemp.getString("fileName");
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
        invoiceVerifyJson.put(serialNo, verify);
        InvoiceCollectPluginService.setInvoiceVerifyCache(this.getView().getPageId(),
                SerializationUtils.toJsonString(invoiceVerifyJson));

        invoiceJson.put(invoiceTemp.getString("serialNo"), invoiceTemp);
        // 清理重复附件
        clearDoubleAttachment(invoiceJson);
        InvoiceCollectPluginService.setInvoiceDataCache(this.getView().getPageId(), SerializationUtils.toJsonString(invoiceJson));
    }

}
