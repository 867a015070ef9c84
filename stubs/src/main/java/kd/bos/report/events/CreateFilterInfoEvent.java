// Stand-in for the Kingdee Cosmic platform: a report's filter info is being created.
package kd.bos.report.events;

import java.util.EventObject;

public class CreateFilterInfoEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public CreateFilterInfoEvent(Object source) {
        super(source);
    }
}
