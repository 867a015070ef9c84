/*
 * List plugin for the image-notify log that lets a user resend logged notifications by hand. The
 * "retry" item loads the selected log rows, collects the stored "json" text of each row, and
 * passes the whole list to InvoiceImageNotifyService.imageNotify in one call. The list is then
 * refreshed and a success tip is shown.
 */
package kd.imc.rim.formplugin.expense;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.expense.service.InvoiceImageNotifyService;

public class ImageNotifyLogListPlugin extends AbstractListPlugin {
    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("retry");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if (StringUtils.equals(key, "retry")) {
            BillList list = (BillList) this.getControl("billlistap");
            Object[] pkValues = list.getSelectedRows().getPrimaryKeyValues();
            // With no rows selected, only a tip asking for a selection appears.
            if(pkValues.length == 0){
                getView().showTipNotification(ResManager.loadKDString("请选择需要手动通知的数据。","ImageNotifyLogListPlugin_0","imc-rim-formplugin",new Object[0]));
                return;
            }
            // A blank object of the log entity is built only to get its type, which load needs in
            // order to read the rows by key.
            DynamicObject[] notityInfos = BusinessDataServiceHelper.load(pkValues, BusinessDataServiceHelper.newDynamicObject("rim_image_notify_log").getDynamicObjectType());
            List<String> params = Arrays.asList(notityInfos).stream().map(v -> v.getString("json")).collect(Collectors.toList());
            InvoiceImageNotifyService.imageNotify(params);
            // The refresh lets the rows show whatever the notify call changed.
            list.refresh();
            getView().showSuccessNotification(ResManager.loadKDString("已完成通知。","ImageNotifyLogListPlugin_1","imc-rim-formplugin",new Object[0]));
        }
    }
}
