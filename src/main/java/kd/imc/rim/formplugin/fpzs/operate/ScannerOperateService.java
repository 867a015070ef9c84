/*
 * Starts a scan through the custom_scanner control of the hosting page, scanning attachments or
 * invoices depending on the operation recorded in the page cache.
 */
package kd.imc.rim.formplugin.fpzs.operate;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.invoice.collector.ScannerService;

public class ScannerOperateService extends FpzsOperateService{

    public ScannerOperateService(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        String operateType = this.plugin.getView().getPageCache().get("operate_type");
        // Only operate_attach_scanner selects attach; any other value, including a missing one,
        // scans invoices.
        String type = "operate_attach_scanner".equals(operateType) ? "attach" : "invoice";
        CustomControl scannerControl = this.plugin.getView().getControl("custom_scanner");
        ScannerService.scanner(scannerControl, this.plugin.getView().getPageId(), type);
    }
}
