// Stand-in for the Kingdee Cosmic platform: a font icon built in code.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class VectorAp extends ControlAp {

    public void setfontClass(String value) {
        props.put("fontClass", value);
    }
}
