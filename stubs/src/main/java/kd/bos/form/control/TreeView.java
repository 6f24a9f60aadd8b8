// Stand-in for the platform: a tree control. It keeps the nodes sent to the client, the focused node and the
// expanded ones; a click the server asks for (treeNodeClick) reaches the listeners after the current request, as
// the client's answer would.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

public class TreeView extends Control {

    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();
    private final Map<String, TreeNode> nodes = new LinkedHashMap<>();
    private final Set<String> expanded = new LinkedHashSet<>();
    private final TreeState treeState = new TreeState();
    private String focused;

    /** The client state of a tree: its selected nodes. */
    public class TreeState {
        public List<Map<String, Object>> getSelectedNodes() {
            List<Map<String, Object>> result = new ArrayList<>();
            TreeNode node = focused == null ? null : nodes.get(focused);
            if (node != null) {
                Map<String, Object> map = new LinkedHashMap<>();
                map.put("id", node.getId());
                map.put("text", node.getText());
                map.put("parentid", node.getParentid());
                result.add(map);
            }
            return result;
        }
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        add(clickListeners, listener);
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        add(queryListeners, listener);
    }

    public TreeState getTreeState() {
        return treeState;
    }

    public void addNode(TreeNode node) {
        keep(node);
        print("add node " + describe(node) + children(node));
    }

    public void addNodes(List<TreeNode> list) {
        for (TreeNode node : list) {
            keep(node);
        }
        print("add nodes " + names(list));
    }

    public void updateNode(TreeNode node) {
        keep(node);
        print("update node " + describe(node) + children(node));
    }

    public void deleteAllNodes() {
        nodes.clear();
        focused = null;
        print("delete all nodes");
    }

    public void focusNode(TreeNode node) {
        focused = node.getId();
        print("focus node " + describe(node));
    }

    public void expand(String nodeId) {
        expanded.add(nodeId);
        print("expand " + nodeId);
    }

    /** Asks the client to click the node; the click comes back after this request. */
    public void treeNodeClick(String parentId, String nodeId) {
        print("click node " + nodeId);
        view.post(() -> fireNodeClick(parentId, nodeId));
    }

    /** As the user's click on a node: it gets the focus and the listeners are told. */
    public void fireNodeClick(String parentId, String nodeId) {
        focused = nodeId;
        for (TreeNodeClickListener l : new ArrayList<>(clickListeners)) {
            l.treeNodeClick(new TreeNodeEvent(this, parentId, nodeId));
        }
    }

    /** As the user's expanding of a node: the listeners are asked for its children. */
    public void fireQueryChildren(String parentId, String nodeId) {
        expanded.add(nodeId);
        for (TreeNodeQueryListener l : new ArrayList<>(queryListeners)) {
            l.queryTreeNodeChildren(new TreeNodeEvent(this, parentId, nodeId));
        }
    }

    /** The parent of a node the client holds, or null. */
    public String getParentId(String nodeId) {
        TreeNode node = nodes.get(nodeId);
        return node == null ? null : node.getParentid();
    }

    private void keep(TreeNode node) {
        nodes.put(node.getId(), node);
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                keep(child);
            }
        }
    }

    public static String describe(TreeNode node) {
        return node.getId() + "(" + node.getText() + ")";
    }

    public static String names(List<TreeNode> list) {
        List<String> names = new ArrayList<>();
        for (TreeNode node : list) {
            names.add(describe(node));
        }
        return String.join(", ", names);
    }

    private static String children(TreeNode node) {
        List<TreeNode> list = node.getChildren();
        return list == null || list.isEmpty() ? "" : " with " + names(list);
    }

    @Override
    public String getState() {
        return nodes.size() + " nodes, focused " + focused + ", expanded " + expanded;
    }
}
