// Stand-in for the Kingdee Cosmic platform: a list page of a bill.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {

    ListSelectedRowCollection getSelectedRows();

    String getBillFormId();

    void refresh();

    void clearSelection();

    ListSelectedRowCollection getCurrentListAllRowCollection();
}
