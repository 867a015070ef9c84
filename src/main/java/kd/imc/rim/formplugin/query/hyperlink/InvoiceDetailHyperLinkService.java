/*
 * Opens the edit view of the invoice behind a clicked list row. The row's primary key goes through
 * toString and Long.valueOf, so a String or numeric key both work. A null row or a row without a
 * key does nothing, and a non-numeric key makes Long.valueOf throw NumberFormatException.
 */
package kd.imc.rim.formplugin.query.hyperlink;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.formplugin.query.OpenInvoiceDetailService;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateService;

/**
 * 发票列表的发票号码、价税合计链接（及行双击）：打开发票预览
 */
public class InvoiceDetailHyperLinkService extends InvoiceOperateService {

    public InvoiceDetailHyperLinkService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void operate(ListSelectedRow listSelectedRow) {
        if (listSelectedRow == null || listSelectedRow.getPrimaryKeyValue() == null) {
            return;
        }
        OpenInvoiceDetailService.openEditViewByMainId(plugin, Long.valueOf(listSelectedRow.getPrimaryKeyValue().toString()));
    }
}
