/*
 * Drives an invoice edit and preview form. When the form is created, initView loads the invoice in
 * one of two ways: from a JSON body passed in the show parameters, or by serial number from the
 * database. It normalizes the invoice type, shows only that type's fields with an image or PDF
 * preview, and stores the invoice twice in the page cache: an untouched copy under "invoiceInit"
 * and a working copy under "invoice". Each field edit goes through propertyChanged into the
 * working copy. On submit, click compares the two copies and either closes the form or asks for
 * confirmation, after which confirmCallBack saves through InvoiceCollectService, rewrites the
 * modification history and returns data to the parent view. The remaining handlers switch between
 * the invoice and attachment panels or the original and snapshot previews, generate a ledger
 * image, or open the detail page, and all of them read the cached invoice that initView has
 * written.
 */
package kd.imc.rim.formplugin.collector;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.collector.InvoiceCollectField;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.collector.InvoiceSalesListService;
import kd.imc.rim.common.invoice.fpzs.InvoiceClassService;
import kd.imc.rim.common.invoice.query.AttachQueryService;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.invoice.recognition.impl.RecognitionCheckTask;
import kd.imc.rim.common.invoice.recognitionnew.task.FileGenerateTask;
import kd.imc.rim.common.invoice.recognitionnew.task.SnapshotService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.InvoiceCheckUtils;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;

public class InvoiceCollectEditPlugin extends AbstractFormPlugin implements TabSelectListener {

    private static final Log logger = LogFactory.getLog(InvoiceCollectEditPlugin.class);

    /**
     * Key of the save button. click dispatches on it, and initView hides it when the invoice may
     * not be edited.
     */
    private static String submitButton = "submitbutton";

    private static String detailButton = "detail_button";

    /**
     * Combo holding the internal invoice type code; propertyChanged treats a change to it as a
     * type switch rather than a field edit.
     */
    private static String invoiceTypeCombo = "invoice_type_combo";

    /**
     * Toggle buttons for the preview area. After showOriginalFile runs, exactly one of the
     * original and snapshot buttons is visible.
     */
    private static String VIEW_ORIGINAL_FILE = "view_original_file";

    private static String VIEW_SNAPSHOT_FILE = "view_snapshot_file";

    /**
     * Button for generating a ledger image. isShowCreateImg shows it only when the invoice has no
     * stored file and its type can generate a PDF.
     */
    private static String CREATE_IMAGE_FILE = "create_image_file";

    /**
     * Name of three things: the page cache entry holding the working invoice JSON, the show
     * parameter carrying a caller-supplied invoice body, and the key under which the saved invoice
     * is returned to the parent.
     */
    private static String INVOICE_CACHE_KEY = "invoice";

    /**
     * Used both to save the edited invoice and to look up the file record for a serial number.
     */
    private InvoiceCollectService invoiceCollectService = new InvoiceCollectService();

    @Override
    public void registerListener(EventObject e) {
        // Both listeners must be registered here, or tabSelected and click are never called. All
        // the button keys end up in the same click dispatcher.
        Tab tab = this.getControl("tabap");
        tab.addTabSelectListener(this);

        Button submit = this.getControl(submitButton);
        submit.addClickListener(this);

        this.addClickListeners("show_saleslist", "show_image", VIEW_ORIGINAL_FILE, CREATE_IMAGE_FILE,
                VIEW_SNAPSHOT_FILE, detailButton);
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String key = tabSelectEvent.getTabKey();
        // The invoice tab and the attachment tab share one form, so switching tabs only swaps
        // which of the two panels is visible.
        if ("tab_invoice".equals(key)) {
            this.getView().setVisible(Boolean.FALSE, "flexpanelap_atach");
            this.getView().setVisible(Boolean.TRUE, "flexpanelap");
        } else if ("tab_attach".equals(key)) {
            this.getView().setVisible(Boolean.FALSE, "flexpanelap");
            this.getView().setVisible(Boolean.TRUE, "flexpanelap_atach");
            // The serial number comes from the show parameters, not from the page cache, so it is
            // the number the form was opened with.
            String serialNo = getSerialNo();

            // 调用服务查询附件
            AttachQueryService attachQueryService = new AttachQueryService();
            JSONArray attachs = attachQueryService.getAttachsMapByInvoiceSerialNo(serialNo);

            // When attachments exist, the rim_view_attach form is embedded inside the attachment
            // panel and receives the attachment array as a custom parameter.
            if (!CollectionUtils.isEmpty(attachs)) {
                Map<String, Object> customParams = new HashMap<>(8);
                customParams.put("attachArray", attachs);
                FormShowParameter param = new FormShowParameter();
                param.setCustomParams(customParams);
                param.setFormId("rim_view_attach");
                param.getOpenStyle().setShowType(ShowType.InContainer);
                param.getOpenStyle().setTargetKey("flexpanelap_atach");
                this.getView().showForm(param);
            } else {
                // With no attachments, a five-second tip is shown and the panels revert, so the
                // invoice panel stays on screen.
                this.getView().showTipNotification(ResManager.loadKDString("当前发票没有关联附件", "InvoiceCollectEditPlugin_0",
                        "imc-rim-formplugin"), 5000);
                this.getView().setVisible(Boolean.FALSE, "flexpanelap_atach");
                this.getView().setVisible(Boolean.TRUE, "flexpanelap");
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (StringUtils.equals(submitButton, key)) {
            // Both JSON strings are written by initView. This branch therefore relies on
            // afterCreateNewData having already run.
            JSONObject invoiceInit = JSONObject.parseObject(this.getPageCache().get("invoiceInit"));
            JSONObject invoice = JSONObject.parseObject(this.getPageCache().get(INVOICE_CACHE_KEY));

            // The road and bridge toll check runs before any comparison. If it fails, the user
            // gets a tip and nothing else happens.
            if (InvoiceConvertUtils.checkRoadBridgeMustInput(invoice)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("过路过桥费发票代码、出口不能同时为空", "InvoiceCollectEditPlugin_1",
                                "imc-rim-formplugin"));
                return;
            }

            // The form closes without saving only when the working copy serializes exactly like
            // the initial copy and the type is not VAT. A VAT invoice always goes to confirmation,
            // even when unchanged.
            if (invoiceInit.toJSONString().equals(invoice.toJSONString())
                    && !InvoiceConvertUtils.isVatInvoiceType(invoice.getLong("invoiceType"))) {
                this.getView().close();
            } else {
                // 是否确认修改
                Map<Integer, String> btnNameMaps = new HashMap<>(2);
                btnNameMaps.put(MessageBoxResult.No.getValue(),
                        ResManager.loadKDString("取消", "InvoiceCollectEditPlugin_2", "imc-rim-formplugin"));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                        ResManager.loadKDString("确认", "InvoiceCollectEditPlugin_3", "imc-rim-formplugin"));
                this.getView()
                        .showConfirm(
                                ResManager.loadKDString("是否确认修改", "InvoiceCollectEditPlugin_4",
                                        "imc-rim-formplugin"), "", MessageBoxOptions.YesNo, ConfirmTypes.Save,
                                new ConfirmCallBackListener("updateInvoice"), btnNameMaps);
            }
        } else if (StringUtils.equals("show_saleslist", key) || StringUtils.equals("show_image", key)) {
            InvoiceSalesListService.clickChange(key, this.getView());
        } else if (StringUtils.equals(CREATE_IMAGE_FILE, key)) {
            createImage();
        } else if (StringUtils.equals(VIEW_ORIGINAL_FILE, key)) {
            // showOriginalFile treats "1" as the original file and any other value, here "0", as
            // the snapshot.
            showOriginalFile("1");
        } else if (StringUtils.equals(VIEW_SNAPSHOT_FILE, key)) {
            showOriginalFile("0");
        } else if (StringUtils.equals(detailButton, key)) {
            showDetail();
        }
    }

