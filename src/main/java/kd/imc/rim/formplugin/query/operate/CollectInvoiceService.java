/*
 * Collects invoices into the current user's personal folder. operate opens the rim_fpzs_main
 * dialog with billType person_ticket and the service type as its callback key. closedCallBack
 * reads the invoice ids that dialog returns, loads those rim_invoice bills and adds the user to
 * each one's collect_user_entry unless the user is already there. It then saves the bills, reports
 * how many were added and refreshes the billlistap list when the page has one. closedCallBack only
 * acts on data returned by that dialog, so operate has to run first.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.ViewUtil;

/**
 * 个人票夹采集发票：打开发票助手（rim_fpzs_main），其返回的发票（invoiceData 的发票 id）记入当前用户的票夹
 */
public class CollectInvoiceService extends InvoiceOperateService {

    public CollectInvoiceService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        Map<String, Object> customParams = new HashMap<>(2);
        customParams.put("billType", "person_ticket");
        ViewUtil.openDialog(plugin, ResManager.loadKDString("采集发票", "CollectInvoiceService_0", "imc-rim-formplugin"),
                customParams, "rim_fpzs_main", type);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }
        // Serializing and reparsing turns whatever shape came back (Map, JSONObject or bean) into
        // a JSONObject, so invoiceData can be read the same way in every case.
        JSONObject data = JSON.parseObject(JSON.toJSONString(returnData));
        List<Long> ids = new ArrayList<>(8);
        if (data.getJSONArray("invoiceData") != null) {
            for (Object item : data.getJSONArray("invoiceData")) {
                // An entry may be a map carrying an id or the id itself; for example
                // [{"id":12},13] yields ids 12 and 13. A null or non-numeric id makes Long.valueOf
                // throw.
                Object id = item instanceof Map ? ((Map<?, ?>) item).get("id") : item;
                ids.add(Long.valueOf(String.valueOf(id)));
            }
        }
        if (ids.isEmpty()) {
            return;
        }
        long userId = Long.parseLong(RequestContext.get().getUserId());
        // Only the collect_user entry field is loaded. Ids that match no stored invoice are simply
        // absent from the array and are not counted.
        DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice", "collect_user_entry.collect_user",
                new QFilter("id", "in", ids).toArray());
        int added = 0;
        for (DynamicObject invoice : invoices) {
            DynamicObjectCollection users = invoice.getDynamicObjectCollection("collect_user_entry");
            // A user appears at most once per invoice. added counts only new rows: of 3 returned
            // invoices with 1 already collected by this user, the message reports 2.
            boolean exists = false;
            for (DynamicObject user : users) {
                if (Long.valueOf(userId).equals(DynamicObjectUtil.getDynamicObjectLongValue(user.get("collect_user")))) {
                    exists = true;
                }
            }
            if (!exists) {
                users.addNew().set("collect_user", userId);
                added++;
            }
        }
        // Every loaded invoice is saved, including those the user had already collected.
        SaveServiceHelper.save(invoices);
        plugin.getView().showSuccessNotification(String.format(ResManager.loadKDString("已采集%s张发票到我的票夹", "CollectInvoiceService_1",
                "imc-rim-formplugin"), added));
        BillList billList = plugin.getControl("billlistap");
        if (billList != null) {
            billList.refresh();
        }
    }
}
