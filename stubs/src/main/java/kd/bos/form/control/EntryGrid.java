// Stand-in for the Kingdee Cosmic platform: the grid of an entry.
package kd.bos.form.control;

public class EntryGrid extends AbstractGrid {
}
