/*
 * Flow-layout row panel whose minimum size is the absolute value of each stored dimension and
 * whose preferred size, from FixedPanel's helper, is also applied as its current size.
 */
package pexit;

import java.awt.Dimension;
import java.awt.FlowLayout;

public class RowPanel extends FixedPanel
{
	public RowPanel(int percent,int align)
	{ this(percent,1,align); }
	public RowPanel(int percent,float amount,int align)
	{
		super(-100,percent,amount);
		setLayout(new FlowLayout(align));
	}

	public Dimension getMinimumSize()
	{
		return new Dimension(((dim.width >= 0)? dim.width: - dim.width),
				((dim.height >= 0)? dim.height: - dim.height));
	}
	public Dimension getPreferredSize()
	{
		Dimension pref = FixedPanel.getPreferredSize(getParent(),dim,scale);
		setSize(pref);
		return pref;
	}
}
