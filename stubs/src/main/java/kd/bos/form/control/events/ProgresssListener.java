// Stand-in for the Kingdee Cosmic platform: hears the ticks of a progress bar (the platform's spelling).
package kd.bos.form.control.events;

public interface ProgresssListener {

    default void onProgress(ProgressEvent e) {
    }
}
