// Stand-in for the Kingdee Cosmic platform: what to open as a list (form bos_list or an F7 list):
// the bill whose rows it lists and the filters on them.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

    private String billFormId;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();

    public void setShowUsed(boolean showUsed) {
        getCustomParams().put("showUsed", showUsed);
    }

    public void setShowApproved(boolean showApproved) {
        getCustomParams().put("showApproved", showApproved);
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    public void setShowFilter(boolean showFilter) {
    }

    public void setShowQuickFilter(boolean showQuickFilter) {
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }
}
