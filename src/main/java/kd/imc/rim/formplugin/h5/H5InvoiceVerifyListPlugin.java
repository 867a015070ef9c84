/*
 * Shows a mobile form with two card lists of invoices handed in by the calling page: those that
 * passed the import rules (legal) and those that were filtered out (illegal). init fills both
 * lists from the form's custom params and writes each list's count. A row click opens a detail
 * form, and the "operation" buttons open a shared operate form; both store the clicked button key
 * and row index in the page cache. closedCallBack and deleteCurrentInvoice read those values back
 * to remove that row, and may also delete the stored invoice and any attachments only it
 * references. The removed id, amount and attachment ids are then passed to
 * AbstractOperateService.deleteSelected for the index page. The import button hands control back
 * to the parent, cancel clears the index page's selection cache and closes both views, and
 * progress-bar ticks refresh classification labels on the list last clicked.
 */
package kd.imc.rim.formplugin.h5;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.rim.common.constant.OperateType;
import kd.imc.rim.common.h5.H5InvoiceListService;
import kd.imc.rim.common.h5.H5PluginService;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.fpzs.InvoiceClassService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.formplugin.mobile.home.operate.AbstractOperateService;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * @description: H5校验发票列表插件
 **/
public class H5InvoiceVerifyListPlugin extends AbstractMobFormPlugin implements RowClickEventListener, ProgresssListener {
    private static Log logger = LogFactory.getLog(H5InvoiceVerifyListPlugin.class);
    /**
     * Entry keys of the two card lists; fields in the illegal list carry the suffix "1", for
     * example id1, total_amount1 and serial_no1.
     */
    public static final String LEGAL_ENTITY = "legal_entity";
    public static final String ILLEGAL_ENTITY = "illegal_entity";
    /**
     * Used only by deleteCurrentInvoice, to delete a stored invoice by its serial number.
     */
    private InvoiceCollectService invoiceCollectService = new InvoiceCollectService();


