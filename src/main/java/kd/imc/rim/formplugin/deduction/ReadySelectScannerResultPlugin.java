/*
 * Shows the results of scanner-based invoice pre-selection in an entry grid and lets the user
 * correct rows. scannerProcess reads the parent page's cached upload map, which maps file URLs to
 * a status. It either shows a progress dialog or, once nothing is waiting, loads each file's
 * recognition results as rows. The page cache maps each row's serial number to its invoice JSON,
 * and both the edit flow and the duplicate check depend on it. Editing opens a modal form;
 * closedCallBack then cancels the old invoice's pre-selection and pre-selects the replacement.
 */
package kd.imc.rim.formplugin.deduction;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dlock.DLock;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.deduction.ReadyDeductSelectSerive;
import kd.imc.rim.common.invoice.recognition.impl.RecognitionCheckTask;
import kd.imc.rim.common.service.DialogService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.StringUtils;

/**
 * 预勾选扫描仪结果页面插件
 */
public class ReadySelectScannerResultPlugin extends AbstractFormPlugin implements HyperLinkClickListener {
    /**
     * Entry grid key used by the model calls, the hyperlink listener and the callback row lookup,
     * so every reference must stay in step with the form's entry name.
     */
    private static final String ENTRYENTITY = "entryentity";
    private static Log logger = LogFactory.getLog(ReadySelectScannerResultPlugin.class);

