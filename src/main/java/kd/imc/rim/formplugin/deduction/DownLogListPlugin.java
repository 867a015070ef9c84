/*
 * A list plugin for invoice download logs that starts batch invoice downloads and opens each log's
 * downloaded invoices. The "down" toolbar item checks permission, reloads the selected logs, and
 * keeps those whose status is allowed. It groups them by tax number into JSON in the page cache,
 * then runs an InvoiceOperateService under the action id "deduct_login_down_invoice". When a form
 * with that action id closes, closedCallBack passes the event to a new service instance with the
 * same id. A hyperlink click opens the rim_down_account rows that share the clicked log's batch
 * number, and a successful "reset_status" operation sets the selected logs back to status "6".
 */
package kd.imc.rim.formplugin.deduction;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.RimPermItemEnum;
import kd.imc.rim.common.license.LicenseListPlugin;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateFactory;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateService;

/**
 * @Description: 批量下载发票列表
 */
public class DownLogListPlugin extends LicenseListPlugin {
    /**
     * Reads the rim_deduction config on every call, so a change takes effect at the next download;
     * "1" picks the asynchronous-download title, and any other value, null included, picks the
     * plain title.
     */
    private static final String TITLE() {
        String async = RimConfigUtils.getConfig("rim_deduction", "batch_down_invoice_sync");
        if ("1".equals(async)) {
            return ResManager.loadKDString("异步批量下载发票", "DownLogListPlugin_4", "imc-rim-formplugin");
        } else {
            return ResManager.loadKDString("批量下载发票", "DownLogListPlugin_0", "imc-rim-formplugin");
        }
    }