    /**
     * Both card entries share this plugin as their row listener; entryRowClick tells them apart by
     * entry key. The progress bar is optional, so a form without it still registers the other
     * listeners.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        CardEntry cardEntry = this.getView().getControl(LEGAL_ENTITY);
        cardEntry.addRowClickListener(this);
        CardEntry illegalCardEntry = this.getView().getControl(ILLEGAL_ENTITY);
        illegalCardEntry.addRowClickListener(this);
        this.addClickListeners("operation", "operation_1", "cancel", "import");
        //注册进度条监听，用于刷新分类标注
        ProgressBar pb = this.getControl("probarupdateclass");
        if (pb != null) {
            pb.addProgressListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Runs once when the form data is created, so the lists reflect the params passed in when
        // the form was opened.
        init();
    }

    /**
     * 加载初始化调用
     */
    public void init() {
        // The importInvoice and filterInvoice params are cast to JSONArray; a value of another
        // type would throw ClassCastException. A missing or empty array leaves that list empty and
        // its count label unchanged.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        logger.info("H5InvoiceVerifyListPlugin-请求参数", customParams);
        if (MapUtils.isEmpty(customParams)) {
            return;
        }
        JSONArray legalInvoice = (JSONArray) customParams.get("importInvoice");
        if (!CollectionUtils.isEmpty(legalInvoice)) {
            fillEntryEntity(legalInvoice, LEGAL_ENTITY);
            updateInvoiceNum("legal", legalInvoice.size());
        }

        JSONArray illegalInvoice = (JSONArray) customParams.get("filterInvoice");
        if (!CollectionUtils.isEmpty(illegalInvoice)) {
            fillEntryEntity(illegalInvoice, ILLEGAL_ENTITY);
            updateInvoiceNum("illegal", illegalInvoice.size());
        }
        // The tip appears only when some invoices were filtered out; with 3 filtered invoices it
        // reports 3 and stays for 2500 ms.
        if (illegalInvoice != null && illegalInvoice.size() > 0) {
            getView().showTipNotification(String.format(ResManager.loadKDString("导入失败!存在%1$s张发票不符合导入规则，请点击发票详情查看失败原因", "H5InvoiceVerifyListPlugin_14", "imc-rim-formplugin"),
                    illegalInvoice.size()), 2500);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // 更多操作
        if ("operation".equals(key) || "operation_1".equals(key)) {
            MobileFormShowParameter moreForm = new MobileFormShowParameter();
            moreForm.setFormId("rim_h5_common_operate");
            moreForm.getOpenStyle().setShowType(ShowType.Modal);
            // Stores which button was pressed and the current row of the matching list, so the
            // operate form's close callback knows what to remove.
            getView().getPageCache().put("operateKey", key);
            if ("operation".equals(key)) {
                getView().getPageCache().put("click_row", String.valueOf(control.getModel().getEntryCurrentRowIndex(LEGAL_ENTITY)));
            } else {
                getView().getPageCache().put("click_row", String.valueOf(control.getModel().getEntryCurrentRowIndex(ILLEGAL_ENTITY)));
            }
            CloseCallBack closeCallBack = new CloseCallBack(this, "rim_h5_common_operate");
            moreForm.setCloseCallBack(closeCallBack);
            // The operate form is offered only the delete and cancel operations.
            moreForm.setCustomParam("showOperate", Arrays.asList(OperateType.DELETE.getCode(), OperateType.CANCEL.getCode()));
            getView().showForm(moreForm);
        }
        //导入合规发票
        if ("import".equals(key)) {
            // Import is refused while the legal list is empty; otherwise the parent receives the
            // key "import" and this view closes.
            int legalRowCount = this.getModel().getEntryRowCount(LEGAL_ENTITY);
            if (legalRowCount <= 0) {
                getView().showTipNotification(ResManager.loadKDString("请先导入合规数据", "H5InvoiceVerifyListPlugin_16", "imc-rim-formplugin"));
                return;
            }
            getView().returnDataToParent(key);
            getView().close();
        }
        //取消，清空选中的发票
        if ("cancel".equals(key)) {
            // indexPageId comes from the custom params that FpzsMainService keeps for this page
            // id, and prefixes the cache keys of the selected invoices and attachments.
            Map<String, Object> params = FpzsMainService.getCustomParam(getView().getPageId());
            String indexPageId = (String) params.get("indexPageId");
            // 清除缓存数据
            CacheHelper.remove(indexPageId + "cache_selected_invoice");
            CacheHelper.remove(indexPageId + "cache_selected_attach");
            getView().returnDataToParent(key);
            // The parent also gets "cancel" and is closed, so the user leaves both levels at once;
            // without a parent only this view closes.
            if (getView().getParentView() != null) {
                getView().getParentView().returnDataToParent(key);
                getView().getParentView().close();
            }
            getView().close();

        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Records the same operateKey values the buttons use, so deleteCurrentInvoice handles a
        // row click and a button press alike; the "entity" key is read later by onProgress.
        CardEntry clickCardEntry = (CardEntry) evt.getSource();
        int currentRow = evt.getRow();
        Map<String, Object> param = new HashMap<>(3);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String indexPageId = (String) customParams.get("indexPageId");
        String showAttach = (String) customParams.get("showAttach");
        param.put("row", currentRow);
        param.put("indexPageId", indexPageId);
        param.put("showAttach", showAttach);
        if (LEGAL_ENTITY.equals(clickCardEntry.getEntryKey())) {
            // The detail form gets the clicked row's invoice_info (or invoice_info1) together with
            // the index page id and showAttach flag.
            param.put("invoice", getModel().getValue("invoice_info", currentRow));
            getView().getPageCache().put("operateKey", "operation");
        } else {
            param.put("invoice", getModel().getValue("invoice_info1", currentRow));
            getView().getPageCache().put("operateKey", "operation_1");
        }
        getView().getPageCache().put("click_row", String.valueOf(currentRow));
        getView().getPageCache().put("entity", clickCardEntry.getEntryKey());
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setFormId("rim_h5_inv_verify_detail");
        // H5PluginService.setCommonParam receives both the new param map and this form's custom
        // params before param becomes the detail form's custom params.
        H5PluginService.setCommonParam(param, getView().getFormShowParameter().getCustomParams());
        showParameter.setCustomParams(param);
        showParameter.setCloseCallBack(new CloseCallBack(this, "rim_h5_inv_verify_detail"));
        getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Both callbacks depend on the button key and row that were cached before the child form
        // opened.
        String clickOperation = getView().getPageCache().get("operateKey");
        String clickRow = getView().getPageCache().get("click_row");
        // 删除
        if ("rim_h5_common_operate".equals(actionId)) {
            // The operate form must return an OperateType; only DELETE acts here, and it removes
            // just the list row while keeping the stored invoice.
            OperateType returnData = (OperateType) closedCallBackEvent.getReturnData();
            if (ObjectUtils.isEmpty(returnData)) {
                return;
            }
            //处理数据找不到的情况
            if (ObjectUtils.isEmpty(clickOperation) || ObjectUtils.isEmpty(clickRow)) {
                getView().showErrorNotification(ResManager.loadKDString("找不到点击的对象", "H5InvoiceVerifyListPlugin_17", "imc-rim-formplugin"));
                return;
            }
            if (OperateType.DELETE == returnData) {
                // 仅移除列表行，不删除原始数据
                deleteCurrentInvoice(Boolean.FALSE);
            }
        }
        // The detail form returns the string "delete" to remove the row and also delete the stored
        // invoice and its own attachments.
        if ("rim_h5_inv_verify_detail".equals(actionId)) {
            if (ObjectUtils.isEmpty(closedCallBackEvent.getReturnData())) {
                return;
            }
            //处理数据找不到的情况
            if (ObjectUtils.isEmpty(clickOperation) || ObjectUtils.isEmpty(clickRow)) {
                getView().showErrorNotification(ResManager.loadKDString("找不到点击的对象", "H5InvoiceVerifyListPlugin_17", "imc-rim-formplugin"));
            }
            if ("delete".equals(closedCallBackEvent.getReturnData())) {
                // 删除原始数据
                deleteCurrentInvoice(Boolean.TRUE);
            }
        }
    }

    /**
     * 删除当前发票
     *
     * @param deleteOriginal 是否同时删除原始发票及附件
     */
    private void deleteCurrentInvoice(Boolean deleteOriginal) {
        // Reads the cached key and row rather than taking them as arguments, so both callbacks
        // share one path; a blank value stops with an error notice.
        String clickOperation = getView().getPageCache().get("operateKey");
        String clickRowStr = getView().getPageCache().get("click_row");
        //处理数据找不到的情况
        if (StringUtils.isBlank(clickOperation) || StringUtils.isBlank(clickRowStr)) {
            getView().showErrorNotification(ResManager.loadKDString("找不到点击的对象", "H5InvoiceVerifyListPlugin_17", "imc-rim-formplugin"));
            return;
        }
        int clickRow = Integer.parseInt(clickRowStr);

        List<Long> deletedAttaches;
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        boolean delResult;
        // Both serial fields are read at the same row index before any row is deleted; only the
        // one for the clicked list is used later.
        String serial_no = String.valueOf(getModel().getValue("serial_no", clickRow));
        String serial_no1 = String.valueOf(getModel().getValue("serial_no1", clickRow));
        Long invoiceId;
        String indexPageId = (String) customParams.get("indexPageId");
        BigDecimal invoiceAmount;
        String serialNo;
        if ("operation".equals(clickOperation)) {
            // The id and amount must be read before deleteEntryRow, because afterwards that index
            // points at the next invoice; the count is then refreshed from the rows left.
            invoiceId = Long.parseLong(getModel().getValue("id", clickRow).toString());
            invoiceAmount = (BigDecimal) getModel().getValue("total_amount", clickRow);
            getModel().deleteEntryRow(LEGAL_ENTITY, clickRow);
            serialNo = serial_no;
            updateInvoiceNum("legal", getModel().getEntryRowCount(LEGAL_ENTITY));
            // 导入的发票 删除
            String json = getView().getParentView().getPageCache().get("importInvoice");
            if (!StringUtils.isBlank(json)) {
                List<JSONObject> legalInvoices = SerializationUtils.fromJsonStringToList(json, JSONObject.class);
                for (int i = 0; i < legalInvoices.size(); i++) {
                    if (!ObjectUtils.isEmpty(legalInvoices.get(i)) && invoiceId.equals(legalInvoices.get(i).getLong("id"))){
                        legalInvoices.remove(i);
                        break;
                    }
                }
                getView().getParentView().getPageCache().put("importInvoice", JSON.toJSONString(legalInvoices));
            }
        } else {
            // Only the legal branch updates the parent's importInvoice cache; removing an illegal
            // row leaves it as is.
            invoiceId = Long.parseLong(getModel().getValue("id1", clickRow).toString());
            invoiceAmount = (BigDecimal) getModel().getValue("total_amount1", clickRow);
            getModel().deleteEntryRow(ILLEGAL_ENTITY, clickRow);
            serialNo = serial_no1;
            updateInvoiceNum("illegal", getModel().getEntryRowCount(ILLEGAL_ENTITY));
        }
        // When delInvoice reports failure the method stops after the tip; by then the row is
        // already gone from the list and deleteSelected is not called.
        if (deleteOriginal) {
            // 删除原始数据
            delResult = invoiceCollectService.delInvoice(serialNo);
            if (!delResult) {
                getView().showTipNotification(ResManager.loadKDString("删除失败!", "H5InvoiceVerifyListPlugin_18", "imc-rim-formplugin"), 3000);
                return;
            }
            deletedAttaches = deletedAttaches(serialNo);
        } else {
            // Without deleting the original, the attachment ids are only looked up, so the
            // selection can drop them as well.
            deletedAttaches = getInvoiceAttaches(serialNo);
        }
        // deleteSelected gets a single-entry map of invoice id to amount, the attachment ids
        // (possibly null) and the index page id.
        Map<Long, BigDecimal> invoiceIds = new HashMap<>(1);
        invoiceIds.put(invoiceId, invoiceAmount);
        AbstractOperateService.deleteSelected(indexPageId, invoiceIds, deletedAttaches);
    }

    /**
     * 获取发票附件id
     *
     * @param serialNo 发票流水号
     * @return 附件id列表，无关联时为null
     */
    private List<Long> getInvoiceAttaches(String serialNo) {
        // Matches every relation with this serial number whatever its relation_type, unlike
        // deletedAttaches, which keeps only type "3".
        QFilter invoiceFilters = new QFilter("relation_id", "=", serialNo);
        DynamicObjectCollection attachRelations = QueryServiceHelper.query(
                "rim_attach_relation", "attach_id",
                invoiceFilters.toArray());

        // Returns null rather than an empty list when nothing is linked.
        if (CollectionUtils.isEmpty(attachRelations)) {
            return null;
        }
        List<Long> attachesIds = new ArrayList<>(16);
        for (DynamicObject dynamicObject : attachRelations) {
            if (ObjectUtils.isEmpty(dynamicObject)) {
                continue;
            }
            attachesIds.add(dynamicObject.getLong("attach_id"));
        }
        return attachesIds;
    }

    /**
     * 删除附件
     *
     * @param serialNo 发票流水号
     * @return 被删除的附件id列表，无关联时为null
     */
    private List<Long> deletedAttaches(String serialNo) {
        // A blank serial number returns null without querying or deleting anything.
        if (StringUtils.isBlank(serialNo)) {
            return null;
        }
        // The same filter is used both to find this invoice's attachment links and to delete those
        // links further down.
        QFilter attachRelationFilter = new QFilter("relation_type", "=", "3")
                .and("relation_id", "=", serialNo);
        DynamicObjectCollection attachRelations = QueryServiceHelper.query(
                "rim_attach_relation", "attach_id",
                attachRelationFilter.toArray());
        if (attachRelations.isEmpty()) {
            return null;
        }
        List<Long> relationAttachIds = new ArrayList<>(attachRelations.size());
        for (DynamicObject attach : attachRelations) {
            if (ObjectUtils.isEmpty(attach)) {
                continue;
            }
            relationAttachIds.add(attach.getLong("attach_id"));
        }
        // 查询要删除的附件
        ORM orm = ORM.create();
        // Counts every relation row of each linked attachment before this invoice's links are
        // deleted, so a count of 1 means this invoice is its only referrer. For example,
        // attachment 12 linked only here counts 1 and is deleted, while attachment 11 also linked
        // to another invoice counts 2 and is kept.
        QFilter attachFilter = new QFilter("attach_id", "in", relationAttachIds);
        DataSet needDeleteAttach = orm.queryDataSet(this.getClass().getName(),
                "rim_attach_relation", "attach_id as attach",
                attachFilter.toArray()).groupBy(new String[]{"attach"}).count("attach_num").finish();
        // 只被引用一次的附件需要删除
        List<Long> deleteAttachId = new ArrayList<>(8);
        while (needDeleteAttach.hasNext()) {
            Row row = needDeleteAttach.next();
            if (ObjectUtils.isEmpty(row) || row.getLong("attach") == null || row.getInteger("attach_num") != 1) {
                continue;
            }
            deleteAttachId.add(row.getLong("attach"));
        }
        // This invoice's type "3" links are always removed, but rim_attach records are deleted
        // only for attachments counted once. The result can be an empty list when every attachment
        // is shared.
        DeleteServiceHelper.delete("rim_attach_relation", attachRelationFilter.toArray());
        if (!CollectionUtils.isEmpty(deleteAttachId)) {
            QFilter deleteAttachFilter = new QFilter("id", "in", deleteAttachId);
            DeleteServiceHelper.delete("rim_attach", deleteAttachFilter.toArray());
        }
        return deleteAttachId;
    }

    /**
     * 填充列表数据
     *
     * @param invoiceArray 发票数据
     * @param listEntity 分录标识
     */
    private void fillEntryEntity(JSONArray invoiceArray, String listEntity) {
        // 不合规列表的字段带后缀"1"
        H5InvoiceListService h5InvoiceListService = null;
        // The suffix passed to H5InvoiceListService selects the field names of the target list;
        // the data is converted and set before fillEntryEntity writes the rows.
        if (LEGAL_ENTITY.equals(listEntity)) {
            h5InvoiceListService = new H5InvoiceListService(this, listEntity, "");
        } else {
            h5InvoiceListService = new H5InvoiceListService(this, listEntity, "1");
        }
        List<Map<String, Object>> invoiceList = h5InvoiceListService.arrayToListMap(invoiceArray, Boolean.FALSE);
        h5InvoiceListService.setInvoiceData(invoiceList);
        h5InvoiceListService.fillEntryEntity();
    }


    /**
     * 更新发票张数
     * @param flexName 面板标识
     * @param num 发票张数
     */
    private void updateInvoiceNum(String flexName, Integer num) {
        // flexName is the panel key "legal" or "illegal"; its summary shows the count. Called from
        // init and after each row deletion, so the label follows the rows left.
        Map<String, Object> legalCtrl = new HashMap<>(1);
        legalCtrl.put("flexabstract", String.format(ResManager.loadKDString("共%1$s张", "H5InvoiceVerifyListPlugin_19", "imc-rim-formplugin"), num));
        getView().updateControlMetadata(flexName, legalCtrl);
        // 导入合规发票时 更新数量到按钮
        if ("legal".equals(flexName)) {
            // For the legal list the import button text also carries the count, so 4 invoices show
            // as "导入合规发票（4）".
            Map<String, Object> legalButtonCtrl = new HashMap<>(1);
            legalButtonCtrl.put("text", new LocaleString(String.format(ResManager.loadKDString("导入合规发票（%1$s）", "H5InvoiceVerifyListPlugin_15", "imc-rim-formplugin"), num)));
            getView().updateControlMetadata("import", legalButtonCtrl);
        }
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        //分类标注回调
        if (LEGAL_ENTITY.equals(getView().getPageCache().get("entity"))) {
            InvoiceClassService.getInstance().refreshListRow(this, "invoice_class", "invoice_class_show", "id");
        } else if (ILLEGAL_ENTITY.equals(getView().getPageCache().get("entity"))) {
            InvoiceClassService.getInstance().refreshListRow(this, "invoice_class1", "invoice_class_show1", "id1");
        }
    }
}
