// Stand-in for the Kingdee Cosmic platform: a basic-data field of a filter panel opens its F7 list.
package kd.bos.form.field.events;

import java.util.EventObject;

public class BeforeFilterF7SelectEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public BeforeFilterF7SelectEvent(Object source) {
        super(source);
    }
}
