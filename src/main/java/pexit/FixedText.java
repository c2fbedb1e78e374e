/*
 * A text field sized like FixedPanel: a nonnegative width or height is used as given, a negative
 * one becomes that scale of the parent's inner size. The initial size uses absolute values.
 */
package pexit;

import java.awt.Dimension;

import javax.swing.JTextField;

public class FixedText extends JTextField {

    Dimension dim;
    float scale;

    public FixedText(int width, int height) {
	this (width,height,1.0f);
    }
    public FixedText(int width, int height, float scale) {
	dim = new Dimension(width, height);
	this.scale=scale;
	setSize(width>=0?width:-width,height>=0?height:-height);
    }
    public Dimension getPreferredSize() {
	return FixedPanel.getPreferredSize(getParent(),dim,scale);
    }
    public Dimension getMaximumSize() {
	return getPreferredSize();
    }
}
