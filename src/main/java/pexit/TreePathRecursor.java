package pexit;

import java.util.Enumeration;

import javax.swing.tree.TreeNode;

// Walks the tree depth-first and finds the node at the given position.

class TreePathRecursor {

    /**
     * Search state: count numbers the nodes visited so far.
     */
    int targetIndex;
    int count;
    TreeNode target;
    private final ThreadedList list;

    public TreePathRecursor(ThreadedList list, int targetIndex) {
        this.list = list;
        target = null;
        this.targetIndex = targetIndex;
        get((TreeNode) list.tree.getModel().getRoot());
    }

    // returns true once the target node has been found
    private boolean get(TreeNode node) {
        if (node.getChildCount() < 0) {
            return false;
        }
        Enumeration children = node.children();
        while (children.hasMoreElements()) {
            TreeNode child = (TreeNode) children.nextElement();
            // Nodes are counted in depth-first preorder with the root left out, so index 0 is the
            // root's first child. Each node is counted before its subtree.
            if (count++ == targetIndex) {
                target = child;
                return true;
            } else if (get(child)) {
                return true;
            }
        }
        return false;
    }
}
