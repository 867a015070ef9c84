// Stand-in for the Kingdee Cosmic platform: the user pulled a card entry down to refresh it.
package kd.bos.form.control.events;

import java.util.EventObject;

public class PullRefreshEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public PullRefreshEvent(Object source) {
        super(source);
    }
}
