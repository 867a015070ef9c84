/*
 * Modal mobile form offering save, delete and cancel buttons; the opener's custom params decide
 * which buttons stay visible and supply the record id and a tips noun. Delete asks for
 * confirmation, and only a Yes answer returns the map {result: Yes} to the parent and closes the
 * form. Cancel, and any key without its own case, just close the form. Save has an empty branch
 * and does nothing.
 */
package kd.imc.rim.formplugin.query;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.collections4.MapUtils;

public class BillOperationMobilePlugin extends AbstractFormPlugin implements ClickListener {

    private static Log LOGGER = LogFactory.getLog(BillOperationMobilePlugin.class);

    /**
     * Button keys checked against the operation param; a key not listed there has its toolbar
     * hidden in afterCreateNewData.
     */
    private final String[]  buttons = {"save", "delete", "cancel"};

    @Override
    public void registerListener(EventObject event) {
        addClickListeners(buttons);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object>  customParams = getView().getFormShowParameter().getCustomParams();
        List<String>  operations = (List<String>)customParams.get("operation");

        // save maps to mtoolbarap1 and delete to mtoolbarap2; cancel has no branch, so it is never
        // hidden here.
        Arrays.stream(buttons).filter(c -> !operations.contains(c)).forEach(button -> {
                if (StringUtils.equals("save", button)) {
                    getView().setVisible(Boolean.FALSE, new String[]{"mtoolbarap1"});
                }

                if (StringUtils.equals("delete", button)) {
                    getView().setVisible(Boolean.FALSE, new String[]{"mtoolbarap2"});
                }
        });
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        Map<String, Object>  customParams = getView().getFormShowParameter().getCustomParams();
        switch (key) {
            case "save":
                break;
            case "delete":
                // Without an id there is nothing to delete, so a tip asking the user to pick a
                // record is shown instead, with tips filling %s and 2000 passed as its duration.
                Long id = (Long)customParams.get("id");

                String tips = MapUtils.getString(customParams, "tips");

                if (id == null) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("请先选择%s", "BillOperationMobilePlugin_0", "imc-rim-formplugin", new Object[0]), new Object[]{tips}), Integer.valueOf(2000));
                    return;
                }

                // Custom captions for the confirm box: No reads as "let me think again", Yes as
                // "delete".
                Map<Integer, String> btnNameMaps = new HashMap<>(2);
                btnNameMaps.put(Integer.valueOf(MessageBoxResult.No.getValue()), ResManager.loadKDString("我再想想", "BillOperationMobilePlugin_1", "imc-rim-formplugin", new Object[0]));
                btnNameMaps.put(Integer.valueOf(MessageBoxResult.Yes.getValue()), ResManager.loadKDString("删除", "BillOperationMobilePlugin_2", "imc-rim-formplugin", new Object[0]));
                // The answer reaches confirmCallBack, which does not check the listener id
                // bar_save.
                getView().showConfirm(String.format(ResManager.loadKDString("确定从已选%s中删除吗？", "BillOperationMobilePlugin_3", "imc-rim-formplugin", new Object[0]), new Object[] {tips}), "", MessageBoxOptions.YesNo, ConfirmTypes.Delete, new ConfirmCallBackListener("bar_save"), btnNameMaps);
                break;
            default:
                getView().close();
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        Map<String, Object>  customParams = getView().getFormShowParameter().getCustomParams();
        // Any other answer keeps the form open. The parent receives only result, not the id, so it
        // must work out from its own state which record was meant.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            Long id = (Long)customParams.get("id");

            Map<String, Object>  data = new HashMap<>(1);
            data.put("result", "Yes");
            getView().returnDataToParent(data);
            getView().close();
        }
    }
}
