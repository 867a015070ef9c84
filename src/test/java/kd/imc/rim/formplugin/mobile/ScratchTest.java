package kd.imc.rim.formplugin.mobile;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.host.Display;
import kd.bos.mvc.form.FormView;
import kd.imc.rim.HostTestSupport;

class ScratchTest extends HostTestSupport {

    private FormView gated(String formId, String json) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setCustomParams(new HashMap<>(com.alibaba.fastjson.JSON.parseObject(json)));
        FormView v = FormView.create(p, null);
        v.raiseOpenEvents();
        return v;
    }

    private void show(String title) {
        System.out.println("=== " + title);
        for (String s : Display.drain()) System.out.println("  " + s);
    }

    @Test
    void scratch() {
        run("load examples/mobile.json", "outside examples/mobile-outside.json");
        FormView home = gated("rim_mobile_index", "{\"orgId\": 100000, \"openId\": \"o-100\"}");
        show("open");
        System.out.println(home.getStates());
        String[] clicks = {"imageap_handwork", "imageap_mail", "imageap_msg", "imageap_invoicelist", "imageap_dd", "imageap_wxcard", "imageap_attach", "select_invoice", "select_attach", "push_pc"};
        for (String c : clicks) {
            try { home.click(c); } catch (RuntimeException e) { e.printStackTrace(System.out); }
            show(c);
        }
        try { home.customEvent("custom_interval", "scanQRCode", "{\"qrcode_str\": \"01,10,044031900111,12345678,200.00,20240201,10293847561029384756,A1B2\"}"); } catch (RuntimeException e) { e.printStackTrace(System.out); }
        show("scan");
        try { home.customEvent("customcontrolap_upload", "cameraUpload", "{\"flex\": \"imageap_upload\", \"fileArray\": [{\"status\": \"success\", \"url\": \"/kdtest/rim/attach/receipt.pdf\", \"name\": \"receipt.pdf\"}]}"); } catch (RuntimeException e) { e.printStackTrace(System.out); }
        show("upload");
        try { home.click("select_invoice"); home.click("push_pc"); } catch (RuntimeException e) { e.printStackTrace(System.out); }
        show("push");
    }
}
