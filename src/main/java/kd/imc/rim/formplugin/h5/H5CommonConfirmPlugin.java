/*
 * Shows a mobile confirmation dialog. The message and two button labels come from custom
 * parameters, falling back to a delete-confirmation text and cancel/confirm labels. The key of the
 * tapped button is returned to the parent before the dialog closes.
 */
package kd.imc.rim.formplugin.h5;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractMobFormPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description: h5通用确认界面
 */

@SuppressWarnings("unchecked") public class H5CommonConfirmPlugin extends AbstractMobFormPlugin {
    private static final String LEFT_BUTTON = "left_button";
    private static final String RIGHT_BUTTON = "right_button";

    @Override public void afterCreateNewData(EventObject e) {
        initData();
    }

    @Override public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] {LEFT_BUTTON, RIGHT_BUTTON});
    }

    /**
     * Returns "left_button" or "right_button" as the result. The close runs after any click, so a
     * tap on another control closes the dialog without returning data.
     */
    @Override public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        if (LEFT_BUTTON.equals(control.getKey())) {
            getView().returnDataToParent(LEFT_BUTTON);
        }
        if (RIGHT_BUTTON.equals(control.getKey())) {
            getView().returnDataToParent(RIGHT_BUTTON);
        }

        this.getView().close();
    }

    private void initData() {
        Map<String, Object> parentCustomParams = this.getView().getFormShowParameter().getCustomParams();
        // The parameters must be Strings for these casts. Missing or empty values are replaced by
        // the localized defaults below.
        String msg = (String)parentCustomParams.get("msg");
        String leftButton = (String)parentCustomParams.get(LEFT_BUTTON);
        String rightButton = (String)parentCustomParams.get(RIGHT_BUTTON);

        this.getView().setVisible(Boolean.TRUE, new String[] {"flexpanelap"});
        if (StringUtils.isEmpty(msg)) {
            msg = ResManager.loadKDString("删除后数据将无法恢复，是否确认删除？", "H5CommonConfirmPlugin_0", "imc-rim-formplugin");
        }
        if (StringUtils.isEmpty(leftButton)) {
            leftButton = ResManager.loadKDString("取消", "H5CommonConfirmPlugin_1", "imc-rim-formplugin");
        }
        if (StringUtils.isEmpty(rightButton)) {
            rightButton = ResManager.loadKDString("确认", "H5CommonConfirmPlugin_2", "imc-rim-formplugin");
        }

        getModel().setValue("msg", msg);
        getModel().setValue("left", leftButton);
        getModel().setValue("right", rightButton);
    }

}
