// Stand-in for the Kingdee Cosmic platform: a bill page; opened with a pk it loads that bill.
package kd.bos.mvc.bill;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Layout;
import kd.bos.mvc.form.FormView;

public class BillView extends FormView implements IBillView {

    public BillView(FormShowParameter parameter, Layout layout, FormView parent) {
        super(parameter, layout, parent);
    }

    @Override
    protected Object pkToLoad() {
        return parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
    }
}
