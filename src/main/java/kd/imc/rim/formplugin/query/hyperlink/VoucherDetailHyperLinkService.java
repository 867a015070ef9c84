/*
 * Opens the voucher of the invoice behind a clicked list row, then shows voucher details from the
 * map the opened page returns when it closes. The constructor's type is passed to both
 * OpenVoucherDetailService calls. A null row or a row without a key does nothing.
 */
package kd.imc.rim.formplugin.query.hyperlink;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.formplugin.query.OpenVoucherDetailService;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateService;

import java.util.Map;

/**
 * 发票列表的凭证号链接：打开发票的凭证
 */
public class VoucherDetailHyperLinkService extends InvoiceOperateService {

    public VoucherDetailHyperLinkService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void operate(ListSelectedRow listSelectedRow) {
        if (listSelectedRow == null || listSelectedRow.getPrimaryKeyValue() == null) {
            return;
        }
        OpenVoucherDetailService.openVoucherViewByMainId(plugin, Long.valueOf(listSelectedRow.getPrimaryKeyValue().toString()), type);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        // Any return that is not a Map, including null from a page closed without data, is
        // ignored. The cast is unchecked, so the map's keys are used as strings without being
        // checked.
        if (returnData instanceof Map) {
            OpenVoucherDetailService.showVouchDetail(plugin, (Map<String, Object>) returnData, type);
        }
    }
}
