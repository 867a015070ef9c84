// Stand-in for the Kingdee Cosmic platform: the base of bill form plug-ins.
package kd.bos.bill;

import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin {

    /** Rows being imported as bills, before they are saved. */
    public void initImportData(InitImportDataEventArgs e) {
    }
}
