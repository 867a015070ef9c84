// Stand-in for the Kingdee Cosmic platform: hears a tab page being chosen.
package kd.bos.form.control.events;

public interface TabSelectListener {

    void tabSelected(TabSelectEvent e);
}
