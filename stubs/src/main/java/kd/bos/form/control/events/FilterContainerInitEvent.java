// Stand-in for the Kingdee Cosmic platform: a filter container is being built.
package kd.bos.form.control.events;

import java.util.EventObject;

public class FilterContainerInitEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public FilterContainerInitEvent(Object source) {
        super(source);
    }
}
