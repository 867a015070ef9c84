/*
 * Drives a mobile form where one invoice's extracted fields are edited and saved. After the data
 * model is created, initView hides every invoice card and loads the invoice JSON from the form's
 * custom params, either directly or by a serialNo or mainId lookup. It then shows the card for
 * that invoice type, fills the mapped controls, and caches two copies in the page cache:
 * "invoice", the working copy, and "invoiceInit", a snapshot. propertyChanged writes every field
 * edit back into "invoice" and switches the visible card when the type changes. Clicking
 * save_invoice validates the working copy, merges business params, saves it through
 * InvoiceCollectService and returns the saved data to the parent form.
 */
package kd.imc.rim.formplugin.h5;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.collector.InvoiceCollectField;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.RimConfigUtils;

/**
 * 移动端发票修改
 */

public class H5InvoiceEditPlugin extends AbstractFormPlugin {

    private static Log logger = LogFactory.getLog(H5InvoiceEditPlugin.class);

    /**
     * One service instance per plugin; click uses it to check and persist the edited invoice.
     */
    private InvoiceCollectService invoiceCollectService = new InvoiceCollectService();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click() would never receive events from the save_invoice
        // control.
        this.addClickListeners("save_invoice");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Runs once when the form opens, so the page cache holds "invoice" and "invoiceInit"
        // before any edit or click reads them.
        initView();
    }

    /**
     * Reads business params from the "fpzs_param_cache" page-cache key, which initView may have
     * filled from the parent. If the key is absent, it asks FpzsMainService.cacheCustomParam to
     * populate it and then reads the same key again.
     */
    private JSONObject getBusinessParam() {
        JSONObject businessParam = new JSONObject();
        if (getPageCache().get("fpzs_param_cache") != null) {
            businessParam = JSON.parseObject(getPageCache().get("fpzs_param_cache"));
        } else {
            FpzsMainService.cacheCustomParam(this);
            businessParam = JSON.parseObject(getPageCache().get("fpzs_param_cache"));
        }
        logger.info("businessParam:" + businessParam);
        return businessParam;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only "save_invoice" is handled; any other clicked control falls through to the default
        // return.
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "save_invoice": {
                // Both copies were cached by initView, and propertyChanged keeps "invoice" up to
                // date, so together they show what the user changed.
                JSONObject invoiceInit = JSONObject.parseObject(getPageCache().get("invoiceInit"));
                JSONObject invoice = JSONObject.parseObject(getPageCache().get("invoice"));
                // Stops before any save when the road-and-bridge toll check fails, as the message
                // states: invoice code and exit cannot both be empty.
                if (InvoiceConvertUtils.checkRoadBridgeMustInput(invoice)) {
                    this.getView().showTipNotification(ResManager.loadKDString("过路过桥费发票代码、出口不能同时为空", "H5InvoiceEditPlugin_0", "imc-rim-formplugin", new Object[0]));
                    return;
                }

                // For the two electric types, invoiceNo must be exactly 20 characters. A null
                // number or one 19 characters long shows an error and leaves the form open.
                Long type = invoice.getLong("invoiceType");
                String invoiceNo = invoice.getString("invoiceNo");
                if ((InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(type) ||
                        InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(type)) &&
                        (invoiceNo == null || invoiceNo.length() != 20)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("全电发票的长度为20位", "H5InvoiceEditPlugin_1", "imc-rim-formplugin", new Object[0]));
                    return;
                }

                // Compares the serialized text of the snapshot and the working copy. If they match
                // and the type is not a VAT type, the form closes without saving or returning
                // anything. Unchanged VAT invoices still go through save, with unChangedFlag set
                // to true.
                boolean unChangedFlag = invoiceInit.toJSONString().equals(invoice.toJSONString());
                if (invoiceInit.toJSONString().equals(invoice.toJSONString())
                        && !InvoiceConvertUtils.isVatInvoiceType(invoice.getLong("invoiceType"))) {
                    this.getView().close();
                    return;
                }
                // When the verify_save config equals "0", the payload carries delete = "2" into
                // checkAndSaveInvoice.
                String verifySaveFlag = RimConfigUtils.getConfig("verify_save");
                if ("0".equals(verifySaveFlag)) {
                    invoice.put("delete", "2");
                }
                logger.info("修改保存前的发票数据：" + invoice);
                JSONObject businessParam = getBusinessParam();
                // Map.putAll semantics apply: any key present in both objects takes the
                // business-param value, overwriting the edited invoice value.
                invoice.putAll(businessParam);
                JSONObject saveResult = invoiceCollectService.checkAndSaveInvoice(invoice, unChangedFlag);
                logger.info("修改保存结果：" + saveResult);
                // On a failed save only a tip is shown and the form stays open, so the user can
                // correct the fields and retry.
                if (!saveResult.getBoolean("saveFlag")) {
                    this.getView().showTipNotification(ResManager.loadKDString("保存失败！", "H5InvoiceEditPlugin_2", "imc-rim-formplugin", new Object[0]));
                    return;
                }
                // The saved data carries the type as a type string, so it is converted back to the
                // numeric code. uploadSeq is copied from the working copy, so the parent receives
                // both in the form it tracks.
                JSONObject invoiceData = saveResult.getJSONObject("data");
                Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceData.getString("invoiceType"));
                Long uploadSeq = invoice.getLong("uploadSeq");
                invoiceData.put("invoiceType", invoiceType);
                invoiceData.put("uploadSeq", uploadSeq);
                Map<String, Object> customParams = new HashMap<>(8);
                customParams.put("invoice", invoiceData);
                // Data must be returned before close so the parent's callback gets the "invoice"
                // entry.
                this.getView().returnDataToParent(customParams);
                this.getView().close();
                return;
            }
            default:
                return;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        // A type change hides the old card and clears serialNo. It then stores the new type, shows
        // the new card, and refills that type's controls from values already in the working copy.
        if (StringUtils.equals("invoicetype", fieldKey)) {
            String newInvoiceType = "";
            ChangeData[] changeDatas = e.getChangeSet();
            // Only a single-row change set is handled; other change sets are ignored.
            if (changeDatas.length == 1) {

                JSONObject invoice = JSONObject.parseObject(getPageCache().get("invoice"));
                if (invoice == null || invoice.isEmpty()) {
                    return;
                }

                logger.info("移动端发票编辑的发票数据：", invoice.toJSONString());
                //原发票类型
                String oldAwsInvoiceType = InputInvoiceTypeEnum.getAwsType(invoice.getLong("invoiceType"));
                // The old card key is derived from the type stored in the cache before it is
                // overwritten below.
                getView().setVisible(Boolean.FALSE, new String[]{"invoice_" + oldAwsInvoiceType});

                //新的发票类型
                newInvoiceType = changeDatas[0].getNewValue().toString();
                invoice.put("serialNo", "");
                invoice.put("invoiceType", newInvoiceType);

                String newAwsInvoiceTyep = InputInvoiceTypeEnum.getAwsType(BigDecimalUtil.transDecimal(newInvoiceType).longValue());
                getView().setVisible(Boolean.TRUE, new String[]{"invoice_" + newAwsInvoiceTyep});

                //获取新的发票核心抽取字段
                getPageCache().put("invoice", invoice.toJSONString());
                Map<String, String> invoiceFieldMap = InvoiceCollectField.getInvoiceField(invoice.getLong("invoiceType"));

                // In the field map, each key is one or more invoice JSON keys and each value is a
                // control key. Entries whose control is not on the form are skipped.
                for (Map.Entry<String, String> invoiceField : invoiceFieldMap.entrySet()) {
                    if (null == getControl(invoiceField.getValue())) {
                        continue;
                    }

                    getView().setVisible(Boolean.TRUE, new String[]{invoiceField.getValue()});
                    // Several JSON keys feed one control here, and each non-empty value is set in
                    // turn, so the last non-empty one wins. For example, with key "a,b", a="x" and
                    // b="y", the control ends up as "y".
                    if (invoiceField.getKey().contains(",")) {
                        String[] valueKeys = invoiceField.getKey().split(",");
                        for (String valueKey : valueKeys) {
                            if (StringUtils.isNotEmpty(invoice.getString(valueKey))) {
                                getModel().setValue(invoiceField.getValue(), invoice.getString(valueKey));
                            }
                        }
                        continue;
                    }

                    // A single key is set even when its value is empty or null, which clears the
                    // control.
                    getModel().setValue(invoiceField.getValue(), invoice.getString(invoiceField.getKey()));
                }
            }
        } else {
            // Any other field change is copied back into the working copy, so the cached "invoice"
            // always reflects the form.
            Object newValue = null;
            ChangeData[] changeDatas = e.getChangeSet();
            if (changeDatas.length == 1) {
                newValue = changeDatas[0].getNewValue();
                // Dates are stored in the invoice JSON as yyyy-MM-dd text rather than as Date
                // objects.
                if (newValue instanceof Date) {
                    newValue = DateUtils.format((Date) newValue, "yyyy-MM-dd");
                }
                JSONObject invoice = JSONObject.parseObject(getPageCache().get("invoice"));
                Map<String, String> invoiceFieldMap = InvoiceCollectField.getInvoiceField(invoice.getLong("invoiceType"));
                // The whole map is scanned because more than one entry may point at the same
                // control.
                if (invoiceFieldMap.containsValue(fieldKey)) {
                    for (Map.Entry<String, String> invoiceField : invoiceFieldMap.entrySet()) {
                        if (StringUtils.equals(invoiceField.getValue(), fieldKey)) {
                            // This is the reverse of loading: the same new value is written to
                            // every listed JSON key.
                            if (invoiceField.getKey().contains(",")) {
                                String[] valueKeys = invoiceField.getKey().split(",");
                                for (String valueKey : valueKeys) {
                                    invoice.put(valueKey, newValue);
                                }
                                continue;
                            }

                            // Base-data values are reduced to a long with DynamicObjectUtil before
                            // being stored.
                            if (newValue instanceof DynamicObject) {
                                invoice.put(invoiceField.getKey(), DynamicObjectUtil.getDynamicObjectLongValue(newValue));
                                continue;
                            }
                            invoice.put(invoiceField.getKey(), newValue);
                        }
                    }
                }
                // The cache is rewritten even when the field is not mapped; in that case the JSON
                // is unchanged.
                getPageCache().put("invoice", invoice.toJSONString());
            }
        }
    }

    /**
     * 页面初始化
     */
    private void initView() {
        // Hiding all cards first means only the single card shown below ends up visible.
        invisibleInvoiceFlex();
        //前置传入发票数据
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        logger.info("编辑预览界面发票数据初始化：" + customParams);

        Object invoiceJson = customParams.get("invoice");
        Object serialNo = customParams.get("serialNo");
        Object mainId = customParams.get("mainId");
        // A missing uncheckId becomes "". The isNotEmpty filter below then drops it, leaving an
        // empty list.
        String uncheckId = customParams.get("uncheckId") == null ? "" : customParams.get("uncheckId").toString();
        // Parent-supplied params go under the same key getBusinessParam reads, so saving then
        // skips FpzsMainService.
        if (customParams.get("businessParam") != null) {
            JSONObject businessParam = JSON.parseObject(customParams.get("businessParam").toString());
            logger.info("parentBusinessParam:" + businessParam);
            this.getView().getPageCache().put("fpzs_param_cache", businessParam.toJSONString());
        }

        JSONArray invoiceArray = null;
        JSONObject invoice = null;

        // Sources are tried in priority order: inline invoice JSON, then a serialNo lookup, then a
        // mainId lookup. mainId is trimmed and parsed as a long, so a non-numeric id throws
        // NumberFormatException.
        if (invoiceJson != null) {
            invoice = JSONObject.parseObject(invoiceJson.toString());
        } else if (serialNo != null) {
            invoiceArray = VerifyUtil.verifyBySerialNos(new HashMap<>(), Stream.of(serialNo.toString()).collect(Collectors.toList()), true);
        } else if (mainId != null) {
            invoiceArray = VerifyUtil.verifyByMainIds(new HashMap<>(), Collections.singletonList(mainId.toString()).stream()
                    .filter(StringUtils::isNotEmpty).map(v -> Long.parseLong(v.trim())).collect(Collectors.toList()),
                    Collections.singletonList(uncheckId).stream().filter(StringUtils::isNotEmpty).map(v -> Long.parseLong(v.trim()))
                            .collect(Collectors.toList()), true);
        }

        // Of a lookup result, only the first invoice is edited; an empty or absent result leaves
        // invoice null and the form blank.
        if (null != invoiceArray && invoiceArray.size() > 0) {
            invoice = invoiceArray.getJSONObject(0);
        }

        if (null != invoice) {
            // The incoming type is a type string. The numeric code replaces it in the JSON, so
            // later getLong calls on both cached copies read a number.
            Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));

            setMust(invoiceType);

            //获取发票编辑类型
            String awsInvoiceTyep = InputInvoiceTypeEnum.getAwsType(invoiceType);

            getView().setVisible(Boolean.TRUE, new String[]{"invoice_" + awsInvoiceTyep});
            invoice.put("invoiceType", invoiceType);
            getPageCache().put("invoice", invoice.toJSONString());
            // The snapshot equals the working copy here; any later edit through propertyChanged
            // makes them differ, which drives the unchanged check on save.
            getPageCache().put("invoiceInit", invoice.toJSONString());

            //获取发票核心抽取字段
            Map<String, String> invoiceFieldMap = InvoiceCollectField.getInvoiceField(invoiceType);

            // With no field map, the card stays visible but no control, including the invoicetype
            // field, is filled.
            if (null != invoiceFieldMap) {

                getModel().setValue("invoicetype", invoiceType);

                // Values whose JSON key is in this amount list are passed through
                // BigDecimalUtil.transToPoint with scale 2 before display.
                List<String> amountField = InvoiceCollectField.getAmountField();

                for (Map.Entry<String, String> invoiceField : invoiceFieldMap.entrySet()) {
                    if (null == getControl(invoiceField.getValue())) {
                        continue;
                    }
                    getView().setVisible(Boolean.TRUE, new String[]{invoiceField.getValue()});
                    if (invoiceField.getKey().contains(",")) {
                        String[] valueKeys = invoiceField.getKey().split(",");
                        for (String valueKey : valueKeys) {
                            String fieldValue = invoice.getString(valueKey);
                            if (StringUtils.isNotEmpty(fieldValue)) {

                                if (amountField.contains(valueKey)) {
                                    fieldValue = BigDecimalUtil.transToPoint(fieldValue, 2);
                                }

                                getModel().setValue(invoiceField.getValue(), fieldValue);
                            }
                        }
                        continue;
                    }

                    String fieldValue = invoice.getString(invoiceField.getKey());
                    // Empty values bypass the amount formatting and are set as they are, clearing
                    // the control.
                    if (StringUtils.isNotEmpty(fieldValue) && amountField.contains(invoiceField.getKey())) {
                        fieldValue = BigDecimalUtil.transToPoint(fieldValue, 2);
                    }

                    getModel().setValue(invoiceField.getValue(), fieldValue);
                }
            }
        }
    }

    /**
     * 其他发票必填配置
     *
     * @param invoiceType 发票类型
     */
    private void setMust(Long invoiceType) {
        // Applies only to OTHER_INVOICE, reading other_must from the rim_recog_check config with a
        // default of "0". "1" makes invoiceno_11 required, "2" also makes invoicecode_11 required,
        // and any other value changes nothing.
        if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoiceType)) {
            Map<String, String> configMap = ImcConfigUtil.getValue("rim_recog_check");
            String otherMust = ImcConfigUtil.getValue(configMap, "other_must", "0");

            if ("1".equals(otherMust)) {
                TextEdit invoiceNo = this.getControl("invoiceno_11");
                invoiceNo.setMustInput(true);
            } else if ("2".equals(otherMust)) {
                TextEdit invoiceNo = this.getControl("invoiceno_11");
                invoiceNo.setMustInput(true);
                TextEdit invoiceCode = this.getControl("invoicecode_11");
                invoiceCode.setMustInput(true);
            }
        }
    }

    /**
     * 隐藏所有发票卡片
     */
    private void invisibleInvoiceFlex() {
        // Only card keys in this list are hidden. A card whose key is not listed would stay
        // visible next to the selected one.
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_1"});
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_2"});
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_3"});
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_4"});
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_5"});
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_15"});
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_12"});
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_13"});
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_7"});
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_23"});
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_9"});
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_10"});
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_16"});
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_20"});
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_8"});
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_14"});
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_17"});
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_11"});
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_19"});
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_21"});
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_24"});
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_25"});
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_26"});
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_27"});
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_30"});
    }
}
