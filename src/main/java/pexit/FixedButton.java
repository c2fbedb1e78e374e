/*
 * A button whose size stays fixed: its preferred size comes from FixedPanel.getPreferredSize,
 * using the stored dimension, the scale factor and the parent, and its maximum equals that size. A
 * percentage below 100 narrows the preferred width only while the button's tab is minimal, but it
 * always narrows the minimum width.
 */
package pexit;

import java.awt.Dimension;

import javax.swing.JButton;

public class FixedButton extends JButton implements FixedComponent
{
	Dimension dim;
	float sizeFactor;
	int percentage = 100;

	public FixedButton (Action action)
	{
		super(action);
		sizeFactor = 1;
	}

	public FixedButton (int width, int height)
	{
		this(width, height, 1.0f);
	}

	public FixedButton (Action action, int width, int height, int percent)
	{
		this(action);
		this.dim = new Dimension(width, height);
		percentage = percent;
		// dim keeps the signed values, while the initial size uses their absolute values.
		setSize(width >= 0 ? width : -width, height >= 0 ? height : -height);
	}

	public FixedButton (int width, int height, float scalefactor)
	{
		dim = new Dimension(width, height);
		sizeFactor = scalefactor;
		setSize(width >= 0 ? width : -width, height >= 0 ? height : -height);
	}

	public Dimension getPreferredSize ()
	{
		int adjust = 100;
		if (percentage < 100)
		{
			Tabable tabable = Main.ui.getTab(this);
			if (tabable != null && tabable.getMinimal())
				adjust = percentage;
		}
		return scaledSize(adjust);
	}

	private Dimension scaledSize (int adjust)
	{
		Dimension result = FixedPanel.getPreferredSize(getParent(), dim, sizeFactor);
		// Only the width is scaled, in integers: 120 at 75 percent gives 90.
		result.width = result.width*adjust/100;
		return result;
	}

	public Dimension getMaximumSize() {
		return getPreferredSize();
	}

	public Dimension getMinimumSize()
	{
		return scaledSize(percentage);
	}

	public int getPercentage ()
	{
		return percentage;
	}
	public void setPercentage (int percentage)
	{
		this.percentage = percentage;
	}

	// FixedComponent implementation

	public void setFixedSize(Dimension size) {
		dim = size;
		setSize(size);
	}

	public Dimension getFixedSize() {
		return dim;
	}
}
