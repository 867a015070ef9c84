// Stand-in for the Kingdee Cosmic platform: hears tab selection.
package kd.bos.form.control.events;

public interface TabSelectListener {

    void tabSelected(TabSelectEvent e);
}
