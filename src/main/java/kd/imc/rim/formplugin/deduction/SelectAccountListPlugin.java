/*
 * Opens an invoice's detail page from a list row, by double-click or by hyperlink click. Both
 * handlers take the row's primary key and pass it to showInvoiceDetail. That method reads
 * serial_no from rim_select_account and opens the detail view by that serial number. If no record
 * or no serial number is found, it shows a tip instead.
 */
package kd.imc.rim.formplugin.deduction;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.license.LicenseListPlugin;
import kd.imc.rim.formplugin.query.OpenInvoiceDetailService;

public class SelectAccountListPlugin extends LicenseListPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        ListSelectedRow currentListSelectedRow = evt.getCurrentListSelectedRow();
        // Double-click takes the row straight from the event.
        showInvoiceDetail(currentListSelectedRow.getPrimaryKeyValue());
    }

    /**
     * 列表点击超链接，弹出发票详情页面
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // 取消默认处理，打开当前行的发票详情
        args.setCancel(true);
        // The hyperlink path reads the current row from the list control "billlistap" rather than
        // from the event arguments.
        BillList billList =  this.getControl("billlistap");
        ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
        showInvoiceDetail(currentSelectedRowInfo.getPrimaryKeyValue());
    }

    private void showInvoiceDetail(Object primaryKey) {
        QFilter qFilter = new QFilter("id","=",primaryKey);
        // Only serial_no is fetched, for the record whose id equals the row key.
        DynamicObject accountDynamicObject = QueryServiceHelper.queryOne("rim_select_account", "serial_no", qFilter.toArray());
        // A missing record and an empty serial number both end here with the same tip, so nothing
        // is opened.
        if (ObjectUtils.isEmpty(accountDynamicObject) || StringUtils.isEmpty(accountDynamicObject.getString("serial_no"))){
            this.getView().showTipNotification(
                    ResManager.loadKDString("该发票没有流水号,无法查看详情", "SelectAccountListPlugin_0", "imc-rim-formplugin") , 2000);
            return;
        }
        // The detail page is found by serial number, not by the account record's id.
        OpenInvoiceDetailService.openEditViewBySerialNo(this, accountDynamicObject.getString("serial_no"));
    }
}