    @Override
    @SuppressWarnings("squid:CallToDeprecatedMethod")
    public void afterCreateNewData(EventObject e) {
        // Clears any rows carried in by the new data package, so the grid starts empty before the
        // first load.
        this.getModel().deleteEntryData(ENTRYENTITY);
        // On "create" the result branch is never taken, so opening the page only shows the
        // progress dialog and adds no rows.
        scannerProcess("create");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Only the "closeandrefresh" toolbar item is handled here; any other item key falls
        // through with no effect.
        String itemKey = evt.getItemKey();
        if ("closeandrefresh".equals(itemKey)) {
            // The flag goes back to the parent page before the view closes, because
            // returnDataToParent has to run while the view is still open.
            Map<String, Object> customParams = new HashMap<>(8);
            customParams.put("closeRefreshFlag", "yes");
            this.getView().returnDataToParent(customParams);
            this.getView().close();
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        // The front-end progress control raises the "dialog" event, and each one triggers a
        // result-loading pass of scannerProcess.
        if ("dialog".equals(e.getEventName())) {
            scannerProcess("dialog");
        }
    }


    /**
     * 扫描仪预勾选刷新页面数据
     * @param type 刷新方式：create为初始打开页面时调用，dialog为对话框刷新时调用并加载处理结果
     */
    public void scannerProcess(String type) {
        // 取父页面缓存key
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // lastPageId is the parent page's id; it keys both the upload cache and the lock name.
        String lastPageId = (String) customParams.get("lastPageId");
        // Combining both page ids in the lock name serializes refreshes of this result page
        // against the same parent, so two passes cannot add rows at the same time.
        String pageId = this.getView().getPageId();

        try (DLock lock = DLock.create("scannerSelect" + lastPageId + "_" + pageId,
            ResManager.loadKDString("刷新卡片锁", "ReadySelectScannerResultPlugin_27", "imc-rim-formplugin"))) {
            // Up to 30 attempts of 500 ms each, about 15 seconds in total. If the lock is never
            // obtained, the pass ends silently and nothing is shown or loaded.
            int times = 0;
            String dialogId = "scanner";
            ReadyDeductSelectSerive readyDeductSelectSerive = new ReadyDeductSelectSerive();
            while (times < 30) {
                times++;
                if (lock.tryLock(500L)) {
                    // Setting the counter past the limit stops the loop after this single locked
                    // pass, so the work runs once per call.
                    times = 100;
                    // The cached object maps each uploaded file URL to a status string. Only
                    // "waiting" and "fail" are counted; any other value counts toward the finished
                    // share of the total.
                    JSONObject jsonObject = RecognitionCheckTask.queryCacheFile(lastPageId);
                    logger.info("父页面PageId对应的缓存信息： " + lastPageId + jsonObject);
                    try {
                        CustomControl customcontrol = this.getControl("progress_control");
                        DialogService service = new DialogService(customcontrol);
                        int waiting = 0;
                        int fail = 0;
                        for (Map.Entry<String, Object> entry : jsonObject.entrySet()) {
                            String operate = (String) entry.getValue();
                            if ("waiting".equals(operate)) {
                                waiting ++;
                            } else if ("fail".equals(operate)) {
                                fail++;
                            }
                        }

                        // total counts every cached URL whatever its status. With 5 URLs, 2
                        // waiting and 1 failed, the progress branch shows 2 remaining and (3/5)
                        // processed.
                        int total = jsonObject.size();

                        // 满足以下条件时加载处理结果并关闭对话框：
                        // 1 没有任务的时候
                        // 2 总的数量不为空，待处理的数量为空
                        if ("dialog".equals(type) && (total == 0 || waiting == 0)) {
                            // Results load only on a "dialog" pass, and only when the cache is
                            // empty or no file is still waiting.
                            logger.info("scannerProcess1:" + total + type + waiting + jsonObject);

                            // 任务处理完后清空缓存
                            if (total > 0) {
                                // The upload map is cleared only when it had entries. jsonObject
                                // was read before the clear, so the loop below still walks its
                                // URLs.
                                RecognitionCheckTask.clearCacheFile(lastPageId);
                            }

                            Set<String> urlSet2 = jsonObject.keySet();
                            Iterator<String> it2 = urlSet2.iterator();

                            List<JSONObject> failObject = Lists.newArrayList();
                            List<JSONObject> successObject = Lists.newArrayList();

                            while (it2.hasNext()) {
                                String url = it2.next();
                                // Each URL may have several recognition results, for example
                                // several invoices on one scanned page. Empty arrays are skipped.
                                JSONArray resultArray = RecognitionCheckTask.queryCacheFileResult(url);
                                if (!ObjectUtils.isEmpty(resultArray)) {
                                    for (int i = 0; i < resultArray.size(); i++) {
                                        JSONObject object = resultArray.getJSONObject(i);
                                        // Results whose errcode is "0000" go to the success list
                                        // and every other code to the fail list, which decides
                                        // their order in the grid.
                                        if ("0000".equals(object.getString("errcode"))) {
                                            successObject.add(object);
                                        } else {
                                            failObject.add(object);
                                        }
                                    }
                                }
                            }
                            // Appending successes after failures makes failed rows appear first in
                            // the grid.
                            failObject.addAll(successObject);
                            if (!CollectionUtils.isEmpty(failObject)) {
                                for (JSONObject failInfo : failObject) {
                                    JSONObject invoiceInfo = (JSONObject) failInfo.get("invoice_info");
                                    if (invoiceInfo == null) {
                                        // A result without invoice_info still gets a row through
                                        // an empty object, so its desc is shown even though the
                                        // invoice cells stay blank.
                                        invoiceInfo = new JSONObject();
                                    }
                                    logger.info("预勾选结果列表获取发票信息： " + invoiceInfo);
                                    // The page cache lookup doubles as a duplicate guard across
                                    // repeated dialog passes. Only rows with a non-empty serial
                                    // number are written to the cache at the end of this block.
                                    String invoiceCache = this.getView().getPageCache().get(invoiceInfo.getString("serialNo"));

                                    // 不能有重复的数据
                                    if (StringUtils.isEmpty(invoiceCache)) {
                                        int row = this.getModel().createNewEntryRow(ENTRYENTITY);
                                        String url = invoiceInfo.getString("snapshotUrl");
                                        this.getModel().setValue("file_url", url, row);
                                        this.getModel().setValue("tax_period", failInfo.getString("tax_period"), row);
                                        // id and serial_no come from the recognized invoice.
                                        // tax_period, orgid, taxorgid and the result description
                                        // come from the outer result object.
                                        this.getModel().setValue("id", invoiceInfo.get("mainId"), row);
                                        this.getModel().setValue("serial_no", invoiceInfo.get("serialNo"), row);
                                        this.getModel().setValue("orgid", failInfo.get("org_id"), row);
                                        this.getModel().setValue("taxorgid", failInfo.get("taxorg_id"), row);
                                        this.getModel().setValue("saler_name", invoiceInfo.get("salerName"), row);
                                        this.getModel().setValue("total_amount", invoiceInfo.get("totalAmount"), row);

                                        String invoiceType = invoiceInfo.getString("invoiceType");
                                        this.getModel().setValue("invoice_type", InputInvoiceTypeEnum.getInvoiceType(invoiceType).getName(), row);

                                        // Code and number come from the service's type-specific
                                        // conversion rather than straight from invoiceInfo. The
                                        // edit callback, by contrast, reads invoiceCode and
                                        // invoiceNo directly.
                                        JSONObject convertInfo = readyDeductSelectSerive.getConvertInfo(InputInvoiceTypeEnum.getInvoiceType(invoiceType).getCode(), invoiceInfo);
                                        this.getModel().setValue("invoice_code", convertInfo.getString("invoice_code"), row);
                                        this.getModel().setValue("invoice_no", convertInfo.getString("invoice_no"), row);

                                        this.getModel().setValue("tax_amount", invoiceInfo.getString("taxAmount"), row);
                                        this.getModel().setValue("result_desc", failInfo.get("desc"), row);
                                        if (!StringUtils.isEmpty(invoiceInfo.getString("serialNo"))) {
                                            // Stores the full invoice JSON under its serial
                                            // number. afterDoOperation reads this entry back when
                                            // the row is edited.
                                            this.getView().getPageCache().put(invoiceInfo.getString("serialNo"), invoiceInfo.toJSONString());
                                        }
                                    }
                                }
                            }
                            // The failure count comes from the status map, not from the errcode
                            // split above. A failure tip takes precedence; otherwise the success
                            // message repeats total as the success count, such as 4 uploaded and 4
                            // succeeded.
                            if (total > 0 && fail > 0) {
                                this.getView().showTipNotification(
                                    String.format(ResManager.loadKDString("上传%1$s个文件，处理失败%2$s个", "ReadySelectScannerResultPlugin_23", "imc-rim-formplugin"), total,
                                        fail), 10000);
                            } else if (total > 0) {
                                this.getView().showSuccessNotification(
                                    String.format(ResManager.loadKDString("上传%1$s个文件，处理成功%2$s个", "ReadySelectScannerResultPlugin_24", "imc-rim-formplugin"), total,
                                        total), 10000);
                            }

                            // The dialog is hidden only after results load; in every other case it
                            // is re-shown with fresh counts.
                            service.hide();

                        } else {
                            String[] content = new String[] {
                                String.format(ResManager.loadKDString("待处理文件剩余%1$s个", "ReadySelectScannerResultPlugin_25", "imc-rim-formplugin"), waiting),
                                String.format(ResManager.loadKDString("正在处理中(%1$s/%2$s)", "ReadySelectScannerResultPlugin_26", "imc-rim-formplugin"),
                                    total - waiting, total)
                            };
                            // "scanner" is the dialog id handed to the progress control each time,
                            // so repeated calls update one dialog instead of opening several.
                            service.show(dialogId, content, 1000);
                        }
                    } finally {
                        // 释放
                        lock.unlock();
                    }
                }
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // The hyperlink listener covers every link cell in the grid; hyperLinkClick uses only the
        // row index.
        EntryGrid entryGrid = this.getView().getControl(ENTRYENTITY);
        entryGrid.addHyperClickListener(this);
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Only the "select_edit" operation continues; it acts on the grid's current row.
        if (!"select_edit".equals(afterDoOperationEventArgs.getOperateKey())) {
            return;
        }
        int index = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
        DynamicObject dynamicObject = this.getModel().getEntryRowEntity(ENTRYENTITY, index);
        String serialNo = dynamicObject.getString("serial_no");

        // The row's invoice must still be in the page cache under its serial number. Rows from
        // results without a serial number, or from an earlier page session, are refused here.
        String invoiceInfo = this.getView().getPageCache().get(serialNo);
        if (StringUtils.isEmpty(invoiceInfo)) {
            this.getView()
                .showErrorNotification(ResManager.loadKDString("该行发票识别查验数据不存在，请重新扫描.", "ReadySelectScannerResultPlugin_28", "imc-rim-formplugin"));
            return;
        }

        JSONObject invoice = JSON.parseObject(invoiceInfo);

        String errcode = invoice.getString("errcode");

        // Results with errcode "0010" cannot be edited; the user must rescan.
        if ("0010".equals(errcode)) {
            this.getView().showErrorNotification(ResManager.loadKDString("该行发票识别失败，请重新扫描.", "ReadySelectScannerResultPlugin_29", "imc-rim-formplugin"));
            return;
        }

        String taxPeriodStr = dynamicObject.getString("tax_period");
        // The entry stores the period as year-month text, so it is parsed with "yyyy-MM" before
        // being passed to the edit form.
        Date taxPeriod = DateUtils.stringToDate(taxPeriodStr, "yyyy-MM");

        Long orgId = dynamicObject.getLong("orgid");

        // 需查验且已查验的发票不允许编辑
        Boolean editAllow = Boolean.TRUE;
        String checkStatus = invoice.getString("checkStatus");
        // Editing is blocked only when both conditions hold: the invoice type needs checking and
        // checkStatus is "1". Every other combination opens the form editable.
        Long type = invoice.getLong("invoiceType");
        if (InputInvoiceTypeEnum.needCheck(type) && "1".equals(checkStatus)) {
            editAllow = Boolean.FALSE;
        }

        openEditInvoicePage(index, invoice, orgId, taxPeriod, editAllow);
    }

    /**
     * Opens the edit form as a modal dialog. The row index travels in the custom parameters so
     * closedCallBack can find the row again, which means the edit form must return it under the
     * "row" key.
     */
    private void openEditInvoicePage(int index, JSONObject invoice, Long orgId, Date taxPeriod, Boolean editAllow) {
        logger.info("扫描仪预勾选结果当前行的发票信息:" + invoice);
        FormShowParameter showParameter = new FormShowParameter();

        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("invoice", invoice);
        customParams.put("taxPeriod", taxPeriod);
        customParams.put("row", index);
        if (orgId == null) {
            // If the row has no organization, the current user's organization from the request
            // context is used.
            orgId = RequestContext.get().getOrgId();
        }
        customParams.put("orgId", orgId);
        customParams.put("editAllow", editAllow);

        showParameter.setCustomParams(customParams);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("rim_inv_collect_edit");
        showParameter.setCaption(ResManager.loadKDString("发票编辑查验", "ReadySelectScannerResultPlugin_30", "imc-rim-formplugin"));
        // The "editCallback" action id is the only one closedCallBack acts on.
        CloseCallBack closeCallBack = new CloseCallBack(this, "editCallback");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        @SuppressWarnings("unchecked")
        Map<String, Object> callBackData = (Map<String, Object>)closedCallBackEvent.getReturnData();
        logger.info("扫描仪预勾选结果回调页面：" + callBackData + closedCallBackEvent.getActionId());
        // Null return data, for example when the edit form is closed without returning anything,
        // leaves the row unchanged.
        if (null != callBackData && "editCallback".equals(closedCallBackEvent.getActionId())) {
            // Assumes "row" comes back as an Integer; any other type would make this cast fail.
            int row = (Integer)callBackData.get("row");
            DynamicObject dynamicObject = this.getView().getModel().getEntryEntity(ENTRYENTITY).get(row);
            logger.info("回调行的原始数据：" + dynamicObject);

            // orgid, taxorgid and tax_period are taken from the row before it is overwritten. The
            // replacement invoice is therefore pre-selected under the same organizations and
            // period as the original.
            Long orgId = dynamicObject.getLong("orgid");
            Long taxOrgId = dynamicObject.getLong("taxorgid");

            String taxPeriodStr = dynamicObject.getString("tax_period");
            Date taxPeriod = DateUtils.stringToDate(taxPeriodStr, "yyyy-MM");

            String og_serialNo = dynamicObject.getString("serial_no");

            // 取消勾选原发票
            cancelOgInfoSelect(og_serialNo, taxPeriod);

            // 根据新发票设置参数
            JSONObject invoice = (JSONObject) callBackData.get("invoice");
            logger.info("回调行的新发票数据：" + invoice);

            String serialNo = invoice.getString("serialNo");

            // The cache entry is moved from the old serial number to the new one, keeping the page
            // cache keyed by the serial number each row now shows.
            this.getView().getPageCache().remove(og_serialNo);
            this.getView().getPageCache().put(serialNo, invoice.toJSONString());

            // invoiceType is read as a Long here. It feeds both the displayed type name and the
            // pre-selection call below.
            Long invoiceType = invoice.getLong("invoiceType");
            // 默认替换id、序列号、类型、代码、号码
            this.getModel().setValue("id", invoice.get("mainId"), row);
            this.getModel().setValue("serial_no", invoice.get("serialNo"), row);
            this.getModel().setValue("invoice_type", InputInvoiceTypeEnum.getInvoiceType(invoiceType).getName(), row);
            this.getModel().setValue("invoice_code", invoice.getString("invoiceCode"), row);
            this.getModel().setValue("invoice_no", invoice.getString("invoiceNo"), row);

            this.getModel().setValue("tax_amount", invoice.getString("taxAmount"), row);
            this.getModel().setValue("saler_name", invoice.get("salerName"), row);
            this.getModel().setValue("total_amount", invoice.get("totalAmount"), row);

            String serialNo2 = invoice.getString("serialNo");
            if (StringUtils.isEmpty(serialNo2)) {
                // 没有序列号时提示用户
                this.getModel().setValue("result_desc", ResManager.loadKDString("未获取到发票序列号", "ReadySelectScannerResultPlugin_31", "imc-rim-formplugin"), row);
            }
            // Pre-selection uses the last day of the row's tax period month as its end date.
            Date endDate = DateUtils.getLastDateOfMonth(taxPeriod);
            ReadyDeductSelectSerive readyDeductSelectSerive = new ReadyDeductSelectSerive();
            // The returned desc overwrites result_desc. An empty result, such as when the serial
            // number is blank or unknown to the system, gets a fixed message instead.
            JSONObject result = readyDeductSelectSerive.readySelectByTypeAndSerialNo(invoiceType, serialNo2, orgId, taxOrgId, endDate);
            if (ObjectUtils.isEmpty(result)) {
                this.getModel().setValue("result_desc", ResManager.loadKDString("发票序列号为空或发票数据在系统中不存在", "ReadySelectScannerResultPlugin_32", "imc-rim-formplugin"), row);
            } else {
                this.getModel().setValue("result_desc", result.get("desc"), row);
            }
        }

    }

    /**
     * 取消原发票的预勾选
     */
    private void cancelOgInfoSelect(String og_serialNo, Date taxPeriod) {
        // Without a serial number there is nothing to look up, so nothing is cancelled.
        if (StringUtils.isEmpty(og_serialNo)) {
            return;
        }

        QFilter filter = new QFilter("serial_no", "=", og_serialNo);

        // queryOne on serial_no; an invoice not found in rim_invoice is left alone.
        DynamicObject og_invoice = QueryServiceHelper.queryOne("rim_invoice",
                "id, invoice_type, authenticate_flag, transport_deduction, deduction_purpose, invoice_code, invoice_no, effective_tax_amount, total_tax_amount", new QFilter[] {filter});
        if (og_invoice == null) {
            return;
        }

        Long og_invoiceType = og_invoice.getLong("invoice_type");

        String authenticateFlag = og_invoice.getString("authenticate_flag");
        String transportDeduction = og_invoice.getString("transport_deduction");

        ReadyDeductSelectSerive selectSerive = new ReadyDeductSelectSerive();

        // Each cancellation gets its own batch number with the "READY" prefix.
        String batchNo = UUID.getBatchNo("READY");

        // Deduction invoices are cancelled only when authenticate_flag is "4". Transport invoices
        // are cancelled only when transport_deduction is "2". Any other state submits nothing.
        if (InputInvoiceTypeEnum.canDeduction(og_invoiceType) && "4".equals(authenticateFlag)) {
            JSONArray taxDeductInvoiceArray = new JSONArray();
            JSONObject submitObject = new JSONObject();

            submitObject.put("serial_no", og_serialNo);
            submitObject.put("invoice_type", og_invoice.getString("invoice_type"));
            submitObject.put("deduction_purpose", og_invoice.getString("deduction_purpose"));
            submitObject.put("effective_tax_amount", og_invoice.getString("effective_tax_amount"));
            // The service receives the period as "yyyyMM", without the dash used in the grid's
            // tax_period.
            submitObject.put("tax_period", DateUtils.format(taxPeriod, "yyyyMM"));
            submitObject.put("authenticate_flag", "0");

            taxDeductInvoiceArray.add(submitObject);
            // The single-invoice array is submitted with "0" as the mode and authenticate_flag set
            // to "0".
            selectSerive.readyDeductSelect(taxDeductInvoiceArray, "0", taxPeriod, batchNo);
        } else if (InputInvoiceTypeEnum.canTransportDeduction(og_invoiceType) && "2".equals(transportDeduction)) {
            List<String> transportDeductSerialNos = Lists.newArrayList();
            transportDeductSerialNos.add(og_serialNo);
            // Transport invoices go through a separate service call that takes serial numbers
            // instead of invoice objects, again with "0" as the mode.
            selectSerive.readyDeductTransport(transportDeductSerialNos, "0", taxPeriod, batchNo);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // Looks the row up by the event's row index and opens a modal preview of that row's stored
        // file URL.
        DynamicObject dynamicObject = this.getView().getModel().getEntryEntity(ENTRYENTITY).get(event.getRowIndex());

        String fileUrl = dynamicObject.getString("file_url");
        // 调用文件在线预览
        Map<String, Object> customParams = new HashMap<>(4);
        customParams.put("fileUrl", fileUrl);
        // Passing a null callback id means the preview form closes without notifying this plugin.
        FormShowParameter showParameter = newPage("rim_inv_file_preview", customParams, null);
        showParameter.setCaption(ResManager.loadKDString("文件预览", "ReadySelectScannerResultPlugin_33", "imc-rim-formplugin"));
        this.getView().showForm(showParameter);
    }

    /**
     * Builds a modal, titled show parameter for the given form. A close callback is attached only
     * when callBackId is non-empty.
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

}
