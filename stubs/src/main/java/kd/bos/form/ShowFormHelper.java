// Stand-in for the Kingdee Cosmic platform: builds the parameter to show a list (F7).
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(formId);
        p.setCustomParam("multi", isMultiSelect);
        return p;
    }
}
