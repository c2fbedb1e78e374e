/*
 * Draws a filled, curved wedge from the centre of one rectangle to the centre of another.
 * initPoints must run before painting, because it builds the path, places the component over it
 * and stores a clip area that leaves out both rectangles. paintShape then draws the return curve's
 * outline and fills the whole path, antialiased, in the colour given to setColor.
 */
package pexit.board;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

/*
 * <tt>Pointer</tt> is a <tt>Part</tt> drawn
 * as a curved pointer between two rectangles.
 *
 * @see		Part
 *
 */
public class Pointer extends Shape {
	final protected static int NW_CORNER=0;
	final protected static int NE_CORNER=1;
	final protected static int SW_CORNER=2;
	final protected static int SE_CORNER=3;
	// darkest tipper
	transient protected java.awt.Shape darktipper;
	/**
	 * The pointer's own box, in component coordinates, minus both end rectangles; each initPoints
	 * call rebuilds it.
	 */
	transient protected Area cliparea;
	/**
	 * An RGB value, passed to new Color(int) on each paint.
	 */
	int color;


	public Pointer() {
		loadInit();
		thickness=1;
	}

	public void loadInit() {
		super.loadInit();
		// this is the name of the part
		type="pointer";
		types="";
	}

	public boolean load() {
		return true;
	}
	public DefaultTool newPart() {return  new Line();}

	public void paintShape (Graphics gg,int ox,int oy) {
		Graphics2D g=(Graphics2D)gg;
		// The clip excludes both end rectangles, so the pointer is never drawn over them; it narrows
		// the clip it is given (the part of the board shown), so nothing is drawn outside the board.
		g.clip(cliparea);
		float f=1f;
		g.setStroke(new BasicStroke(f));
		g.setColor(new Color(color));
		RenderingHints rh=new RenderingHints(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
		RenderingHints oldrh=g.getRenderingHints();
		g.setRenderingHints(rh);
		g.draw(darktipper);
		g.fill(shape);
		g.setRenderingHints(oldrh);
	}

	public void initPoints(Rectangle dbounds, Rectangle sbounds) {
		Point from=new Point(dbounds.x+dbounds.width/2,dbounds.y+dbounds.height/2);
		Point to=new Point(sbounds.x+sbounds.width/2,sbounds.y+sbounds.height/2);
		// The box spanned by the two centres; both points are then made relative to it. E.g.
		// centres (10,10) and (110,60) give rb (10,10,100,50), from (0,0) and to (100,50).
		Rectangle rb=new Rectangle(Math.min(to.x,from.x),Math.min(to.y,from.y),Math.abs(to.x-from.x),Math.abs(to.y-from.y));
		from.x-=rb.x;
		from.y-=rb.y;
		to.x-=rb.x;
		to.y-=rb.y;
		Point2D.Double p1=null,p2=null;
		// The four tests together cover every sign of the offsets, so p1 and p2 are always set. In
		// the example the second branch gives p1 (75,25) and p2 (50,12.5).
		if (from.x>=to.x && from.y<=to.y) {
			p1=new Point2D.Double(rb.width*0.25,rb.height*0.5);
			p2=new Point2D.Double(rb.width*0.5,rb.height*0.25);
		}
		else if (from.x<=to.x && from.y<=to.y) {
			p1=new Point2D.Double(rb.width*0.75,rb.height*0.5);
			p2=new Point2D.Double(rb.width*0.5,rb.height*0.25);
		}
		else if (from.x>=to.x && from.y>=to.y) {
			p1=new Point2D.Double(rb.width*0.25,rb.height*0.5);
			p2=new Point2D.Double(rb.width*0.5,rb.height*0.75);
		}
		else if (from.x<=to.x && from.y>=to.y) {
			p1=new Point2D.Double(rb.width*0.75,rb.height*0.5);
			p2=new Point2D.Double(rb.width*0.5,rb.height*0.75);
		}
		double r=1;
		if (rb.width!=0) r=((float)rb.height)/rb.width;
		double xx=0,yy=0;
		// The return curve is shifted across the pointer's long direction. A tall box (ratio at
		// least 1, or zero width) shifts in x and a wide one in y, so the example gets yy=1.
		if (r>=1) xx=1;
		else yy=1;
		GeneralPath path=new GeneralPath();
		path.setWindingRule(GeneralPath.WIND_EVEN_ODD);
		path.append(new CubicCurve2D.Double(to.x           ,to.y           ,p1.x                 ,p1.y                 ,p2.x               ,p2.y               ,from.x           ,from.y       ),true);
		// The curve runs back from the tail to a point 4 pixels beside the tip, so the fill is a
		// wedge 4 wide at to that narrows towards from. In the example it ends at (100,54).
		CubicCurve2D.Double r2 =    new CubicCurve2D.Double(from.x         ,from.y         ,p2.x+xx*2            ,p2.y+xx*2            ,p1.x+xx*3          ,p1.y+yy*3          ,to.x+xx*4        ,to.y+yy*4    );
		path.append(r2,true);
		darktipper=r2;
		path.append(new Line2D.Double(to.x+xx*4         ,to.y+yy*4         ,to.x                 ,to.y      ),true);
		shape=path;
		Rectangle ssb=shape.getBounds();
		component.setBounds(rb.x,rb.y,ssb.width,ssb.height);
		cliparea=new Area(new Rectangle(0,0,ssb.width,ssb.height));
		cliparea.subtract(new Area(toLocal(dbounds)));
		cliparea.subtract(new Area(toLocal(sbounds)));
	}
	// moves the given rectangle into the component's coordinates
	Rectangle toLocal(Rectangle r) {
		// Shifts r itself and returns it, so the rectangles passed to initPoints are changed as
		// well.
		Rectangle bounds=component.getBounds();
		r.x-=bounds.x;
		r.y-=bounds.y;
		return r;
	}
	public void setSelected(boolean tf) {
	}
	public boolean isClosed() {
		return true;
	}
	public void setColor(int color) {
		this.color=color;
		if (component!=null) component.repaint();
	}
}
