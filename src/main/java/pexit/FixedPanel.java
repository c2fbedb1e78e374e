package pexit;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JPanel;

// A JPanel with a fixed size.  A negative width or height means that
// dimension is taken as a fraction (scale) of the parent's inner size
// each time the preferred size is asked for.
//
public class FixedPanel
  extends JPanel
  implements FixedComponent {

    Dimension dim;
    float scale;

    public FixedPanel(int width, int height) {
	this (width,height,1.0f);
    }
    public FixedPanel(int width, int height, float scale) {
	dim = new Dimension(width, height);
	this.scale=scale;
	// The component's own size starts at the absolute values, so a scaled dimension still has a
	// usable size before it has a parent.
	setSize(width>=0?width:-width,height>=0?height:-height);
    }
    public Dimension getPreferredSize() {
	Dimension d = getPreferredSize(getParent(),dim,scale);
	// The result is also applied as the current size, so layout managers that read getSize() see
	// the scaled value.
	setSize(d);
	return d;
    }
    public Dimension getMaximumSize() {
	return getPreferredSize();
    }
    public Dimension getMinimumSize() {
	return getPreferredSize();
    }
    /**
     * Non-negative dimensions are returned as a copy. For a negative dimension, the parent's size
     * minus its insets is multiplied by scale. For example, a 400 wide parent with 10+10 insets
     * and scale 0.5 gives 190. A null dim scales both dimensions, and the parent must then be
     * non-null.
     */
    public static Dimension getPreferredSize(
				Container parent, Dimension dim, float scale) {
	if (dim != null && dim.width>=0 && dim.height>=0) {
	    return new Dimension(dim.width,dim.height);
	} else {
	    Insets in;
	    Dimension d = parent.getSize();
	    in=parent.getInsets();
	    d.width = dim == null || dim.width<0?
			(int)((d.width-(in.left+in.right))*scale) : dim.width;
	    d.height = dim == null || dim.height<0?
			(int)((d.height-(in.top+in.bottom))*scale) : dim.height;
	    return d;
	}
    }
    // FixedComponent interface:
    public void setFixedSize(Dimension d) {
	dim = d;
	setSize(d);
    }
    public Dimension getFixedSize() {
	return dim;
    }
}
