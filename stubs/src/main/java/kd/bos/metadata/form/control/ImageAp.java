// Stand-in for the Kingdee Cosmic platform: an image control built in code.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class ImageAp extends ControlAp {

    public void setImageKey(String value) {
        props.put("imageKey", value);
    }

    public void setImageZoom(boolean value) {
        props.put("imageZoom", value);
    }

    public void setClickable(boolean value) {
        props.put("clickable", value);
    }
}
