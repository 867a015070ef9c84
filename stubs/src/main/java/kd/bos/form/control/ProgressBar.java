// Stand-in for the Kingdee Cosmic platform: a progress bar; each tick raises onProgress.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {

    private final List<ProgresssListener> listeners = new ArrayList<>();

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        state("started", true);
    }

    public void stop() {
        state("started", false);
    }

    /** The host's tick of the bar. */
    public void tick() {
        ProgressEvent e = new ProgressEvent(this);
        for (ProgresssListener l : new ArrayList<>(listeners)) {
            l.onProgress(e);
        }
        state("progress", e.getProgress());
        state("text", e.getText());
    }
}
