// Stand-in for the Kingdee Cosmic platform: a control of a form, found by key. What a control is
// told to show is recorded as the view's state of that key, so that the host prints it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Control {

    protected String key;
    protected IFormView view;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public void addClickListener(ClickListener listener) {
        if (!clickListeners.contains(listener)) {
            clickListeners.add(listener);
        }
    }

    /** The host's click: raises click on the listeners the plug-ins registered. */
    public void click() {
        EventObject evt = new EventObject(this);
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.click(evt);
        }
    }

    /** Records what the control is told to show. */
    protected void state(String name, Object value) {
        if (view instanceof kd.bos.mvc.form.FormView) {
            ((kd.bos.mvc.form.FormView) view).setState(key, name, value);
        }
    }

    public void setVisible(boolean visible) {
        state("visible", visible);
    }

    public void setEnable(boolean enable) {
        state("enable", enable);
    }
}
