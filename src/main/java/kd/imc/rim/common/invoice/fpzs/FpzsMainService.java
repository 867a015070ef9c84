package kd.imc.rim.common.invoice.fpzs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 发票助手页面服务：单据页面的发票表格（自定义控件 customcontrol_import）
 */
public class FpzsMainService {

    private FpzsMainService() {
    }

    /**
     * 把发票（流水号 → 发票报文）推给页面的发票表格，表格 id 为 pageId + "import"
     *
     * @param editable 表格行可否编辑
     */
    public static void updateInvoiceGrid(AbstractFormPlugin plugin, JSONObject invoices, boolean editable) {
        CustomControl control = plugin.getControl("customcontrol_import");
        if (control == null) {
            return;
        }
        JSONArray rows = new JSONArray();
        rows.addAll(invoices.values());
        JSONObject map = new JSONObject();
        map.put("operate", "updateData");
        map.put("tableId", plugin.getView().getPageId() + "import");
        map.put("editable", editable);
        map.put("data", rows);
        map.put("time", System.currentTimeMillis());
        control.setData(map);
    }
}
