/*
 * Form plugin that shows the "toolbarap" toolbar on a new record only when the "save_new_notify"
 * setting of "rim_config" is enabled.
 */
package kd.imc.rim.formplugin.expense;

import java.util.EventObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.utils.ImcConfigUtil;

public class ImageNotifyLogFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        String saveNewNotify = ImcConfigUtil.getValue("rim_config", "save_new_notify");
        // Only the value "1" shows the toolbar; any other value hides it.
        if (StringUtils.equals("1", saveNewNotify)) {
            getView().setVisible(Boolean.TRUE, "toolbarap");
        } else {
            getView().setVisible(Boolean.FALSE, "toolbarap");
        }

    }
}