    /**
     * Rebuilds the preview from the cached invoice and does nothing when the cache is empty.
     * Status "1" renders the original URL and then reveals the snapshot button; any other status
     * renders snapshotUrl as an image and reveals the original button.
     */
    private void showOriginalFile(String originalStatus) {
        // Switches to the image panel first, so the preview that follows is visible.
        InvoiceSalesListService.clickChange("show_image", this.getView());
        String invoice = this.getPageCache().get(INVOICE_CACHE_KEY);
        if (StringUtils.isNotEmpty(invoice)) {
            JSONObject invoiceJson = JSONObject.parseObject(invoice);
            // Looks the URL up under the three listed keys. When that yields nothing, imageUrl is
            // used instead.
            String pdfUrl = CommonUtils.getJsonValue(invoiceJson, String.class, true, "pdfurl", "localUrl",
                    "downloadUrl");
            if (StringUtils.isEmpty(pdfUrl)) {
                pdfUrl = invoiceJson.getString("imageUrl");
            }
            String snapshotUrl = invoiceJson.getString("snapshotUrl");
            String rotateDeg = invoiceJson.getString("orientation");
            // Rotation prefers orientation and falls back to rotationAngle. The same fallback
            // appears in initView.
            if (StringUtils.isEmpty(rotateDeg)) {
                rotateDeg = invoiceJson.getString("rotationAngle");
            }
            String pixel = invoiceJson.getString("pixel");
            String region = invoiceJson.getString("region");
            String fileType = invoiceJson.getString("fileType");
            if ("1".equals(originalStatus)) {
                if (StringUtils.isNotEmpty(pdfUrl)) {
                    String fType = FileUtils.getFileType(pdfUrl);
                    // fileType is forced to "1" in three cases: FileUtils reports the URL as pdf
                    // in any letter case, or the cached fileType is "1", or it is "4". Example: a
                    // cached fileType of "2" with a URL reported as "PDF" becomes "1", and
                    // showInvoiceInfo then uses the "showOther" display instead of "cuteImage".
                    if ("pdf".equalsIgnoreCase(fType) || "1".equals(fileType) || "4".equals(fileType)) {
                        fileType = "1";
                    }
                }
                showInvoiceInfo(pdfUrl, rotateDeg, pixel, region, fileType);
                this.getView().setVisible(Boolean.TRUE, VIEW_SNAPSHOT_FILE);
                this.getView().setVisible(Boolean.FALSE, VIEW_ORIGINAL_FILE);
            } else {
                // The snapshot is always rendered as type "2", the image display, using the same
                // rotation, pixel and region as the original.
                showInvoiceInfo(snapshotUrl, rotateDeg, pixel, region, "2");
                this.getView().setVisible(Boolean.FALSE, VIEW_SNAPSHOT_FILE);
                this.getView().setVisible(Boolean.TRUE, VIEW_ORIGINAL_FILE);
            }
        }
    }

    /**
     * 生成底账图片
     */
    private void createImage() {
        // Runs FileGenerateTask synchronously through call() on the current request context. On
        // failure the task's description is shown in a tip and the cache is left as it was.
        String invoice = this.getPageCache().get(INVOICE_CACHE_KEY);
        if (StringUtils.isNotEmpty(invoice)) {
            JSONObject invoiceJson = JSONObject.parseObject(invoice);
            FileGenerateTask fileGenerateTask = new FileGenerateTask(RequestContext.get(),
                    invoiceJson.getString("serialNo"), invoiceJson);
            JSONObject result = fileGenerateTask.call();
            if (ResultContant.isSuccess(result)) {
                JSONObject data = result.getJSONObject("data");
                String snapshotUrl = data.getString("snapshotUrl");
                // 获取到地址后再回传，避免重复生成
                invoiceJson.put("snapshotUrl", snapshotUrl);
                invoiceJson.put("localUrl", data.getString("localUrl"));
                invoiceJson.put("pdfUrl", data.getString("pdfUrl"));
                invoiceJson.put("kdcloudUrl", data.getString("kdcloudUrl"));
                invoiceJson.put("downloadUrl", data.getString("downloadUrl"));
                invoiceJson.put("fileType", data.getString("fileType"));
                // Writing the returned URLs back to the page cache makes them visible to
                // showOriginalFile and to the later save, which both read that cache.
                this.getPageCache().put(INVOICE_CACHE_KEY, invoiceJson.toJSONString());
                // The new snapshot is rendered with rotation "0" and empty pixel and region, not
                // the cached values. The create button is then swapped for the view-original
                // button.
                showInvoiceInfo(snapshotUrl, "0", "", "", "2");
                isShowCreateImg(Boolean.FALSE);
            } else {
                this.getView()
                        .showTipNotification(
                                String.format(
                                        ResManager.loadKDString("生成底账图片失败:%1$s", "InvoiceCollectEditPlugin_5",
                                                "imc-rim-formplugin"),
                                        result.get("description")));
            }
        }
    }

