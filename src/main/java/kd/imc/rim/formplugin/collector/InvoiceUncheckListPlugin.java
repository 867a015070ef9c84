/*
 * Drives a list of records from the rim_invoice_uncheck entity, where toolbar buttons open an edit
 * form, run checks in parallel, or delete after a confirmation. A check loads the selected rows
 * and submits one UnCheckListCheckTask per row to a shared pool, then waits on every future to
 * count successes before refreshing the list. Delete goes through a confirm box whose callback id
 * leads to delete(), which removes or flags uncheck rows and flags matching rim_invoice rows by
 * serial number, all in one transaction. setFilter hides rows whose delete field is "3", so
 * flagged rows drop out of the list. Editing, from a button or a row hyperlink, builds a JSON
 * invoice from the record and its file and opens a modal form whose close callback reports the
 * check result.
 */
package kd.imc.rim.formplugin.collector;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.ExpenseConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.constant.RimPermItemEnum;
import kd.imc.rim.common.invoice.check.UnCheckListCheckTask;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.license.LicenseListPlugin;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 发票未查验清单
 */
public class InvoiceUncheckListPlugin extends LicenseListPlugin {

    private static Log logger = LogFactory.getLog(InvoiceUncheckListPlugin.class);

    /**
     * The pool is static, so every instance of this plugin shares these six worker threads; a
     * batch with more than six rows queues until threads free up.
     */
    private static ThreadPool checkThreadPool = ThreadPools.newFixedThreadPool("Invoice_check_thread", 6);

    private static final String BTN_EDIT = "btn_edit";

    private static final String BTN_CHECK = "btn_check";

    private static final String BTN_DELETE = "btn_del";

    private static final String BTN_EXIT = "baritemap3";

