// Stand-in for the Kingdee Cosmic platform: the margins of a control's style.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class Margin {

    private final Map<String, String> sides = new LinkedHashMap<>();

    public void setLeft(String value) {
        sides.put("left", value);
    }

    public void setRight(String value) {
        sides.put("right", value);
    }

    public void setBottom(String value) {
        sides.put("bottom", value);
    }

    public void setTop(String value) {
        sides.put("top", value);
    }

    @Override
    public String toString() {
        return sides.toString();
    }
}
