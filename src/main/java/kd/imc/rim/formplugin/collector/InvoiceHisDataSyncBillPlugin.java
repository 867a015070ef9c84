/*
 * Backs a form that downloads invoices from historical data for one expense number: org and
 * clientId are copied from the opener's custom parameters when the form data is created, and
 * pressing btnok validates the number, calls InvoiceHisDataSyncService.syncExpenseInfo and reports
 * the returned count or the business error.
 */
package kd.imc.rim.formplugin.collector;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.invoice.collector.InvoiceHisDataSyncService;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * 发票历史数据同步
 *
 */
public class InvoiceHisDataSyncBillPlugin extends AbstractFormPlugin {

    public InvoiceHisDataSyncBillPlugin() {
        super();
    }

    @Override
    public void registerListener(EventObject e) {
        // Only btnok is registered, so click never sees any other control.
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The parameters are written to the model as given, with no null checks.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        this.getModel().setValue("org", customParams.get("org"));
        this.getModel().setValue("clientId", customParams.get("clientId"));

    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String btn = control.getKey();
        if ("btnok".equals(btn)) {
            Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(this.getModel().getValue("org"));
            Object expenseId = this.getModel().getValue("expenseid");
            // Only null is rejected here.
            if (expenseId == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写报销单号", "InvoiceHisDataSyncBillPlugin_1", "imc-rim-formplugin", new Object[0]), 10000);
                return;
            }
            try {
                int count = InvoiceHisDataSyncService.syncExpenseInfo(orgId, (String) this.getModel().getValue("clientId"), expenseId.toString(), null);
                // The count fills the %1$s placeholder, so a count of 3 reads "成功下载3个发票".
                this.getView().showSuccessNotification(String.format(ResManager.loadKDString("成功下载%1$s个发票", "InvoiceHisDataSyncBillPlugin_0", "imc-rim-formplugin", new Object[0]), count));
            } catch (KDBizException e) {

                // Only KDBizException is shown to the user, as a tip for 10000 ms; any other
                // exception propagates.
                this.getView().showTipNotification(e.getMessage(), 10000);
            }
        }

    }

}
