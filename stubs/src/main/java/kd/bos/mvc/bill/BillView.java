// Stand-in for the Kingdee Cosmic platform: a bill page; opened with a pk it loads that bill.
package kd.bos.mvc.bill;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.host.Layout;
import kd.bos.mvc.form.FormView;

public class BillView extends FormView implements IBillView {

    public BillView(FormShowParameter parameter, Layout layout, FormView parent) {
        super(parameter, layout, parent);
    }

    /** refresh reloads the bill from the store and binds it again (afterLoadData, beforeBindData, afterBindData). */
    @Override
    protected OperationResult runOperation(String operateKey) {
        Object pk = getModel().getDataEntity().getPkValue();
        if (!"refresh".equals(operateKey) || pk == null) {
            return super.runOperation(operateKey);
        }
        getModel().load(pk);
        EventObject e = new EventObject(this);
        for (IFormPlugin p : getPlugins()) {
            p.afterLoadData(e);
        }
        for (IFormPlugin p : getPlugins()) {
            p.beforeBindData(e);
        }
        for (IFormPlugin p : getPlugins()) {
            p.afterBindData(e);
        }
        return new OperationResult();
    }

    @Override
    protected Object pkToLoad() {
        return parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
    }
}
