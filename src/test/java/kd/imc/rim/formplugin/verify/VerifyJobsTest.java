/*
 * Checks the compliance-verification dashboard and the scheme configuration. The dashboard test
 * creates the view directly, calls its first plugin's hooks by hand, and then reads labels, model
 * values, and chart and entry state. The scheme tests script the configuration form through the
 * runner, add rules or list values by closing child forms with return data, and read the result
 * back from rim_verify or the output.
 */
package kd.imc.rim.formplugin.verify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.EventObject;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.rim.HostTestSupport;

class VerifyJobsTest extends HostTestSupport {

    @Test
    void dashboardBehindTheGateSumsTheStoredStatisticsOfTheChosenOrgs() {
        run("load examples/home-verify.json");
        FormShowParameter param = new FormShowParameter();
        param.setFormId("rim_verify_main");
        FormView view = FormView.create(param, null);
        IFormPlugin plugin = view.getPlugins().get(0);
        // The hooks are called in this order so that listeners are registered before the data is
        // created and bound.
        plugin.initialize();
        plugin.registerListener(new EventObject(view));
        plugin.afterCreateNewData(new EventObject(view));
        plugin.afterBindData(new EventObject(view));
        // Sums for the default org selection: three checks, two of them failed, with a failed
        // amount of 0.4.
        assertEquals("3", view.getState("verify_count", "text"));
        assertEquals("2", view.getState("verify_fail_count", "text"));
        assertEquals(0, new BigDecimal("0.4").compareTo((BigDecimal) view.getModel().getValue("verify_fail_amount")));
        String pie = view.getState("piechartap", "series").toString();
        assertTrue(pie.contains("敏感词=1") && pie.contains("发票连号=1") && !pie.contains("黑名单"), pie);
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        assertTrue(view.getState("entryentity", "cellStyle").toString().contains("=red"));
        // Choosing orgs 100000 and 100002 re-sums at once to four checks and three failures, one
        // more of each.
        view.getModel().setValue("mul_org", new Long[] {100000L, 100002L});
        assertEquals("4", view.getState("verify_count", "text"));
        assertEquals("3", view.getState("verify_fail_count", "text"));
    }

    @Test
    void schemeKeepsItsOrgScopeAndTheRulesAdded() {
        // Each close hands its JSON to the form that opened the child, adding one custom rule and
        // one file-type rule before the save.
        run("load examples/home-verify.json", "open rim_verify_config {\"configId\": 7001}",
                "item customtoolbarap add_custom", "view rim_verify_custom", "close {\"custom_name\": \"单张限额\", \"custom_level\": \"1\"}",
                "item customtoolbarap1 add_filetype_custom", "view rim_verify_filetype", "close {\"file_custom_name\": \"只收PDF\", \"file_type\": \"pdf\"}",
                "item toolbarap save");
        DynamicObject saved = QueryServiceHelper.queryOne("rim_verify", "scope,custom_config_tag,filetype_config_tag,org_entry.org",
                new QFilter("id", "=", 7001L).toArray());
        // Scheme 7001's scope of 2 and its org 100000 survive the save.
        assertEquals("2", saved.getString("scope"));
        assertEquals(100000L, saved.getLong("org_entry.org"));
        // The custom tag keeps the existing rule beside the added one.
        assertTrue(saved.getString("custom_config_tag").contains("金额上限") && saved.getString("custom_config_tag").contains("单张限额"));
        assertTrue(saved.getString("filetype_config_tag").contains("只收PDF"));
    }

    @Test
    void savedSchemeKeepsItsSensitiveWordsAndBlacklistForTheReopenAndTheWarningTask() {
        // Seeds one org, a user permission on rim_verify and an invoice from the seller that is
        // then blacklisted, and saves a scheme with that seller and one sensitive word.
        run("load {\"bos_org\": [{\"id\": 100000, \"name\": \"金蝶测试组织\"}], \"perm_user_perm\": [{\"user\": 100001, \"org\": 100000, \"app\": \"rim\","
                + " \"entity\": \"rim_verify\", \"permitem\": \"47156aff000000ac\"}], \"rim_invoice\": [{\"serial_no\": \"V-9101\", \"org\": 100000,"
                + " \"saler_name\": \"某某贸易公司\", \"total_amount\": 113, \"delete\": \"1\", \"check_status\": \"1\", \"createtime\": \"today\"}]}",
                "open rim_verify_config", "set name 集团方案", "set scope true", "click add_blacklist", "view rim_add_black_list", "close \"某某贸易公司\"",
                "click add_sense", "view rim_add_word", "close \"返利\"", "item toolbarap save");
        // The id of the one saved scheme is read back so it can be reopened, printed and used by
        // the warning task.
        run("open rim_verify_config {\"configId\": " + QueryServiceHelper.queryOne("rim_verify", "id", null).get("id") + "}", "print",
                "task kd.imc.rim.formplugin.collector.InvoiceWarningTask", "query rim_inv_warning_detail serial_no warning_type = 1");
        // Both entries are restored from the saved scheme, and V-9101 gets a type-1 warning.
        assertTrue(output().contains("sensitive_word_entry = [{id=0, seq=0, sensitive_word_value=返利}]")
                && output().contains("blacklist_entry = [{id=0, seq=0, black_list_value=某某贸易公司}]") && output().contains("{\"serial_no\":\"V-9101\"}"), output());
    }

    @Test
    void saveNeedsThePermissionAndAUniqueNameAndTheOrgListIsFiltered() {
        // Clicking org lists org 100000 alone; the save fails because the example data already
        // holds a scheme with that name.
        run("load examples/home-verify.json", "open rim_verify_config", "click org", "set name 华南方案", "set scope true", "item toolbarap save");
        assertTrue(output().contains("list bos_org [id in [100000]]"), output());
        assertTrue(output().contains("error: 方案名称不能重复"), output());
        // With the permission rows gone, even a new name fails on the permission check, which
        // leaves one scheme.
        DeleteServiceHelper.delete("perm_user_perm", new QFilter("entity", "=", "rim_verify").toArray());
        run("set name 集团方案", "item toolbarap save");
        assertTrue(output().contains("error: 您没有“合规性校验配置”的“新增”操作的功能权限"), output());
        assertEquals(1, QueryServiceHelper.query("rim_verify", "id", null).size());
    }
}
