// Stand-in for the platform: listens to a tree asking for the children of an expanded node.
package kd.bos.form.control.events;

public interface TreeNodeQueryListener {
    default void queryTreeNodeChildren(TreeNodeEvent evt) {
    }
}
