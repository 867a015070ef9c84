package kd.imc.rim.formplugin.fpzs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.imc.rim.HostTestSupport;

/**
 * Invoice assistant jobs FPZ-1..26 and COL-6: the licence-gated assistant is built behind the gate and its
 * events raised here; the QR-code, scan-gun and invoice edit pages run through the host.
 */
class FpzsJobsTest extends HostTestSupport {

    private static final String DATA = "load examples/fpzs.json";
    private static final String PARAMS = "{\"billType\": \"er_dailyreimbursebill\", \"billId\": \"B1\", \"orgId\": 100000}";

    /** The assistant built behind the gate with its open events raised. */
    private static FormView assistant(String params) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("rim_fpzs_main");
        p.setCustomParams(new HashMap<>(JSON.parseObject(params)));
        FormView view = FormView.create(p, null);
        view.raiseOpenEvents();
        return view;
    }

    @Test
    void opensWithTheTabsOfTheCollectionScheme() {
        run(DATA);
        FormView view = assistant(PARAMS);
        System.out.println(String.join("\n", view.getShown()) + view.getStates());
        assertEquals(7, view.getModel().getEntryRowCount("operate_entry"));
    }

    private static void closed(FormView view, String actionId, Object data) {
        ((kd.bos.form.plugin.AbstractFormPlugin) view.getPlugins().get(0)).closedCallBack(new kd.bos.form.events.ClosedCallBackEvent(view, actionId, data));
    }

    @Test
    void scratch() {
        run(DATA);
        FormShowParameter p = new FormShowParameter();
        p.setFormId("rim_inv_collect_edit");
        p.setCustomParams(new HashMap<>(JSON.parseObject("{\"serialNo\": \"S-3001\", \"editAllow\": true}")));
        FormView view = FormView.create(p, null);
        view.raiseOpenEvents();
    }
}
