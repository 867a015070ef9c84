// Stand-in for the Kingdee Cosmic platform: the metadata of a control built in code; createControl()
// gives the control's description (key, name, what was set) that a container inserts.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class ControlAp {

    protected final Map<String, Object> props = new LinkedHashMap<>();

    public ControlAp() {
        props.put("type", getClass().getSimpleName().replace("Ap", ""));
    }

    public void setKey(String key) {
        props.put("key", key);
    }

    public String getKey() {
        return (String) props.get("key");
    }

    public void setName(LocaleString name) {
        props.put("name", name == null ? null : name.getLocaleValue());
    }

    public void setWidth(LocaleString width) {
        props.put("width", width.getLocaleValue());
    }

    public void setHeight(LocaleString height) {
        props.put("height", height.getLocaleValue());
    }

    public void setStyle(Style style) {
        props.put("style", style);
    }

    public Map<String, Object> createControl() {
        return new LinkedHashMap<>(props);
    }
}