    @Override
    public void afterCreateNewData(EventObject e) {
        ViewUtil.hideToolbar(this, new String[] { BTN_EXIT });
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if (BTN_EDIT.equals(key)) {
            ListSelectedRowCollection selectCollection = getSelectedRows();
            if (CollectionUtils.isEmpty(selectCollection)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择需要编辑的发票", "InvoiceUncheckListPlugin_20", "imc-rim-formplugin"), 2000);
                return;
            }

            // Only the first selected key is opened, and any further selected rows are ignored.
            this.openEditInvoicePage(selectCollection.getPrimaryKeyValues()[0]);

        } else if (BTN_CHECK.equals(key)) {
            // The permission check runs before the selection check, so it applies even when
            // nothing is selected.
            PermissionUtils.checkPermission(this, RimPermItemEnum.RIM_BATCH_CHECK, BTN_CHECK);

            ListSelectedRowCollection selectCollection = getSelectedRows();
            if (CollectionUtils.isEmpty(selectCollection)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择需要查验的发票", "InvoiceUncheckListPlugin_21", "imc-rim-formplugin"), 2000);
                return;
            }
            // Loads the complete records for every selected key, because each check task is handed
            // a whole DynamicObject.
            DynamicObject[] objects = BusinessDataServiceHelper.load(selectCollection.getPrimaryKeyValues(),
                    EntityMetadataCache.getDataEntityType("rim_invoice_uncheck"));
            List<Future<JSONObject>> futureList = new ArrayList<>(objects.length);
            for (DynamicObject obj : objects) {
                // The caller's RequestContext is read here on the request thread and passed into
                // each task, so the pooled work runs with that context.
                UnCheckListCheckTask task = new UnCheckListCheckTask(RequestContext.get(), obj);
                Future<JSONObject> future = checkThreadPool.submit(task);
                futureList.add(future);
            }
            int total = objects.length;
            int success = 0;
            // Futures are read in submission order, and get() blocks until its task ends, so this
            // handler returns only after every check has finished. A task that throws counts as
            // not successful.
            for (Future<JSONObject> future : futureList) {
                try {
                    JSONObject obj = future.get();
                    logger.info("查验结果:" + obj);
                    if (ResultContant.isSuccess(obj)) {
                        success++;
                    }
                } catch (Exception e) {
                }
            }
            // Any shortfall gives a tip instead of a success message. For example, 5 selected with
            // 3 successes gives a tip reading 5 and 3, while 5 of 5 gives a success notification;
            // an empty load has a total of 0 and also ends up here.
            if (success <= 0 || success != total) {
                this.getView()
                        .showTipNotification(
                                String.format(
                                        ResManager.loadKDString("选择%1$s个发票，查验成功%2$s", "InvoiceUncheckListPlugin_18",
                                                "imc-rim-formplugin"),
                                        total, success), 15000);
            }
            else {
                this.getView().showSuccessNotification(
                        String.format(
                                ResManager.loadKDString("选择%1$s个发票，查验成功%2$s", "InvoiceUncheckListPlugin_18",
                                        "imc-rim-formplugin"),
                                total, success), 15000);
            }

            // Refreshes the list so that rows changed by the checks show their new state.
            BillList billlist = (BillList) this.getControl("billlistap");
            billlist.refresh();

        } else if (BTN_DELETE.equals(key)) {
            PermissionUtils.checkPermission(this, RimPermItemEnum.ITEM_DELETE, BTN_DELETE);
            ListSelectedRowCollection selectCollection = getSelectedRows();
            if (CollectionUtils.isEmpty(selectCollection)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择需要查验的发票", "InvoiceUncheckListPlugin_21", "imc-rim-formplugin"), 2000);
                return;
            }

            // Nothing is deleted here. The dialog carries BTN_DELETE as its callback id, and
            // confirmCallBack matches that id before it calls delete(). The count in the message
            // is the size of the selection.
            this.getView().showConfirm(
                    String.format(ResManager.loadKDString(
                            "删除选中的%1$s条记录后将无法恢复，\n 确定要删除该记录吗？", "InvoiceUncheckListPlugin_19",
                            "imc-rim-formplugin"), selectCollection
                            .size()), "", MessageBoxOptions.OKCancel, ConfirmTypes.Delete,
                    new ConfirmCallBackListener(BTN_DELETE), null);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (BTN_DELETE.equals(callBackId)) {
            // Only a Yes result deletes; Cancel or closing the box leaves the data unchanged.
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                delete();
            }
        }
    }

