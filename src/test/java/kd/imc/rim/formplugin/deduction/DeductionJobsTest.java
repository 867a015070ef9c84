package kd.imc.rim.formplugin.deduction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.EventObject;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.HostTestSupport;

class DeductionJobsTest extends HostTestSupport {

    /** A licence-gated page built behind the gate, its opening events raised. */
    private FormView gated(String formId, String... commands) {
        run("load examples/deduction.json", "outside examples/deduction-bureau.json");
        run(commands);
        FormShowParameter param = new FormShowParameter();
        param.setFormId(formId);
        FormView view = FormView.create(param, null);
        for (IFormPlugin plugin : view.getPlugins()) {
            plugin.initialize();
            plugin.registerListener(new EventObject(view));
            plugin.afterCreateNewData(new EventObject(view));
        }
        return view;
    }

    @Test
    void batchDeductionConfirmsTheStatisticsAtTheBureau() {
        run("load examples/deduction.json", "outside examples/deduction-bureau.json", "open rim_batch_deduct", "select 8001", "op batch_deduct",
                "query rim_select_log operate_type,handle_status,statistics_status,result_json_tag");
        assertTrue(output().contains("\"operate_type\":\"9\",\"handle_status\":\"1\",\"statistics_status\":\"05\""), output());
        assertTrue(output().contains("\\\"deductibleTax\\\":130.00"), output());
    }

    @Test
    void currentStatisticsQueryCreateCancelConfirm() {
        FormView view = gated("rim_deduct_statistics");
        assertEquals("91440300MA5G000001", view.getModel().getValue("tax_no"));
        view.invokeOperation("query_current_statistics");
        assertEquals(1, view.getModel().getEntryRowCount("entryentity_cur"));
        assertEquals(0, new BigDecimal("130").compareTo((BigDecimal) view.getModel().getValue("c_deducteffectiveamount", 0)));
        view.invokeOperation("create_statistics");
        view.answer("create_statistics", MessageBoxResult.Yes, null);
        assertEquals("04", view.getModel().getValue("tjbb_status"));
        view.invokeOperation("confirm_statistics");
        view.answer("confirm_statistics", MessageBoxResult.Yes, null);
        assertEquals("05", view.getModel().getValue("tjbb_status"));
        run("query rim_invoice serial_no,authenticate_flag", "query rim_select_log operate_type,handle_status");
        assertTrue(output().contains("{\"serial_no\":\"D-3001\",\"authenticate_flag\":\"2\"}"), output());
        view.invokeOperation("export");
        view.invokeOperation("cance_statistics");
        view.answer("cance_statistics", MessageBoxResult.Yes, null);
        view.invokeOperation("query_current_statistics");
        assertEquals("04", view.getModel().getValue("tjbb_status"));
        view.invokeOperation("query_lq_invoices");
        String shown = view.getShown().toString();
        assertTrue(shown.contains("open url /tempfile/") && shown.contains("list rim_invoice [invoice_type in"), shown);
    }

    @Test
    void historyStatisticsOfAConfirmedPeriodAndTheirExport() {
        FormView view = gated("rim_history_statistics", "open rim_batch_deduct", "select 8001", "op batch_deduct");
        view.getModel().setValue("his_tax_period", kd.imc.rim.common.utils.DateUtils.stringToDate("202404", "yyyyMM"));
        view.invokeOperation("query_history_statistics");
        kd.bos.threads.ThreadPools.awaitIdle(5000);
        ((kd.bos.form.control.ProgressBar) view.getControl("progressbarap")).tick();
        assertEquals(2, view.getModel().getEntryRowCount("entryentity_his_invoice"), view.getShown().toString());
        assertEquals(1, view.getModel().getEntryRowCount("entryentity_his"));
        assertEquals(0, new BigDecimal("182").compareTo((BigDecimal) view.getModel().getValue("c_deducteffectiveamount", 0)));
        view.invokeOperation("export_history_entry");
        assertTrue(view.getShown().toString().contains("open url /tempfile/"), view.getShown().toString());
    }

    @Test
    void drawbackStatisticsSumTheRefundInvoicesAndConfirmThem() {
        FormView view = gated("rim_drawback_statistics");
        view.invokeOperation("query_current_statistics");
        assertEquals(1, view.getModel().getEntryRowCount("entryentity_cur"));
        assertEquals(0, new BigDecimal("52").compareTo((BigDecimal) view.getModel().getValue("c_deducteffectiveamount", 0)));
        view.invokeOperation("confirm_statistics");
        view.answer("confirm_statistics", MessageBoxResult.Yes, null);
        run("query rim_invoice serial_no,authenticate_flag", "query rim_select_log operate_type,handle_status,tax_period");
        assertTrue(output().contains("{\"serial_no\":\"D-3002\",\"authenticate_flag\":\"2\"}") && output().contains("\"operate_type\":\"10\""), output());
        view.invokeOperation("confirm_statistics");
        view.answer("confirm_statistics", MessageBoxResult.Yes, null);
        assertTrue(view.getShown().toString().contains("当期没有待确认的退税勾选发票"), view.getShown().toString());
    }

    @Test
    void batchDeductionRetriedAfterAFailureThenExported() {
        run("load examples/deduction.json", "open rim_batch_deduct", "select 8001", "op batch_deduct", "outside examples/deduction-bureau.json");
        FormShowParameter param = new FormShowParameter();
        param.setFormId("rim_batch_deduct_log");
        kd.bos.mvc.list.ListView view = (kd.bos.mvc.list.ListView) FormView.create(param, null);
        kd.bos.form.plugin.AbstractFormPlugin plugin = (kd.bos.form.plugin.AbstractFormPlugin) view.getPlugins().get(0);
        Object logId = QueryServiceHelper.queryOne("rim_select_log", "id,handle_status", null).get("id");
        view.select(logId);
        plugin.itemClick(new ItemClickEvent(view, "retry", "retry"));
        run("query rim_select_log handle_status,statistics_status");
        assertTrue(output().contains("{\"handle_status\":\"1\",\"statistics_status\":\"05\"}"), output());
        plugin.itemClick(new ItemClickEvent(view, "stop", "stop"));
        view.invokeOperation("export_batch_deduct");
        String shown = view.getShown().toString();
        assertTrue(shown.contains("处理完成") && shown.contains("操作成功") && shown.contains("open url /tempfile/"), shown);
    }
}
