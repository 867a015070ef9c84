/*
 * Handles a click on the audit-result link in the invoice list: it runs VerifyUtil.verifyByMainIds
 * for the clicked row's invoice and shows the returned validateMessage, or an approval text when
 * the message is empty.
 */
package kd.imc.rim.formplugin.query.hyperlink;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateService;

/**
 * 发票列表的审核结果链接：显示发票的合规校验结果
 */
public class AuditResultHyperLinkService extends InvoiceOperateService {

    public AuditResultHyperLinkService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void operate(ListSelectedRow listSelectedRow) {
        // A missing row or a row without a primary key does nothing.
        if (listSelectedRow == null || listSelectedRow.getPrimaryKeyValue() == null) {
            return;
        }
        Long id = Long.valueOf(listSelectedRow.getPrimaryKeyValue().toString());
        // Verification runs for this one id only, with an empty parameter map.
        JSONArray data = VerifyUtil.verifyByMainIds(new HashMap<>(0), Collections.singletonList(id), true);
        // An empty result means no invoice has this id, so a tip is shown in place of a message.
        if (data.isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("发票不存在", "AuditResultHyperLinkService_0", "imc-rim-formplugin"));
            return;
        }
        // Only one id was sent, so the first element is that invoice.
        JSONObject invoice = data.getJSONObject(0);
        String message = invoice.getString("validateMessage");
        plugin.getView().showMessage(StringUtils.isEmpty(message)
                ? ResManager.loadKDString("审核通过", "AuditResultHyperLinkService_1", "imc-rim-formplugin") : message);
    }
}
