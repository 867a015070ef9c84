/*
 * Runs a mobile invoice-upload page. Files arrive from the page's custom params or from the camera
 * upload control, go to ScannerService for recognition, and are polled from a per-page result
 * cache under a distributed lock. Each recognized or failed file becomes a card row in
 * "invoice_entity". The page-cache key "invoiceArrayCache" holds a JSON array whose index must
 * match the entry row index, and each element is that row's array of invoice JSON objects. Every
 * add or delete of a row updates both the entry and this cache, plus FpzsMainService's
 * invoice-data cache keyed by serial number. refreshCount derives the totals, "invoiceSerialNos"
 * and "failCount" from the cache, and submit reads those two values.
 */
package kd.imc.rim.formplugin.h5;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.h5.H5PluginService;
import kd.imc.rim.common.invoice.collector.ScannerService;
import kd.imc.rim.common.invoice.file.InvoiceAttachCaremaService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.recognition.impl.RecognitionCheckTask;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.invoice.verify.dto.VerifyResultDto;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.MobileIndexMinUtils;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;
import kd.imc.rim.formplugin.mobile.home.operate.AbstractOperateService;

/**
 * 移动端上传
 */
public class H5InvoiceUploadPlugin extends AbstractFormPlugin implements UploadListener, CellClickListener {

    private static Log logger = LogFactory.getLog(H5InvoiceUploadPlugin.class);

    /**
     * Trace ids of requests that have already started a poll, used by recognitionAndCheck so that
     * one request with several successful files calls uploadProcess("upload") only once. The map
     * is cleared when it already holds two ids, so it never grows past two entries before a new id
     * is added.
     */
    private Map<String, String> traceMap;
    /**
     * entry的控件标识
     */
    private static final String INVOICE_ENTITY = "invoice_entity";

    /**
     * 注册监听器
     *
     * @param e
     */
    public void registerListener(EventObject e) {
        // Cell clicks on the card entry are routed to cellClick, while the "submit_button" and
        // "operation" controls are routed to click.
        CardEntry cardEntry = this.getControl(INVOICE_ENTITY);
        cardEntry.addCellClickListener(this);

        this.addClickListeners("submit_button", "operation");
    }


    /**
     * 绑定上传组件
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Binds the upload custom control with a FALSE flag and the "add_continue" key, then
        // starts the interval control. The "interval" branch of customEvent re-polls recognition
        // results from then on.
        InvoiceAttachCaremaService attachService = new InvoiceAttachCaremaService();
        CustomControl customcontrol = this.getControl("customcontrolap");
        attachService.initH5InvoiceUpload(Boolean.FALSE, customcontrol, "add_continue");

        CustomControl customInterval = this.getControl("custom_interval");
        ScannerService.startInterval(customInterval);

        // Custom params supply files uploaded before the page opened, as a JSON string under
        // "fileArray". When "resource" is present, all params are copied into "fpzs_param_cache"
        // with the H5 upload collect type, so getBusinessParam uses them instead of building the
        // cache through FpzsMainService.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        if (customParams != null) {
            logger.info("初始化发票识别列表：" + customParams);
            JSONArray fileArray = new JSONArray();
            if (customParams.get("fileArray") != null) {
                fileArray = JSON.parseArray(customParams.get("fileArray").toString());
            }
            if (customParams.get("resource") != null) {
                JSONObject businessParam = new JSONObject(customParams);
                businessParam.put("collect_type", CollectTypeEnum.H5_UPLOAD.getCode());
                logger.info("parentBusinessParam:" + businessParam);
                getView().getPageCache().put("fpzs_param_cache", businessParam.toJSONString());
            }
            // Runs even with an empty array; recognitionAndCheck then only refreshes the counters
            // and the empty-state panel.
            recognitionAndCheck(fileArray, getBusinessParam());
        }
    }

    /**
     * Returns a freshly parsed copy of "fpzs_param_cache", filling the cache first through
     * FpzsMainService.cacheCustomParam when it is absent. In that branch collect_type is added
     * only to the returned object, not written back to the cache. Callers may mutate the result
     * freely, as recognitionAndCheck does with "uploadIndex".
     */
    private JSONObject getBusinessParam() {
        JSONObject businessParam = new JSONObject();
        if (getPageCache().get("fpzs_param_cache") != null) {
            businessParam = JSON.parseObject(getPageCache().get("fpzs_param_cache"));
        } else {
            FpzsMainService.cacheCustomParam(this);
            businessParam = JSON.parseObject(getPageCache().get("fpzs_param_cache"));
            businessParam.put("collect_type", CollectTypeEnum.H5_UPLOAD.getCode());
        }
        // A non-empty "sourceSys" always overwrites "resource" in the returned params.
        String sourceSys = businessParam.getString("sourceSys");
        if (!StringUtils.isEmpty(sourceSys)) {
            businessParam.put("resource", sourceSys);
        }
        logger.info("businessParam:" + businessParam);
        return businessParam;
    }

