/*
 * Drives the home page forms through the test host: each test loads a data set with run, opens
 * rim_home_count_analysis or rim_home_menu_tab, and then reads back either the chart control's
 * recorded state or the host's printed output. The chart checks compare exact toString text, so
 * the order of categories and series is part of what is asserted.
 */
package kd.imc.rim.formplugin.home;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.imc.rim.HostTestSupport;

class HomeJobsTest extends HostTestSupport {

    @Test
    void chartShowsThisMonthsInvoicesOfTheCurrentOrgByType() {
        run("load examples/home-verify.json", "open rim_home_count_analysis");
        assertEquals("[(category)[增值税电子普通发票, 增值税专用发票]]", host.current().getState("customchartap", "xAxis").toString());
        // Amounts are shown in units of ten thousand with two decimals, so 3.50 stands for 35000
        // while the counts stay whole numbers; both series are drawn on the y1 axis.
        assertEquals("[金额(万)=[3.50, 12.00], 份数=[3, 2] on y1]", host.current().getState("customchartap", "series").toString());
    }

    @Test
    void chartCountsEachInvoiceCollectedThisMonth() {
        // each new invoice the manual entry saves is counted into rim_invoice_sum, this month's row of its org and type
        String enter = "open rim_inv_collect_enter {\"businessParam\": \"{\\\"org_id\\\": 100000, \\\"collect_type\\\": \\\"4\\\"}\"}";
        run("load examples/collector.json", "outside examples/outside.json", enter, "set invoicecode 4403194130", "set invoiceno 00012345",
                "set invoicedate 2024-01-10", "set invoiceamount 1000.00", "click submitbutton", enter, "set invoicecode 044031900111",
                "set invoiceno 12345678", "set invoicedate 2024-02-01", "set checkcode6 384756", "click submitbutton", "open rim_home_count_analysis");
        // Two different invoice types give two categories with one invoice each, and here the
        // special invoice comes first, unlike the order from the loaded data set above.
        assertEquals("[(category)[增值税专用发票, 增值税电子普通发票]]", host.current().getState("customchartap", "xAxis").toString());
        // Each amount bar is a small fraction because each invoice is well below ten thousand; for
        // example, 1130 would show as 0.11.
        assertEquals("[金额(万)=[0.11, 0.02], 份数=[1, 1] on y1]", host.current().getState("customchartap", "series").toString());
    }

    @Test
    void chartOfSmallAmountsAndCountsKeepsItsAxesScaled() {
        // Seeds one summary row for today, with count 2 and total 800, so the chart has only 0.08
        // ten-thousands and 2 invoices to scale.
        run("load {\"rim_invoice_sum\": [{\"org\": 100000, \"input_invoice_type_id\": 961639304377984000, \"sum_count\": 2, \"total_amount\": 800,"
                + " \"create_date\": \"today\"}]}", "open rim_home_count_analysis");
        // Even with values this small, both the amount axis and the count axis keep an interval of
        // 1.
        assertEquals("[万(value, interval 1), 份(value, interval 1)]", host.current().getState("customchartap", "yAxis").toString());
    }

    @Test
    void tilesOfTheConfiguredMenusOpenTheirListFormOrReport() {
        run("load examples/home-verify.json", "open rim_home_menu_tab {\"menu\": \"collect\"}");
        // The inserted tiles are read as one text so their keys and names can be matched; a menu
        // that is not in the configured list must not appear.
        String tiles = host.current().getState("flexpanelap", "inserted").toString();
        assertTrue(tiles.contains("key=iconap2, name=进项发票统计") && !tiles.contains("下载日志"), tiles);
        // Each click opens a new tab page in tabap whose page key is formPage_ plus the tile key.
        // The tile decides whether it opens a list, a form with a billType, or a report.
        run("click iconap0", "click iconap1", "click iconap2");
        assertTrue(output().contains("show form bos_list (NewTabPage in tabap) {currentPageKey=formPage_iconap0} \"发票池\" list rim_invoice"), output());
        assertTrue(output().contains("show form rim_fpzs_main (NewTabPage in tabap) {currentPageKey=formPage_iconap1, billType=fpzs}"), output());
        assertTrue(output().contains("show form rim_rpt_input (NewTabPage in tabap) {currentPageKey=formPage_iconap2}"), output());
    }

    @Test
    void menuTabWithoutOrWithAnUnknownMenuSaysSo() {
        // Both opens run in one call. The first has no menu parameter and the second names a
        // category the data set does not hold, and each one prints its own error line.
        run("load examples/home-verify.json", "open rim_home_menu_tab", "open rim_home_menu_tab {\"menu\": \"down\"}");
        assertTrue(output().contains("error: 打开菜单失败，未设置菜单选项，请联系管理员。"), output());
        assertTrue(output().contains("error: 打开菜单失败，未找到当前菜单分类：down，请联系管理员。"), output());
    }
}
