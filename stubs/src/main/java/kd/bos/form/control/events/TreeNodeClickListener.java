// Stand-in for the Kingdee Cosmic platform: hears node clicks of a tree.
package kd.bos.form.control.events;

public interface TreeNodeClickListener {

    default void treeNodeClick(TreeNodeEvent evt) {
    }
}
