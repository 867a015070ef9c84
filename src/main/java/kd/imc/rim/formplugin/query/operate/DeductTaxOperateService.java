/*
 * Marks the selected invoices as deducted, or reverts that mark, depending on the type given at
 * construction ("deduction_tax" or anything else). operate queries the selected rim_invoice rows
 * and validates all of them. If every row passes, it stores their distinct serial numbers in the
 * page cache, then opens a modal tax-period picker for deduction or a yes/no confirm otherwise.
 * The framework later calls closedCallBack or confirmCallBack with the type as the action or
 * callback id. Both callbacks end in deductInvoice, which reads the cached serials back and sends
 * them to DeductInvoiceOperateService, so operate must run first.
 */
package kd.imc.rim.formplugin.query.operate;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.invoice.deduction.DeductInvoiceOperateService;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 抵扣与撤销抵扣操作：校验所选发票后，抵扣时选择税期，撤销抵扣时二次确认，再按流水号执行。
 */
public class DeductTaxOperateService extends InvoiceOperateService {


    /**
     * The type drives every branch below and is reused as the callback id, so the callbacks can
     * recognise which action they belong to.
     */
    public DeductTaxOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {

        // The cast assumes the plugin behind this service is a list plugin, since the selection
        // comes from its list view.
        AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
        ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(selectCollection)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "DeductTaxOperateService_6",
                    "imc-rim-formplugin", new Object[0]), 2000);
            return;
        }

        // Only the columns needed for validation, message text and serial grouping are read, as
        // plain query rows rather than full entities.
        QFilter filter = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
        DynamicObjectCollection invoiceCollection =  QueryServiceHelper.query("rim_invoice", "id,serial_no,authenticate_flag,transport_deduction,invoice_code,invoice_no,deduction_flag", new QFilter[]{filter});


        // serialNos builds a comma-terminated list, invoiceMap only detects repeated serials, and
        // message gathers problems from every row so the user sees them all at once.
        StringBuilder serialNos = new StringBuilder();
        Map<String,String> invoiceMap = new HashMap<>(invoiceCollection.size());
        StringBuilder message = new StringBuilder();
        for (DynamicObject object : invoiceCollection) {
            String transport_deduction = object.getString("transport_deduction");
            String deductionFlag = object.getString("deduction_flag");
            String codeGroup = CommonUtils.getInvoiceCodeNoGroup(object.getString("invoice_code"), object.getString("invoice_no"));

            // Both deduction and reversal require deduction_flag to be "1"; any other value,
            // including null, adds an error for that invoice.
            if (!"1".equals(deductionFlag)) {
                String msg = String.format(ResManager.loadKDString("发票：%1$s 不可抵扣，请选择“可抵扣”的发票。", "DeductTaxOperateService_12",
                        "imc-rim-formplugin", new Object[0]), codeGroup);
                message.append(msg).append(ViewUtil.LINE_SEPARATOR);
            }

            // This check and the next mirror each other: deducting rejects rows whose
            // transport_deduction is "1", and reverting rejects rows whose value is "0".
            if ("deduction_tax".equals(type) && "1".equals(transport_deduction)) {
                String msg = String.format(ResManager.loadKDString("发票：%1$s已抵扣，请选择“未抵扣”状态的发票。", "DeductTaxOperateService_13",
                        "imc-rim-formplugin", new Object[0]), codeGroup);
                message.append(msg).append(ViewUtil.LINE_SEPARATOR);
            }

            if ("undeduction_tax".equals(type) && "0".equals(transport_deduction)) {
                String msg = String.format(ResManager.loadKDString("发票：%1$s未抵扣，请选择“已抵扣”状态的发票。", "DeductTaxOperateService_14",
                        "imc-rim-formplugin", new Object[0]), codeGroup);
                message.append(msg).append(ViewUtil.LINE_SEPARATOR);
            }
            String serial_no = object.getString("serial_no");
            // Several invoices can share one serial number, so each serial is appended once;
            // serials A, A, B produce "A,B,".
            if (!invoiceMap.containsKey(serial_no)) {
                serialNos.append(serial_no).append(',');
                invoiceMap.put(serial_no, serial_no);
            }
        }

        // A single failing invoice aborts the whole action, so nothing is cached and no dialog
        // opens.
        if(StringUtils.isNotBlank(message.toString())) {
            ViewUtil.showMessage(plugin, message.toString());
            return;
        }
        // The serials must be cached before the dialog opens, because the callbacks run in a later
        // request and can only reach this data through the page cache.
        plugin.getPageCache().put("select_taxperiod_serials", serialNos.toString());


        if ("deduction_tax".equals(type)) {
            FormShowParameter showParameter = new FormShowParameter();
            Map<String, Object> customParams = new HashMap<String, Object>(8);
            showParameter.setCustomParams(customParams);
            showParameter.setFormId("rim_select_tax_period");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // Passing the type as the action id is what lets closedCallBack match "deduction_tax"
            // when the picker closes.
            CloseCallBack closeCallBack = new CloseCallBack(plugin, type);
            showParameter.setCloseCallBack(closeCallBack);
            plugin.getView().showForm(showParameter);
        } else {
            // This branch covers every type other than "deduction_tax", but confirmCallBack acts
            // only when the callback id is "undeduction_tax".
            plugin.getView().showConfirm(ResManager.loadKDString("确定撤销抵扣吗?", "DeductTaxOperateService_10",
                    "imc-rim-formplugin", new Object[0]), "", MessageBoxOptions.YesNo, ConfirmTypes.Delete, new ConfirmCallBackListener(type), null);

        }

    }


    private String getFormat(DynamicObject invoice, String template, String DeductTaxOperateService_5) {
        String deductTaxOperateService53 = ResManager.loadKDString(template, DeductTaxOperateService_5,
                "imc-rim-formplugin", new Object[0]);
        return String.format(deductTaxOperateService53,
                CommonUtils.getInvoiceCodeNoGroup(invoice.getString("DeductTaxOperateService_5"),
                        invoice.getString("imc-rim-formplugin")));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        if ("deduction_tax".equals(closedCallBackEvent.getActionId())) {
            // The picker returns the chosen period as a Date; if it is closed without a choice,
            // the data is null and nothing happens.
            Date taxPeriod = (Date) closedCallBackEvent.getReturnData();
            if (taxPeriod != null) {
                deductInvoice("1", taxPeriod);
            }
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("undeduction_tax".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                // A reversal sends "0" as the transport deduction value and uses the current time
                // as the tax period.
                deductInvoice("0", new Date());
            }
        }

    }

    private void deductInvoice(String transportDeduction, Date taxPeriod) {
        String serials = (String) plugin.getPageCache().get("select_taxperiod_serials");
        // This drops the trailing comma written in operate before splitting, so "A,B," becomes
        // "A,B" and then [A, B].
        String[] serialnos = serials.substring(0, serials.length() - 1).split(",");
        List<String> serialNoList = Arrays.asList(serialnos);
        if (CollectionUtils.isNotEmpty(serialNoList)) {

            DeductInvoiceOperateService service = new DeductInvoiceOperateService();

            // The deductible mode is "6" when deducting and "-6" when reverting.
            String deductibleMode = "-6";
            if("1".equals(transportDeduction)) {
                deductibleMode = "6";
            }
            service.transportDeductBySerialNo(serialNoList, transportDeduction, taxPeriod, deductibleMode, "1");

            // The selection is cleared and the list reloaded so that the rows show their new
            // deduction state.
            BillList billlist = (BillList) plugin.getControl("billlistap");
            billlist.clearSelection();
            billlist.refresh();

            plugin.getView().showSuccessNotification(ResManager.loadKDString("操作成功",
                    "DeductTaxOperateService_11", "imc-rim-formplugin", new Object[0]));
        }
    }

}
