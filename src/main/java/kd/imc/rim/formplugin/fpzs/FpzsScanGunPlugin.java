/*
 * Handles text entered by a scanner gun into the form's text field and turns each scan into either
 * an expense number or a verified, saved invoice. In expense mode, taken from the show parameters,
 * the number after the last '=' is passed back to the parent view and the form closes. Otherwise a
 * comma-separated invoice QR string is checked through SimplyCheckService, saved through
 * InvoiceSaveService, and appended to two JSON lists kept in the page cache under "invoiceIds" and
 * "checkResults". Those lists grow across scans until the OK button hands them to the parent.
 * After each processed invoice scan the "qrstring" field is cleared so the next scan starts from
 * an empty value.
 */
package kd.imc.rim.formplugin.fpzs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceResourceEnum;
import kd.imc.rim.common.helper.RecognitionCheckHelper;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.invoice.save.InvoiceSaveResult;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.service.SimplyCheckService;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Form plugin holding no per-scan fields; everything that must survive between scans lives in the
 * view's page cache.
 */
public class FpzsScanGunPlugin extends AbstractFormPlugin {

    /**
     * Only used to log unexpected exceptions while an invoice scan is processed.
     */
    private static Log logger = LogFactory.getLog(FpzsScanGunPlugin.class);


    /**
     * Both keys are dispatched in click: "labelap1" opens a help page and "btnok" returns the
     * collected results.
     */
    @Override
    public void registerListener(EventObject evt) {

        // 注册点击事件
        this.addClickListeners("labelap1", "btnok");
    }


    @Override
    public void afterCreateNewData(EventObject evt) {
        TextEdit textEdit = (TextEdit) this.getView().getControl("");

    }


