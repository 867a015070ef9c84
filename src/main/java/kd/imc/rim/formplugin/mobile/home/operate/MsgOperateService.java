package kd.imc.rim.formplugin.mobile.home.operate;

import kd.bos.form.plugin.AbstractFormPlugin;

public class MsgOperateService extends AbstractOperateService {

    public MsgOperateService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void operate() {
    }
}
