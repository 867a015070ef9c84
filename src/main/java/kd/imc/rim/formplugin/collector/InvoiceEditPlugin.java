/*
 * Lets a user correct the face details of one invoice held in rim_invoice_uncheck and check it
 * again. afterCreateNewData loads the record by the invoiceId custom parameter and prefills code,
 * number, date and amount. click reloads the same record, writes the five edited fields into it
 * (check code included) and runs UnCheckListCheckTask on the spot. A successful result returns
 * "success" to the parent and closes; otherwise the error stays on screen.
 */
package kd.imc.rim.formplugin.collector;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.check.UnCheckListCheckTask;
import kd.imc.rim.common.message.exception.MsgException;

/**
 * 异常发票编辑
 */
public class InvoiceEditPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        // Only the confirm button is registered, and click acts only on its key.
        String[] tbName = new String[]{"btnok"};
        this.addClickListeners(tbName);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object invoiceId =customParams.get("invoiceId");
        // When no record is found the fields stay empty; check_code is never prefilled, so the
        // user enters it each time.
        DynamicObject object = BusinessDataServiceHelper.loadSingle(invoiceId,"rim_invoice_uncheck");
        if (object!=null) {
            this.getModel().setValue("invoice_code",object.getString("invoice_code"));
            this.getModel().setValue("invoice_no",object.getString("invoice_no"));
            this.getModel().setValue("invoice_date",object.get("invoice_date"));
            this.getModel().setValue("invoice_amount",object.get("invoice_amount"));
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = ((Control) evt.getSource());
        if ("btnok".equals(control.getKey())) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            Object invoiceId =customParams.get("invoiceId");
            // The record is reloaded rather than kept in a field, so the plugin holds no record
            // between events; the edits are applied to this fresh copy before the task runs.
            DynamicObject object = BusinessDataServiceHelper.loadSingle(invoiceId,"rim_invoice_uncheck");
            object.set("invoice_code",this.getModel().getValue("invoice_code"));
            object.set("invoice_no",this.getModel().getValue("invoice_no"));
            object.set("invoice_date",this.getModel().getValue("invoice_date"));
            object.set("check_code",this.getModel().getValue("check_code"));
            object.set("invoice_amount",this.getModel().getValue("invoice_amount"));

            UnCheckListCheckTask task = new UnCheckListCheckTask(RequestContext.get(),object);
            JSONObject result;
            try {
                // Any exception from the task is rethrown as MsgException with a localized
                // message, keeping the original as its cause.
                result = task.call();
            } catch (Exception e) {
                throw  new MsgException(e, ResManager.loadKDString("查验失败", "InvoiceEditPlugin_0", "imc-rim-formplugin"));
            }

            // On failure errcode and description are shown for 2000 ms and the dialog stays open
            // for another try.
            if(ResultContant.isSuccess(result)){
                //成功
                this.getView().returnDataToParent("success");
                this.getView().close();
            } else {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("查验失败：%1$s-%2$s", "InvoiceEditPlugin_1", "imc-rim-formplugin"),result.getString("errcode"),result.getString("description")),2000);
            }
        }
    }
}
