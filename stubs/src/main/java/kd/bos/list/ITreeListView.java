// Stand-in for the platform: the view of a tree list.
package kd.bos.list;

public interface ITreeListView extends IListView {
    ITreeModel getTreeModel();
}
