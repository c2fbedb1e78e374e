/*
 * A combo box whose preferred size comes from FixedPanel.getPreferredSize for its stored dimension
 * and scale factor. It resizes itself to that value on each query, and its maximum equals it.
 */
package pexit;

import java.awt.Dimension;

import javax.swing.JComboBox;

public class FixedChoice extends JComboBox
{
	Dimension dim;
	float sizeFactor;

	public FixedChoice (int width, int height)
	{
		this(width, height, 1.0f);
	}

	public FixedChoice (int width, int height, float scalefactor)
	{
		dim = new Dimension(width, height);
		sizeFactor = scalefactor;
		setSize(width >= 0 ? width : -width, height >= 0 ? height : -height);
	}

	public Dimension getPreferredSize() {
		Dimension result = FixedPanel.getPreferredSize(getParent(), dim,
				sizeFactor);
		setSize(result);
		return result;
	}

	public Dimension getMaximumSize() {
		return getPreferredSize();
	}
}
