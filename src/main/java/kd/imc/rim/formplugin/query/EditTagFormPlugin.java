/*
 * Tag-editing dialog: when the toolbar's bar_save item is clicked, it passes the tag field's text,
 * which may be null, straight back to the parent as return data and closes.
 */
package kd.imc.rim.formplugin.query;

import java.util.EventObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class EditTagFormPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if (StringUtils.equals(key, "bar_save")) {
            String tag = (String)this.getModel().getValue("tag");
            this.getView().returnDataToParent(tag);
            this.getView().close();
        }
    }
}
