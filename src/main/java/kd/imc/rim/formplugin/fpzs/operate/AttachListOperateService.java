/*
 * Opens the attachment list dialog "rim_fpzs_attach_list" from the invoice collection page, and
 * passes along the page's rim_user custom parameter when it is set.
 */
package kd.imc.rim.formplugin.fpzs.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.ViewUtil;

public class AttachListOperateService extends FpzsOperateService{

    public AttachListOperateService(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        Map<String, Object> customParams = new HashMap<>(8);
        Map<String, Object> map = FpzsMainService.getCustomParam(this.plugin);
        long rimUser = BigDecimalUtil.transDecimal(map.get("rim_user")).longValue();
        // A user id of zero or less is dropped, so the dialog then opens with no rim_user
        // parameter.
        if(rimUser> 0) {
            customParams.put("rim_user", rimUser);
        }
        ViewUtil.openDialog(this.plugin, customParams, "rim_fpzs_attach_list", "rim_fpzs_attach_list");
    }
}
