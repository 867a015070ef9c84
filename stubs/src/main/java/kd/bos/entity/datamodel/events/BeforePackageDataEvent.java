// Stand-in for the Kingdee Cosmic platform: the rows of a list page are about to be shown (source: the list model).
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class BeforePackageDataEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public BeforePackageDataEvent(Object source) {
        super(source);
    }
}
