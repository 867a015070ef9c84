// Stand-in for the Kingdee Cosmic platform: a tree; treeNodeClick raises the node click event.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {

    private final List<TreeNodeClickListener> listeners = new ArrayList<>();
    private final List<TreeNode> nodes = new ArrayList<>();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
        state("nodes", new ArrayList<>(nodes));
    }

    public void addNodes(List<TreeNode> list) {
        nodes.addAll(list);
        state("nodes", new ArrayList<>(nodes));
    }

    public void deleteAllNodes() {
        nodes.clear();
        state("nodes", new ArrayList<>(nodes));
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public void focusNode(TreeNode node) {
        state("focus", node.getId());
    }

    public void treeNodeClick(String parentId, String nodeId) {
        TreeNodeEvent evt = new TreeNodeEvent(this, parentId, nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(listeners)) {
            l.treeNodeClick(evt);
        }
    }
}
