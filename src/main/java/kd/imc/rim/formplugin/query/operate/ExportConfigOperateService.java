/*
 * Edits the current user's export column template. operate loads the ListConfig for the list key
 * (querytype plus "_export") and the invoicetype custom param, and opens rim_export_config with
 * those keys and the current columns as JSON. closedCallBack writes the returned columns into the
 * user's rim_list_config row for that list key and invoice type, creating the row when none
 * exists.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.query.config.ListConfig;
import kd.imc.rim.common.invoice.query.config.ListConfigUtil;
import kd.imc.rim.common.utils.ViewUtil;

/**
 * 导出模板设置：当前用户的导出列（rim_list_config，列表键 <查询类型>_export）在 rim_export_config 中编辑，返回的列保存为用户配置
 */
public class ExportConfigOperateService extends InvoiceOperateService {

    public ExportConfigOperateService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        Map<String, Object> customParams = new HashMap<>(4);
        String listKey = getListKey();
        String invoiceType = getInvoiceType();
        ListConfig config = ListConfigUtil.getListConfig(listKey, invoiceType);
        customParams.put("listKey", listKey);
        customParams.put("invoiceType", invoiceType);
        // With no existing config, the dialog gets an empty JSON array.
        customParams.put("columns", config == null ? "[]" : JSON.toJSONString(config.getListColumn()));
        ViewUtil.openDialog(plugin, ResManager.loadKDString("导出模板设置", "ExportConfigOperateService_0", "imc-rim-formplugin"),
                customParams, "rim_export_config", type);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }
        // A String return is stored as is; any other value is serialized to JSON first.
        String columns = returnData instanceof String ? (String) returnData : JSON.toJSONString(returnData);
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        QFilter filter = new QFilter("list_key", "=", getListKey()).and("invoice_type", "=", getInvoiceType()).and("user", "=", userId);
        // The lookup includes the user, so each user keeps a separate row per list key and invoice
        // type.
        DynamicObject config = BusinessDataServiceHelper.loadSingle("rim_list_config", "config", filter.toArray());
        // A new row gets the same key fields that the filter uses, so the next save finds and
        // updates it.
        if (config == null) {
            config = BusinessDataServiceHelper.newDynamicObject("rim_list_config");
            config.set("list_key", getListKey());
            config.set("invoice_type", getInvoiceType());
            config.set("user", userId);
        }
        config.set("config", columns);
        SaveServiceHelper.save(new DynamicObject[]{config});
        plugin.getView().showSuccessNotification(ResManager.loadKDString("导出模板已保存", "ExportConfigOperateService_1", "imc-rim-formplugin"));
    }

    private String getListKey() {
        // For example, querytype all gives all_export. A missing param gives null_export, because
        // string concatenation prints null.
        return plugin.getView().getFormShowParameter().getCustomParam("querytype") + "_export";
    }

    private String getInvoiceType() {
        // The cast makes Java pick String.valueOf(Object), so a missing param becomes the text
        // "null".
        return String.valueOf((Object) plugin.getView().getFormShowParameter().getCustomParam("invoicetype"));
    }
}
