// Stand-in for the Kingdee Cosmic platform: an icon built in code.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class IconAp extends ControlAp {

    public void setImageKey(String value) {
        props.put("imageKey", value);
    }

    public void setRadius(String value) {
        props.put("radius", value);
    }

    public void setImageZoom(boolean value) {
        props.put("imageZoom", value);
    }
}
