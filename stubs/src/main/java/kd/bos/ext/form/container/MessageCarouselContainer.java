// Stand-in for the Kingdee Cosmic platform: a carousel of images; clicking an item raises
// itemClick with the params rowKey and fieldId.
package kd.bos.ext.form.container;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class MessageCarouselContainer extends Container {

    private final List<ItemClickListener> listeners = new ArrayList<>();

    public void addItemClickListener(ItemClickListener listener) {
        listeners.add(listener);
    }

    public void setData(List<Map<String, Object>> data) {
        state("data", new ArrayList<>(data));
    }

    /** The host's click on an item. */
    public void itemClick(int rowKey, String fieldId) {
        Map<String, Object> params = new HashMap<>(2);
        params.put("rowKey", rowKey);
        params.put("fieldId", fieldId);
        ItemClickEvent e = new ItemClickEvent(this, key, null, params);
        for (ItemClickListener l : new ArrayList<>(listeners)) {
            l.itemClick(e);
        }
    }
}
