// Stand-in for the Kingdee Cosmic platform: hears clicks on the cells of a card entry.
package kd.bos.form.control.events;

public interface CellClickListener {

    default void cellClick(CellClickEvent e) {
    }

    default void cellDoubleClick(CellClickEvent e) {
    }
}
