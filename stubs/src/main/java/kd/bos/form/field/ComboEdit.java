// Stand-in for the Kingdee Cosmic platform: a combo field whose items are set in code.
package kd.bos.form.field;

import java.util.List;

public class ComboEdit extends FieldEdit {

    public void setComboItems(List<ComboItem> items) {
        state("items", items);
    }
}
