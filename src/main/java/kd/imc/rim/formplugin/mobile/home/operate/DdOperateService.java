/*
 * Handles the DD operate type by only showing a tip notification with a fixed text for 2000, and
 * does nothing more.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;

public class DdOperateService extends AbstractOperateService {

    public DdOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        plugin.getView().showTipNotification(ResManager.loadKDString("滴滴发票", "DdOperateService_0", "imc-rim-formplugin", new Object[0]), Integer.valueOf(2000));
    }
}
