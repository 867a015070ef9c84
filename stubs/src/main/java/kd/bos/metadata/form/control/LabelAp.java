// Stand-in for the Kingdee Cosmic platform: a label built in code.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp {

    public void setTextAlign(String value) {
        props.put("textAlign", value);
    }

    public void setAutoTextWrap(boolean value) {
        props.put("autoTextWrap", value);
    }

    public void setLineHeight(String value) {
        props.put("lineHeight", value);
    }

    public void setLabelStyle(String value) {
        props.put("labelStyle", value);
    }

    public void setRadius(String value) {
        props.put("radius", value);
    }

    public void setCustomeStyles(String value) {
        props.put("customeStyles", value);
    }

    public void setFontSize(int value) {
        props.put("fontSize", value);
    }

    public void setForeColor(String value) {
        props.put("foreColor", value);
    }
}