    /**
     * 查看详情页面
     */
    private void showDetail() {
        // The type is read from the combo on the model, not from the cache, and parsed as a Long.
        // The combo must therefore hold a numeric string.
        Long invoiceType = Long.parseLong((String) this.getModel().getValue(invoiceTypeCombo));
        String invoiceStr = this.getPageCache().get(INVOICE_CACHE_KEY);
        if (!StringUtils.isEmpty(invoiceStr)) {
            JSONObject invoiceJson = JSONObject.parseObject(invoiceStr);
            String serialNo = invoiceJson.getString("serialNo");
            if (StringUtils.isEmpty(serialNo)) {
                this.getView().showErrorNotification(ResManager.loadKDString("找不到发票的流水号，无法查看明细",
                        "InvoiceCollectEditPlugin_6", "imc-rim-formplugin"));
                return;
            }
            // The detail form takes a map from invoice type to a list of serial numbers,
            // serialized to JSON. Here the map has a single entry with one serial number.
            Map<Long, List<String>> typeSerialNoMap = new HashMap<>(1);
            List<String> serialNos = new ArrayList<>(1);
            serialNos.add(serialNo);
            typeSerialNoMap.put(invoiceType, serialNos);

            String invoiceDetailFormId = "rim_invoice_query_detail";
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId(invoiceDetailFormId);
            // Opens in a new main tab, so this edit form stays open.
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            String serialNoMapStr = SerializationUtils.toJsonString(typeSerialNoMap);
            formShowParameter.setCustomParam("serialNoMapStr", serialNoMapStr);
            this.getView().showForm(formShowParameter);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only a Yes answer to the "updateInvoice" confirmation is handled. Any other result or
        // callback id just falls through after the superclass call.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())
                && "updateInvoice".equals(callBackId)) {
            JSONObject invoiceInit = JSONObject.parseObject(this.getPageCache().get("invoiceInit"));
            JSONObject invoice = JSONObject.parseObject(this.getPageCache().get(INVOICE_CACHE_KEY));
            // Tells checkAndSaveInvoice whether anything differs from the loaded copy. An
            // unchanged VAT invoice reaches this point with the flag set to true.
            boolean unChangedFlag = invoiceInit.toJSONString().equals(invoice.toJSONString());
            Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
            // The "resource" parameter picks the shape of the reply. When it is non-empty, the
            // parent gets a nested data.data summary. Otherwise it gets the saved invoice together
            // with the repeat flag, the old serial number and its own row and entryName.
            String resoure = (String) params.get("resource");
            Map<String, Object> customParams = new HashMap<>(8);
            // Captured before saving. After saving, the serial number is taken from the save
            // result instead.
            String oldSerialNo = invoice.getString("serialNo");
            logger.info("修改保存前的发票数据：" + invoice);

            // 是否进行发票状态校验
            String verifySaveFlag = RimConfigUtils.getConfig("verify_save");
            // Only when the verify_save config equals "0" is the invoice's delete flag set from
            // the database by validDeleteStatus.
            if ("0".equals(verifySaveFlag)) {
                this.validDeleteStatus(invoice);
            }
            // Train invoices use a length of 4 and air invoices a length of 8. For each,
            // encodeIDNumber runs first and dealIDNumber then rebuilds the value from idNumMiddle.
            if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoice.getLong("invoiceType"))) {
                InvoiceCheckUtils.encodeIDNumber(invoice, "customerIdentityNum", 4);
                this.dealIDNumber(invoice, "customerIdentityNum", 4);
            } else if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoice.getLong("invoiceType"))) {
                InvoiceCheckUtils.encodeIDNumber(invoice, "customerIdentityNum", 8);
                this.dealIDNumber(invoice, "customerIdentityNum", 8);
            }
            JSONObject saveResult = null;
            // A MsgException shows its message and stops, with nothing saved or returned. Other
            // exceptions are not caught here.
            try {
                saveResult = invoiceCollectService.checkAndSaveInvoice(invoice, unChangedFlag);
            } catch (MsgException e) {
                this.getView().showErrorNotification(e.getMessage());
                return;
            }
            logger.info("修改保存结果：" + saveResult);
            // A save result whose saveFlag is false only shows a tip, and the form stays open for
            // another attempt.
            if (!saveResult.getBoolean("saveFlag")) {
                this.getView().showTipNotification(ResManager.loadKDString("保存失败！",
                        "InvoiceCollectEditPlugin_7", "imc-rim-formplugin"));
            } else {
                JSONArray array = new JSONArray();
                array.add(saveResult.getJSONObject("data"));
                // Classification runs on the saved data, wrapped in a one-element array because
                // that is the form classOfInvoice takes.
                RecognitionCheckTask.classOfInvoice(array);
                // 记录修改痕迹
                String finalSerialNo = saveResult.getJSONObject("data").getString("serialNo");
                // The after-state is reparsed from the page cache rather than taken from invoice.
                // The delete flag and identity number changes made above for saving are therefore
                // not compared.
                this.insertModifyHisInfo(invoiceInit, JSONObject.parseObject(this.getPageCache().get(INVOICE_CACHE_KEY)), finalSerialNo);
                if (StringUtils.isNotEmpty(resoure)) {
                    JSONObject data = new JSONObject();
                    JSONObject invoiceData = new JSONObject();
                    JSONObject detailData = new JSONObject();
                    // Summary values come from the pre-save invoice, not from the save result.
                    // invoiceType is converted back to the AWS type code.
                    detailData.put("checkStatus", invoice.getString("checkStatus"));
                    detailData.put("expenseStatus", invoice.getString("expenseStatus"));
                    detailData.put("serialNo", invoice.getString("serialNo"));
                    detailData.put("oldSerialNo", invoice.getString("oldSerialNo"));
                    detailData.put("invoiceType",
                            InputInvoiceTypeEnum.getAwsType(invoice.getLong("invoiceType")));
                    detailData.put("invoiceCode", invoice.get("invoiceCode"));
                    detailData.put("invoiceNo", invoice.get("invoiceNo"));
                    detailData.put("amount", invoice.get("amount"));
                    detailData.put("totalAmount", invoice.get("totalAmount"));
                    detailData.put("totalTaxAmount", invoice.get("totalTaxAmount"));
                    detailData.put("taxAmount", invoice.get("taxAmount"));
                    detailData.put("sallerName", invoice.get("sallerName"));
                    detailData.put("sallerTaxNo", invoice.get("sallerTaxNo"));
                    invoiceData.put("data", detailData);
                    data.put("data", invoiceData);
                    this.getView().returnDataToParent(data);
                    this.getView().close();
                } else {
                    // row and entryName are echoed back from the parent's own show parameters.
                    Map<String, Object> parentCustomParams = this.getView().getFormShowParameter().getCustomParams();
                    customParams.put("repeat", saveResult.getBoolean("repeat"));
                    customParams.put(INVOICE_CACHE_KEY, saveResult.getJSONObject("data"));
                    customParams.put("oldSerialNo", oldSerialNo);
                    customParams.put("row", parentCustomParams.get("row"));
                    customParams.put("entryName", parentCustomParams.get("entryName"));
                    this.getView().returnDataToParent(customParams);
                    this.getView().close();
                }
            }
        }
    }

    /**
     * Rebuilds an identity number by splicing idNumMiddle between a kept prefix and suffix. For 18
     * characters with enlength 4, characters 0–9 and 14–17 are kept: "0123456789ABCDEFGH" with
     * middle "mmmm" becomes "0123456789mmmmEFGH". enlength 8 keeps characters 0–5, giving
     * "012345mmmmEFGH".
     */
    private void dealIDNumber(JSONObject invoice, String key, int enlength) {
        String idNumMiddle = invoice.getString("idNumMiddle");
        String customerIdNo = invoice.getString(key);
        String start = "";
        String end = "";
        if (StringUtils.isNotEmpty(customerIdNo)) {
            if (customerIdNo.length() == 18) {
                if (enlength == 4) {
                    start = customerIdNo.substring(0, 10);
                    end = customerIdNo.substring(14, 18);
                } else if (enlength == 8) {
                    start = customerIdNo.substring(0, 6);
                    end = customerIdNo.substring(14, 18);
                }
                // When idNumMiddle is empty, the value is left as it was. Only enlength 4 and 8
                // set a prefix and suffix.
                if (StringUtils.isNotEmpty(idNumMiddle) && StringUtils.isNotEmpty(customerIdNo)) {
                    invoice.put(key, start + idNumMiddle + end);
                }
            } else if (customerIdNo.length() >= 2) {
                start = customerIdNo.substring(0, customerIdNo.length() - 2);
                if (StringUtils.isNotEmpty(idNumMiddle) && StringUtils.isNotEmpty(customerIdNo)) {
                    invoice.put(key, start + idNumMiddle);
                }
            } else {
                invoice.put(key, customerIdNo);
            }
        }
    }

    /**
     * The delete flag defaults to "2". It becomes "1" only when a matching rim_invoice row has
     * delete "1". The row is matched on type and number, plus the invoice code for all types
     * except the two electric ones.
     */
    private void validDeleteStatus(JSONObject invoice) {
        if (invoice == null) {
            return;
        }
        invoice.put("delete", "2");
        Long invoiceType = invoice.getLong("invoiceType");
        QFilter codeFilter = new QFilter("invoice_code", "=", invoice.getString("invoiceCode"));
        if (InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)) {
            // For the two electric types, the code filter is set to null.
            codeFilter = null;
        }
        QFilter typeFilter = new QFilter("invoice_type", "=", invoiceType);
        QFilter noFilter = new QFilter("invoice_no", "=", invoice.getString("invoiceNo"));
        // 校验发票在数据库中是否存在
        DynamicObject idObject = QueryServiceHelper.queryOne("rim_invoice", "id,serial_no,delete",
                new QFilter[] {codeFilter, typeFilter, noFilter});
        if (null != idObject) {
            String delete = idObject.getString("delete");
            if ("1".equals(delete)) {
                invoice.put("delete", "1");
            }
        }
    }

    /**
     * Clears the history rows stored under both the before and the final serial number, then
     * writes a fresh set. With a null copy, nothing is deleted or written.
     */
    private void insertModifyHisInfo(JSONObject beforeInvoiceInfo, JSONObject afterInvoiceInfo, String finalSerialNo) {
        if (beforeInvoiceInfo == null || afterInvoiceInfo == null) {
            return;
        }
        String beforeSerialNo = beforeInvoiceInfo.getString("serialNo");
        Long beforeInvoiceType = beforeInvoiceInfo.getLong("invoiceType");
        Long afterInvoiceType = afterInvoiceInfo.getLong("invoiceType");
        QFilter qFilter = new QFilter("serial_no", "=", beforeSerialNo);
        // 删除之前的修改记录-修改之前的serial_no
        DeleteServiceHelper.delete("rim_verify_modify_his", new QFilter[] {qFilter});
        QFilter nowQFilter = new QFilter("serial_no", "=", finalSerialNo);
        // 删除之前的修改记录-修改之后的serial_no
        DeleteServiceHelper.delete("rim_verify_modify_his", new QFilter[] {nowQFilter});
        // When the type changes, a single row with the two type names is written, and per-field
        // differences are not compared.
        if (!beforeInvoiceType.equals(afterInvoiceType)) {
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject("rim_verify_modify_his");
            object.set("serial_no", finalSerialNo);
            object.set("modify_key", "invoice_type");
            object.set("modify_name", ResManager.loadKDString("发票类型", "InvoiceCollectEditPlugin_8", "imc-rim-formplugin"));
            object.set("before_value", InputInvoiceTypeEnum.getInvoiceType(beforeInvoiceType).getName());
            object.set("after_value", InputInvoiceTypeEnum.getInvoiceType(afterInvoiceType).getName());
            object.set("create_time", new Date());
            object.set("modifier", RequestContext.get().getUserId());
            SaveServiceHelper.save(new DynamicObject[] {object});
        } else {
            // 如果是类型不改变
            // 核心的发票类型
            Long invoiceType = beforeInvoiceInfo.getLong("invoiceType");
            // Display names come from the entity of the original type, since in this branch both
            // types are equal.
            String entityName = InputInvoiceTypeEnum.getEntity(invoiceType);
            // 获取实体字段的显示名称
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
            Map<String, Object> filedMap = Maps.newHashMap();
            if (dataEntityType != null) {
                DataEntityPropertyCollection properties = dataEntityType.getProperties();
                // Builds a map from property name to localized display name. Properties without a
                // display name are left out, which later makes their keys skip recording.
                for (IDataEntityProperty property : properties) {
                    if (property.getDisplayName() != null) {
                        filedMap.put(property.getName(), property.getDisplayName().getLocaleValue());
                    }
                }
            }

            Set<Map.Entry<String, Object>> keySet = beforeInvoiceInfo.entrySet();
            Iterator<Map.Entry<String, Object>> iterator = keySet.iterator();
            // Only the keys of the before copy are walked. A key that exists only in the after
            // copy is never recorded.
            while (iterator.hasNext()) {
                Map.Entry<String, Object> keyValue = iterator.next();
                String key = keyValue.getKey();
                boolean isModify;
                String beforeVal = beforeInvoiceInfo.getString(key);
                String afterVal = afterInvoiceInfo.getString(key);
                // Numeric strings are compared as BigDecimal, so "100" and "100.00" count as
                // unchanged. Anything else is compared as text, where null equals null.
                if (isNum(beforeVal) && isNum(afterVal)) {
                    BigDecimal d1 = new BigDecimal(beforeVal);
                    BigDecimal d2 = new BigDecimal(afterVal);
                    isModify = d1.compareTo(d2) != 0;
                } else {
                    isModify = !StringUtils.equals(beforeVal, afterVal);
                }
                // Uses the explicit rename when there is one, otherwise a camelCase to snake_case
                // conversion. Example: "amount" maps to "invoice_amount", while "invoiceNo"
                // becomes "invoice_no".
                String convertKey = getConvertKey(key);
                // 如果已修改，记录修改痕迹
                if (isModify) {
                    DynamicObject object = BusinessDataServiceHelper.newDynamicObject("rim_verify_modify_his");
                    object.set("serial_no", finalSerialNo);
                    object.set("modify_key", key);
                    if (convertKey != null) {
                        object.set("modify_name", filedMap.get(convertKey));
                    } else {
                        object.set("modify_name", filedMap.get(this.humpToLine(key)));
                    }
                    // A changed key with no matching display name is skipped, and no row is saved
                    // for it.
                    if (StringUtils.isEmpty(object.getString("modify_name"))) {
                        continue;
                    }
                    Object beforeValue = keyValue.getValue();
                    // An empty before value is stored as the localized "empty" text. The after
                    // value is stored raw, with no such substitution.
                    object.set("before_value", ObjectUtils.isEmpty(beforeValue)
                            ? ResManager.loadKDString("空", "InvoiceCollectEditPlugin_9", "imc-rim-formplugin")
                            : beforeValue);
                    object.set("after_value", afterInvoiceInfo.get(key));
                    object.set("create_time", new Date());
                    object.set("modifier", RequestContext.get().getUserId());
                    // Each changed field is saved as its own row within the loop.
                    SaveServiceHelper.save(new DynamicObject[] {object});
                }
            }
        }
    }

    /**
     * Renames JSON keys whose entity property name differs from the snake_case form. The map is
     * rebuilt on every call. Both "seat" and "seatNo" map to seat_grade. Unmapped keys return
     * null, and the caller falls back to humpToLine.
     */
    private String getConvertKey(String key) {
        HashMap<String, String> map = Maps.newHashMap();
        map.put("electronicTicketNum", "eticket_no");
        map.put("otherTotalTaxAmount", "other_amount");
        map.put("customerIdentityNum", "customer_id_no");
        map.put("buyerIdNo", "buyer_cardno");
        map.put("certificateNo", "certificate_num");
        map.put("commodityInspectionNo", "commodity_inspection_num");
        map.put("engineNo", "engine_num");
        map.put("amount", "invoice_amount");
        map.put("limitedCount", "limite_people");
        map.put("ftime", "time");
        map.put("produceArea", "producing_area");
        map.put("vehicleIdentificationNo", "vehicle_identification_code");
        map.put("seat", "seat_grade");
        map.put("printingSequenceNo", "sequence_no");
        map.put("seatNo", "seat_grade");
        if (map.keySet().contains(key)) {
            return map.get(key);
        }
        return null;
    }

    private boolean isNum(String val) {
        if (StringUtils.isEmpty(val)) {
            return false;
        }
        // Accepts an optional minus sign, an integer without leading zeros and an optional
        // fraction. "-0.50" passes, while "007", "+1" and "1e5" fail and are compared as text.
        String check = "-?(0|[1-9]\\d*)(\\.\\d+)?";
        return Pattern.matches(check, val);
    }

    /**
     * Puts an underscore before each uppercase ASCII letter and lowercases it. "invoiceNo" becomes
     * "invoice_no", and a leading capital yields a leading underscore: "Ab" becomes "_ab".
     */
    private String humpToLine(String str) {
        Pattern humpPattern = Pattern.compile("[A-Z]");
        Matcher matcher = humpPattern.matcher(str);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(sb, "_" + matcher.group(0).toLowerCase());
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Hides the snapshot and create buttons before initView, which shows them again only in
        // the cases it decides. The sales list is initialized after the view.
        this.getView().setVisible(Boolean.FALSE, VIEW_SNAPSHOT_FILE, CREATE_IMAGE_FILE);
        this.initView();
        InvoiceSalesListService.getInstance().initSaleslist(this.getView());
    }

    /**
     * Keeps the cached working JSON in step with the form. A change to the type combo re-lays out
     * the fields; any other change writes the new value into the JSON keys bound to that control.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        if (StringUtils.equals(invoiceTypeCombo, fieldKey)) { // 如果修改的是发票类型
            String newInvoiceType = "";
            ChangeData[] changeDatas = e.getChangeSet();
            // Only single-row change sets are handled. Anything else leaves the cache untouched.
            if (changeDatas.length == 1) {
                newInvoiceType = changeDatas[0].getNewValue().toString();
                logger.info("修改发票{}-{}", fieldKey, newInvoiceType);
                JSONObject invoice = JSONObject.parseObject(this.getPageCache().get(INVOICE_CACHE_KEY));
                Map<String, String> oldInvoiceFieldMap = InvoiceCollectField
                        .getInvoiceField(invoice.getLong("invoiceType"));
                if (oldInvoiceFieldMap == null) {
                    oldInvoiceFieldMap = new HashMap<>();
                }
                // First hides every control of the old type, so no field of the previous layout
                // stays on screen.
                for (Map.Entry<String, String> invoiceField : oldInvoiceFieldMap.entrySet()) {
                    if (null != this.getControl(invoiceField.getValue())) {
                        this.getView().setVisible(Boolean.FALSE, invoiceField.getValue());
                    }
                }
                // The new type is stored as a string. Later reads parse it back with getLong.
                invoice.put("invoiceType", newInvoiceType);
                // 切换电票类型时，删除缓存中的发票代码，防止代码栏隐藏数据提交后报【XXX不允许为空】
                if (InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(Long.parseLong(newInvoiceType))
                        || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(Long.parseLong(newInvoiceType))) {
                    invoice.put("invoiceCode", "");
                }

                // The cache is written before the new type's controls are filled. Any reads
                // triggered by the fills therefore already see the new type.
                this.getPageCache().put(INVOICE_CACHE_KEY, invoice.toJSONString());
                Map<String, String> invoiceFieldMap = InvoiceCollectField
                        .getInvoiceField(invoice.getLong("invoiceType"));
                for (Map.Entry<String, String> invoiceField : invoiceFieldMap.entrySet()) {
                    if (null != this.getControl(invoiceField.getValue())) {
                        this.getView().setVisible(Boolean.TRUE, invoiceField.getValue());
                        // A key containing commas binds several JSON keys to one control. Each
                        // non-empty one is written in order, so the last non-empty value wins:
                        // with "a,b" both set, the control shows b.
                        if (invoiceField.getKey().contains(",")) {
                            String[] valueKeys = invoiceField.getKey().split(",");
                            for (String valueKey : valueKeys) {
                                if (StringUtils.isNotEmpty(invoice.getString(valueKey))) {
                                    this.getModel().setValue(invoiceField.getValue(), invoice.getString(valueKey));
                                }
                            }
                        } else {
                            this.getModel().setValue(invoiceField.getValue(), invoice.getString(invoiceField.getKey()));
                        }
                    }
                }
            }
        } else {
            Object newValue = null;
            ChangeData[] changeDatas = e.getChangeSet();
            if (changeDatas.length == 1) {
                newValue = changeDatas[0].getNewValue();

                logger.info("修改发票{}-{}", fieldKey, newValue);

                // Dates are stored as yyyy-MM-dd strings and base-data values as their id,
                // matching how the rest of the JSON holds them.
                if (newValue instanceof Date) {
                    newValue = DateUtils.format((Date) newValue, "yyyy-MM-dd");
                } else if (newValue instanceof DynamicObject) {
                    newValue = ((DynamicObject) newValue).get("id");
                }
                JSONObject invoice = JSONObject.parseObject(this.getPageCache().get(INVOICE_CACHE_KEY));
                Map<String, String> invoiceFieldMap = InvoiceCollectField
                        .getInvoiceField(invoice.getLong("invoiceType"));
                // The new value is written to every JSON key mapped to the changed control, which
                // covers fields such as date plus time. A control outside the type's map changes
                // nothing, although the cache is still rewritten.
                if (invoiceFieldMap != null && invoiceFieldMap.containsValue(fieldKey)) {
                    for (Map.Entry<String, String> invoiceField : invoiceFieldMap.entrySet()) {
                        if (StringUtils.equals(invoiceField.getValue(), fieldKey)) {
                            // 判断是否需要更新两个字段，如开票日期/时间
                            if (invoiceField.getKey().contains(",")) {
                                String[] valueKeys = invoiceField.getKey().split(",");
                                for (String valueKey : valueKeys) {
                                    invoice.put(valueKey, newValue);
                                }
                            } else {
                                invoice.put(invoiceField.getKey(), newValue);
                            }
                        }
                    }
                }
                this.getPageCache().put(INVOICE_CACHE_KEY, invoice.toJSONString());
            }
        }
    }

    /**
     * Builds the initial invoice JSON from one of two sources. A body in the show parameters is
     * enriched from the database; failing that, a serial number is loaded from the database and
     * converted. With neither, the invoice stays an empty JSON object.
     */
    private void initView() {
        this.initHiding();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        logger.info("编辑预览界面发票数据初始化：" + customParams);
        Object invoiceBody = customParams.get(INVOICE_CACHE_KEY);
        Object editSerialNo = customParams.get("serialNo");

        JSONObject invoice = new JSONObject();
        if (invoiceBody != null) {
            invoice = JSONObject.parseObject(invoiceBody.toString());
            String snapshotUrl = invoice.getString("snapshotUrl");
            String serialNo = invoice.getString("serialNo");
            // 查询出多分类信息
            DynamicObject invoiceMulClassInfo = BusinessDataServiceHelper.loadSingle("rim_invoice",
                    "id,mul_class,mul_class.name", new QFilter[] {new QFilter("serial_no", "=", serialNo)});
            Map<String, Object> mainMap = Maps.newHashMap();
            InvoiceClassService.getInstance().dealClassName(mainMap, invoiceMulClassInfo, false);
            this.getModel().setValue("invoice_class", mainMap.get("invoiceClassName"));

            String invoiceType = invoice.getString("invoiceType");
            // In a passed-in body, the invoice type is an AWS type code, which is converted to the
            // internal Long code.
            Long type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);

            this.setMust(type);
            if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(type)) {
                DynamicObject airInvoice = QueryServiceHelper.queryOne("rim_inv_air",
                        "invoice_amount",
                        new QFilter[] {new QFilter("serial_no", "=", serialNo)});
                // For air invoices, the invoice_amount from rim_inv_air takes precedence. Without
                // such a row, the body's own amount is put back.
                BigDecimal invoiceAmount = invoice.getBigDecimal("invoiceAmount");
                if (airInvoice != null) {
                    invoice.put("invoiceAmount",
                            airInvoice.getBigDecimal("invoice_amount"));
                } else {
                    invoice.put("invoiceAmount", invoiceAmount);
                }
            }
            // The file record is consulted only for http snapshot URLs with a serial number. A
            // FileCache entry for that serial number first shows a three-second tip that the
            // preview is still being processed.
            if (StringUtils.isNotEmpty(snapshotUrl) && snapshotUrl.startsWith("http")
                    && StringUtils.isNotEmpty(serialNo)) {
                String fileCache = CacheHelper.get("FileCache:" + serialNo);
                if (StringUtils.isNotEmpty(fileCache)) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("该发票预览图片正在处理中,请稍等片刻..",
                                    "InvoiceCollectEditPlugin_10", "imc-rim-formplugin"), 3000);
                }
                this.setFileInfo(invoice);
            }
        } else if (editSerialNo != null) {
            // The query returns the main, file and detail objects under the keys main, file and
            // detail. These are merged into one map before conversion.
            Map<String, DynamicObject> mainDetailMap =
                    VerifyUtil.queryInvoiceDynamicObjectBySerialNo(editSerialNo.toString());
            DynamicObject mainObj = mainDetailMap.get("main");

            Long invoiceType = mainObj.getLong("invoice_type");

            this.setMust(invoiceType);
            // 数据转换服务
            InvoiceConvertService convertService = InvoiceConvertService.newInstance(invoiceType, null);

            Map<String, Object> mainMap = DynamicObjectUtil.dynamicObjectToMap(mainObj);
            Map<String, Object> fileMap = DynamicObjectUtil.dynamicObjectToMap(mainDetailMap.get("file"));
            Map<String, Object> bodyMap = DynamicObjectUtil.dynamicObjectToMap(mainDetailMap.get("detail"));
            InvoiceConvertService.putAll(mainMap, fileMap);
            InvoiceConvertService.putAll(mainMap, bodyMap);
            invoice = convertService.convert(mainMap);
        }
        // The type is recomputed from the JSON for both sources. From here on, the JSON's
        // invoiceType holds the internal code.
        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
        if (!InvoiceConvertUtils.isVatInvoiceType(invoiceType)) {
            this.getView().setVisible(Boolean.FALSE, "flexpanelap2");
        }

        // 只有支持明细的发票类型才显示详情按钮
        List<InputInvoiceTypeEnum> detailType = Arrays.asList(InputInvoiceTypeEnum.getDetialType());
        // The detail button stays only for types listed by getDetialType.
        if (!detailType.contains(InputInvoiceTypeEnum.getInvoiceType(invoice.getString("invoiceType")))) {
            this.getView().setVisible(false, detailButton);
        }

        invoice.put("invoiceType", invoiceType);
        if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
            InvoiceCheckUtils.encodeIDNumber(invoice, "customerIdentityNum", 4);
        } else if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
            InvoiceCheckUtils.encodeIDNumber(invoice, "customerIdentityNum", 8);
        }

        // Both copies receive the same content. Between here and the final cache write, the
        // invoice JSON is not modified. An unchanged non-VAT invoice therefore closes immediately
        // on submit.
        this.getPageCache().put("invoiceInit", invoice.toJSONString());

        // 根据发票类型，展示需要填写的字段
        this.getModel().setValue(invoiceTypeCombo, invoiceType);
        Map<String, String> invoiceFieldMap = InvoiceCollectField.getInvoiceField(invoiceType);
        // Editability is decided in a fixed order. An explicit editAllow parameter wins. Otherwise
        // a non-empty expenseStatus other than "1" locks the invoice, a non-VAT type unlocks it,
        // and a VAT type unlocks only with a non-empty checkStatus other than "1". Example: a VAT
        // invoice with checkStatus "1" and no expenseStatus stays locked.
        Boolean editAllowFlag = false;
        if (null != customParams.get("editAllow")) {
            editAllowFlag = (Boolean) customParams.get("editAllow");
        } else if (StringUtils.isNotEmpty(invoice.getString("expenseStatus"))
                && !"1".equals(invoice.getString("expenseStatus"))) {
            editAllowFlag = false;
        } else if (!InvoiceConvertUtils.isVatInvoiceType(invoiceType)) {
            editAllowFlag = true;
        } else if (InvoiceConvertUtils.isVatInvoiceType(invoiceType)
                && StringUtils.isNotEmpty(invoice.getString("checkStatus"))
                && !"1".equals(invoice.getString("checkStatus"))) {
            editAllowFlag = true;
        }
        // 航空、铁路电子客票不允许编辑
        if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) {
            editAllowFlag = false;
        }
        if (invoiceFieldMap != null) {
            List<String> amountField = InvoiceCollectField.getAmountField();
            for (Map.Entry<String, String> invoiceField : invoiceFieldMap.entrySet()) {
                if (null != this.getControl(invoiceField.getValue())) {
                    // 显示当前发票需要填写字段
                    this.getView().setVisible(Boolean.TRUE, invoiceField.getValue());
                    // 判断字段是否要加密
                    Boolean encrypt = InvoiceCollectField.encryptField(invoiceField.getValue(), editAllowFlag);
                    // 判断是否需要更新两个字段，如开票日期/时间
                    if (invoiceField.getKey().contains(",")) {
                        String[] valueKeys = invoiceField.getKey().split(",");
                        for (String valueKey : valueKeys) {
                            String fieldValue = invoice.getString(valueKey);
                            if (StringUtils.isNotEmpty(fieldValue)) {
                                if (amountField.contains(valueKey)) {
                                    // Amount fields are formatted to two decimal places before
                                    // display. The value written to the cache stays as it was.
                                    fieldValue = BigDecimalUtil.transToPoint(fieldValue, 2);
                                }
                                this.getModel().setValue(invoiceField.getValue(),
                                        encrypt ? InvoiceConvertService.encrypt(fieldValue) : fieldValue);
                            }
                        }
                    } else {
                        String fieldValue = invoice.getString(invoiceField.getKey());
                        if (StringUtils.isNotEmpty(fieldValue) && amountField.contains(invoiceField.getKey())) {
                            fieldValue = BigDecimalUtil.transToPoint(fieldValue, 2);
                        }
                        Control control = this.getControl(invoiceField.getValue());
                        // Date controls receive a Date from getDate instead of a string, and
                        // encryption is never applied to them.
                        if (control instanceof DateEdit) {
                            this.getModel().setValue(invoiceField.getValue(), invoice.getDate(invoiceField.getKey()));
                        } else {
                            this.getModel().setValue(invoiceField.getValue(),
                                    encrypt ? InvoiceConvertService.encrypt(fieldValue) : fieldValue);
                        }
                    }

                    // 只有不允许编辑时可以进行字段置灰
                    if (!editAllowFlag) {
                        // Each visible field is disabled individually when the invoice may not be
                        // edited.
                        this.getView().setEnable(Boolean.FALSE, invoiceField.getValue());
                    }
                }
            }
            if (!editAllowFlag) {
                this.getView().setVisible(Boolean.FALSE, submitButton);
                // 如果不允许修改，锁定发票类型字段。
                this.getView().setEnable(Boolean.FALSE, invoiceTypeCombo);
                Map<String, Object> map = new HashMap<>();
                Map<String, Object> textMap = new HashMap<>();
                textMap.put("zh_CN", ResManager.loadKDString("我知道了", "InvoiceCollectEditPlugin_11", "imc-rim-formplugin"));
                map.put("text", textMap);
                // 修改标签
                this.getView().updateControlMetadata("buttonap1", map);
            }
        }

        // 发票图片
        String snapshotUrl = invoice.getString("snapshotUrl");
        boolean showNoDataFlex = false;
        if (!StringUtils.isBlank(snapshotUrl)) {
            String rotateDeg = invoice.getString("orientation");
            if (StringUtils.isEmpty(rotateDeg)) {
                rotateDeg = invoice.getString("rotationAngle");
            }
            showInvoiceInfo(snapshotUrl, rotateDeg, invoice.getString("pixel"), invoice.getString("region"), "2");
        } else {
            String serialNo = invoice.getString("serialNo");
            if (!StringUtils.isBlank(serialNo)) {
                JSONObject fileInfo = this.queryFileInfo(invoice);
                if (StringUtils.isNotEmpty(fileInfo.getString("snapshotUrl"))) {
                    String imageUrl = fileInfo.getString("snapshotUrl");
                    String rotateDeg = invoice.getString("orientation");
                    if (StringUtils.isEmpty(rotateDeg)) {
                        rotateDeg = invoice.getString("rotationAngle");
                    }
                    String region = invoice.getString("region");
                    String pixel = invoice.getString("pixel");
                    showInvoiceInfo(imageUrl, rotateDeg, pixel, region, "2");
                } else if (StringUtils.isNotEmpty(fileInfo.getString("pdfUrl"))) {
                    showInvoiceInfo(fileInfo.getString("pdfUrl"), null, null, null, "1");
                } else {
                    showNoDataFlex = true;
                    // 允许生成底账图片
                    if (InputInvoiceTypeEnum.canGeneratePdf(invoiceType)) {
                        isShowCreateImg(Boolean.TRUE);
                    } else {
                        this.getView().setVisible(Boolean.FALSE, VIEW_ORIGINAL_FILE);
                    }
                }
            }
        }

        // showNoDataFlex is set only in the no-file branch. Every other outcome, including a blank
        // serial number with no snapshot, shows the view-original button.
        if (showNoDataFlex) {
            // 如果原文和快照都没得到，则显示顶部空白布局
            this.getView().setVisible(Boolean.TRUE, "no_data_flex");
        } else {
            this.getView().setVisible(Boolean.FALSE, "no_data_flex");
            this.getView().setVisible(Boolean.TRUE, VIEW_ORIGINAL_FILE);
        }

        // Stores the working copy, which propertyChanged, click and confirmCallBack all read.
        this.getPageCache().put(INVOICE_CACHE_KEY, invoice.toJSONString());
    }

    /**
     * Only the "other" invoice type is affected, through rim_recog_check's other_must setting,
     * which defaults to "0". "1" makes the invoice number required, "2" makes both number and code
     * required, and any other value changes nothing.
     */
    private void setMust(Long invoiceType) {
        if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoiceType)) {
            Map<String, String> configMap = ImcConfigUtil.getValue("rim_recog_check");
            String otherMust = ImcConfigUtil.getValue(configMap, "other_must", "0");
            if ("1".equals(otherMust)) {
                TextEdit invoiceNo = (TextEdit) this.getControl("invoiceno_11");
                invoiceNo.setMustInput(true);
            } else if ("2".equals(otherMust)) {
                TextEdit invoiceNo = (TextEdit) this.getControl("invoiceno_11");
                invoiceNo.setMustInput(true);
                TextEdit invoiceCode = (TextEdit) this.getControl("invoicecode_11");
                invoiceCode.setMustInput(true);
            }
        }
    }

    /**
     * Merges the file record into the invoice only when that record has a snapshot_url, and
     * reports whether it did so.
     */
    private boolean setFileInfo(JSONObject invoice) {
        String serialNo = invoice.getString("serialNo");
        // 查询出影像文件的相关信息进行渲染
        DynamicObject fileDynamicObject = invoiceCollectService.getFileBySerial(serialNo);
        if (null != fileDynamicObject
                && StringUtils.isNotEmpty(fileDynamicObject.getString("snapshot_url"))) {

            logger.info("从数据库中拉取得文件信息为：" + fileDynamicObject);
            Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
            // 数据转换服务，将文件信息写入发票数据
            InvoiceConvertService convertService = InvoiceConvertService.newInstance(invoiceType, null);
            Map<String, Object> fileMap = DynamicObjectUtil.dynamicObjectToMap(fileDynamicObject);
            // setFileField writes the file fields directly into the passed invoice JSON. The
            // caller's object is changed in place.
            convertService.setFileField(invoice, fileMap);
            return true;
        }
        return false;
    }

    /**
     * Returns an empty object when there is no file record for the serial number. Callers then
     * fall through to the no-data branch.
     */
    private JSONObject queryFileInfo(JSONObject invoice) {
        JSONObject fileInfo = new JSONObject();
        String serialNo = invoice.getString("serialNo");
        // 查询出影像文件的相关信息进行渲染
        DynamicObject fileDynamicObject = invoiceCollectService.getFileBySerial(serialNo);
        if (null != fileDynamicObject) {
            fileInfo.put("snapshotUrl",
                    fileDynamicObject.getString("snapshot_url"));
            fileInfo.put("pdfUrl",
                    fileDynamicObject.getString("pdf_url"));
            fileInfo.put("ofdUrl",
                    fileDynamicObject.getString("ofd_url"));
            fileInfo.put("fileHash",
                    fileDynamicObject.getString("file_hash"));

            // When there is no snapshot but a PDF or OFD exists, SnapshotService is asked to
            // update the file by its hash. Its non-empty result is merged over the queried values
            // and may supply the snapshotUrl.
            if (StringUtils.isEmpty(fileInfo.getString("snapshotUrl"))
                    && (StringUtils.isNotEmpty(fileInfo.getString("pdfUrl"))
                            || StringUtils.isNotEmpty(fileInfo.getString("ofdUrl")))) {
                SnapshotService service = new SnapshotService();
                JSONObject result = service.updateInvoiceFile(fileInfo.getString("fileHash"), serialNo);
                if (result != null && !result.isEmpty()) {
                    fileInfo.putAll(result);
                }
            }

            logger.info("从数据库中拉取得文件信息为：" + fileInfo);
            return fileInfo;
        }
        return fileInfo;
    }

    /**
     * Sends a one-element preview list to the custom control. showBtn is therefore always false.
     */
    private void showInvoiceInfo(String url, String rotateDeg, String pixel, String region, String fileType) {
        List<Map<String, Object>> urlList = new ArrayList<>();
        HashMap<String, Object> urlMap = new HashMap<>();
        // The preview URL and type come from UrlServiceUtils only for a non-empty url. Otherwise
        // the entry carries just the rotation, pixel and region values.
        if (StringUtils.isNotEmpty(url)) {
            Map<String, String> map = UrlServiceUtils.getAttachmentPreviewUrlAndType(url);
            urlMap.putAll(map);
        }
        urlMap.put("rotateDeg", rotateDeg);
        urlMap.put("pixel", pixel);
        urlMap.put("region", region);
        urlList.add(urlMap);
        CustomControl customcontrol = (CustomControl) this.getControl("customcontrolap");

        JSONObject map = new JSONObject();
        map.put("pageId", this.getView().getPageId());
        map.put("list", urlList);
        map.put("showBtn", urlList.size() > 1);
        map.put("flexKey", "#invoice_flex_show");
        map.put("displayFlag", "cuteImage");
        // fileType "1" switches the display from "cuteImage" to "showOther". Every other value
        // uses the image display.
        if (StringUtils.equals(fileType, "1")) {
            map.put("displayFlag", "showOther");
        }
        // The current time makes successive payloads differ even when the URL and the settings
        // repeat.
        map.put("time", System.currentTimeMillis());
        customcontrol.setData(map);
    }

    /**
     * The create button and the view-original button are always set to opposite visibility.
     */
    private void isShowCreateImg(Boolean value) {
        this.getView().setVisible(value, CREATE_IMAGE_FILE);
        this.getView().setVisible(!value, VIEW_ORIGINAL_FILE);
    }

    /**
     * Hides every field known to InvoiceCollectField. initView then shows only those of the
     * current type.
     */
    private void initHiding() {
        this.showAttachTab();
        Set<String> allInvoiceField = InvoiceCollectField.getAllInvoiceField();
        this.getView().setVisible(Boolean.FALSE, allInvoiceField.toArray(new String[allInvoiceField.size()]));
    }

    /**
     * Keeps tab_attach visible only when the serial number has at least one rim_attach_relation
     * row with relation_type "3". A blank serial number hides the tab.
     */
    private void showAttachTab() {
        this.getView().setVisible(Boolean.FALSE, "flexpanelap_atach");
        this.getView().setVisible(Boolean.TRUE, "flexpanelap");
        String serialNo = getSerialNo();
        if (StringUtils.isNotBlank(serialNo)) {
            QFilter attachFilter = new QFilter("relation_id", "=", serialNo);
            QFilter typeFilter = new QFilter("relation_type", "=", "3");
            DynamicObjectCollection collect = QueryServiceHelper.query("rim_attach_relation", "id,attach_id",
                    new QFilter[] {attachFilter, typeFilter});
            if (!CollectionUtils.isEmpty(collect)) {
                return;
            }
        }
        this.getView().setVisible(Boolean.FALSE, "tab_attach");
    }

    /**
     * A serialNo inside the passed invoice body takes precedence over the plain serialNo
     * parameter. The method returns null when neither is present.
     */
    private String getSerialNo() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object invoiceBody = customParams.get(INVOICE_CACHE_KEY);
        Object editSerialNo = customParams.get("serialNo");

        JSONObject invoice = new JSONObject();
        if (invoiceBody != null) {
            invoice = JSONObject.parseObject(invoiceBody.toString());
            return invoice.getString("serialNo");
        } else if (editSerialNo != null) {
            return editSerialNo.toString();
        }
        return null;
    }
}
