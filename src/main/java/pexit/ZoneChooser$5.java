/*
 * Box whose preferred and maximum sizes both report its minimum size, so layouts never stretch it,
 * and whose zero vertical alignment lines it up by its top edge.
 */
package pexit;

import java.awt.Dimension;

import javax.swing.Box;

class ZoneChooser$5 extends Box {
    private final ZoneChooser chooser;

    ZoneChooser$5(ZoneChooser
            chooser, int axis) {
        super(axis);
        this.chooser = chooser;
    }

    public float getAlignmentY() {
        return 0;
    }

    public Dimension getMaximumSize() {
        return super.getMinimumSize();
    }

    public Dimension getPreferredSize() {
        return super.getMinimumSize();
    }

    public Dimension getMinimumSize() {
        return super.getMinimumSize();
    }
}
