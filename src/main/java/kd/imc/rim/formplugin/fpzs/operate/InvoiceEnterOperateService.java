/*
 * Opens the rim_inv_collect_enter dialog for manual invoice entry with all of the page's custom
 * parameters plus a collect_type of PC input.
 */
package kd.imc.rim.formplugin.fpzs.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.utils.ViewUtil;

public class InvoiceEnterOperateService extends FpzsOperateService{

    public InvoiceEnterOperateService(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.putAll(FpzsMainService.getCustomParam(this.plugin));
        // Put after putAll so this value replaces any collect_type already among the page
        // parameters.
        customParams.put("collect_type", CollectTypeEnum.PC_INPUT.getCode());
        ViewUtil.openDialog(this.plugin, customParams, "rim_inv_collect_enter", "rim_inv_collect_enter");
    }
}
