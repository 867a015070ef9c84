// Stand-in for the Kingdee Cosmic platform: the metadata of a toolbar item built in code.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.DropdownItem;

public class BarItemAp {

    private String key;
    private LocaleString name;
    private String operationKey;
    private boolean uploadable;
    private final List<DropdownItem> dropdownItems = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    /**
     * The style argument is dropped, so it never shows up in the map createControl builds, unlike
     * the platform's BarItemAp, which keeps the operation style as part of the item's metadata.
     */
    public void setOperationStyle(int style) {
    }

    public void setUploadable(boolean uploadable) {
        this.uploadable = uploadable;
    }

    public List<DropdownItem> getDropdownItems() {
        return dropdownItems;
    }

    /** The item as the client receives it: key, name, operation, upload flag and its drop-down items' keys. */
    public Map<String, Object> createControl() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("key", key);
        map.put("name", name == null ? null : name.toString());
        if (operationKey != null) {
            map.put("operationKey", operationKey);
        }
        if (uploadable) {
            map.put("upload", true);
        }
        if (!dropdownItems.isEmpty()) {
            List<String> items = new ArrayList<>();
            for (DropdownItem item : dropdownItems) {
                items.add(item.getKey());
            }
            map.put("items", items);
        }
        return map;
    }
}
