/*
 * A list plugin over rim_select_log records. After the "get_select_result" operation,
 * getSelectResult keeps the selected logs whose handle_status is 3 or 2 and groups them by tax_no
 * into JSON in the page cache. It then hands off to the invoice operate service keyed
 * "deduct_login_get_async_result". When a form opened for that action id closes, closedCallBack
 * builds a new service with the same key to handle it. A hyperlink click on a log row opens a list
 * of the rim_select_account records that share the row's batch_no.
 */
package kd.imc.rim.formplugin.deduction;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.license.LicenseListPlugin;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateFactory;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateService;

import org.apache.commons.compress.utils.Lists;

public class SelectLogListPlugin extends LicenseListPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    /**
     * 获取查询结果
     */
    public void getSelectResult() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectCollection = billList.getSelectedRows();
        // With nothing selected, a tip is shown and no query or service call happens.
        if (CollectionUtils.isEmpty(selectCollection)) {
            getView().showTipNotification(ResManager.loadKDString("请先选择需要操作的数据", "SelectLogListPlugin_0", "imc-rim-formplugin", new Object[0]), 2000);
            return;
        }
        //根据选择数据查询出所有符合条件的数据
        QFilter idFilter = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
        // Only logs whose handle_status is "3" or "2" pass this filter; the tip shown when none
        // match asks for records that are processing or failed.
        List<String> status = Lists.newArrayList();
        status.add("3");
        status.add("2");
        QFilter handleStatusFilter = new QFilter("handle_status", "in", status);
        // Only tax_no and id are queried, so each cached map holds just those two fields.
        DynamicObjectCollection logs = QueryServiceHelper.query("rim_select_log", "tax_no,id", new QFilter[]{idFilter, handleStatusFilter});
        if (ObjectUtils.isEmpty(logs)) {
            getView().showTipNotification(ResManager.loadKDString("请选择处理状态为'处理中或失败'的数据", "SelectLogListPlugin_2", "imc-rim-formplugin", new Object[0]), 2000);
            return;
        }
        //按税号分组
        JSONObject cacheJson = new JSONObject();
        // Rows with an empty tax_no are dropped before grouping. For example, A(T1), B(T1) and
        // C(empty) give {T1:[A,B]}, and C is never sent on.
        Map<String, List<DynamicObject>> groupMap = logs.stream()
                .filter(s -> !StringUtils.isEmpty(s.getString("tax_no")))
                .collect(Collectors.groupingBy(s -> s.getString("tax_no")));
        for (Map.Entry<String, List<DynamicObject>> entry : groupMap.entrySet()) {
            List<DynamicObject> values = entry.getValue();
            List<Map<String, Object>> list = new ArrayList<>(values.size());
            for (DynamicObject value : values) {
                list.add(DynamicObjectUtil.dynamicObjectToMap(value));
            }
            // Each group is wrapped as {"data":[...]} under its tax number. For example, the cache
            // value becomes {"T1":{"data":[{tax_no,id},{tax_no,id}]}}.
            JSONObject data = new JSONObject();
            data.put("data", list);
            cacheJson.put(entry.getKey(), data);
        }
        //获取异步请求结果
        getPageCache().put("deduct_tax_no", cacheJson.toJSONString());
        getPageCache().put("deduct_title", ResManager.loadKDString("获取异步请求结果", "SelectLogListPlugin_1", "imc-rim-formplugin", new Object[0]));
        InvoiceOperateService service = InvoiceOperateFactory.newInstance("deduct_login_get_async_result", 0L, this);
        service.operate();
    }


    /**
     * 超链接点击事件:打开查询台账
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The default hyperlink handling is cancelled so that only the account list below opens.
        args.setCancel(true);
        BillList billList = this.getControl("billlistap");
        ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
        Object primaryKeyValue = currentSelectedRowInfo.getPrimaryKeyValue();
        // Only batch_no is loaded for the clicked log, because that field alone links the log to
        // its account records.
        DynamicObject logDynamicObject = BusinessDataServiceHelper.loadSingle(primaryKeyValue,
                "rim_select_log", "batch_no");
        QFilter batchNoFilter = new QFilter("batch_no", "=", logDynamicObject.getString("batch_no"));
        DynamicObjectCollection accountCollection = QueryServiceHelper.query("rim_select_account", "id", new QFilter[]{batchNoFilter});
        if (CollectionUtils.isEmpty(accountCollection)) {
            getView().showTipNotification(ResManager.loadKDString("该批次没有关联台账数据", "SelectLogListPlugin_3", "imc-rim-formplugin", new Object[0]), 2000);
        } else {
            // The account ids become an "in" filter, so the opened list shows exactly the accounts
            // of this batch.
            List<Object> idList = accountCollection.stream().map(s -> s.get("id"))
                    .collect(Collectors.toList());
            //直接打开选择的查询台账界面
            ListShowParameter showParameter = new ListShowParameter();
            ListFilterParameter listFilterParameter = new ListFilterParameter();
            // The generic bos_list form shows the rim_select_account_layout bill list, restricted
            // by the id filter and opened in a new main tab.
            showParameter.setFormId("bos_list");
            showParameter.setBillFormId("rim_select_account_layout");
            QFilter filter = new QFilter("id", "in", idList);
            listFilterParameter.setFilter(filter);
            showParameter.setListFilterParameter(listFilterParameter);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(showParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Only callbacks for this action id are forwarded. A new service instance is built for
        // them because the plugin keeps no reference to the one created in getSelectResult.
        if ("deduct_login_get_async_result".equals(closedCallBackEvent.getActionId())) {
            InvoiceOperateService service = InvoiceOperateFactory.newInstance("deduct_login_get_async_result", 0L, this);
            service.closedCallBack(closedCallBackEvent);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // The lookup runs after the operation completes, and only for the "get_select_result" key.
        if ("get_select_result".equals(operateKey)) {
            getSelectResult();
        }
    }

}
