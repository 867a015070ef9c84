// Stand-in for the Kingdee Cosmic platform: a drop-down item of a toolbar item.
package kd.bos.metadata.entity.commonfield;

public class DropdownItem {

    private final String key;
    private final String name;

    public DropdownItem(String key, String name, String imageKey, String operationKey, String style) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public void setIsSwitch(boolean isSwitch) {
    }
}
