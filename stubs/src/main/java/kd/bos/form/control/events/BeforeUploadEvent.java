// Stand-in for the Kingdee Cosmic platform: raised before files are uploaded into a control.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class BeforeUploadEvent extends EventObject {

    private final List<Map<String, Object>> attachInfos;

    public BeforeUploadEvent(Object source, List<Map<String, Object>> attachInfos) {
        super(source);
        this.attachInfos = attachInfos;
    }

    /** The files to come: name, size, ... */
    public List<Map<String, Object>> getAttachInfos() {
        return attachInfos;
    }
}
