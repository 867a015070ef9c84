/*
 * Exercises the invoice statistics report and its detail page. The runner's open is expected to be
 * refused by the licence check, so openBehindTheGate builds the view itself with FormView.create
 * and raises its open events. Each test then checks dimension boxes on the model, clicks query,
 * and reads the rows and columns that the report list publishes as view state. Detail pages are
 * opened either through a count hyperlink or by the runner, and are read from host.current().
 */
package kd.imc.rim.formplugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.report.ReportList;
import kd.imc.rim.HostTestSupport;
import kd.imc.rim.common.utils.CacheHelper;

/** The statistics report is licence-gated: it is built and opened behind the gate. */
class ReportJobsTest extends HostTestSupport {

    /**
     * A new view is built before each test, so no state carries over between tests.
     */
    private FormView report;

    @BeforeEach
    void openBehindTheGate() {
        // Drops any rim_config cache entry left by an earlier test before the data loads.
        CacheHelper.remove("rim_config");
        run("load examples/expense-report.json", "open rim_rpt_input");
        assertTrue(output().contains("[rim_rpt_input] not opened: 应用rim未获得许可"), output());
        FormShowParameter p = new FormShowParameter();
        p.setFormId("rim_rpt_input");
        // The view is built without a parent, and raiseOpenEvents runs its plugins as an open
        // would.
        report = FormView.create(p, null);
        report.raiseOpenEvents();
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> rows(FormView view) {
        // The state value is untyped, hence the unchecked cast.
        return (List<Map<String, Object>>) view.getState("reportlistap", "rows");
    }

    @Test
    void statisticsGroupByTheChosenDimensions() {
        report.getModel().setValue("saler_check", true);
        report.getModel().setValue("invoicetype_check", true);
        // The label counts the checked dimensions against the limit of three.
        assertEquals("已选择2/3 个维度", report.getState("labelap1", "text"));
        report.itemClick("toolbarap", "query");
        List<Map<String, Object>> rows = rows(report);
        // Grouping by seller and type on the example data yields three groups.
        assertEquals(3, rows.size(), rows.toString());
        // The row for that seller and the special type must hold one invoice totalling 1130.
        Map<String, Object> special = rows.stream().filter(r -> "深圳供应商".equals(r.get("saler_name"))
                && Long.valueOf(961639304377984000L).equals(r.get("invoice_type"))).findFirst().get();
        assertEquals(1L, special.get("count"));
        // compareTo is used rather than equals, so the same amount at a different scale still
        // passes.
        assertEquals(0, new java.math.BigDecimal("1130").compareTo((java.math.BigDecimal) special.get("total_amount")));
        // The count column is an integer hyperlink, which the drill-down tests click.
        assertTrue(report.getState("reportlistap", "columns").toString().contains("count 票据份数 integer link"));
        report.getModel().setValue("invoicetype_check", false);
        report.itemClick("toolbarap", "query");
        // Without the type dimension the groups merge into two rows, and the seller's two invoices
        // fall into one row.
        assertEquals(2, rows(report).size());
        assertEquals(2L, rows(report).stream().filter(r -> "深圳供应商".equals(r.get("saler_name"))).findFirst().get().get("count"));
    }

    @Test
    void twoAlikeInvoicesOfOneBillTypeAreBothCounted() {
        // S-8 adds a second invoice for a seller already in the data and ties it to an expense
        // bill. Grouped by seller and bill, both invoices are counted, and 565 twice gives the
        // 1130.
        run("load {\"rim_invoice\": [{\"serial_no\": \"S-8\", \"invoice_type\": 961639304377984000, \"invoice_no\": \"00010008\", \"invoice_date\": \"2026-10-08\","
                + " \"total_amount\": 565, \"invoice_amount\": 500, \"total_tax_amount\": 65, \"saler_name\": \"广州供应商\", \"check_status\": \"1\","
                + " \"expense_status\": \"30\", \"delete\": \"1\", \"org\": 100000, \"createtime\": \"today\"}],"
                + " \"rim_expense_relation\": [{\"expense_num\": \"BXD-0901\", \"expense_type\": \"BX01\", \"serial_no\": \"S-8\"}]}");
        report.getModel().setValue("saler_check", true);
        report.getModel().setValue("bill_check", true);
        report.itemClick("toolbarap", "query");
        Map<String, Object> row = rows(report).stream().filter(r -> "广州供应商".equals(r.get("saler_name"))).findFirst().get();
        assertEquals(2L, row.get("count"), rows(report).toString());
        assertEquals(0, new java.math.BigDecimal("1130").compareTo((java.math.BigDecimal) row.get("total_amount")));
    }

    @Test
    void dimensionsAreCheckedAndKeptToThreeWithUnitPriceAndTaxAlone() {
        // With no dimension checked, the query shows a tip.
        report.itemClick("toolbarap", "query");
        assertTrue(report.getShown().contains("tip: 请选择统计维度"), report.getShown().toString());
        // Checking four boxes in turn drops the earliest one: after the fourth, saler_check reads
        // false and the label still says three of three.
        for (String check : new String[] {"saler_check", "buyer_check", "remark_check", "status_check"}) {
            report.getModel().setValue(check, true);
        }
        assertEquals(Boolean.FALSE, report.getModel().getValue("saler_check"));
        assertEquals("已选择3/3 个维度", report.getState("labelap1", "text"));
        // tax_check stands alone. It clears buyer_check and the other dimensions, which is why
        // clearing it again leaves zero of three, and it shows the goods_name column.
        report.getModel().setValue("tax_check", true);
        assertEquals(Boolean.FALSE, report.getModel().getValue("buyer_check"));
        assertEquals(Boolean.TRUE, report.getState("goods_name", "visible"));
        report.getModel().setValue("tax_check", false);
        assertEquals("已选择0/3 个维度", report.getState("labelap1", "text"));
    }

    @Test
    void aRowDrillsDownToItsInvoicesWithTheColumnsOfTheirType() {
        report.getModel().setValue("saler_check", true);
        report.itemClick("toolbarap", "query");
        // Row order is not fixed, so the seller's index is looked up.
        int row = rows(report).get(0).get("saler_name").equals("深圳供应商") ? 0 : 1;
        ((ReportList) report.getControl("reportlistap")).hyperLinkClick("count", row);
        String shown = report.getShown().toString();
        // The new tab's parameters carry the seller filter, the chosen dimension list and the
        // admin flag.
        assertTrue(shown.contains("show form rim_rpt_detail_main (MainNewTabPage)") && shown.contains("saler_name=深圳供应商")
                && shown.contains("checkSeqList=[saler_check]") && shown.contains("isAdmin=true"), shown);
        // an unchecked invoice of that seller, which the report does not count, is not listed either
        run("load {\"rim_invoice\": [{\"serial_no\": \"S-9\", \"invoice_type\": 961634333825754112, \"invoice_no\": \"00010009\", \"saler_name\": \"深圳供应商\","
                + " \"check_status\": \"2\", \"delete\": \"1\", \"org\": 100000, \"createtime\": \"today\"}]}",
                "open rim_rpt_detail_main {\"nodeId\": 961634333825754112, \"saler_name\": \"深圳供应商\"}", "item toolbarap query");
        // host.current() is the detail page the runner has just opened and queried.
        List<Map<String, Object>> rows = rows(host.current());
        assertEquals(1, rows.size());
        assertEquals("00010002", rows.get(0).get("invoice_no"));
        String columns = host.current().getState("reportlistap", "columns").toString();
        // The columns follow that invoice type and include no train fields.
        assertTrue(columns.contains("total_amount 价税合计 amount") && !columns.contains("train_num"), columns);
    }

    @Test
    void aTypeNodeShowsItsKeptColumnsFromTheTypeRow() {
        // The train invoice's type-specific fields come from rim_inv_train through the shared
        // serial_no, and the type's columns replace invoice_no.
        run("load {\"bd_invoicetype\": [{\"id\": 961641064953820160}], \"rim_invoice\": [{\"serial_no\": \"TR-9\", \"invoice_type\": 961641064953820160,"
                + " \"check_status\": \"1\", \"delete\": \"1\", \"org\": 100000}], \"rim_inv_train\": [{\"serial_no\": \"TR-9\", \"train_num\": \"G1234\","
                + " \"station_get_on\": \"深圳北\", \"passenger_name\": \"张三\", \"seat_grade\": \"二等座\"}]}",
                "open rim_rpt_detail_main {\"nodeId\": 961641064953820160}", "item toolbarap query");
        List<Map<String, Object>> rows = rows(host.current());
        assertEquals(1, rows.size(), rows.toString());
        assertEquals("G1234", rows.get(0).get("train_num"));
        assertEquals("张三", rows.get(0).get("passenger_name"));
        assertEquals("二等座", rows.get(0).get("seat_grade"));
        String columns = host.current().getState("reportlistap", "columns").toString();
        assertTrue(columns.contains("station_get_on 出发站") && columns.contains("passenger_name 旅客姓名") && !columns.contains("invoice_no"), columns);
    }

    @Test
    void aTypeNodeListsEachLineOfAnInvoiceInTheGoodsColumns() {
        run("load {\"rim_inv_ordinary\": [{\"serial_no\": \"S-2\", \"items\": [{\"goods_name\": \"餐费\", \"num\": 1, \"unit_price\": 150},"
                + " {\"goods_name\": \"茶水\", \"num\": 2, \"unit_price\": 25}]}], \"rim_invoice\": [{\"serial_no\": \"S-9\", \"invoice_type\": 961634333825754112,"
                + " \"invoice_no\": \"00010009\", \"check_status\": \"1\", \"delete\": \"1\", \"org\": 100000}]}",
                "open rim_rpt_detail_main {\"nodeId\": 961634333825754112}", "item toolbarap query");
        List<Map<String, Object>> rows = rows(host.current());
        assertEquals(3, rows.size(), rows.toString());
        // S-2's two lines each repeat its columns; S-9, without a line, shows once
        assertEquals("00010002 茶水 00010002 餐费 00010009 null", rows.stream().map(r -> r.get("invoice_no") + " " + r.get("goods_name"))
                .sorted().collect(java.util.stream.Collectors.joining(" ")));
        String columns = host.current().getState("reportlistap", "columns").toString();
        assertTrue(columns.contains("goods_name 货物或应税劳务名称") && columns.contains("num 数量") && columns.contains("unit_price 单价"), columns);
    }

    @Test
    void unitPriceDimensionCountsTheLineOfAnImportedInvoice() {
        // MSG-37: an imported invoice (not checked, shown as the setting show_uncheck says) keeps its line for the unit-price dimension
        run("load {\"invsm_param_configuration\": [{\"config_type\": \"rim_config\", \"config_key\": \"show_uncheck\", \"config_value\": \"1\"}]}",
                "api kd.imc.rim.formplugin.message.service.InvoiceImportOpenService {\"invoice\": [{\"invoiceIndex\": 1, \"invoiceType\": \"1\", \"invoiceCode\": \"044031900111\","
                + " \"invoiceNo\": \"12345678\", \"invoiceDate\": \"2024-02-01\", \"totalAmount\": \"212.00\", \"orgNumber\": \"KD01\","
                + " \"items\": [{\"goodsName\": \"*餐饮服务*餐费\", \"num\": \"2\", \"unitPrice\": \"100.00\", \"detailAmount\": \"200.00\"}]}]}");
        // The imported invoice's single line gives one row with its goods name and unit price.
        report.getModel().setValue("unitprice_check", true);
        report.itemClick("toolbarap", "query");
        List<Map<String, Object>> rows = rows(report);
        assertEquals(1, rows.size(), rows.toString());
        // Line fields appear under their dotted item keys.
        assertEquals("*餐饮服务*餐费", rows.get(0).get("items.goods_name"), rows.toString());
        assertEquals(0, new java.math.BigDecimal("100").compareTo((java.math.BigDecimal) rows.get(0).get("items.unit_price")), rows.toString());
    }

    @Test
    void aMonthRowDrillsDownToThatMonthsInvoices() {
        report.getModel().setValue("invoicedate_check", true);
        report.itemClick("toolbarap", "query");
        List<Map<String, Object>> rows = rows(report);
        // indexOf(null) gives -1 when no October row exists, and the next assertion catches that.
        int row = rows.indexOf(rows.stream().filter(r -> "2026-10".equals(r.get("invoice_date"))).findFirst().orElse(null));
        assertTrue(row >= 0, rows.toString());
        ((ReportList) report.getControl("reportlistap")).hyperLinkClick("count", row);
        // The drill-down page is the report's most recently added child view.
        FormView detail = report.getChildren().get(report.getChildren().size() - 1);
        // the detail page's type node (nothing in the tree sets it): the special invoices, in October and November
        detail.getFormShowParameter().setCustomParam("nodeId", 961639304377984000L);
        detail.itemClick("toolbarap", "query");
        List<Map<String, Object>> invoices = rows(detail);
        assertEquals(1, invoices.size(), invoices.toString());
        // Of that type's invoices in the month, only 00010003 remains.
        assertEquals("00010003", invoices.get(0).get("invoice_no"));
    }
}
