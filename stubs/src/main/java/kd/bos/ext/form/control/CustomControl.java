// Stand-in for the Kingdee Cosmic platform: a custom (front-end) control; the data sent to it is
// recorded as its state "data".
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class CustomControl extends Control {

    public void setData(Object data) {
        state("data", data);
        // the client connects the control to the websocket its data names
        if (data instanceof java.util.Map && ((java.util.Map<?, ?>) data).get("socketId") != null) {
            kd.bos.msgjet.MsgSendFactory.connect(String.valueOf(((java.util.Map<?, ?>) data).get("socketId")), view.getPageId(), key);
        }
    }
}