    /**
     * 组件的点击事件
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        // The "operation" case needs at least one selected card row, because it reads element 0 of
        // getSelectRows(). Rows without invoice_data open nothing.
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "operation":
                CardEntry cardEntry = getView().getControl(INVOICE_ENTITY);
                int row = cardEntry.getSelectRows()[0];
                DynamicObject entryRowEntity = getModel().getEntryRowEntity(INVOICE_ENTITY, row);
                // invoice_data is the JSON text that freshCardInvoice writes for the row.
                Object invoice_data = entryRowEntity.get("invoice_data");
                if (invoice_data != null) {
                    JSONArray invoiceArray = JSON.parseArray(invoice_data.toString());
                    showOperateView(invoiceArray, row);
                }
                break;
            case "submit_button":
                submit();
                break;
            default:
                break;
        }
    }

    @Override
    public void cellClick(CellClickEvent event) {
        // The row's fail_description is checked first. Error rows created by updateErrorCardView
        // only show their cause and never open the edit form. Other rows open rim_h5_inv_update
        // with the parsed invoice_data array.
        int row = event.getRow();
        CardEntry cardEntry = (CardEntry) event.getSource();
        IDataModel model = cardEntry.getModel();
        String key = cardEntry.getKey();
        DynamicObject entryRowEntity = model.getEntryRowEntity(key, row);
        if (ObjectUtils.isEmpty(entryRowEntity)) {
            //找不到数据key:%1$s，行数：%2$s
            this.getView().showErrMessage(String.format(ResManager.loadKDString("找不到数据key:%1$s，行数：%2$s", "H5InvoiceUploadPlugin_0", "imc-rim-formplugin"), key, row), "");
            return;
        }
        Object invoice_data = entryRowEntity.get("invoice_data");
        Object fail_description = entryRowEntity.get("fail_description");
        if (fail_description != null) {
            String failStr = fail_description.toString();
            if (StringUtils.isNotEmpty(failStr)) {
                getView().showErrMessage(failStr, ResManager.loadKDString("识别失败", "H5InvoiceUploadPlugin_1", "imc-rim-formplugin"));
                return;
            }
        }
        if (invoice_data != null) {
            String invoiceStr = invoice_data.toString();
            if (StringUtils.isNotEmpty(invoiceStr)) {
                JSONArray invoiceArray = JSON.parseArray(invoiceStr);
                showInvoiceUpdateView(invoiceArray, row);
            }
        }
    }

    /**
     * 移动端明细删除后回调
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Handles two child forms by action id and, failing both, plain string results. A null
        // return value, for example when the child is closed without returning data, changes
        // nothing.
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }
        if ("h5_operate".equals(closedCallBackEvent.getActionId())) {
            Map<String, Object> callBackData = (Map<String, Object>) returnData;
            if (callBackData.get("row") == null || callBackData.get("operate") == null) {
                return;
            }
            // "row" comes back exactly as showOperateView passed it, so it must still be a valid
            // entry index when the dialog closes.
            String operate = callBackData.get("operate").toString();
            int row = Integer.parseInt(callBackData.get("row").toString());
            if ("del".equals(operate)) {
                // The entry row is deleted first, then the cache element at the same index is
                // removed. Both lists shift later rows down by one, which keeps cache index equal
                // to row index.
                getModel().deleteEntryRow(INVOICE_ENTITY, row);
                if (null != this.getView().getPageCache().get("invoiceArrayCache")) {
                    JSONArray invoiceArrayCache = JSON.parseArray(this.getView().getPageCache().get("invoiceArrayCache"));
                    if (invoiceArrayCache.getJSONArray(row) != null) {
                        // The row's first invoice supplies the serial number. Removing it from the
                        // invoice-data cache stops updateCardView from seeing an unlisted serial
                        // number and re-creating the deleted row on the next poll.
                        JSONObject rowInfo = invoiceArrayCache.getJSONArray(row).getJSONObject(0);
                        String serialNo = rowInfo.getString("serialNo");
                        JSONObject data = FpzsMainService.getInvoiceDataCache(this.getView().getPageId());

                        data.remove(serialNo);
                        // Concatenating with an empty string stores the JSONObject's JSON text.
                        FpzsMainService.setInvoiceDataCache(this.getView().getPageId(), data + "");
                    }
                    invoiceArrayCache.remove(row);
                    this.getView().getPageCache().put("invoiceArrayCache", invoiceArrayCache.toJSONString());
                }
                refreshCount();
            }
        } else if ("h5_inv_update".equals(closedCallBackEvent.getActionId())) {
            Map<String, Object> callBackData = (Map<String, Object>) returnData;
            if (callBackData.get("row") == null || callBackData.get("invoices") == null) {
                return;
            }
            int row = Integer.parseInt(callBackData.get("row").toString());
            JSONArray invoices = JSON.parseArray(callBackData.get("invoices").toString());
            // Only an empty "invoices" list changes this page, by removing the row from the entry,
            // the row cache and the invoice-data cache. A non-empty list is ignored here.
            if (invoices.size() == 0) {//如果回调数据发票为0，则认为删除了
                getModel().deleteEntryRow(INVOICE_ENTITY, row);
                if (null != this.getView().getPageCache().get("invoiceArrayCache")) {
                    JSONArray invoiceArrayCache = JSON.parseArray(this.getView().getPageCache().get("invoiceArrayCache"));
                    //删除缓存中对应下标的数据
                    JSONObject rowInfo = invoiceArrayCache.getJSONArray(row).getJSONObject(0);
                    String serialNo = rowInfo.getString("serialNo");
                    invoiceArrayCache.remove(row);
                    this.getView().getPageCache().put("invoiceArrayCache", invoiceArrayCache.toJSONString());

                    JSONObject data = FpzsMainService.getInvoiceDataCache(this.getView().getPageId());
                    data.remove(serialNo);
                    FpzsMainService.setInvoiceDataCache(this.getView().getPageId(), data + "");//设置缓存
                }
                refreshCount();
            }
        } else if ("import".equals(returnData) || "cancel".equals(returnData)) {//移动端pc推送回调
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        // The "cameraUploadStart", "cameraUpload" and "interval" events come from the front-end
        // controls. Any other event name is ignored.
        String eventArgs = e.getEventArgs();
        String eventName = e.getEventName();
        if ("cameraUploadStart".equals(eventName)) {
            setLoading(true);
        } else if ("cameraUpload".equals(eventName)) {
            logger.info("H5上传数据：" + eventArgs);
            // The upload payload must be a JSON object with a "fileArray" of file descriptors
            // containing url, name, status, errcode and description.
            JSONObject uploadData = JSON.parseObject(eventArgs);
            JSONArray fileArray = uploadData.getJSONArray("fileArray");

            recognitionAndCheck(fileArray, getBusinessParam());
        } else if ("interval".equals(eventName)) {

            String dialogClosed = this.getView().getPageCache().get("dialogClosed");
            // "dialogClosed" equal to "1" means a previous poll saw unfinished files, so each
            // interval tick polls again in "dialog" mode until uploadProcess clears the flag.
            if (!StringUtils.isEmpty(dialogClosed) && "1".equals(dialogClosed)) {
                uploadProcess("dialog");
            } else {
                // "notifyData" is read and removed at once, so each notification is applied on
                // exactly one tick.
                String notifyDataStr = getView().getPageCache().get("notifyData");
                getView().getPageCache().remove("notifyData");
                if (StringUtils.isNotEmpty(notifyDataStr)) {
                    JSONObject notifyData = JSON.parseObject(notifyDataStr);
                    int row = notifyData.getIntValue("row");
                    JSONArray invoiceArray = notifyData.getJSONArray("invoiceArray");
                    // An empty invoice array deletes the row and its cache element. The serial
                    // number is removed from the invoice-data cache only when the removed element
                    // had at least one invoice.
                    if (invoiceArray.size() == 0) {//如果为空，删除对应行
                        getModel().deleteEntryRow(INVOICE_ENTITY, row);
                        if (null != this.getView().getPageCache().get("invoiceArrayCache")) {
                            JSONArray invoiceArrayCache = JSON.parseArray(this.getView().getPageCache().get("invoiceArrayCache"));
                            JSONArray rowArray = invoiceArrayCache.getJSONArray(row);
                            invoiceArrayCache.remove(row);
                            this.getView().getPageCache().put("invoiceArrayCache", invoiceArrayCache.toJSONString());
                            if (rowArray != null && rowArray.size() > 0) {
                                JSONObject data = FpzsMainService.getInvoiceDataCache(this.getView().getPageId());
                                data.remove(rowArray.getJSONObject(0).getString("serialNo"));
                                FpzsMainService.setInvoiceDataCache(this.getView().getPageId(), data + "");//设置缓存
                            }
                        }
                    } else {
                        // Re-renders the row from the new invoices with no upload URL or file
                        // name. The preview then comes from the invoices' own URLs, and the
                        // duplicate-collection check is skipped.
                        freshCardInvoice(invoiceArray, row, null, null);
                    }
                    refreshCount();
                }
            }
        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent event) {

    }

    /**
     * 根据缓存的代码的结果，定时刷新卡片
     */
    private void uploadProcess(String type) {
        // Polls the recognition status map for this page, where each file URL maps to a status
        // such as "waiting" or "fail". The lock is keyed by page id, so concurrent uploads and
        // interval ticks on one page process results one at a time.
        String pageId = this.getView().getPageId();
        logger.info("mobileUploadProcess-{}-{} coming", pageId, type);
        DLock lock = DLock.create("mobileUploadProcess" + pageId, ResManager.loadKDString("刷新卡片锁", "H5InvoiceUploadPlugin_2", "imc-rim-formplugin"));
        try {
            // Makes up to 30 attempts of up to 500 ms each, about 15 seconds in total. Setting i
            // to 100 after a successful tryLock makes that pass the last one. A "continue" inside
            // the try still runs the finally block and then exits the loop, so a null result ends
            // the poll without touching the cards.
            for (int i = 0; i < 30; i++) {
                if (lock.tryLock(500)) {
                    i = 100;
                    //读缓存中的队列
                    JSONObject result = RecognitionCheckTask.queryCacheFile(pageId);
                    logger.info("mobileUploadProcess-{}:{}", pageId, result);

                    try {
                        if (result == null) {
                            continue;
                        }
                        Set<String> urlSet = result.keySet();
                        if (urlSet == null) {
                            continue;
                        }
                        Iterator<String> it = urlSet.iterator();
                        // Counts statuses by exact match. Any other status is treated as finished
                        // without failure, so total minus waiting minus fail files count as
                        // successes.
                        int waiting = 0;
                        int fail = 0;
                        while (it.hasNext()) {
                            String url = it.next();
                            String status = result.getString(url);
                            if ("waiting".equals(status)) {
                                waiting++;
                            } else if ("fail".equals(status)) {
                                fail++;
                            }
                        }
                        int total = result.size();
                        logger.info("mobileUploadProcess-{} waiting:{},fail:{},total:{}", pageId, waiting, fail, total);
                        // Only "dialog" mode can complete a batch. An "upload" poll always takes
                        // the else branch and sets "dialogClosed", which hands completion to the
                        // interval ticks. For example, statuses {a: success, b: fail, c: waiting}
                        // keep waiting; once c finishes, waiting is 0, fail is 1 and total is 3.
                        if ("dialog".equals(type) && (total == 0 || waiting == 0)) {
                            // The status cache is cleared only when it held entries, so the next
                            // batch starts counting from zero.
                            if (total > 0) {//清除缓存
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
                                        JSONObject cause = RecognitionCheckTask.queryCacheCause(pageId);
                                        if (cause != null && org.apache.commons.lang3.StringUtils.isNotEmpty(cause.getString(url))) {
                                            retry.put("failDescription", cause.getString(url));
                                        } else {
                                            retry.put("failDescription", ResManager.loadKDString("处理失败", "H5InvoiceUploadPlugin_3", "imc-rim-formplugin"));
                                        }
                                        retryArray.add(retry);
                                    }
                                }
                            }
                            setLoading(false);
                            this.getView().getPageCache().remove("dialogClosed");

                            // The per-page "scannerProcessRepeat" flag is shown once as a
                            // notification and then removed.
                            String repeatFlag = this.getView().getPageId() + "scannerProcessRepeat";
                            String scannerProcessRepeat = CacheHelper.get(repeatFlag);
                            if (org.apache.commons.lang3.StringUtils.isNotEmpty(scannerProcessRepeat) && "true".equals(scannerProcessRepeat)) {
                                this.getView().showSuccessNotification(ResManager.loadKDString("发票已存在列表", "H5InvoiceUploadPlugin_4", "imc-rim-formplugin"));
                                CacheHelper.remove(repeatFlag);
                            }
                            // In the traced example this adds one error card for b, with its cause
                            // from "scaner_cause_" plus the page id, and reports 3 uploaded with 1
                            // failed. With no failures, the success message uses total for both
                            // the uploaded and the succeeded count.
                            if (total > 0 && fail > 0) {
                                String cacheKey = "scaner_cause_" + pageId;
                                String cacheCause = CacheHelper.get(cacheKey);
                                if (!StringUtils.isEmpty(cacheCause)) {
                                    JSONObject cacheCauseObj = JSONObject.parseObject(cacheCause);
                                    if (urlSet != null && urlSet.size() > 0) {
                                        for (String url : urlSet) {
                                            if (!"fail".equals(result.getString(url))) {
                                                continue;
                                            }
                                            String cause = cacheCauseObj.getString(url);
                                            updateErrorCardView(url, cause);
                                        }
                                    }
                                }

                                this.getView().showTipNotification(String.format(ResManager.loadKDString("上传%1$s个文件，处理失败%2$s个", "H5InvoiceUploadPlugin_5", "imc-rim-formplugin"), total, fail));
                            } else if (total > 0) {
                                this.getView().showSuccessNotification(String.format(ResManager.loadKDString("上传%1$s个文件，处理成功%2$s个，销货清单请先上传销货清单对应的发票", "H5InvoiceUploadPlugin_6", "imc-rim-formplugin"), total, total), 2000);
                            }
                        } else {//未处理完，前端就不关闭
                            // Files are still waiting, so the loading mask stays up and the flag
                            // makes the next interval tick poll again in "dialog" mode.
                            setLoading(true);
                            this.getView().getPageCache().put("dialogClosed", "1");
                        }
                        // New results are turned into rows and the counters are refreshed on every
                        // locked pass, including passes where files are still waiting.
                        updateCardView();
                        refreshCount();
                    } finally {
                        // Runs on every locked pass, including a null result. A stored per-page
                        // failure list opens the rim_inv_import_fail modal once and is then
                        // removed, and the lock is released last.
                        String failResultDataStr = CacheHelper.get(this.getView().getPageId().concat("failResult"));
                        if (org.apache.commons.lang3.StringUtils.isNotBlank(failResultDataStr)) {
                            FormShowParameter failedListForm = new FormShowParameter();
                            failedListForm.setFormId("rim_inv_import_fail");
                            failedListForm.setCustomParam("invoiceFailedList", failResultDataStr);
                            failedListForm.getOpenStyle().setShowType(ShowType.Modal);
                            getView().showForm(failedListForm);
                            CacheHelper.remove(this.getView().getPageId().concat("failResult"));
                        }
                        lock.unlock();
                    }
                }
            }
        } finally {
            // close runs even when none of the 30 attempts got the lock or the body threw.
            if (lock != null) {
                lock.close();
            }
        }
    }

    /**
     * @description 处理移动端识别失败的情况，添加一行显示失败信息
     */
    private void updateErrorCardView(String urlPath, String failDesc) {
        // Adds a card row for a file whose recognition failed, using the URL's last path segment
        // as its name.
        String fileName = null;

        int fileNameIndex = urlPath.lastIndexOf('/') + 1;
        //获取附件名称
        fileName = urlPath.substring(fileNameIndex);

        // Hides the toast and status panels, so the row shows only the name, the preview and the
        // stored fail_description. cellClick uses that description to show the error when the row
        // is tapped.
        int rowIndex = getModel().createNewEntryRow(INVOICE_ENTITY);
        getModel().setValue("invoice_name", fileName, rowIndex);

        CardEntry cardEntry = this.getView().getControl(INVOICE_ENTITY);
        //隐藏控件
        cardEntry.setChildVisible(false, rowIndex, "cardentryflexpanelap3");
        cardEntry.setChildVisible(false, rowIndex, "red_toast");
        cardEntry.setChildVisible(false, rowIndex, "yellow_toast");
        cardEntry.setChildVisible(false, rowIndex, "cardentryflex_success");

        //保存报错原因
        getModel().setValue("fail_description", failDesc, rowIndex);

        String baseUrl = H5PluginService.getBaseUrl(this.getView());
        String url = UrlServiceUtils.getDownloadUrl(urlPath, baseUrl);
        setImageAp(rowIndex, url, fileName);

        // The cache element for this row is a one-item array holding only "failDescription".
        // Because it has no serialNo, refreshCount counts it in failCount, and submit refuses to
        // continue until the row is deleted.
        JSONArray invoiceArrayCache = null;
        String invoiceCache = this.getView().getPageCache().get("invoiceArrayCache");
        if (null != invoiceCache) {
            invoiceArrayCache = JSON.parseArray(invoiceCache);
        } else {
            invoiceArrayCache = new JSONArray();
        }
        JSONArray invoiceData = new JSONArray();
        JSONObject failData = new JSONObject();
        failData.put("failDescription", failDesc);
        invoiceData.add(failData);

        // Written at the new row's index so that cache index and entry row index stay aligned.
        invoiceArrayCache.set(rowIndex, invoiceData);
        this.getView().getPageCache().put("invoiceArrayCache", invoiceArrayCache.toJSONString());
    }

    /**
     * 根据缓存结果识别结果，刷新卡片
     */
    private void updateCardView() {
        // The invoice-data cache maps serial number to recognized invoice JSON for this page. Each
        // serial number not yet shown becomes one new row holding that single invoice.
        JSONObject data = FpzsMainService.getInvoiceDataCache(this.getView().getPageId());

        JSONArray invoiceArrayCache = JSON.parseArray(this.getView().getPageCache().get("invoiceArrayCache"));
        if (data != null && data.size() > 0) {
            logger.info("移动端识别缓存数据{}", data);
            List<String> listedSerialNos = new ArrayList<>(8);
            // A serial number counts as listed when it is the first invoice of some cache row. The
            // list is built once before the loop; the data keys are unique, so no key is added
            // twice in one pass.
            if (invoiceArrayCache != null && invoiceArrayCache.size() > 0) {
                for (int i = 0; i < invoiceArrayCache.size(); i++) {
                    JSONArray invoiceArray = invoiceArrayCache.getJSONArray(i);
                    if (invoiceArray != null && invoiceArray.size() > 0) {
                        JSONObject invoiceCache = invoiceArray.getJSONObject(0);
                        listedSerialNos.add(invoiceCache.getString("serialNo"));
                    }
                }
            }
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                String serialNo = entry.getKey();
                if (listedSerialNos.size() > 0 && listedSerialNos.contains(serialNo)) {
                    continue;
                }
                // Values of the invoice-data cache must be JSON objects, otherwise this cast
                // fails.
                JSONObject invoice = (JSONObject)entry.getValue();
                int rowIndex = getModel().createNewEntryRow(INVOICE_ENTITY);

                JSONArray invoiceData = new JSONArray();
                invoiceData.add(invoice);
                // The preview URL prefers "snapshotUrl" over "imageUrl". The row name prefers
                // "originalFileName" and otherwise uses the last path segment of the chosen URL,
                // so it stays null when neither exists.
                String url = invoice.getString("snapshotUrl");
                if (StringUtils.isEmpty(url)) {
                    url = invoice.getString("imageUrl");
                }
                String fileName = invoice.getString("originalFileName");
                if (!StringUtils.isEmpty(url)) {
                    int fileNameIndex = url.lastIndexOf('/') + 1;
                    if (StringUtils.isEmpty(fileName)) {
                        //获取附件名称
                        fileName = url.substring(fileNameIndex);
                    }
                }
                getModel().setValue("invoice_name", fileName, rowIndex);
                // Passing the URL and file name makes freshCardInvoice use them for the preview
                // and run the duplicate-collection check against earlier rows.
                freshCardInvoice(invoiceData, rowIndex, url, fileName);
            }
        }
    }

    /**
     * 跳转到发票信息列表
     *
     * @param invoiceArray
     * @param row
     */
    private void showInvoiceUpdateView(JSONArray invoiceArray, int row) {
        // Opens the floating detail form for one row. "row" and "parentPageId" let the result be
        // matched to this row and page, and closing it triggers the "h5_inv_update" branch of
        // closedCallBack.
        MobileFormShowParameter showParameter = new MobileFormShowParameter();

        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object showAttach = null;
        if (customParams != null) {
            showAttach = customParams.get("showAttach");
        }
        JSONObject businessParam = getBusinessParam();
        Map<String, Object> formParams = new HashMap<>(8);
        formParams.put("invoices", invoiceArray);
        formParams.put("row", row);
        formParams.put("parentPageId", this.getView().getPageId());
        formParams.put("businessParam", getBusinessParam());
        formParams.put("showAttach", showAttach);
        // setCommonParam receives the same business params object that was read at the start of
        // this method.
        H5PluginService.setCommonParam(formParams, businessParam);
        showParameter.setCustomParams(formParams);
        showParameter.setFormId("rim_h5_inv_update");

        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        CloseCallBack closeCallBack = new CloseCallBack(this, "h5_inv_update");
        showParameter.setCloseCallBack(closeCallBack);
        getView().showForm(showParameter);
    }

    /**
     * 跳转到发票操作列表
     *
     * @param invoiceArray
     */
    private void showOperateView(JSONArray invoiceArray, int row) {
        // Opens the modal operation list for a row. Its close callback "h5_operate" expects "row"
        // and "operate" back, and only "del" is acted on.
        MobileFormShowParameter showParameter = new MobileFormShowParameter();

        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("invoices", invoiceArray);
        customParams.put("row", row);
        JSONObject businessParam = getBusinessParam();
        H5PluginService.setCommonParam(customParams, businessParam);
        showParameter.setCustomParams(customParams);
        showParameter.setFormId("rim_h5_operate_list");

        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "h5_operate");
        showParameter.setCloseCallBack(closeCallBack);
        getView().showForm(showParameter);
    }

    /**
     * 识别发票列表
     *
     * @param fileArray
     */
    private void recognitionAndCheck(JSONArray fileArray, JSONObject businessParam) {
        // Each descriptor is filtered by file type, then either sent to recognition when its
        // status is "success" or reported with an error notification. Counters are refreshed once
        // at the end.
        if (fileArray == null || fileArray.size() == 0) {
            refreshCount();
            return;
        }
        for (int i = 0; i < fileArray.size(); i++) {
            JSONObject fileJson = fileArray.getJSONObject(i);

            // Runs first so that every later read of "url" sees the re-uploaded address.
            dealHttpUrl(fileJson);

            //文件名
            String fileName = fileJson.getString("name");
            if (StringUtils.isEmpty(fileName)) {
                String fileUrl = fileJson.getString("url");
                String testUrl = "";
                if (StringUtils.isNotEmpty(fileUrl)) {
                    testUrl = UrlService.getAttachmentFullUrl(fileUrl);
                }
                logger.info("1移动端当前url的地址:{},测试地址：{}", fileUrl, testUrl);
                // File.separator is the server's path separator. On a '/' system this takes the
                // last URL segment as the file name, for example "a/b/inv.pdf" gives "inv.pdf".
                int separator = fileUrl.lastIndexOf(File.separator) + 1;
                //获取附件名称
                fileName = fileUrl.substring(separator);
            } else {
                String fileUrl = fileJson.getString("url");
                String testUrl = "";
                if (StringUtils.isNotEmpty(fileUrl)) {
                    testUrl = UrlService.getAttachmentFullUrl(fileUrl);
                }
                logger.info("2移动端当前url的地址:{},测试地址：{}", fileUrl, testUrl);
            }
            //错误码
            String errcode = fileJson.getString("errcode");
            //错误描述
            String description = fileJson.getString("description");

            // The type comes from the lower-cased name. Accepted types are ofd, pdf, png, bmp,
            // zip, xml, jpg, jpeg and webp; any other type shows a message and the file is
            // skipped.
            String lowerCaseName = fileName.toLowerCase();
            String fileType = FileUtils.getFileType(lowerCaseName);
            //只支持图片，pdf，ofd格式
            if (!("ofd".equals(fileType) || "pdf".equals(fileType) || "png".equals(fileType) || "bmp".equals(fileType) || "zip".equals(fileType) || "xml".equals(fileType) || "jpg".equals(fileType) || "jpeg".equals(fileType) || "webp".equals(fileType))) {
                //只支持图片，pdf，ofd格式的文件，当前文件名：%1$s
                this.getView().showMessage(String.format(ResManager.loadKDString("只支持图片，pdf，ofd格式的文件，当前文件名：%1$s", "H5InvoiceUploadPlugin_7", "imc-rim-formplugin"), lowerCaseName));
                continue;
            }

            //开始识别，识别成功后插入一行
            if ("success".equals(fileJson.getString("status"))) {
                //附件路径
                String urlPath = fileJson.getString("url");
                if (StringUtils.isEmpty(fileName)) {
                    fileName = urlPath.substring(urlPath.lastIndexOf('/') + 1, urlPath.length());//获取附件名称
                }

                // "uploadIndex" is overwritten on the shared params object before each recognition
                // call, so each call carries the index of its own file.
                businessParam.put("uploadIndex", ScannerService.getUploadIndex(fileJson));
                ScannerService.recognitionInvoice("fpzs", this.getView().getPageId(), urlPath, fileName, businessParam, FpzsMainService.getCustomParam(this));
                // Example: three successful files in one request with trace T. The first finds no
                // map, polls, then records T; the next two find T and skip the poll. A later
                // request T2 polls and the map becomes {T, T2}; a third id T3 polls, clears the
                // map and leaves {T3}.
                String traceId = RequestContext.get().getTraceId();
                if (traceMap == null || traceMap.get(traceId) == null) {
                    uploadProcess("upload");
                }
                if (traceMap == null) {
                    traceMap = new HashMap<>(16);
                } else if (traceMap.size() > 1) {
                    traceMap.clear();
                }
                traceMap.put(traceId, "1");
            } else if ("40002".equals(errcode)) {//不识别的报错，弹出对应提示
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("文件：%1$s上传失败,不支持的文件类型", "H5InvoiceUploadPlugin_8", "imc-rim-formplugin"), fileName));
            } else if (org.apache.commons.lang3.StringUtils.isEmpty(description)) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("文件：%1$s上传失败", "H5InvoiceUploadPlugin_9", "imc-rim-formplugin"), fileName));
            } else {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("文件：%1$s上传失败:%2$s", "H5InvoiceUploadPlugin_10", "imc-rim-formplugin"), fileName, description));
            }
        }
        refreshCount();
    }

    /**
     * 刷新界面统计数字
     */
    private void refreshCount() {
        // Recomputes all page totals from "invoiceArrayCache" rather than from the entry rows. It
        // also rewrites each row's attachment count and stores the serial-number list and failure
        // count that submit relies on.
        int invoiceCount = 0;
        int attachCount = 0;
        BigDecimal invoiceTotalAmount = new BigDecimal("0.00");
        List<String> invoiceSerialNos = new ArrayList<>();
        int failCount = 0;

        if (null != this.getView().getPageCache().get("invoiceArrayCache")) {
            JSONArray invoiceArrayCache = JSON.parseArray(this.getView().getPageCache().get("invoiceArrayCache"));
            for (int cacheIndex = 0; cacheIndex < invoiceArrayCache.size(); cacheIndex++) {
                JSONArray invoiceArray;
                try {
                    // Elements that cannot be read as arrays are skipped, and null elements are
                    // passed over below.
                    invoiceArray = invoiceArrayCache.getJSONArray(cacheIndex);
                } catch (Exception e) {//此处缓存的错误信息也是数组，防止转换错误
                    continue;
                }
                if (invoiceArray != null) {
                    List<String> serialNos = new ArrayList<>();
                    for (int invoiceIndex = 0; invoiceIndex < invoiceArray.size(); invoiceIndex++) {
                        JSONObject invoice = invoiceArray.getJSONObject(invoiceIndex);
                        invoiceCount++;
                        // Every invoice object counts as one invoice, including failure-only
                        // entries. The running total is rounded half-up to 2 decimals after each
                        // addition.
                        BigDecimal totalAmount = BigDecimalUtil.transDecimal(invoice.getString("totalAmount"));
                        invoiceTotalAmount = invoiceTotalAmount.add(totalAmount).setScale(2, BigDecimal.ROUND_HALF_UP);
                        if (StringUtils.isNotEmpty(invoice.getString("serialNo"))) {
                            serialNos.add(invoice.getString("serialNo"));
                            invoiceSerialNos.add(invoice.getString("serialNo"));
                        } else {
                            // Entries without a serial number, such as the failure records from
                            // updateErrorCardView, raise failCount, and a positive failCount
                            // blocks submit.
                            failCount++;
                        }
                    }
                    List<Long> attachIds = getAttachListBySerialNos(serialNos);

                    // Replaces only the attachment part of the row's success text. Example:
                    // "成功:2张,附件1张,￥200.00" with 3 attachments becomes "成功:2张,附件3张,￥200.00". The
                    // text is kept between its start and the '￥' sign, and left unchanged when
                    // either marker is missing or at index 0.
                    String oldCountMsg = getModel().getValue("success_count", cacheIndex).toString();
                    int start = oldCountMsg.indexOf(ResManager.loadKDString("附件", "H5InvoiceUploadPlugin_11", "imc-rim-formplugin"));
                    int end = oldCountMsg.indexOf('￥');
                    if (start > 0 && end > 0) {
                        String newCountMsg = String.format(ResManager.loadKDString("%1$s附件%2$s张,%3$s", "H5InvoiceUploadPlugin_12", "imc-rim-formplugin"), oldCountMsg.substring(0, start), attachIds.size(), oldCountMsg.substring(end));
                        getModel().setValue("success_count", newCountMsg, cacheIndex);
                    }
                    attachCount += attachIds.size();
                }
            }
        }
        Label invoicecount_label = this.getControl("invoicecount_label");
        invoicecount_label.setText(invoiceCount + "");
        Label invoicetotalamount_label = this.getControl("invoicetotalamount_label");
        invoicetotalamount_label.setText(BigDecimalUtil.decimalFormat(invoiceTotalAmount));
        Label attachcount_label = this.getControl("attachcount_label");
        attachcount_label.setText(attachCount + "");

        // The empty-state panel depends on the entry row count, not on the cache.
        int rowCount = getModel().getEntryRowCount(INVOICE_ENTITY);
        if (rowCount > 0) {
            //空界面隐藏
            this.getView().setVisible(false, "data_empty");
        } else {
            this.getView().setVisible(true, "data_empty");
        }
        // Stored comma-joined for submit, which splits it again. failCount is stored as text.
        this.getView().getPageCache().put("invoiceSerialNos", invoiceSerialNos.stream().filter(StringUtils::isNotEmpty).collect(Collectors.joining(",")));
        this.getView().getPageCache().put("failCount", failCount + "");
    }

    /**
     * 提交
     */
    private void submit() {
        // Hands the saved invoices to the caller in one of three ways: returning to the collection
        // page, pushing to the PC side when a mobile index page exists, or returning invoice and
        // attachment ids to the parent. Each path closes this page or hands control on.
        Map<String, Object> customParams = new HashMap<>(2);
        Map<Long, BigDecimal> invoiceIds = new LinkedHashMap<>(2);
        String invoiceSerialNos = getView().getPageCache().get("invoiceSerialNos");
        List<Long> attachIds = new ArrayList<>();
        boolean min = false;
        String pageId = MobileIndexMinUtils.mobileIndex(this.getView());
        if (pageId != null) {
            min = true;
        }
        boolean invCollect = false;
        String parentViewId = this.getView().getFormShowParameter().getParentFormId();
        String parentPAGEID = this.getView().getFormShowParameter().getParentPageId();
        // Only parent forms whose id starts with "rim" are checked. A rim_inv_collect_mobile
        // parent gets "refresh" and closes this page; if that form is the grandparent, the
        // intermediate parent and this page are both closed. Either way nothing is submitted here.
        if (parentViewId != null && parentViewId.startsWith("rim")) {
            invCollect = StringUtils.equals("rim_inv_collect_mobile", parentViewId);
            if (invCollect) {
                this.getView().returnDataToParent("refresh");
                this.getView().close();
                return;
            } else {
                IFormView parentView = this.getView().getViewNoPlugin(parentPAGEID);
                String parentParentId = parentView.getFormShowParameter().getParentFormId();
                if (parentParentId != null && StringUtils.equals("rim_inv_collect_mobile", parentParentId)) {
                    parentView.close();
                    this.getView().close();
                    return;
                }
            }
        }

        // Ids come from the serial numbers saved by refreshCount, so refreshCount must have run
        // after the last change to the rows.
        if (StringUtils.isNotEmpty(invoiceSerialNos)) {
            List<String> serialNos = Arrays.asList(invoiceSerialNos.split(","));
            invoiceIds = getInvoiceMapBySerialNos(serialNos);
            attachIds = getAttachListBySerialNos(serialNos);
        }

        // Any row with a failed entry stops the whole submit, even when other rows succeeded.
        if (getView().getPageCache().get("failCount") != null && Integer.parseInt(getView().getPageCache().get("failCount")) > 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("导入失败，请点击查看失败发票", "H5InvoiceUploadPlugin_13", "imc-rim-formplugin"));
            return;
        }

        if (invoiceIds.isEmpty()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("没有可用发票添加！", "H5InvoiceUploadPlugin_14", "imc-rim-formplugin"));
            // When no invoice ids are found, the page closes only when it is neither opened from a
            // mobile index page nor the collection page.
            if (!min && !invCollect) {
                this.getView().close();
            }
        } else {
            if (min) {
                //移动端推送PC
                Map<String, Object> params = FpzsMainService.getCustomParam(this.getView().getPageId());
                String indexPageId = (String) params.get("indexPageId");
                AbstractOperateService.addSelected(indexPageId, invoiceIds, attachIds);
                AbstractOperateService operate = AbstractOperateService.newInstance("push_pc", this);
                operate.operate();
            } else {
                // The ids map keeps the serial-number order and maps each invoice id to its total
                // amount.
                customParams.put("invoiceIds", invoiceIds);
                customParams.put("attachIds", attachIds);
                this.getView().returnDataToParent(customParams);
                this.getView().close();
            }
        }


    }

    /**
     * Looks up attachment ids linked to the given serial numbers in rim_attach_relation,
     * restricted to relation type "3". An empty list returns at once without a query, and
     * duplicate attachment ids are not removed.
     */
    private List<Long> getAttachListBySerialNos(List<String> serialNos) {
        List<Long> attachIds = new ArrayList<>();
        if (serialNos.size() == 0) {
            return attachIds;
        }
        //查询附件
        QFilter relationFilter = new QFilter("relation_id", "in", serialNos).and("relation_type", "=", "3");

        DynamicObjectCollection dos = QueryServiceHelper.query("rim_attach_relation", "attach_id", relationFilter.toArray());

        if (dos.isEmpty()) {
            return attachIds;
        }
        for (DynamicObject attach : dos) {
            if (ObjectUtils.isEmpty(attach)) {
                continue;
            }
            //附件主键
            Long attachId = attach.getLong("attach_id");
            if (!ObjectUtils.isEmpty(attachId)) {
                attachIds.add(attachId);
            }
        }
        return attachIds;
    }

    /**
     * 根据流水号查询发票主键和价税合计
     *
     * @param serialNos
     */
    private Map<Long, BigDecimal> getInvoiceMapBySerialNos(List<String> serialNos) {
        // Runs one query per serial number against rim_invoice. Empty or unknown serial numbers
        // are skipped, and a repeated invoice id keeps its first position with the last amount.
        Map<Long, BigDecimal> invoiceMap = new LinkedHashMap<>(16);
        if (CollectionUtils.isEmpty(serialNos)) {
            return invoiceMap;
        }
        for (String serialNo : serialNos) {
            if (StringUtils.isEmpty(serialNo)) {
                continue;
            }
            QFilter serialFilter = new QFilter("serial_no", "=", serialNo);
            DynamicObject mainObject = QueryServiceHelper.queryOne("rim_invoice", "id,total_amount", serialFilter.toArray());
            if (ObjectUtils.isEmpty(mainObject)) {
                continue;
            }
            //发票主键
            Long mainId = mainObject.getLong("id");
            BigDecimal totalAmount = mainObject.getBigDecimal("total_amount");
            invoiceMap.put(mainId, totalAmount);
        }
        return invoiceMap;
    }

    /**
     * 根据识别结果刷新卡片行
     *
     * @param recognitionData
     * @param rowIndex
     * @param fileName
     */
    private void freshCardInvoice(JSONArray recognitionData, int rowIndex, String uploadUrl, String fileName) {
        // Renders one card row from a recognition result. Invoices already saved in rim_invoice
        // count as successes and are replaced by their verification results; all others count as
        // failures and are kept as received. It then updates the status panels, preview, toasts,
        // the row's invoice_data and the row's cache element.
        CardEntry cardEntry = this.getView().getControl(INVOICE_ENTITY);

        logger.info("识别查验数量：{}", recognitionData.size());

        //隐藏全部子项
        cardEntry.setChildVisible(false, rowIndex, "success_flexpanelap");
        cardEntry.setChildVisible(false, rowIndex, "fail_flexpanelap");
        cardEntry.setChildVisible(false, rowIndex, "cardentryflexpanelap3");
        cardEntry.setChildVisible(false, rowIndex, "red_toast1");
        cardEntry.setChildVisible(false, rowIndex, "red_toast2");
        cardEntry.setChildVisible(false, rowIndex, "red_toast3");
        cardEntry.setChildVisible(false, rowIndex, "yellow_toast");
        cardEntry.setChildVisible(false, rowIndex, "cardentryflex_fail");

        JSONArray invoiceData = new JSONArray();
        int successCount = 0;
        BigDecimal successTotalAmount = new BigDecimal("0");
        int failCount = 0;
        BigDecimal failTotalAmount = new BigDecimal("0");
        List<String> serialNos = new ArrayList<>();
        String previewUrl = "";
        String checkFailMsg = null;

        Map<String, Long> seqMap = new HashMap<>(recognitionData.size());

        List<String> notSavedSerialNos = new ArrayList<>(8);

        for (int invoiceIndex = 0; invoiceIndex < recognitionData.size(); invoiceIndex++) {
            JSONObject invoice = recognitionData.getJSONObject(invoiceIndex);
            String serialNo = invoice.getString("serialNo");

            // An invoice is a success only when it has a serial number and a saved rim_invoice
            // record with that number. A recognized but unsaved serial number is recorded in
            // notSavedSerialNos for the red-toast check.
            DynamicObject rimInvoice = QueryServiceHelper.queryOne("rim_invoice", "id", new QFilter[]{
                    new QFilter("serial_no", "=", serialNo)});
            if (StringUtils.isNotEmpty(serialNo) && rimInvoice != null) {
                serialNos.add(serialNo);
                //存储上传序号，为了后续排序
                seqMap.put(serialNo, invoice.getLong("uploadSeq"));
                successCount++;
                successTotalAmount = successTotalAmount.add(BigDecimalUtil.transDecimal(invoice.getString("totalAmount")));
            } else {
                if (StringUtils.isNotEmpty(serialNo)){//用于记录未保存的发票
                    notSavedSerialNos.add(serialNo);
                }
                invoiceData.add(invoice);
                failCount++;
                failTotalAmount = failTotalAmount.add(BigDecimalUtil.transDecimal(invoice.getString("totalAmount")));
            }

            // Across the loop the last invoice with a "kdcloudUrl", or failing that a
            // "downloadUrl", sets the preview URL.
            if (StringUtils.isNotEmpty(invoice.getString("kdcloudUrl"))) {
                previewUrl = invoice.getString("kdcloudUrl");
            } else if (StringUtils.isNotEmpty(invoice.getString("downloadUrl"))) {
                previewUrl = invoice.getString("downloadUrl");
            }
        }
        if (serialNos.size() > 0) {//查验，合入失败数量
            // Saved invoices are verified by serial number. Each result gets a mapped invoice type
            // and its upload sequence back, and all entries are then sorted by "uploadSeq" to
            // restore file order.
            JSONArray list = VerifyUtil.verifyBySerialNos(new HashMap<>(), serialNos, true);
            for (int listIndex = 0; listIndex < list.size(); listIndex++) {
                JSONObject invoice = list.getJSONObject(listIndex);
                invoice.put("invoiceType", InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType")));
                Long seq = seqMap.get(invoice.getString("serialNo"));
                invoice.put("uploadSeq", seq);
                invoiceData.add(invoice);
            }
            //按照上传的文件次序排序
            invoiceData.sort((first, second) -> ((JSONObject) first).getLong("uploadSeq").compareTo(((JSONObject) second).getLong("uploadSeq")));
        }

        // Attachments are counted only for saved invoices, matching the success text below.
        List<Long> attachIds = getAttachListBySerialNos(serialNos);
        //显示成功块
        if (successCount > 0) {
            //显示成功标识
            cardEntry.setChildVisible(true, rowIndex, "success_flexpanelap");
            getModel().setValue("success_count", String.format(ResManager.loadKDString("成功:%1$s张,附件%2$s张,￥%3$s", "H5InvoiceUploadPlugin_15", "imc-rim-formplugin"), successCount, attachIds.size(), BigDecimalUtil.decimalFormat(successTotalAmount)), rowIndex);
        }
        //显示失败模块
        if (failCount > 0) {
            //显示失败标识
            cardEntry.setChildVisible(true, rowIndex, "fail_flexpanelap");
            cardEntry.setChildVisible(true, rowIndex, "cardentryflexpanelap3");
            cardEntry.setChildVisible(true, rowIndex, "red_toast");
            getModel().setValue("fail_count", String.format(ResManager.loadKDString("失败:%1$s张,￥%2$s", "H5InvoiceUploadPlugin_16", "imc-rim-formplugin"), failCount, BigDecimalUtil.decimalFormat(failTotalAmount)), rowIndex);
        }

        // An upload URL and file name given by the caller take priority. Otherwise the preview
        // name is taken from the last '/' onward, leading slash included, which only matters for
        // setImageAp's extension check.
        if (StringUtils.isNotEmpty(uploadUrl) && StringUtils.isNotEmpty(fileName)) {//如果有文件信息，优先使用
            String url = UrlServiceUtils.getDownloadUrl(uploadUrl);
            setImageAp(rowIndex, url, fileName);
        } else {
            String url = UrlServiceUtils.getDownloadUrl(previewUrl);
            if (StringUtils.isNotEmpty(url)) {
                String previewFileName = url.substring(url.lastIndexOf('/'));
                setImageAp(rowIndex, url, previewFileName);
            }
        }

        logger.info("合规性校验后的发票上传结果" + invoiceData.toJSONString());

        //显示红色错误消息
        for (int n = 0; n < invoiceData.size(); n++) {
            JSONObject invoice = invoiceData.getJSONObject(n);
            if (ObjectUtils.isEmpty(invoice)) {
                continue;
            }
            JSONArray verifyArray = invoice.getJSONArray("verifyResult");
            if (verifyArray != null) {
                List<VerifyResultDto> resultList = JSON.parseArray(verifyArray.toJSONString(), VerifyResultDto.class);
                if (resultList.size() > 0) {
                    for (int resultIndex = 0; resultIndex < resultList.size(); resultIndex++) {
                        VerifyResultDto verifyResultDto = resultList.get(resultIndex);
                        if ("check_status".equals(verifyResultDto.getConfigType())) {
                            if (checkFailMsg == null) {
                                checkFailMsg = "1";
                            } else if ("2".equals(checkFailMsg)) {//如果之前没有这个错误，现在添加了
                                checkFailMsg = "3";
                            }
                        }
                    }
                }
            } else {
                if (StringUtils.isEmpty(invoice.getString("serialNo")) || notSavedSerialNos.contains(invoice.getString("serialNo"))) {
                    if (checkFailMsg == null) {
                        checkFailMsg = "2";
                    } else if ("1".equals(checkFailMsg)) {//如果之前没有这个错误，现在添加了
                        checkFailMsg = "3";
                    }
                }
            }
        }
        // The shown child is "red_toast" followed by that code, for example "red_toast3".
        if (StringUtils.isNotEmpty(checkFailMsg)) {
            //查验失败,接口异常,接口异常查验
            cardEntry.setChildVisible(true, rowIndex, "cardentryflexpanelap3");
            cardEntry.setChildVisible(true, rowIndex, "red_toast" + checkFailMsg);
        }
        //保存发票信息
        getModel().setValue("invoice_data", invoiceData.toJSONString(), rowIndex);
        // The cache is read before this row is written, so the duplicate check below compares only
        // with other rows. When this row is being re-rendered, its old element is still in the
        // cache.
        JSONArray invoiceArrayCache = JSON.parseArray(this.getView().getPageCache().get("invoiceArrayCache"));
        if (invoiceArrayCache == null || invoiceArrayCache.size() == 0) {
            invoiceArrayCache = new JSONArray();
        }

        //列表中已有相同流水号的发票时，标记重复采集
        if (uploadUrl != null && !CollectionUtils.isEmpty(serialNos)) {
            for (int i = 0; i < invoiceArrayCache.size(); i++) {
                if (!CollectionUtils.isEmpty(invoiceArrayCache.getJSONArray(i))) {
                    Boolean containSameInvoice=Boolean.FALSE;
                    for (int j = 0; j < invoiceArrayCache.getJSONArray(i).size(); j++) {
                        JSONObject invoice = invoiceArrayCache.getJSONArray(i).getJSONObject(j);
                        if (!ObjectUtils.isEmpty(invoice)) {
                            String uploadedSerialNo = invoice.getString("serialNo");
                            if (serialNos.contains(uploadedSerialNo)) {
                                containSameInvoice=Boolean.TRUE;
                                break;
                            }
                        }
                    }
                    if (containSameInvoice){
                        Label yellowLabel = this.getControl("yellow_toast");
                        yellowLabel.setText(ResManager.loadKDString("重复采集", "H5InvoiceUploadPlugin_19", "imc-rim-formplugin"));
                        cardEntry.setChildVisible(true, rowIndex, "yellow_toast");
                        cardEntry.setChildVisible(true, rowIndex, "cardentryflexpanelap3");
                        break;
                    }
                }
            }
        }
        // Overwrites, or for a new row adds, this row's element at its entry index so that cache
        // and rows stay aligned.
        invoiceArrayCache.set(rowIndex, invoiceData);
        this.getView().getPageCache().put("invoiceArrayCache", invoiceArrayCache.toJSONString());
    }

    /**
     * 设置图片控件的路径
     *
     * @param rowIndex
     * @param imageUrl
     */
    private void setImageAp(int rowIndex, String imageUrl, String fileName) {
        // Builds a full download URL with the page's base URL. PDF and OFD files hide the image
        // and set a per-row icon on the card panel, while other files put the URL into the row's
        // image field. The match is on the name ending, so a name ending in "pdf" without a dot
        // also counts.
        if (StringUtils.isEmpty(imageUrl)) {
            return;
        }
        String baseUrl = H5PluginService.getBaseUrl(this.getView());
        imageUrl = UrlServiceUtils.getDownloadUrl(imageUrl, baseUrl);
        ClientViewProxy client = (ClientViewProxy) this.getView().getService(IClientViewProxy.class);
        Map<String, Object> pmap = new HashMap<>(2);
        Map<String, Object> propertiesMap = new HashMap<>(2);
        CardEntry cardEntry = this.getView().getControl(INVOICE_ENTITY);
        if (fileName.endsWith("pdf")) {
            cardEntry.setChildVisible(false, rowIndex, "imageap");
            propertiesMap.put("bgik", "url(\"icons/mobile/label/fpy_pdf.png?v=1.0\")");
            pmap.put("cardentryflexpanelap", propertiesMap);
            client.invokeControlMethod(INVOICE_ENTITY, "setCustomProperties", rowIndex, pmap);
        } else if (fileName.endsWith("ofd")) {
            cardEntry.setChildVisible(false, rowIndex, "imageap");
            propertiesMap.put("bgik", "url(\"icons/mobile/label/fpy_ofd.png?v=1.0\")");
            pmap.put("cardentryflexpanelap", propertiesMap);
            client.invokeControlMethod(INVOICE_ENTITY, "setCustomProperties", rowIndex, pmap);
        } else {
            //新增上传后的图片显示
            getModel().setValue("imageap", imageUrl, rowIndex);
        }
    }

    /**
     * 显示隐藏loading
     *
     * @param visible
     */
    private void setLoading(boolean visible) {
        //银色 loading，菊花
        CustomControl customControlAp = this.getControl("dialog_customcontrolap");
        // The front-end control reads these keys. "operator" carries the visible flag, so the same
        // call both shows and hides the mask on "upload_loading_flex".
        JSONObject cameraUploadParam = new JSONObject();
        cameraUploadParam.put("divId", "upload_loading_flex");
        cameraUploadParam.put("operator", visible);
        cameraUploadParam.put("millisec", 1000);
        cameraUploadParam.put("times", 1000);
        cameraUploadParam.put("dialogId", "h5upload");
        customControlAp.setData(cameraUploadParam);
    }

    /**
     * 处理手机端上传的http地址，下载后重新上传
     *
     * @param fileJson
     */
    private void dealHttpUrl(JSONObject fileJson) {
        // Only URLs starting with "http", which covers https, are downloaded and re-uploaded. The
        // descriptor is changed in place and keeps its old URL when the re-upload returns nothing.
        if (fileJson == null) {
            return;
        }
        String fileUrl = fileJson.getString("url");
        if (StringUtils.isEmpty(fileUrl) || !fileUrl.startsWith("http")) {
            return;
        }
        String url = FileUtils.downLoadAndUpload(fileUrl, null, false);
        if (!StringUtils.isEmpty(url)) {
            fileJson.put("url", url);
        }
    }
}
