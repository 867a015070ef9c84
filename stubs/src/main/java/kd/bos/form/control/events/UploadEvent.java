// Stand-in for the Kingdee Cosmic platform: files uploaded into (or removed from) a control.
package kd.bos.form.control.events;

import java.util.EventObject;

public class UploadEvent extends EventObject {

    private static final long serialVersionUID = 1L;
    private final Object[] urls;
    private String callbackKey;

    public UploadEvent(Object source, Object[] urls, String callbackKey) {
        this(source, urls);
        this.callbackKey = callbackKey;
    }

    public String getCallbackKey() {
        return callbackKey;
    }

    public UploadEvent(Object source, Object[] urls) {
        super(source);
        this.urls = urls;
    }

    public Object[] getUrls() {
        return urls;
    }
}
