// Stand-in for the Kingdee Cosmic platform: hears hyperlink clicks of a grid.
package kd.bos.form.events;

public interface HyperLinkClickListener {

    default void hyperLinkClick(HyperLinkClickEvent evt) {
    }
}
