// Stand-in for the Kingdee Cosmic platform: the editor of a field.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    public String getFieldKey() {
        return key;
    }

    public void setCaption(kd.bos.dataentity.entity.LocaleString caption) {
        state("caption", caption.getLocaleValue());
    }

    public void setMustInput(boolean mustInput) {
        state("mustInput", mustInput);
    }
}
