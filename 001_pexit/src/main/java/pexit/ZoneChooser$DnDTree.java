package pexit;

import java.awt.Insets;
import java.awt.Point;
import java.awt.dnd.Autoscroll;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;

import javax.swing.JToolTip;
import javax.swing.JTree;
import javax.swing.tree.TreeModel;

/**
 * JTree that can autoscroll while dragging and shows multi-line tooltips.
 */
class ZoneChooser$DnDTree extends JTree implements Autoscroll {
    private Insets autoscrollInsets;
    private final ZoneChooser chooser;

    /**
     * Create the tree with a model, optionally with drag and drop.
     */
    public ZoneChooser$DnDTree(ZoneChooser
            chooser, TreeModel model, boolean dnd) {
        super(model);
        this.chooser = chooser;
        if (dnd)
            installDnD();
    }

    /**
     * Create the tree with a root, optionally with drag and drop.
     */
    public ZoneChooser$DnDTree(ZoneChooser
            chooser, ZoneChooser$Node root, boolean dnd) {
        super(root);
        this.chooser = chooser;
        if (dnd)
            installDnD();
    }

    /**
     * Add a DragSource and Droptarget
     */
    private void installDnD() {
        DragSource ds = DragSource.getDefaultDragSource();
        DragGestureRecognizer dgr = ds.createDefaultDragGestureRecognizer(this,
                DnDConstants.ACTION_COPY_OR_MOVE, new ZoneChooser$TreeDragGestureListener());
        DropTarget dt = new DropTarget(this, new ZoneChooser$TreeDropTargetListener(chooser));
    }

    public Insets getAutoscrollInsets() {
        return autoscrollInsets;
    }

    /**
     * Uses a band 10px inside the visible top and bottom edges; a cursor above it scrolls to the
     * up row, below it to the down row.
     */
    public void autoscroll(Point cursorLocn) {
        ZoneChooser.setTopBound(chooser, Math.abs(getLocation().y)+10);
        ZoneChooser.setBottomBound(chooser, ZoneChooser.getTopBound(chooser)+
                getParent().getHeight()-20);
        if (cursorLocn.y < ZoneChooser.getTopBound(chooser)) {
            int ll = ZoneChooser.getUpRow(chooser);
            int ur = ZoneChooser.getDownRow(chooser);
            scrollRowToVisible(ll);
        } else if (cursorLocn.y > ZoneChooser.getBottomBound(chooser)) {
            int ll = ZoneChooser.getDownRow(chooser);
            int ur = ZoneChooser.getUpRow(chooser);
            scrollRowToVisible(ll);
        }
    }

    public JToolTip createToolTip() {
        JMultiLineToolTip tip = new JMultiLineToolTip();
        return tip;
    }

    static Insets setAutoscrollInsets(ZoneChooser$DnDTree tree, Insets insets) {
        tree.autoscrollInsets = insets;
        return insets;
    }
}
