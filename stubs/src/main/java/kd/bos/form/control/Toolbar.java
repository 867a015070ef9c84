// Stand-in for the Kingdee Cosmic platform: a toolbar; its items are clicked by key.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class Toolbar extends Control {

    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    /** The host's upload through a toolbar item: its listeners hear beforeUpload (file names), then afterUpload with the item as callback key. */
    public void upload(String itemKey, Object[] urls) {
        List<java.util.Map<String, Object>> infos = new ArrayList<>(urls.length);
        for (Object url : urls) {
            infos.add(java.util.Collections.singletonMap("name", (Object) url.toString().substring(url.toString().lastIndexOf('/') + 1)));
        }
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            l.beforeUpload(new kd.bos.form.control.events.BeforeUploadEvent(this, infos));
        }
        UploadEvent e = new UploadEvent(this, urls, itemKey);
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            l.afterUpload(e);
        }
    }

    /** Items built in code (their keys and drop-down items), recorded as the toolbar's state. */
    public void addControls(List<java.util.Map<String, Object>> items) {
        state("items", items);
    }

    public void setBadgeInfo(String itemKey, kd.bos.entity.BadgeInfo badgeInfo) {
        state("badge " + itemKey, String.valueOf(badgeInfo));
    }

    public void addItemClickListener(ItemClickListener listener) {
        if (!itemClickListeners.contains(listener)) {
            itemClickListeners.add(listener);
        }
    }

    /** The host's item click: beforeItemClick, then itemClick unless cancelled; false when cancelled. */
    public boolean itemClick(String itemKey, String operationKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, operationKey);
        for (ItemClickListener l : new ArrayList<>(itemClickListeners)) {
            l.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return false;
        }
        ItemClickEvent evt = new ItemClickEvent(this, itemKey, operationKey);
        for (ItemClickListener l : new ArrayList<>(itemClickListeners)) {
            l.itemClick(evt);
        }
        return true;
    }
}
