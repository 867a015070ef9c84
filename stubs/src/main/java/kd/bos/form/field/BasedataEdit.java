// Stand-in for the Kingdee Cosmic platform: the editor of a basic-data field. A click opens the F7
// list of the referenced entity (form bos_listf7) once its BeforeF7Select listeners have filtered it.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.property.BasedataProp;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends FieldEdit {

    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    @Override
    public void click() {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(((BasedataProp) getModel().getProperty(key)).getBaseEntityId());
        p.getOpenStyle().setShowType(ShowType.Modal);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, p);
        for (BeforeF7SelectListener l : f7Listeners) {
            l.beforeF7Select(e);
        }
        view.showForm(p);
    }
}
