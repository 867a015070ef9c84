/*
 * Opens the rim_attach_upload dialog from the collection page, passing on only billType, billId
 * and orgId from the page's custom parameters, not the whole set; the hosting plugin is kept in
 * the inherited plugin field for operate.
 */
package kd.imc.rim.formplugin.fpzs.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.utils.ViewUtil;

public class AttachUploadOperateService extends FpzsOperateService{

    public AttachUploadOperateService(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        Map<String, Object> customParams = new HashMap<>(8);
        Map<String, Object> map = FpzsMainService.getCustomParam(this.plugin);
        customParams.put("billType", map.get("billType"));
        customParams.put("billId", map.get("billId"));
        customParams.put("orgId", map.get("orgId"));
        ViewUtil.openDialog(this.plugin, customParams, "rim_attach_upload", "rim_attach_upload");
    }
}
