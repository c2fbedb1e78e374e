/*
 * Before a tree path expands, finds its row and passes the event source, that row and the
 * chooser's name for it to ZoneChooser.prepareExpansion; collapses are ignored.
 */
package pexit;

import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;

class ZoneChooser$7 implements TreeWillExpandListener {
    private final ZoneChooser chooser;

    ZoneChooser$7(ZoneChooser
            chooser) {
        this.chooser = chooser;
    }

    public void treeWillExpand(final TreeExpansionEvent e) {
        // The row lookup and the preparation run under treeLock, so other code holding that lock
        // cannot change the tree between them.
        synchronized (chooser.treeLock) {
            int i = chooser.tree.getRowForPath(e.getPath());
            ZoneChooser
                    .prepareExpansion(chooser, e.getSource(), i,
                            chooser.getPathName(i));
        }
    }

    public void treeWillCollapse(TreeExpansionEvent event) {
    }
}
