package kd.imc.rim.formplugin.mobile.home.operate;

import kd.bos.form.plugin.AbstractFormPlugin;

public class InvoiceListOperateService extends AbstractOperateService {

    public InvoiceListOperateService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void operate() {
    }
}
