/*
 * Drives the rim configuration forms, the combo-selection popup, the version form, an expense
 * audit and servlet actions through HostTestSupport's command runner, then checks the printed
 * output, the current view's model and the stored parameter rows. Each test starts with run(...)
 * commands that load data and open forms, and host.current() is the most recently opened view, so
 * assertions read whatever form the last command displayed. The private config helper reads a
 * stored value straight from invsm_param_configuration by key, so tests can compare what a form
 * shows with what was persisted.
 */
package kd.imc.rim.formplugin.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.HostTestSupport;

class ConfigJobsTest extends HostTestSupport {

    @Test
    void treeNodeClickOpensTheGroupEditFormInTheFlex() {
        // Clicking the rim_deduction tree node should embed that group's edit form in the
        // data_flex container, passing the group as the config_type custom parameter.
        run("open rim_config", "tree typetree rim_deduction");
        assertTrue(output().contains("show form rim_deduction_edit (InContainer in data_flex) {config_type=rim_deduction}"), output());
        run("view rim_deduction_edit");
        assertEquals("rim_deduction", host.current().getFormShowParameter().getCustomParam("config_type"));
    }

    @Test
    void secretsAreMaskedOnShowAndSavedInClear() {
        run("load examples/config.json", "open rim_config", "tree typetree rim_ek", "view rim_ek_edit");
        // The expected values show the masking rule: the first two and last two characters are
        // kept with six asterisks between them, whatever the secret's length.
        assertEquals("S3******-9", host.current().getModel().getValue("customappsecret"));
        // Saving must store the typed secret unmasked, while the field shown after save is masked
        // again by the same rule.
        run("item toolbarap edit", "set customappsecret NewSecret-2026", "set financialappkey abc", "item toolbarap save");
        assertEquals("Ne******26", host.current().getModel().getValue("customappsecret"));
        assertEquals("NewSecret-2026", config("rim_ek_customappsecret"));
        assertEquals("abc", config("rim_ek_financialappkey"));
        // After save the save button is expected to be hidden again.
        assertEquals(Boolean.FALSE, host.current().getState("save", "visible"));
    }

    @Test
    void aClearedValueIsNotLoadedAgain() {
        // Seeds one stored value, then clears that field in the edit form and saves, so the
        // cleared value must not come back from storage.
        run("load {\"invsm_param_configuration\": [{\"config_type\": \"rim_config\", \"config_key\": \"rim_config_show_uncheck\", \"config_value\": \"1\"}]}",
            "open rim_config", "tree typetree rim_config", "view rim_config_edit", "item toolbarap edit", "set show_uncheck null", "item toolbarap save");
        assertEquals(null, host.current().getModel().getValue("show_uncheck"));
        // The whole queryOne result is compared with null, so this passes only when no matching
        // row comes back, not when a row holds an empty value.
        assertEquals(null, QueryServiceHelper.queryOne("invsm_param_configuration", "config_value", new QFilter("config_key", "=", "rim_config_show_uncheck").toArray()));
    }

    /**
     * Reads config_value for the exact key; call it only for keys the test has stored, since
     * getString is called on the row without a null check.
     */
    private static String config(String key) {
        DynamicObject row = QueryServiceHelper.queryOne("invsm_param_configuration", "config_value",
                new QFilter("config_key", "=", key).toArray());
        return row.getString("config_value");
    }

    @Test
    void popupReturnsTheChosenValuesOrAsksForOne() {
        // items is a JSON object, itself encoded as a string, that maps value codes to labels;
        // values names the codes to preselect.
        run("open rim_pop_combo {\"items\": \"{\\\"1\\\":\\\"专票\\\",\\\"10\\\":\\\"电子发票\\\"}\", \"values\": \"10\"}");
        FormView popup = host.current();
        // Pressing OK with nothing selected must show a tip and keep the popup open; selecting
        // rows 0 and 1 then returns both codes in item order and closes it.
        run("select entryentity", "click btnok");
        assertTrue(output().contains("tip: 请至少选择一条数据。"), output());
        run("select entryentity 0 1", "click btnok");
        assertEquals(Arrays.asList("1", "10"), popup.getReturnData());
        assertTrue(popup.isClosed());
    }

    @Test
    void popupPreselectsOnlyTheGivenValues() {
        run("open rim_pop_combo {\"items\": \"{\\\"1\\\":\\\"专票\\\",\\\"10\\\":\\\"电子发票\\\"}\", \"values\": \"10\"}");
        FormView popup = host.current();
        run("click btnok");
        // With the selection left untouched, OK returns only the preselected code, not every item.
        assertEquals(Arrays.asList("10"), popup.getReturnData());
    }

    @Test
    void versionFormShowsTheShippedVersion() {
        run("open rim_version");
        // The value is read through toString and trimmed, so surrounding spaces in the shown text
        // don't fail the check.
        assertEquals("V5.0.8", host.current().getModel().getValue("textfield").toString().trim());
    }

    @Test
    void auditIsRefusedWhileInvoicesAreUnsigned() {
        // Bill 5001 from the example data is refused with a single error giving the unsigned
        // invoice count; bill 5002 passes audit and its billstatus becomes C.
        run("load examples/config.json", "operate rim_expense_manage audit 5001");
        OperationResult refused = (OperationResult) host.lastResult();
        assertEquals("1个发票未签收", refused.getAllErrorInfo().get(0).getMessage());
        run("operate rim_expense_manage audit 5002");
        assertTrue(((OperationResult) host.lastResult()).isSuccess());
        assertEquals("C", QueryServiceHelper.queryOne("rim_expense_manage", "billstatus", new QFilter("id", "=", 5002L).toArray()).getString("billstatus"));
    }

    @Test
    void servletActionsAnswerTheirJsonAndOnlyDelAllowsGuests() {
        // Each action command calls the named ExpenseAction action; a trailing guest runs it
        // without a signed-in user, which del accepts while save answers with a 401.
        run("action kd.imc.rim.actions.ExpenseAction invoicequery");
        assertEquals("{\"errcode\":\"0000\",\"description\":\"查询发票成功\"}", host.lastResult());
        run("action kd.imc.rim.actions.ExpenseAction del guest");
        assertTrue(host.lastResult().toString().contains("删除单据成功"));
        run("action kd.imc.rim.actions.ExpenseAction save guest");
        assertTrue(host.lastResult().toString().contains("401"));
    }
}
