/*
 * Sets one tag text on every invoice selected in a list view. operate checks the selection and,
 * when any selected rim_invoice already has a non-blank tag, first asks the user to confirm.
 * Otherwise, or after a Yes, showEdit opens the rim_edit_tag form as a modal dialog. When that
 * form closes, closedCallBack takes the returned tag, writes it to all selected invoices, saves
 * them and refreshes the list. Both the confirm dialog and the modal form are registered on the
 * owning plugin under the action id invoice_tag.
 */
package kd.imc.rim.formplugin.query.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class EditTagOperateService extends InvoiceOperateService {

    private static Log logger = LogFactory.getLog(EditTagOperateService.class);

    /**
     * Fills the plugin and type fields inherited from InvoiceOperateService.
     */
    public EditTagOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        ListView view = ((ListView) plugin.getView());
        ListSelectedRowCollection selectedRows = view.getSelectedRows();
        // With nothing selected, only a tip is shown and no data is loaded.
        if (selectedRows.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请先选择发票", "EditTagOperateService_0", "imc-rim-formplugin", new Object[0]));
            return;
        }

        QFilter idQF = new QFilter("id", "in", selectedRows.getPrimaryKeyValues());
        // A tag counts as set unless it is null, empty or a single space, so a tag of two spaces
        // still triggers the confirmation.
        QFilter tagNotNull = QFilter.isNotNull("tag").and(new QFilter("tag", "!=", "")).and(new QFilter("tag", "!=", " "));
        DynamicObject[] invoiceInfo = BusinessDataServiceHelper.load("rim_invoice","tag", new QFilter[]{idQF,tagNotNull});
        // One match among the selected rows is enough to ask for confirmation covering all of
        // them.
        if (invoiceInfo.length > 0) {
            view.showConfirm(ResManager.loadKDString("所选发票已有标注信息，请确认是否修改？", "EditTagOperateService_1", "imc-rim-formplugin", new Object[0]), "", MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("invoice_tag", plugin));
        } else {
            showEdit();
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        if (StringUtils.equals(actionId, "invoice_tag")) {
            String tag = (String) evt.getReturnData();
            // A null return leaves every invoice unchanged.
            if (tag == null) {
                return;
            }
            logger.info("【维护标注】，tag：{}", tag);
            ListView view = ((ListView) plugin.getView());
            // The selection is read again when the dialog closes, so the ids are those selected at
            // that moment.
            ListSelectedRowCollection selectedRows = view.getSelectedRows();
            logger.info("【维护标注】，选择的ids：{}", selectedRows.getPrimaryKeyValues());
            QFilter idQF = new QFilter("id", "in", selectedRows.getPrimaryKeyValues());
            // There is no tag filter here, so every selected invoice is overwritten, including
            // ones that already had a tag.
            DynamicObject[] invoiceInfo = BusinessDataServiceHelper.load("rim_invoice","tag", new QFilter[]{idQF});
            for (DynamicObject invoice : invoiceInfo) {
                invoice.set("tag", tag);
            }
            SaveServiceHelper.save(invoiceInfo);
            view.refresh();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // Any answer other than Yes leaves the tags as they are.
        if (MessageBoxResult.Yes == evt.getResult()) {
            showEdit();
        }
    }

    private void showEdit() {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("rim_edit_tag");
        // The chosen tag comes back to closedCallBack as return data under this action id.
        fsp.setCloseCallBack(new CloseCallBack(plugin, "invoice_tag"));
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        plugin.getView().showForm(fsp);
    }
}
