/*
 * Opens the list of expense documents linked to a selected invoice row. operate reads the
 * invoice's serial number, stores it in the page cache, loads the expense relation records that
 * share that serial number, and opens them in the "rim_expense_list" dialog. When that dialog
 * closes, closedCallBack passes its returned data to OpenExpenseDetalService.showExpenseDetail.
 * Both steps use the plugin and type held by the instance.
 */
package kd.imc.rim.formplugin.query.hyperlink;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.ViewUtil;
import kd.imc.rim.formplugin.query.OpenExpenseDetalService;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateService;

/**
 * 报销单列表 超链接的内嵌页面实现类
 *
 */
public class ExpenseDetailHyperLinkService extends InvoiceOperateService {

    private static Log logger = LogFactory.getLog(ExpenseDetailHyperLinkService.class);

    /**
     * Fills the inherited plugin and type fields, which operate and closedCallBack need before
     * either is called.
     */
    public ExpenseDetailHyperLinkService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate(ListSelectedRow listSelectedRow) {
        // The cast requires the row's primary key to be a Long, or a ClassCastException is thrown.
        Long mainId = (Long) listSelectedRow.getPrimaryKeyValue();
        QFilter filter = new QFilter("id", "=", mainId);
        DynamicObject invoice = QueryServiceHelper.queryOne("rim_invoice", "id,serial_no,expense_num", new QFilter[]{filter});
        // If no invoice matches the id, or its serial number is empty, the method returns without
        // any message.
        if (invoice != null) {
            String serialNo = invoice.getString("serial_no");
            if (StringUtils.isNotEmpty(serialNo)) {
                // The serial number is cached before the relation query, so it is kept even when
                // no relations are found.
                this.plugin.getPageCache().put("expense_serialno", serialNo);
                QFilter serialNofilter = new QFilter("serial_no", "=", serialNo);
                DynamicObjectCollection list = QueryServiceHelper.query("rim_expense_relation", "resource,view_page,entityid,expense_id,expense_num,expense_type,create_time,reimbursingid,serial_no", new QFilter[]{serialNofilter});
                if (CollectionUtils.isEmpty(list)) {
                    plugin.getView().showTipNotification(ResManager.loadKDString("没有报销单信息", "ExpenseDetailHyperLinkService_7", "imc-rim-formplugin", new Object[0]), 2000);
                } else {
                    // The relation rows are turned into a list of maps so they can travel in the
                    // dialog's custom parameters.
                    Map<String, Object> customParams = new HashMap<>(8);
                    List<Map<String, Object>> expenseList = DynamicObjectUtil.dynamicObjectColletction2ListMap(list);
                    customParams.put("expense", expenseList);
                    customParams.put("serials", serialNo);
                    ViewUtil.openDialog(this.plugin, customParams, "rim_expense_list", this.type);
                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
        OpenExpenseDetalService.showExpenseDetail(plugin, returnData, this.type);
    }

}
