// Stand-in for the Kingdee Cosmic platform: a count-down; the host ends it (onCountDownEnd).
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.ext.form.control.events.CountDownEvent;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.control.Control;

public class CountDown extends Control {

    private final List<CountDownListener> listeners = new ArrayList<>();

    public void addCountDownListener(CountDownListener listener) {
        listeners.add(listener);
    }

    public void setDuration(int seconds) {
        state("duration", seconds);
    }

    public void start() {
        state("started", true);
    }

    /** The host's end of the count-down. */
    public void end() {
        state("started", false);
        CountDownEvent e = new CountDownEvent(this);
        for (CountDownListener l : new ArrayList<>(listeners)) {
            l.onCountDownEnd(e);
        }
    }
}
