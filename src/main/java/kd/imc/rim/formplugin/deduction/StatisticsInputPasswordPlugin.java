/*
 * A dialog that collects a confirmation password and returns it to the parent form.
 * registerListener registers btnok and btncancel, and click handles both. OK checks confirm_secret
 * against the dkType custom parameter, returns the value to the parent and closes the dialog.
 * Cancel closes without returning data.
 */
package kd.imc.rim.formplugin.deduction;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * <p>录入确认密码</p>
 *
 */
public class StatisticsInputPasswordPlugin extends AbstractFormPlugin {
    public StatisticsInputPasswordPlugin() {
    }

    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{"btnok", "btncancel"});
    }

    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        if ("btnok".equals(control.getKey())) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            String dkType = (String)customParams.get("dkType");
            Object confirmSecret = this.getModel().getValue("confirm_secret");
            // A blank password is rejected only when dkType is not one of the types that skip the
            // check.
            if (StringUtils.isBlank(confirmSecret) && !this.isNotCheckConfirmSecret(dkType)) {
                this.getView().showErrorNotification(ResManager.loadKDString("确认密码不能为空", "StatisticsInputPasswordPlugin_0", "imc-rim-formplugin", new Object[0]));
                return;
            }

            // For the types that skip the check, a blank entry is replaced with a fixed literal,
            // so the parent always receives a non-blank value.
            if (StringUtils.isBlank(confirmSecret) && this.isNotCheckConfirmSecret(dkType)) {
                confirmSecret = "111111";
            }

            this.getView().returnDataToParent(confirmSecret);
            this.getView().close();
        }

        if ("btncancel".equals(control.getKey())) {
            this.getView().close();
        }

    }

    /**
     * Returns true only for dkType "4", "5" or "6". A null or any other value gives false, so the
     * password is then required.
     */
    private boolean isNotCheckConfirmSecret(String dkType) {
        return "4".equals(dkType) || "6".equals(dkType) || "5".equals(dkType);
    }
}
