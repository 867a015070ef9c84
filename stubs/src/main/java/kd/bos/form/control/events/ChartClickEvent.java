// Stand-in for the Kingdee Cosmic platform: a click on a chart's item, by the item's name.
package kd.bos.form.control.events;

import java.util.EventObject;

public class ChartClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;
    private final String name;

    public ChartClickEvent(Object source, String name) {
        super(source);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
