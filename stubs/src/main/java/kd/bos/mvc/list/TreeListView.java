// Stand-in for the platform: the view of a tree list. The plug-ins build the tree (initializeTree), give a node's
// children (refreshNode) and the filter of the list for the selected node (buildTreeListFilter).
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ITreeListView;
import kd.bos.list.ITreeModel;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;

public class TreeListView extends ListView implements ITreeListView {

    private final ITreeModel treeModel = new ITreeModel() {
        private TreeNode root;
        private Object currentNodeId;

        @Override
        public TreeNode getRoot() {
            return root;
        }

        @Override
        public void setRoot(TreeNode root) {
            this.root = root;
        }

        @Override
        public Object getCurrentNodeId() {
            return currentNodeId;
        }

        @Override
        public void setCurrentNodeId(Object nodeId) {
            this.currentNodeId = nodeId;
        }
    };

    public TreeListView(FormShowParameter showParameter, String entity, String listFields, MainEntityType dataType,
            Consumer<String> out) {
        super(showParameter, entity, listFields, dataType, out);
    }

    @Override
    public ITreeModel getTreeModel() {
        return treeModel;
    }

    @Override
    protected void afterCreateData() {
        for (StandardTreeListPlugin p : treePlugins()) {
            p.initializeTree(new EventObject(this));
        }
        TreeNode root = treeModel.getRoot();
        if (root != null) {
            print("tree root " + TreeView.describe(root)
                    + (root.getChildren() == null ? "" : " with " + TreeView.names(root.getChildren())));
        }
        if (treeModel.getCurrentNodeId() != null) {
            buildFilter(treeModel.getCurrentNodeId());
        }
        refresh();
    }

    /** The user clicks a node: its children, then the list filtered for it. */
    public void clickNode(String nodeId) {
        expandNode(nodeId);
        treeModel.setCurrentNodeId(nodeId);
        buildFilter(nodeId);
        refresh();
    }

    /** The user expands a node: the plug-ins give its children. */
    public void expandNode(String nodeId) {
        RefreshNodeEvent e = new RefreshNodeEvent(this, nodeId);
        for (StandardTreeListPlugin p : treePlugins()) {
            p.refreshNode(e);
        }
        List<TreeNode> children = e.getChildNodes();
        print("tree node " + nodeId + " children: " + (children == null ? "" : TreeView.names(children)));
    }

    private void buildFilter(Object nodeId) {
        BuildTreeListFilterEvent e = new BuildTreeListFilterEvent(this, nodeId);
        for (StandardTreeListPlugin p : treePlugins()) {
            p.buildTreeListFilter(e);
        }
        setExtraFilters(e.getQFilters());
    }

    private List<StandardTreeListPlugin> treePlugins() {
        List<StandardTreeListPlugin> result = new ArrayList<>();
        for (IFormPlugin p : getPlugins()) {
            if (p instanceof StandardTreeListPlugin) {
                result.add((StandardTreeListPlugin) p);
            }
        }
        return result;
    }
}
