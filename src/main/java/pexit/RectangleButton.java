/*
 * Button sized from its action's "SIze" value when that is present, with percentage 60 and no
 * filled content area.
 */
package pexit;

import java.awt.Dimension;
import java.awt.image.ImageObserver;

public class RectangleButton extends FixedButton
implements ImageObserver
{
	public RectangleButton(Action action)
	{
		super(action);
		dim = (Dimension) getAction().getValue("SIze");
		if(dim != null) setPreferredSize(dim);
		setPercentage(60);
		setContentAreaFilled(false);
	}
}

// End RectangleButton.java
