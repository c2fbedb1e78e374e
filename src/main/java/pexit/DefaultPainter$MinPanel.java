package pexit;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/*
 * Toolbar panel whose minimum size lets its buttons wrap onto more
 * lines when the parent is too narrow.
 */

class DefaultPainter$MinPanel extends JPanel
{
    public DefaultPainter$MinPanel(DefaultPainter outer,
	LayoutManager manager) {
	super(manager);
	this.outer = outer;
    }
    public Dimension getMinimumSize() {
	Dimension size;
	// The buttons are laid out at their preferred sizes, so the lines are counted from those.
	size = super.getPreferredSize();
	Container container = getParent();
	if (container == null) {
	    return size;
	}
	Insets insets = container.getInsets();
	int containerWidth = container.getWidth();
	if (containerWidth > size.width) {
	    return size;
	}
	int gap = 5;
	// Widths are rounded down to whole button slots, with the first button's width plus a 5-pixel
	// gap as one slot.
	int width = getComponentCount() > 0 ? getComponent(0).getWidth() + gap :
	    1;
	containerWidth = (containerWidth - (insets.left + insets.right + gap)) /
	    width * width;
	if (containerWidth <= 0) {
	    return size;
	}
	// Lines are the panel's width divided by the usable width, rounded up; the width shrinks and
	// the height grows by that factor.
	int lines = (size.width - (insets.left + insets.right + gap) +
	    containerWidth - 1) / containerWidth;
	size.width /= lines;
	size.height *= lines;
	return size;
    }

    private final DefaultPainter outer;
}
