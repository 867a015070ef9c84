package kd.imc.rim.formplugin.mobile.home.operate;

import kd.bos.form.plugin.AbstractFormPlugin;

public class SelectedAttachOperateService extends AbstractOperateService {

    public SelectedAttachOperateService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void operate() {
    }
}
