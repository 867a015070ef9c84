// Stand-in for the Kingdee Cosmic platform: a bill form page.
package kd.bos.bill;

import kd.bos.form.IFormView;

public interface IBillView extends IFormView {

    /** The page's status; recorded as the state "billStatus". */
    default void setBillStatus(BillOperationStatus status) {
        setStatus(OperationStatus.valueOf(status.name()));
    }
}
