// Stand-in for the Kingdee Cosmic platform: hears the end of a count-down.
package kd.bos.ext.form.control.events;

public interface CountDownListener {

    default void onCountDownEnd(CountDownEvent evt) {
    }
}
