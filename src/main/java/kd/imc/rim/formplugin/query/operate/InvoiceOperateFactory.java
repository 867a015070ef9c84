/*
 * Maps an operation key from the invoice query form to the service object that carries out that
 * operation. It hands each service the key, the form plugin and, for the deduction services, the
 * current organization id. Each key is tested with a constant-first equals, so a null key matches
 * nothing and yields null. Several keys share one service class, which then branches on the key it
 * was given as its type. A second overload builds three of the deduction-login services with an
 * extra string consumer, and any other key it receives gives null.
 */
package kd.imc.rim.formplugin.query.operate;

import java.util.function.Consumer;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.formplugin.query.hyperlink.AuditResultHyperLinkService;
import kd.imc.rim.formplugin.query.hyperlink.ClassInvoiceHyperLinkService;
import kd.imc.rim.formplugin.query.hyperlink.ExpenseDetailHyperLinkService;
import kd.imc.rim.formplugin.query.hyperlink.InvoiceDetailHyperLinkService;
import kd.imc.rim.formplugin.query.hyperlink.VoucherDetailHyperLinkService;
import kd.imc.rim.formplugin.query.operate.impl.BatchDeductLoginOperateService;
import kd.imc.rim.formplugin.query.operate.impl.DeductSelectLoginOperateService;
import kd.imc.rim.formplugin.query.operate.impl.DownInvoiceLoginOperateService;
import kd.imc.rim.formplugin.query.operate.impl.GetAsyncResultLoginOperateService;
import kd.imc.rim.formplugin.query.operate.impl.ReadySelectConfirmLoginOperateService;

/**
 * @description: 发票操作工厂
 */
public class InvoiceOperateFactory {

