// Stand-in for the Kingdee Cosmic platform: a list page of the bill its layout names (@bill);
// the host selects its rows by pk, and list operations run on the selected bills.
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Layout;
import kd.bos.list.IListView;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ListView extends FormView implements IListView {

    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();

    public ListView(FormShowParameter parameter, Layout layout, FormView parent) {
        super(parameter, layout, parent);
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    /** The host's row selection. */
    public void select(Object... pks) {
        selected.clear();
        for (Object pk : pks) {
            selected.add(new ListSelectedRow(pk));
        }
    }

    @Override
    public String getBillFormId() {
        return layout.getBillEntity();
    }

    @Override
    public void clearSelection() {
        selected.clear();
    }

    @Override
    public void refresh() {
        record("refresh");
    }

    @Override
    protected ListSelectedRowCollection selectedRows() {
        return selected;
    }

    @Override
    protected OperationResult runOperation(String operateKey) {
        if (getBillFormId() == null) {
            return new OperationResult();
        }
        return OperationServiceHelper.executeOperate(operateKey, getBillFormId(), selected.getPrimaryKeyValues(), kd.bos.dataentity.OperateOption.create());
    }
}