    /**
     * 属性改变事件
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 扫码枪录入后自动查验
        ChangeData[] data = e.getChangeSet();
        // Only the first change in the set is read, and its new value is cast to String; the
        // property name is not checked, so any change on the form is treated as scanner input.
        String value = (String) data[0].getNewValue();

        Map<String, Object> busiParams = this.getView().getFormShowParameter().getCustomParams();
        // Defaults to an empty string so the equals check below works when no "resource" parameter
        // was passed.
        String resource = "";
        if (busiParams != null && busiParams.get("resource") != null) {
            resource = (String) busiParams.get("resource");
        }
        if (StringUtils.isNotEmpty(value)) {
            if ("expense_manage".equals(resource)) {
                // The expense number is whatever follows the last '='; for example "a=b=BX01"
                // gives index 3 and expense number "BX01".
                int index = value.lastIndexOf('=');
                // No '=' at all is reported as a missing expense number, with a hint to check that
                // Chinese input mode did not alter the scanned text.
                if (index == -1) {
                    this.getView().showTipNotification(ResManager.loadKDString("找不到报销单编号，请检查是否使用的了中文输入", "FpzsScanGunPlugin_21", "imc-rim-formplugin", new Object[0]));
                    return;
                }
                // An '=' in the last position would leave an empty substring, so it gets its own
                // message.
                if (index == value.length() - 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("二维码中的报销单号为空", "FpzsScanGunPlugin_22", "imc-rim-formplugin", new Object[0]));
                    return;
                }
                String expenseNo = value.substring(index + 1);
                if (StringUtils.isEmpty(expenseNo)) {
                    this.getView().showTipNotification(ResManager.loadKDString("二维码中找不到报销单信息", "FpzsScanGunPlugin_23", "imc-rim-formplugin", new Object[0]));
                    this.getView().close();
                    return;
                }
                // The expense number goes back to the parent under "expenseNo"; the early return
                // means the field is not cleared here because the view closes.
                Map<String, Object> customParams = new HashMap<>(1);
                customParams.put("expenseNo", expenseNo);
                this.getView().returnDataToParent(customParams);
                this.getView().close();
                return;
            }

            // 将中文逗号转成英文逗号后拆分
            String[] fpInfo = value.replace('，', ',').split(",");
            // Fewer than seven fields falls through to the QR format message at the end.
            if (fpInfo.length >= 7) {
                String invoiceCode = fpInfo[2];
                String invoiceNo = fpInfo[3];
                String invoiceDate = fpInfo[5];
                String invoiceAmount = fpInfo[4];
                String checkCode = null;
                // Only the last six characters are kept: "12345678901234567890" becomes "567890";
                // a shorter value is used as is.
                if (fpInfo[6].length() >= 6) {// 取校验码后6位
                    checkCode = fpInfo[6].substring(fpInfo[6].length() - 6, fpInfo[6].length());
                } else {
                    checkCode = fpInfo[6];
                }
                // The invoice type is derived from the code and number, then mapped to the numeric
                // type the check parameters take.
                String invoiceType = InvoiceConvertUtils.checkInvoiceType(invoiceCode, invoiceNo);
                Long invoice_type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);
                try {
                    // new BigDecimal throws on a non-numeric amount, which ends in the generic
                    // catch and is shown as a format error.
                    CheckParam checkParam = new CheckParam(invoiceCode, invoiceNo, invoice_type, invoiceDate, new BigDecimal(invoiceAmount), checkCode, null);
                    Map<String, Object> extMap = Maps.newHashMap();
                    // The org id, its tax number and the current user id (under "eid") travel with
                    // the check request.
                    extMap.put("orgId", RequestContext.get().getOrgId());
                    String taxNo = TenantUtils.getTaxNoByOrgId(RequestContext.get().getOrgId());
                    extMap.put("taxNo", taxNo);
                    extMap.put("eid", RequestContext.get().getUserId());
                    checkParam.setExtMap(extMap);
                    // 调用接口查验
                    CheckResult checkResult = SimplyCheckService.checkInvoice(checkParam, RequestContext.get().getOrgId(), taxNo);
                    // Only the error code "0000" is treated as a passed check; any other code
                    // shows the result's description, or the whole result if the description is
                    // empty.
                    if ("0000".equals(checkResult.getErrcode())) {
                        // 查验通过
                        Object invoiceEntity = checkResult.getData();
                        // Serialising and reparsing gives a mutable JSONObject whatever type the
                        // check data has.
                        String invoiceCheckStr = JSONObject.toJSONString(invoiceEntity);
                        JSONObject invoiceJson = JSON.parseObject(invoiceCheckStr);
                        String checkStatus = invoiceJson.getString("checkStatus");
                        // An empty check status is defaulted to "1" before conversion to standard
                        // fields.
                        if (kd.bos.dataentity.utils.StringUtils.isEmpty(checkStatus)) {
                            invoiceJson.put("checkStatus", "1");
                        }
                        /* 转换为标准字段 */
                        ConvertFieldUtil.getStandardInvoice(invoiceJson);
                        invoiceJson.put("resource", InvoiceResourceEnum.fpzs_scanner);
                        invoiceJson.put("collect_type", CollectTypeEnum.PC_SCAN_GUN.getCode());
                        // putAll runs after resource and collect_type are set, so a caller
                        // parameter with the same key, such as "resource", replaces those values.
                        if (busiParams != null) {
                            invoiceJson.putAll(busiParams);
                        }
                        // The save service is chosen by the converted invoice type; when none
                        // exists nothing is saved or cached and no message is shown, but the field
                        // is still cleared.
                        InvoiceSaveService service = InvoiceSaveService.newInstance(invoiceJson.getString("invoiceType"));
                        if (service != null) {
                            String verifySaveFlag = RimConfigUtils.getConfig("verify_save");
                            // With config "verify_save" set to "0", the invoice is saved with
                            // delete flag "2".
                            if ("0".equals(verifySaveFlag)) {
                                invoiceJson.put("delete", "2");
                            }
                            // The save runs before the duplicate check below, so a rescan is saved
                            // again before being detected.
                            InvoiceSaveResult result = service.save(invoiceJson);

                            // 判断是否销项清单票关联附件
                            String isSaleListInvoice = invoiceJson.getString("isSaleListInvoice");
                            // For sale-list invoices the attachment relation is handled using the
                            // same JSON after saving.
                            if ("1".equals(isSaleListInvoice)) {
                                RecognitionCheckHelper recognitionCheckHelper = new RecognitionCheckHelper();
                                recognitionCheckHelper.dealInvoiceAttachRelation(invoiceJson);
                            }

                            // 重新赋值返回
                            invoiceJson.put("serialNo", result.getSerialNo());
                            invoiceJson.put("invoice_info", result.getInvoiceInfo());
                            invoiceJson.put("mainId", result.getMainId());
                            invoiceJson.put("invoiceId", result.getInvoiceId());
                            JSONArray invoiceIds = null;
                            JSONArray checkResults = null;
                            String cacheInvoiceIds = this.getView().getPageCache().get("invoiceIds");
                            String cacheCheckResults = this.getView().getPageCache().get("checkResults");
                            // Both lists are created together when no ids are cached, so the check
                            // results cache is assumed to exist whenever the ids cache does.
                            if (StringUtils.isEmpty(cacheInvoiceIds)) {
                                invoiceIds = new JSONArray();
                                checkResults = new JSONArray();
                            } else {
                                invoiceIds = JSONArray.parseArray(cacheInvoiceIds);
                                checkResults = JSONArray.parseArray(cacheCheckResults);
                            }
                            // A scan counts as a duplicate when the serial number returned by this
                            // save already appears in a cached result; it is then not appended,
                            // and the field is reset before returning.
                            if(StringUtils.isNotEmpty(cacheCheckResults) && checkResults.size() > 0){
                                List<String> serialNos = new ArrayList<>(checkResults.size());
                                for (int i = 0; i < checkResults.size(); i++) {
                                    JSONObject json = checkResults.getJSONObject(i);
                                    if(json != null){
                                        serialNos.add(json.getString("serialNo"));
                                    }
                                }
                                if(!CollectionUtils.isEmpty(serialNos) && serialNos.contains(result.getSerialNo())){
                                    this.getView().showTipNotification(ResManager.loadKDString("重复扫描", "FpzsScanGunPlugin_25", "imc-rim-formplugin", new Object[0]), 2000);
                                    this.getModel().beginInit();
                                    this.getModel().setValue("qrstring", "");
                                    this.getModel().endInit();
                                    return;
                                }
                            }

                            // Ids are stored as strings; click converts them back to Long.
                            invoiceIds.add(result.getMainId().toString());
                            checkResults.add(invoiceJson);

                            // The list was just appended to, so this block runs for every
                            // successful scan and rewrites both caches.
                            if (!invoiceIds.isEmpty()) {
                                this.getView().getPageCache().put("invoiceIds", invoiceIds.toJSONString());
                                this.getView().getPageCache().put("checkResults", checkResults.toJSONString());
                                this.getView().showSuccessNotification(ResManager.loadKDString("录入成功", "FpzsScanGunPlugin_26", "imc-rim-formplugin", new Object[0]));

                                // 更新扫码成功份数
                                Label label = (Label) this.getControl("success");
                                // The success count is the size of the ids list, so duplicates
                                // rejected above are not counted.
                                label.setText(String.format(ResManager.loadKDString("扫码成功份数：%1$s", "FpzsScanGunPlugin_18", "imc-rim-formplugin", new Object[0]), invoiceIds.size()));
                            }

                        }
                    } else {
                        // 查验失败
                        if (StringUtils.isNotEmpty(checkResult.getDescription())) {
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("查验失败:%1$s", "FpzsScanGunPlugin_19", "imc-rim-formplugin", new Object[0]), checkResult.getDescription()), 2000);
                        } else {
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("查验失败:%1$s", "FpzsScanGunPlugin_19", "imc-rim-formplugin", new Object[0]), checkResult), 2000);
                        }
                    }
                } catch (MsgException msgException) {
                    // Business errors show their own message; all other exceptions are shown as a
                    // data format error and logged.
                    this.getView().showErrorNotification(msgException.getErrorMsg());
                } catch (Exception exception) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("格式有误:%1$s", "FpzsScanGunPlugin_20", "imc-rim-formplugin", new Object[0]), exception.getMessage()));
                    logger.info("扫码枪获取的数据格式有误：" + exception);
                }
            } else {
                // 二维码格式有误
                this.getView().showTipNotification(ResManager.loadKDString("二维码数据格式有误", "FpzsScanGunPlugin_24", "imc-rim-formplugin", new Object[0]), 2000);
            }
            // Clearing inside beginInit and endInit keeps the reset from being processed as
            // another scan.
            getModel().beginInit();
            getModel().setValue("qrstring", "");
            getModel().endInit();
        }

    }


    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        // Opens a help page in the browser.
        if ("labelap1".equals(control.getKey())) {
            this.getView().openUrl("https://jingyan.baidu.com/article/363872ec3b3a3a6e4ba16fc0.html");
        }
        if ("btnok".equals(control.getKey())) {
            String invoiceIdsStr = this.getView().getPageCache().get("invoiceIds");
            String checkResultsStr = this.getView().getPageCache().get("checkResults");
            // Results are returned only when at least one invoice was cached; the form closes
            // either way.
            if (StringUtils.isNotEmpty(invoiceIdsStr)) {
                Map<String, Object> customParams = new HashMap<>(1);
                // The cached string ids are parsed back into a Long list for the parent.
                List<Long> invoiceIds = JSONArray.parseArray(invoiceIdsStr).toJavaList(Long.class);
                JSONArray checkResults = JSONArray.parseArray(checkResultsStr);
                customParams.put("invoiceIds", invoiceIds);
                customParams.put("checkResults", checkResults);
                this.getView().returnDataToParent(customParams);
            }
            this.getView().close();
        }
    }


}