    /**
     * 根据操作标识创建对应的操作服务，无匹配时返回null
     */
    public static InvoiceOperateService newInstance(String operateKey, Long currentOrgId, AbstractFormPlugin plugin) {
        // Stays null unless a branch below assigns it, so an unknown key, a null key and the close
        // key all return null; callers have to check the result before calling operate.
        InvoiceOperateService service = null;
        if ("add_expense".equals(operateKey)) {
            service = new ExpenseOperateService(operateKey, plugin);
        } else if ("mul_class_name".equals(operateKey)) {
            service = new ClassInvoiceHyperLinkService(operateKey, plugin);
        } else if ("download_invoice".equals(operateKey) || "download_xml".equals(operateKey)) {
            // Both download keys go to one class; the key passed in is what tells it which of the
            // two downloads to run.
            service = new DownloadOperateService(operateKey, plugin);
        } else if ("add_vouch".equals(operateKey)) {
            service = new VouchOperateService(operateKey, plugin);
        } else if ("export".equals(operateKey) || "export_head".equals(operateKey)) {
            service = new ExportOperateService(operateKey, plugin);
        } else if ("deduction_select".equals(operateKey) || "deduction_unselect".equals(operateKey)) {
            // Deduction selection, unlike most operations above, also needs the current
            // organization id, which is passed through unchanged and can be null since it is a
            // boxed Long.
            service = new DeductOperateService(operateKey, currentOrgId, plugin);
        } else if ("deduction_tax".equals(operateKey) || "undeduction_tax".equals(operateKey)) {
            service = new DeductTaxOperateService(operateKey, plugin);
        } else if ("invoice_sign".equals(operateKey)) {
            // Sign here and unsign in the next branch build the same class; SignOperateService
            // reads the key to choose target status "1" or "0" and the dialog caption.
            service = new SignOperateService(operateKey, plugin);
        } else if ("invoice_unsign".equals(operateKey)) {
            service = new SignOperateService(operateKey, plugin);
        } else if ("change_org".equals(operateKey) || "change_taxorg".equals(operateKey)) {
            service = new ChangeOrgOperateService(operateKey, plugin);
        } else if ("delete_invoice".equals(operateKey)) {
            service = new DeleteOperateService(operateKey, plugin);
        } else if ("download_template".equals(operateKey) || "import_invoice".equals(operateKey)
                || "import_result".equals(operateKey) || "item_import".equals(operateKey)) {
            // Four import-related keys, from template download to the import result, all share
            // ImportOperateService.
            service = new ImportOperateService(operateKey, plugin);
        } else if ("add_vouch".equals(operateKey)) {
            service = new VouchOperateService(operateKey, plugin);
        } else if ("invoice_detail".equals(operateKey)) {
            service = new InvoiceDetailOperateService(operateKey, plugin);
        } else if ("invoice_no".equals(operateKey) || "total_amount".equals(operateKey)) {
            // The invoice number and the total amount columns open the same detail hyperlink
            // service.
            service = new InvoiceDetailHyperLinkService(operateKey, plugin);
        } else if ("audit_result".equals(operateKey)) {
            service = new AuditResultHyperLinkService(operateKey, plugin);
        } else if ("vouch_no".equals(operateKey)) {
            service = new VoucherDetailHyperLinkService(operateKey, plugin);
        } else if ("expense_num".equals(operateKey)) {
            service = new ExpenseDetailHyperLinkService(operateKey, plugin);
        } else if ("invoice_tag".equals(operateKey)) {
            service = new EditTagOperateService(operateKey, plugin);
        } else if ("invoice_check".equals(operateKey)) {
            service = new CheckOperateService(operateKey, plugin);
        } else if ("delete_person_invoice".equals(operateKey)) {
            service = new DelPersonInvoiceService(operateKey, plugin);
        } else if ("class_invoice".equals(operateKey)) {
            service = new ClassInvoiceService(operateKey, plugin);
        } else if ("close".equals(operateKey)) {
            // 关闭父页面，不创建服务
            plugin.getView().getParentView().close();
        } else if ("export_config".equals(operateKey)) {
            service = new ExportConfigOperateService(operateKey, plugin);
        } else if ("deduct_login".equals(operateKey)) {
            // From here on, each deduct_login key maps to its own service, and every one of them
            // receives the organization id.
            service = new DeductionLoginOperateService(operateKey, currentOrgId, plugin);
        } else if ("deduct_login_select".equals(operateKey)) {
            service = new DeductSelectLoginOperateService(operateKey, currentOrgId, plugin);
        } else if ("deduct_login_batch_deduct".equals(operateKey)) {
            service = new BatchDeductLoginOperateService(operateKey, currentOrgId, plugin);
        } else if ("deduct_login_down_invoice".equals(operateKey)) {
            service = new DownInvoiceLoginOperateService(operateKey, currentOrgId, plugin);
        } else if ("deduct_login_get_async_result".equals(operateKey)) {
            service = new GetAsyncResultLoginOperateService(operateKey, currentOrgId, plugin);
        } else if ("deduct_login_ready_select".equals(operateKey)) {
            service = new ReadySelectConfirmLoginOperateService(operateKey, currentOrgId, plugin);
        } else if ("excel_select".equals(operateKey) || "excel_select_upload".equals(operateKey)
                || "excel_select_result".equals(operateKey)) {
            // Three Excel selection steps share one service class, told apart by the key.
            service = new SelectInvoiceExcelService(operateKey, plugin);
        } else if ("collect_invoice".equals(operateKey)) {
            service = new CollectInvoiceService(operateKey, plugin);
        } else if("relay_invoice".equals(operateKey)){
            // relay_invoice hands the selected invoices over to another user; see
            // RelayInvoiceService.
            service = new RelayInvoiceService(operateKey, plugin);
        }
        return service;
    }

    /**
     * Only three keys support this consumer variant; the consumer is handed to the service
     * constructor along with the same arguments as the first overload.
     */
    public static InvoiceOperateService newInstance(String operateKey, Long currentOrgId, AbstractFormPlugin plugin,
                                                    Consumer<String> consumer) {
        InvoiceOperateService service = null;
        if ("deduct_login_batch_deduct".equals(operateKey)) {
            service = new BatchDeductLoginOperateService(operateKey, currentOrgId, plugin, consumer);
        } else if ("deduct_login_ready_select".equals(operateKey)) {
            service = new ReadySelectConfirmLoginOperateService(operateKey, currentOrgId, plugin, consumer);
        } else if ("deduct_login_select".equals(operateKey)) {
            service = new DeductSelectLoginOperateService(operateKey, currentOrgId, plugin, consumer);
        }
        // Null for every other key, even keys the first overload knows, such as export.
        return service;
    }
}