    /**
     * Reads the selection again when the user confirms rather than when the dialog opened, then
     * splits the rows between physical deletion and flagging before it writes anything.
     */
    private void delete() {
        ListSelectedRowCollection selectCollection = getSelectedRows();
        Object[] pKs = selectCollection.getPrimaryKeyValues();
        QFilter idFilter = new QFilter("id", "in", pKs);

        DynamicObject[] uncheckObjects = BusinessDataServiceHelper.load("rim_invoice_uncheck",
                "id,serial_no,expense_status,delete,update_time", new QFilter[] { idFilter });
        List<String> serialNos = new ArrayList<>(8);
        List<Object> deleteIds = new ArrayList<>(8);
        List<DynamicObject> updateUncheckObjects = new ArrayList<>(8);
        // Every row adds its serial number. Rows whose expense status counts as used are kept and
        // given delete "3" with a new update time; all others are queued for physical deletion by
        // id.
        for (DynamicObject uncheckObject : uncheckObjects) {
            serialNos.add(uncheckObject.getString("serial_no"));
            String expenseStatus = uncheckObject.getString("expense_status");
            if (ExpenseConstant.isUsed(expenseStatus)) {
                // 报销中的删除标记为3
                uncheckObject.set("delete", "3");
                uncheckObject.set("update_time", new Date());
                updateUncheckObjects.add(uncheckObject);
            } else {
                deleteIds.add(uncheckObject.get("id"));
            }
        }

        // Serial numbers from all selected rows, both flagged and deleted, are used to look up the
        // main rim_invoice records.
        QFilter serialNoFilter = new QFilter("serial_no", "in", serialNos.toArray());
        DynamicObject[] mainObjects = BusinessDataServiceHelper.load("rim_invoice",
                "id,serial_no,expense_status,delete,modifytime,check_status", new QFilter[] { serialNoFilter });
        List<DynamicObject> updateMainObjects = new ArrayList<>(8);
        if (!ObjectUtils.isEmpty(mainObjects)) {
            for (DynamicObject mainObject : mainObjects) {
                // 发票管理中未查验成功的发票标记为已删除
                String checkStatus = mainObject.getString("check_status");
                // Main records with check_status "1" are left untouched. Every other value,
                // including null, is flagged with delete "3" and a new modify time.
                if (!"1".equals(checkStatus)) {
                    mainObject.set("delete", "3");
                    mainObject.set("modifytime", new Date());
                    updateMainObjects.add(mainObject);
                }
            }
        }

        // The deletion and both saves commit together. Any Throwable marks the transaction for
        // rollback and is rethrown, so the selection clearing and the success message below are
        // skipped.
        try (TXHandle h = TX.required()) {
            try {
                if (CollectionUtils.isNotEmpty(deleteIds)) {
                    DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("rim_invoice_uncheck"),
                            deleteIds.toArray());
                }
                if (CollectionUtils.isNotEmpty(updateUncheckObjects)) {
                    SaveServiceHelper.save(
                            updateUncheckObjects.toArray(new DynamicObject[updateUncheckObjects.size()]));
                }
                if (CollectionUtils.isNotEmpty(updateMainObjects)) {
                    SaveServiceHelper.save(
                            updateMainObjects.toArray(new DynamicObject[updateMainObjects.size()]));
                }
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }
        BillList billlist = (BillList) this.getControl("billlistap");
        // Clears the selection so that keys of removed rows are not still selected after the
        // refresh.
        billlist.clearSelection();
        billlist.refresh();
        this.getView().showSuccessNotification(
                ResManager.loadKDString("删除成功", "InvoiceUncheckListPlugin_22", "imc-rim-formplugin"));

    }

    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters();
        // Added to every list query, so flagged records vanish from this list without being
        // removed from storage.
        qFilters.add(new QFilter("delete", "!=", "3"));
        String showNotCheckConfig = RimConfigUtils.getConfig("show_notcheck");
        // The extra filter applies only when the show_notcheck setting is exactly "0"; any other
        // value, including null, keeps rows with check_status "3" visible.
        if ("0".equals(showNotCheckConfig)) {
            qFilters.add(new QFilter("check_status", "!=", "3"));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        // BTN_EDIT is the action id given to the CloseCallBack in openEditInvoicePage. If the form
        // closes without return data, nothing is shown and the list is not refreshed.
        if (BTN_EDIT.equals(actionId)) {
            Map<String, Object> callBackData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (null != callBackData) {
                JSONObject invoice = (JSONObject) callBackData.get("invoice");
                // A checkStatus of "1" is reported as success and anything else as failure; either
                // way the list is refreshed afterwards.
                if ("1".equals(invoice.getString("checkStatus"))) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("查验成功", "InvoiceUncheckListPlugin_23",
                            "imc-rim-formplugin"));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("查验失败", "InvoiceUncheckListPlugin_24",
                            "imc-rim-formplugin"));
                }
                BillList billlist = (BillList) this.getControl("billlistap");
                billlist.refresh();
            }
        }
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancels the default hyperlink handling so the row opens in the edit dialog instead.
        args.setCancel(true);
        final BillListHyperLinkClickEvent event = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        final ListSelectedRow currentRow = event.getCurrentRow();

        this.openEditInvoicePage(currentRow.getPrimaryKeyValue());

    }

    /**
     * Builds the invoice JSON for the edit dialog: the record's main data is merged with its file
     * data, converted by a type-specific converter, and given extra record fields. Then the modal
     * is opened with a close callback routed back to this plugin.
     */
    private void openEditInvoicePage(Object primaryKey) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(primaryKey,
                "rim_invoice_uncheck");

        Map<String, DynamicObject> map = VerifyUtil.getUncheckDetail(dynamicObject);
        Map<String, Object> mainMap = DynamicObjectUtil.dynamicObjectToMap(map.get("main"));
        DynamicObject file = map.get("file");
        // When the detail lookup has no file, it is queried by the record's tenant_no and
        // serial_no.
        if (file == null) {
            file = InvoiceQueryService.queryInvoiceFile(dynamicObject.getString("tenant_no"),
                    dynamicObject.getString("serial_no"));
        }
        Map<String, Object> fileMap = DynamicObjectUtil.dynamicObjectToMap(file);
        // Puts the file map's entries into mainMap, so the converter sees one combined map.
        InvoiceConvertService.putAll(mainMap, fileMap);

        Object typeObject = dynamicObject.get("invoice_type");
        Long invoiceType = null;
        // invoice_type can come back as a reference object or as a plain value; both cases reduce
        // to a Long id.
        if (typeObject instanceof DynamicObject) {
            invoiceType = ((DynamicObject) typeObject).getLong("id");
        } else {
            invoiceType = dynamicObject.getLong("invoice_type");
        }

        Object invoiceCodeObj = mainMap.get("invoice_code");
        Object invoiceNoObj = mainMap.get("invoice_no");
        String invoiceCodeStr = null;
        String invoicenoStr = null;
        // Code and number are passed on only as a pair. If either is missing, both stay null for
        // the type detection below.
        if (invoiceCodeObj != null && invoiceNoObj != null) {
            invoiceCodeStr = String.valueOf(invoiceCodeObj);
            invoicenoStr = String.valueOf(invoiceNoObj);
        }
        // Infers the type from invoice code and number only when the record holds no type.
        if (ObjectUtils.isEmpty(invoiceType)) {
            String awsType = InvoiceConvertUtils.checkInvoiceType(invoiceCodeStr, invoicenoStr);
            invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsType);
        }

        // The converter is picked by invoice type. The record-level fields added after it go under
        // camelCase keys that the edit form reads from the invoice JSON.
        InvoiceConvertService convertService = InvoiceConvertService.newInstance(invoiceType);
        JSONObject result = convertService.convert(mainMap);
        result.put("resource", dynamicObject.getString("resource"));
        result.put("collect_type", dynamicObject.getString("collect_type"));
        result.put("authenticateFlag", dynamicObject.get("authenticate_flag"));
        result.put("authenticateTime", dynamicObject.get("authenticate_time"));
        result.put("selectTime", dynamicObject.get("select_time"));
        result.put("taxPeriod", dynamicObject.get("tax_period"));
        result.put("deductionPurpose", dynamicObject.get("deduction_purpose"));
        result.put("effectiveTaxAmount", dynamicObject.get("effective_tax_amount"));
        result.put("manageStatus", dynamicObject.get("manage_status"));
        //文件
        result.put("fileName", dynamicObject.get("file_name"));
        result.put("pageNo", dynamicObject.get("page_no"));

        FormShowParameter showParameter = new FormShowParameter();
        Map<String, Object> customParams = new HashMap<String, Object>(8);
        // invoiceId is the list row's key, so the edit form can tie its result back to this
        // record.
        customParams.put("invoiceId", primaryKey);
        customParams.put("invoice", result);
        customParams.put("editAllow", Boolean.TRUE);
        showParameter.setCustomParams(customParams);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("rim_inv_collect_edit");
        showParameter.setCaption(
                ResManager.loadKDString("发票编辑查验", "InvoiceUncheckListPlugin_25", "imc-rim-formplugin"));
        // The BTN_EDIT action id routes the dialog's close event to closedCallBack.
        CloseCallBack closeCallBack = new CloseCallBack(this, BTN_EDIT);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

}
