// Stand-in for the Kingdee Cosmic platform: a button.
package kd.bos.form.control;

public class Button extends Control {

    private final java.util.List<kd.bos.form.control.events.UploadListener> uploadListeners = new java.util.ArrayList<>();

    public void addUploadListener(kd.bos.form.control.events.UploadListener listener) {
        uploadListeners.add(listener);
    }

    public void setText(String text) {
        state("text", text);
    }
}
