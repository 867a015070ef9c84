// Stand-in for the Kingdee Cosmic platform: a button.
package kd.bos.form.control;

public class Button extends Control {

    private final java.util.List<kd.bos.form.control.events.UploadListener> uploadListeners = new java.util.ArrayList<>();

    public void addUploadListener(kd.bos.form.control.events.UploadListener listener) {
        uploadListeners.add(listener);
    }

    /** The host's upload of files (file-service paths) through the button. */
    public void upload(Object[] urls) {
        for (kd.bos.form.control.events.UploadListener l : new java.util.ArrayList<>(uploadListeners)) {
            l.upload(new kd.bos.form.control.events.UploadEvent(this, urls));
            l.afterUpload(new kd.bos.form.control.events.UploadEvent(this, urls));
        }
    }

    public void setText(String text) {
        state("text", text);
    }
}