    /**
     * Download-log status codes that may be sent for batch download; the set is an anonymous
     * HashSet subclass filled in its instance initializer, which is why it declares a
     * serialVersionUID.
     */
    protected static final Set<String> ALLOW_DOWN_STATUS = new HashSet<String>(4) {

        private static final long serialVersionUID = -2012333430055776732L;

        {
            add("2");
            add("6");
            add("7");
            add("5");
        }
    };


    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if ("down".equals(key)) {
            //批量下载发票 前提校验用户是否有权限
            PermissionUtils.checkPermission(this, RimPermItemEnum.RIM_BATCH_DOWNLOAD, "down");
            downLoadInvoice();
        } else if ("export".equals(key)) {
            //导出 前提校验用户是否有权限
            PermissionUtils.checkPermission(this, RimPermItemEnum.ITEM_DERIVE, "export");
        }
    }

    private void downLoadInvoice() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectCollection = billList.getSelectedRows();
        // An empty selection stops here with a two-second tip, before any query runs.
        if (CollectionUtils.isEmpty(selectCollection)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择需要操作的数据", "DownLogListPlugin_1", "imc-rim-formplugin"), 2000);
            return;
        }
        QFilter idFilter = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
        // Status and tax number are read again from the database for the selected ids rather than
        // taken from the list row.
        DynamicObjectCollection initCollection = QueryServiceHelper.query("rim_down_log", "id,gov_status,tax_no", new QFilter[]{idFilter});
        Iterator<DynamicObject> iterator = initCollection.iterator();
        while (iterator.hasNext()) {
            DynamicObject dynamicObject = iterator.next();
            String govStatus = dynamicObject.getString("gov_status");
            // A row with an empty gov_status is kept; only a nonempty status outside
            // ALLOW_DOWN_STATUS removes the row, and the removal goes through the iterator so the
            // loop can keep going.
            if (StringUtils.isEmpty(govStatus)){
                continue;
            }
            if (!ALLOW_DOWN_STATUS.contains(govStatus)) {
                iterator.remove();
            }
        }
        // This tip appears only when every selected row was removed by the status filter.
        if (CollectionUtils.isEmpty(initCollection)) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "请先选择同步状态为'数据不全'或'进销项下载处理中'的数据",
                    "DownLogListPlugin_2", "imc-rim-formplugin"), 2000);
            return;
        }
        // Rows with an empty tax_no are dropped here, after the emptiness check above, so groupMap
        // can be empty even when initCollection is not. Example: logs L1 and L2 with tax_no A and
        // L3 with tax_no B give {"A":{"data":[L1,L2]},"B":{"data":[L3]}}.
        Map<String, List<DynamicObject>> groupMap =
                initCollection.stream()
                        .filter(s -> !StringUtils.isEmpty(s.getString("tax_no")))
                        .collect(Collectors.groupingBy(s -> s.getString("tax_no")));
        JSONObject cacheJson = new JSONObject();
        for (Map.Entry<String, List<DynamicObject>> entry : groupMap.entrySet()) {
            List<DynamicObject> values = entry.getValue();
            List<Map<String, Object>> list = new ArrayList<>(values.size());
            for (DynamicObject value : values) {
                list.add(DynamicObjectUtil.dynamicObjectToMap(value));
            }
            JSONObject data = new JSONObject();
            data.put("data", list);
            cacheJson.put(entry.getKey(), data);
        }
        // Both cache entries are written before the service is created and run.
        this.getPageCache().put("deduct_tax_no", cacheJson.toJSONString());
        this.getPageCache().put("deduct_title", DownLogListPlugin.TITLE());
        // This action id is the same one closedCallBack compares against.
        InvoiceOperateService service = InvoiceOperateFactory.newInstance(
                "deduct_login_down_invoice", 0L, this);
        service.operate();
    }

    /**
     * 跳转到发票明细页面
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancelling the default hyperlink handling leaves only the detail list opened below.
        args.setCancel(true);
        BillList billList = this.getControl("billlistap");
        ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
        Object primaryKeyValue = currentSelectedRowInfo.getPrimaryKeyValue();
        //查询出当前点击并下载的发票记录
        DynamicObject logDynamicObject =
                BusinessDataServiceHelper.loadSingle(primaryKeyValue, "rim_down_log", "batch_no");
        //拼接当前下载日志的批次号，弹出该日志的下载发票记录（明细）
        QFilter batchNoFilter = new QFilter("batch_no", "=", logDynamicObject.getString("batch_no"));
        DynamicObjectCollection accountCollection =
                QueryServiceHelper.query("rim_down_account", "id", new QFilter[]{batchNoFilter});
        if (CollectionUtils.isEmpty(accountCollection)) {
            this.getView().showTipNotification(ResManager.loadKDString("该批次没有已下载的发票数据", "DownLogListPlugin_3", "imc-rim-formplugin"), 2000);
            return;
        }
        // The matched ids become an "in" filter on the rim_down_account_layout list, which opens
        // in a new main tab.
        Object[] idList = accountCollection.stream().map(s -> s.get("id")).toArray();
        ListShowParameter showParameter = new ListShowParameter();
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId("rim_down_account_layout");
        QFilter filter = new QFilter("id", "in", idList);
        listFilterParameter.setFilter(filter);
        showParameter.setListFilterParameter(listFilterParameter);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Each callback gets a new service instance; apart from the page cache, this plugin keeps
        // no state between the download start and the callback.
        if ("deduct_login_down_invoice".equals(closedCallBackEvent.getActionId())) {
            InvoiceOperateService service = InvoiceOperateFactory.newInstance(
                    "deduct_login_down_invoice", 0L, this);
            service.closedCallBack(closedCallBackEvent);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // A null or failed operation result returns before the selection is read.
        if (afterDoOperationEventArgs.getOperationResult() == null || !afterDoOperationEventArgs.getOperationResult().isSuccess()){
            return;
        }
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectCollection = billList.getSelectedRows();
        // The selection check runs for every successful operation, before the operate key is
        // compared.
        if (CollectionUtils.isEmpty(selectCollection)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择需要操作的数据", "DownLogListPlugin_1", "imc-rim-formplugin"), 2000);
            return;
        }
        if ("reset_status".equals(operateKey)) {
            // 重置记录状态
            QFilter qFilter = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
            DynamicObject[] logs = BusinessDataServiceHelper.load(
                    "rim_down_log",
                    "id,gov_status,modifytime",
                    qFilter.toArray());
            for (DynamicObject log : logs) {
                // Each selected log gets status "6", which is in ALLOW_DOWN_STATUS, so a reset log
                // can be selected for download again; modifytime is set to the current time.
                log.set("gov_status", "6");
                log.set("modifytime", new Date());
            }
            SaveServiceHelper.save(logs);
            // The selection is cleared and the list refreshed so the saved status shows and the
            // old selection is not reused.
            billList.clearSelection();
            billList.refresh();
            this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "DownLogListPlugin_5", "imc-rim-formplugin"), 2000);
        }
    }
}
