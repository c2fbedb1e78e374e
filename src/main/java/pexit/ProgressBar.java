/*
 * ProgressBar draws a transfer's progress inside a progress-list cell as a bordered bar with a
 * centered label, either a rounded percentage or "at/max". The owning Progress pushes offsets
 * through setProgress and switches discrete or reverse mode. paint delegates the fill to
 * paintRegular or paintDiscrete, both of which read the shared max and at fields, then draws the
 * label over the rectangle they return.
 */
package pexit;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;

import pexit.util.Drawing;

public class ProgressBar extends Drawing {
    protected long max;
    protected long at;

    protected Color border;
    protected Color bg;
    protected Color crossbar;
	protected boolean discrete;
	protected boolean reverse;

    public ProgressBar(long max) {
    	super(1);
        if (Main.onOS("mac")) {
            border = SystemColor.inactiveCaptionBorder;
            bg = SystemColor.inactiveCaption;
            crossbar = SystemColor.inactiveCaptionText;
        } else {
            border = SystemColor.activeCaptionBorder;
            bg = SystemColor.activeCaptionText;
            crossbar = SystemColor.activeCaption;
        }
        this.max = max;
    }

    public void setMax(long max) {
        this.max = max;
    }
    public void setProgress(long at) {
    	// In forward mode a value not above the current one is ignored, so the bar never moves
    	// back; in reverse mode every value is taken because it counts down.
    	if (!reverse && at <= this.at) return;
    	this.at = at;
        repaint();
    }

	public void paint(Graphics g) {
		if (max <= 0) return;
        Rectangle bounds = getBounds();
		Point where = new Point(bounds.x+bounds.width/2, bounds.y+bounds.height-4);
        if (discrete && max > 0) 
			bounds = paintDiscrete(g, bounds);
        else bounds = paintRegular(g, bounds);
        g.setColor(Color.black);
        g.setXORMode(Color.white);
        // The percentage is rounded to nearest: at 2 of max 3 gives (200+1)/3 = 67%.
        String text = discrete ? ""+at+"/"+max : ""+((at*100+max/2)/max)+"%";
        try {
            FontMetrics met = g.getFontMetrics(g.getFont());
            where.x -= met.stringWidth(text)/2;
			where.y = (bounds.y-1 + (bounds.height+2+met.getAscent()-met.getDescent())/2);
        } catch (Exception e) {
        }
        g.drawString(text, where.x, where.y);
        g.setPaintMode();
	}

	protected Rectangle paintRegular(Graphics g, Rectangle bounds) {
        g.setColor(border);
        // The bar is kept 4 pixels narrower than the cell, and the fill is inset by 1 pixel inside
        // the border.
        bounds.width = bounds.width-4;
        g.drawRect(bounds.x, bounds.y, bounds.width-1, bounds.height-1);
        bounds.x++;
        bounds.y++;
        bounds.width -= 2;
        bounds.height -= 2;

        // first draw the cross bar
        int fullWidth = bounds.width;
        // The multiplication is done in long before dividing, e.g. width 90, at 50, max 200 gives
        // 22; the clamp below covers at above max.
        bounds.width = (int)(bounds.width * at / max);
        if (bounds.width > fullWidth) bounds.width = fullWidth;
        g.setColor(crossbar);
        g.fillRect(reverse ? bounds.x+fullWidth-bounds.width : bounds.x, bounds.y, bounds.width, bounds.height);
        
        // as for the clear bar, fill it up the negative of the cross bar in the remaining space
        if (!reverse) bounds.x += bounds.width;
        bounds.width = fullWidth - bounds.width;
        g.setColor(bg);
        g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
        return bounds;
	}
	
	protected Rectangle paintDiscrete(Graphics g, Rectangle bounds) {
        // now try and set discrete drawing. This requires calculating the best length of the dash and the
        // best length of the space between.
        int best = -1, bestErr = Integer.MAX_VALUE;
        // This picks the dash length from 10 down to 2 that leaves the least slack. With width 98
        // and max 10, dash 5 leaves 3 and dash 2 leaves 0, so 2 wins. Because the test is <=, ties
        // go to the shorter dash. If no length fits, a regular bar is drawn.
        for (int aDashLength=10; aDashLength>=2; aDashLength--) {
            int aSpaceWidth = (bounds.width+2)/(int)max-aDashLength;
            if (aSpaceWidth < aDashLength) continue;
            int err = bounds.width-((aSpaceWidth+aDashLength) * (int)max-aDashLength);
            if (err <= bestErr) { 
                bestErr = err;
                best = aDashLength;
            }
        }
        if (best < 0) return paintRegular(g, bounds);

        int dashLength = best;
        int spaceWidth = (bounds.width+2)/(int)max-best;
        g.setColor(crossbar);
        // In reverse mode the last at sections are filled, so the bar empties from the left as at
        // counts down.
        int from = reverse ? (int)max-(int)at : 0;
        int to = reverse ? (int)max : (int)at;
        for (int j=from; j<to; j++)
                g.fillRect(bounds.x+bestErr+j*(dashLength+spaceWidth), bounds.y, spaceWidth, bounds.height);
		
		return bounds;
	}
	
    public Object clone() {
        return new ProgressBar(max);
    }

	public String toString() {
		return "";
	};

    public Dimension getPreferredSize() {
        // nothing is shown while the size is unknown
        Dimension dim = new Dimension(100, 24);
        if (max <= 0) dim.height = dim.width = 0;
        return dim;
    }

	public void setDiscreteMode(boolean enabled) {
		discrete = enabled;
	}

	public void setReverseMode(boolean enabled) {
		// Entering reverse mode starts the bar full, leaving it empty otherwise.
		at = enabled ? max : 0;
		reverse = enabled;
	}
	
	public boolean isDiscreteMode() {
		return discrete;
	}

	public boolean isReverseMode() {
		return reverse;
	}
	
}
