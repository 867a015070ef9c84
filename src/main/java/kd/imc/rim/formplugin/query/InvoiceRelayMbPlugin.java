/*
 * Reassigns the invoices whose ids are passed by the parent page from the current user to a chosen
 * user. On the ok button it loads each invoice, finds the collect-user entry rows whose user
 * equals the current user and points them at the selected user. Each changed row is saved on its
 * own. It then reports how many rows changed, returns "success" to the parent when at least one
 * changed, and closes the form.
 */
package kd.imc.rim.formplugin.query;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 发票指派界面逻辑
 */
public class InvoiceRelayMbPlugin extends AbstractFormPlugin implements ClickListener, ItemClickListener {

    @Override
    public void registerListener(EventObject e) {
        Toolbar toolbar = this.getControl("mtoolbarap");
        toolbar.addItemClickListener(this);
        toolbar.addClickListener(this);
        this.addClickListeners("ok_btn");
    }


    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        // Keys are lower-cased before comparing, so a control registered as ok_btn matches
        // regardless of the case of its key.
        String key = control.getKey().toLowerCase();
        if ("ok_btn".equals(key)) {
            Object relay_user = this.getModel().getValue("relay_user");
            // 未选择指派人员时提示
            if (relay_user == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择指派人员", "InvoiceRelayMbPlugin_0", "imc-rim-formplugin"), 2000);
                return;
            }
            // Only the selected user's id is stored into the entry rows, not the whole user
            // object.
            Object id = ((DynamicObject) relay_user).get("id");

            // ids信息 父界面传递
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // The parent page must supply the invoice ids under "ids"; they are used as primary
            // keys for the rim_invoice load.
            List<Long> ids = (List<Long>) customParams.get("ids");

            int successNum = 0;

            DynamicObject[] invoices = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("rim_invoice"));
            if (invoices.length > 0) {
                for (DynamicObject invoice : invoices) {
                    DynamicObjectCollection users =  invoice.getDynamicObjectCollection("collect_user_entry");
                    for (DynamicObject user : users) {
                        DynamicObject collect_user  = user.getDynamicObject("collect_user");
                        if (collect_user == null) {
                            continue;
                        }
                        // User ids are compared as strings, so the entry's primary key is turned
                        // into text before matching the current user id.
                        if (RequestContext.get().getUserId().equals((collect_user.getPkValue() + ""))) {
                            user.set("collect_user", id);
                            SaveServiceHelper.update(new DynamicObject[]{user});
                            // Counts entry rows rather than invoices; an invoice holding the
                            // current user in two rows adds two.
                            successNum ++;
                        }
                    }
                }
            }
            if (successNum == 0) {
                // The count is also passed as a format argument to the message resource.
                this.getView().showTipNotification(ResManager.loadKDString("指派失败", "InvoiceRelayMbPlugin_2", "imc-rim-formplugin", successNum), 2000);
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("指派成功[%s]条", "InvoiceRelayMbPlugin_1", "imc-rim-formplugin", successNum), 2000);
                this.getView().returnDataToParent("success");
            }
            this.getView().close();
        }
    }
}
