// Stand-in for the Kingdee Cosmic platform: a flex panel built in code, holding its items.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.form.ControlAp;

public class FlexPanelAp extends ControlAp {

    private final List<ControlAp> items = new ArrayList<>();

    public List<ControlAp> getItems() {
        return items;
    }

    public void setDirection(String value) {
        props.put("direction", value);
    }

    public void setAlignItems(String value) {
        props.put("alignItems", value);
    }

    public void setJustifyContent(String value) {
        props.put("justifyContent", value);
    }

    public void setGrow(int value) {
        props.put("grow", value);
    }

    public void setShrink(int value) {
        props.put("shrink", value);
    }

    public void setOverflow(String value) {
        props.put("overflow", value);
    }

    public void setClickable(boolean value) {
        props.put("clickable", value);
    }

    public void setAlignSelf(String value) {
        props.put("alignSelf", value);
    }

    public void setWrap(boolean value) {
        props.put("wrap", value);
    }

    public void setAlignContent(String value) {
        props.put("alignContent", value);
    }

    public void setCollapsible(boolean value) {
        props.put("collapsible", value);
    }

    public void setDefaultcollapse(boolean value) {
        props.put("defaultcollapse", value);
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        List<Map<String, Object>> list = new ArrayList<>();
        for (ControlAp item : items) {
            list.add(item.createControl());
        }
        map.put("items", list);
        return map;
    }
}
