// Stand-in for the Kingdee Cosmic platform: a panel that holds other controls (or a child form).
// Its items are the controls its layout line names after the class; controls inserted in code are
// recorded as its state "inserted".
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class Container extends Control {

    private final List<Map<String, Object>> inserted = new ArrayList<>();

    public List<Control> getItems() {
        List<Control> items = new ArrayList<>();
        String[] declared = ((FormView) view).getLayout().getControl(key);
        for (int i = 1; declared != null && i < declared.length; i++) {
            items.add(view.getControl(declared[i]));
        }
        return items;
    }

    public void setCollapse(boolean collapse) {
        state("collapse", collapse);
    }

    public void insertControls(int index, List<Map<String, Object>> controls) {
        inserted.addAll(Math.min(index, inserted.size()), controls);
        state("inserted", inserted);
    }
}
