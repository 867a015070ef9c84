// Stand-in for the Kingdee Cosmic platform: hears the binding of entry rows.
package kd.bos.form.control.events;

public interface EntryGridBindDataListener {

    default void entryGridBindData(EntryGridBindDataEvent e) {
    }
}
