/*
 * Stops an operation on expense bills while linked invoices remain unsigned. For each bill, the
 * validator reads the invoice serial numbers related to the bill's id. It then counts the invoices
 * with those serials whose original_state is "0". If that count is non-zero, it records a message
 * for that bill.
 */
package kd.imc.rim.opplugin.invoice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class InvoiceSignAuditOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] extDataEntityArr = this.getDataEntities();
                for (ExtendedDataEntity extDataEntity : extDataEntityArr) {
                    Object pkId =  extDataEntity.getBillPkId();
                    // The bill key is compared as a string against expense_id.
                    QFilter filter = new QFilter("expense_id", "=", pkId.toString());
                    DynamicObjectCollection collect = QueryServiceHelper.query("rim_expense_relation",
                            "id,serial_no", new QFilter[]{filter});
                    // A bill with no related serial numbers passes without a message.
                    if (collect == null || collect.isEmpty()) {
                        continue;
                    }
                    List<String> serailList = new ArrayList<>(collect.size());
                    for (DynamicObject obj : collect) {
                        serailList.add(obj.getString("serial_no"));
                    }
                    // Only state "0" is counted, which the message reports as unsigned.
                    QFilter originalStateFilter = new QFilter("original_state", "=", "0");
                    QFilter serialFilter = new QFilter("serial_no", "in", serailList);
                    DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice",
                            "id", new QFilter[]{originalStateFilter, serialFilter});
                    // If none of the related invoices are in state "0", the bill passes.
                    if (collection == null || collection.isEmpty()) {
                        continue;
                    }
                    // For example, three matching invoices put 3 into the placeholder.
                    addMessage(extDataEntity, String.format(ResManager.loadKDString("%1$s个发票未签收", "InvoiceSignAuditOpPlugin_0", "imc-rim-formplugin", new Object[0]), collection.size()));
                }
            }
        });
    }
}
