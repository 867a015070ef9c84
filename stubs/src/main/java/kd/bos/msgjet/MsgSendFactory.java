// Stand-in for the Kingdee Cosmic platform: the websocket push. A page's custom control that the
// client connected (its data names a "socketId") hears what is sent to that id as its custom
// event "pushData"; every message sent is recorded.
package kd.bos.msgjet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.host.Display;
import kd.bos.mvc.form.FormView;

public class MsgSendFactory {

    private static final Map<String, String[]> SOCKETS = new ConcurrentHashMap<>();
    private static final List<String> SENT = new ArrayList<>();
    private static final MsgSendFactory SENDER = new MsgSendFactory();

    public static MsgSendFactory getSender() {
        return SENDER;
    }

    /** The client of a page connects a control to a socket id. */
    public static void connect(String socketId, String pageId, String controlKey) {
        SOCKETS.put(socketId, new String[] {pageId, controlKey});
    }

    public static List<String> getSent() {
        return SENT;
    }

    public void send(String socketId, String message) {
        SENT.add(socketId + ": " + message);
        Display.add("[websocket " + socketId + "] " + message);
        String[] target = SOCKETS.get(socketId);
        FormView view = target == null ? null : FormView.find(target[0]);
        if (view != null && !view.isClosed()) {
            view.customEvent(target[1], "pushData", message);
        }
    }
}
