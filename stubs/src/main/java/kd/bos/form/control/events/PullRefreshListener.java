// Stand-in for the Kingdee Cosmic platform: hears the pull refresh of a card entry (the platform's spelling).
package kd.bos.form.control.events;

public interface PullRefreshListener {

    default void pullRefesh(PullRefreshEvent e) {
    }
}
