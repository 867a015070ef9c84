/*
 * Turns a caller's custom parameters into a list of action buttons on a mobile form and reports
 * which one was chosen. The caller passes "items" (item key to label) and may pass "confirm" (item
 * key to message). loadCustomControlMetas builds one full-width button per item, named "button_"
 * plus the item key. onGetControl attaches a runtime Button for those names with this plugin as
 * its click listener. click either returns the item key to the parent and closes, or first asks
 * for confirmation, in which case confirmCallBack does the return on Yes.
 */
package kd.imc.rim.formplugin.mobile.home;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ButtonAp;

public class MobileOperatePlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
    }

    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // Without an "items" map no buttons are generated and the form shows only its designed
        // controls.
        Map<String, String> map = (Map) customParams.get("items");
        if (null != map) {
            FlexPanelAp rootPanelAp = createControl(map);
            Map<String, Object> mapHead = new HashMap<>(2);
            mapHead.put("id", "flexpanelap");
            // Only the generated panel's children are used; they are added as items under the id
            // "flexpanelap", and the "flex_root" panel itself serves only as a container.
            mapHead.put("items", rootPanelAp.createControl().get("items"));
            e.getItems().add(mapHead);
        }
    }

    private FlexPanelAp createControl(Map<String, String> map) {
        FlexPanelAp rootPanelAp = new FlexPanelAp();
        rootPanelAp.setKey("flex_root");
        // Buttons follow the map's iteration order; for example the entry "del"→"Delete" becomes a
        // button keyed "button_del" labelled "Delete", with String.valueOf tolerating non-string
        // labels.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            ButtonAp button = new ButtonAp();
            button.setName(new LocaleString(String.valueOf(entry.getValue())));
            button.setKey("button_" + entry.getKey());
            button.setWidth(new LocaleString("100%"));
            Margin marginLeft = new Margin();
            marginLeft.setLeft("5px");
            marginLeft.setRight("5px");
            Style style = new Style();
            style.setMargin(marginLeft);
            button.setStyle(style);
            rootPanelAp.getItems().add(button);
        }
        return rootPanelAp;
    }

    public void onGetControl(OnGetControlArgs e) {
        String key = e.getKey();
        // Dynamic keys have no designed control, so one is built here; registering this plugin as
        // its click listener routes the button's clicks to click.
        if (key.startsWith("button_")) {
            Button button = new Button();
            button.setKey(key);
            button.setView(this.getView());
            button.addClickListener(this);
            e.setControl(button);
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (key.startsWith("button_")) {
            // Strips the seven-character prefix "button_", so "button_del" yields item "del".
            String item = key.substring(7);
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Map<String, Object> customParams = formShowParameter.getCustomParams();
            Map<String, String> confirm = (Map) customParams.get("confirm");
            // With no "confirm" map, or no message for this item, the choice is returned at once
            // without asking.
            String msg = confirm == null ? null : confirm.get(item);
            if (msg != null) {
                Map<Integer, String> btnNameMaps = new HashMap<>(2);
                btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消", "MobileOperatePlugin_0", "imc-rim-formplugin"));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "MobileOperatePlugin_1", "imc-rim-formplugin"));
                JSONObject deleteParam = new JSONObject();
                // The item key becomes the callback id, which confirmCallBack hands back to the
                // parent.
                this.getView().showConfirm(msg, "", MessageBoxOptions.YesNo, ConfirmTypes.Default,
                        new ConfirmCallBackListener(item), btnNameMaps, deleteParam.toJSONString());
            } else {
                this.getView().returnDataToParent(key.substring(7));
                this.getView().close();
            }
        }


    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // No, or closing the box, leaves the form open and returns nothing.
        if (MessageBoxResult.Yes.equals(result)) {
            this.getView().returnDataToParent(callBackId);
            this.getView().close();
        }
    }
}
