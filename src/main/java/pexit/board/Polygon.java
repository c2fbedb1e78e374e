/*
 * A polygon part that is built click by click and drawn with straight or rounded corners. In mode
 * 0, each press appends a vertex, moves and releases drag the newest one, ESCAPE removes it, and
 * ENTER or a double click ends creation. paintShape rebuilds the path on every paint, scaling the
 * vertices from origbounds to the component's size. The closed and rounded settings are parameters
 * 10 and 11, and local changes to them are sent out as IntegerOperations.
 */
package pexit.board;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.QuadCurve2D;
import java.util.Vector;

import pexit.AnyAction;
import pexit.Main;
import pexit.util.Util;

public class Polygon extends Shape implements Listed {
	// These should be defined in IntegerOperation
	public static final int CLOSED=10,ROUNDED=11;
	// PUBLIC
	// # of points of the *shape*
	public int nPoints=0;
	public Point[] points;
	public Point end;
	public Rectangle origbounds;
	/**
	 * Read back with &0xff, so values from 0 to 255 survive: setRounded(200) stores -56 and
	 * getRounded returns 200, while 300 wraps to 44.
	 */
	public byte rounded;
	public boolean closed;

	/**
	 * The walk state shared by startGet and getPoint: the next vertex index, the last point
	 * returned, and the steps left with their offset on the edge being split.
	 */
	protected int iPoints;
	protected Point prev;
	protected int steps,dx,dy;

	public Polygon() {
		loadInit();
		thickness=1;
	}

	public void loadInit() {
		super.loadInit();
		// this is the name of the part
		type="polygon";
		types="basic,polygon";
	}

	public boolean load() {
		return true;
	}

	public int init(int which) {
		points=new Point[nPoints];
		return -1;
	}

	public void sending() {
		// Keeps nPoints in step with the array, which addPoint and removePoint resize.
		nPoints=(points!=null)?points.length:0;
	}

	public DefaultTool newPart() {return  new Polygon();}

	public void paintShape (Graphics gg,int x,int y) {
		sending();
		GeneralPath gp=new GeneralPath();
		shape=gp;
		((GeneralPath)shape).setWindingRule(GeneralPath.WIND_EVEN_ODD);
		if (nPoints>0) {
			Graphics2D g=(Graphics2D) gg;
			Rectangle b=component.getBounds();
			int ix=thickness/2+inset; // minimum offset of the points inside the component
			int iy=ix;
			int okbounds=(thickness+inset*2);// size the component adds around the points
			float xratio=1;// horizontal ratio of a resized shape
			float yratio=1;// vertical ratio of a resized shape
			// Scales only when origbounds exceeds the padding in both directions. E.g. thickness 2
			// and inset 3 give okbounds 8, and origbounds 100x50 in a 208x58 component gives
			// ratios 2 and 1.
			if (origbounds.width>okbounds && origbounds.height>okbounds) {
				xratio=((float)(b.width-okbounds))/origbounds.width;
				yratio=((float)(b.height-okbounds))/origbounds.height;
			}
			// the below 2 are used to shift a shape from component bounds into shape coords
			int fx=ix-origbounds.x;
			int fy=iy-origbounds.y;
			Point lastpoint=start;
			Point currentpoint;
			// -------------------------- PLAIN POLYGON
			if ((rounded&0xff)==0|| nPoints <3) {
				startGet();
				for (;;) {
					currentpoint=getPoint(0);
					if (currentpoint==null) {
						if (closed) {
							currentpoint=start;
							gp.append(new Line2D.Float((lastpoint.x+fx)*xratio+x,(lastpoint.y+fy)*yratio+y,(currentpoint.x+fx)*xratio+x,(currentpoint.y+fy)*yratio+y),true);
						}
						break;
					}
					gp.append(new Line2D.Float((lastpoint.x+fx)*xratio+x,(lastpoint.y+fy)*yratio+y,(currentpoint.x+fx)*xratio+x,(currentpoint.y+fy)*yratio+y),true);
					lastpoint=currentpoint;
				}
			}
			// ------- ROUNDED POLYGON
			else {
				startGet();
				// The rounding radius, squared so it can be compared with squared edge lengths in
				// getPoint. E.g. a 200x100 component with rounded 40 gives 30, so rotundo is 900.
				int rotundo=(b.width+b.height)*rounded/100/4;
				rotundo*=rotundo;
				// points[0] is read unsplit and dropped, so the curves begin at start and head
				// towards cpp.
				getPoint(0);
				Point cpp=getPoint(rotundo);
				currentpoint=null;
				// a closed polygon starts rounding at its last point
				if (closed) {
					lastpoint=end;
					currentpoint=cpp;
					cpp=start;
				}
				for (int ii=0;;ii++) {
					if (!closed||ii>0) {
						if (iPoints==nPoints) {
							currentpoint=start;
						}
						else {
							currentpoint=getPoint(rotundo);
						}
					}
					Point vvvp;
					// Each corner becomes a quadratic curve from the midpoint of its incoming edge
					// to the midpoint of its outgoing edge, with the corner as control point. An
					// open polygon's first curve starts and its last curve ends at the real end
					// points.
					if (closed||ii!=0) vvvp=new Point((lastpoint.x+cpp.x)/2,(lastpoint.y+cpp.y)/2);
					else vvvp=lastpoint;
					Point cltmp;
					if (closed|| iPoints!=nPoints) cltmp=new Point((currentpoint.x+cpp.x)/2,(currentpoint.y+cpp.y)/2);
					else cltmp=currentpoint;
					gp.append(new QuadCurve2D.Float((vvvp.x+fx)*xratio+x,(vvvp.y+fy)*yratio+y,(cpp.x+fx)*xratio+x,(cpp.y+fy)*yratio+y,(cltmp.x+fx)*xratio+x,(cltmp.y+fy)*yratio+y),true);
					lastpoint=cpp;
					cpp=currentpoint;
					// An open polygon stops once the last point is used; a closed one does one
					// more corner, until it wraps to start.
					if (iPoints==nPoints) if (!closed||currentpoint==start) break;
				}
				super.paintShape(g,x,y);
				return;
			}
		}
		super.paintShape(gg,x,y);
	}

	protected void startGet() {
		iPoints=0;
		prev=start;
	}
	// returns the next point, or intermediate points on long edges when rotundo is given
	protected Point getPoint(int rotundo) {
		if (iPoints>=points.length) {
			steps=0;
			return null;
		}
		// Only edges after the first are split, and steps==1 means the real vertex comes next.
		if (rotundo!=0&&iPoints!=0 && steps!=1) {
			if (steps<=0) {
				dx=points[iPoints].x-prev.x;
				dy=points[iPoints].y-prev.y;
				int dd=(dx*dx+dy*dy);
				// An edge no longer than twice the radius is not split.
				if (rotundo>=dd/4) {
					steps=0;
					return prev=points[iPoints++];
				}
				int mmm=Math.abs(dx);
				int nnn=Math.abs(dy);
				if (mmm==0||(nnn!=0&&nnn<mmm)) mmm=nnn;
				// The step is the radius as a share of the edge, but at least one pixel on the
				// smaller nonzero axis. E.g. from (0,0) to (100,0) with rotundo 900: multi 0.3,
				// step (30,0), steps 3, giving (30,0), (60,0) and then (100,0).
				double multi=Math.max(Math.sqrt(rotundo/((double)dd)),1/(double)mmm);
				dx=(int)(dx*multi);
				dy=(int)(dy*multi);
				if (dx==0) {
					steps=mmm/Math.abs(dy);
				}
				else if (dy==0) {
					steps=mmm/Math.abs(dx);
				}
				else {
					steps=Math.min(mmm/Math.abs(dy),mmm/Math.abs(dx));
				}
			}
			steps--;
			return prev=new Point(prev.x+dx,prev.y+dy);
		}
		else {
			steps=0;
			return  prev=points[iPoints++];
		}
	}

	protected void addPoint(Point p) {
		end=p;
		// A point equal to the last one is not appended, so repeated clicks at one place add no
		// vertex.
		if (points!=null&&!p.equals(points[points.length-1])) points=(Point[])Util.setLength(points,points.length+1);
		else if (points==null) points=new Point[1];
		points[points.length-1]=end;
	}

	protected void removePoint() {
		if (points==null) return;
		if (points.length==1) {
			points=null;
			end=null;
			return;
		}
		else {
			points=(Point[])Util.setLength(points,points.length-1);
			end=points[points.length-1];
		}
	}

	protected void movePoint(Point p) {
		// Acts on the board's current polygon. origbounds only grows, moving end moves the last
		// vertex in place, and the component is made origbounds padded by inset.
		Polygon tool=  ((Polygon)((DefaultTool)this).board.getCurrent());
		tool.origbounds.add(p);
		tool.end.x=p.x;
		tool.end.y=p.y;
		tool.component.setBounds(new Rectangle(tool.origbounds.x-inset,tool.origbounds.y-inset,tool.origbounds.width+inset*2,tool.origbounds.height+inset*2));
		tool.component.repaint();
	}
	protected void moved(MouseEvent e) {
		Part tool=((DefaultTool)this).board.getCurrent();
		if (tool!=null&&tool instanceof Polygon) {
			if (((DefaultTool)this).mode==0) ((Polygon)tool).movePoint(fixOffset(e,((Part)((DefaultTool)this).board).getComponent()));
			else super.moved(e);
		}
	}
	public void mousePressed(Component c, Point p, int m) {
		Part tool=((DefaultTool)this).board.getCurrent();
		// In creation mode, a current part that is not itself in mode 0 is dropped, so this press
		// starts a new polygon.
		if (((DefaultTool)this).mode==0 && tool!=null && tool.getMode()!=0) {
		((DefaultTool)this).board.setCurrent(null);
		tool=null;
		}
		if (tool==null ||((DefaultTool)this).mode!=0) {
			super.mousePressed(c,p,m);
			if (((DefaultTool)this).mode!=0) return;
			// ESCAPE removes the last point, ENTER finishes the polygon
			((DefaultTool)this).board.getKeyboardBindings().bindKey("ESCAPE" , new AnyAction("removelast") {
				public void actionPerformed(ActionEvent ac) {
					((Polygon)((DefaultTool)Polygon.this).board.getCurrent()).removePoint();
					((Polygon)((DefaultTool)Polygon.this).board.getCurrent()).getComponent().repaint();
				}
			});
			((DefaultTool)this).board.getKeyboardBindings().bindKey("ENTER" , new AnyAction("removelast") {
				public void actionPerformed(ActionEvent ac) {
					doubleClicked(null);
				}
			});
			// The part that is current after the superclass call is taken as the new polygon, with
			// empty bounds at the first click.
			tool=((DefaultTool)this).board.getCurrent();
			((Polygon)tool).origbounds=new Rectangle(p);
		}
		((Polygon)tool).addPoint(p);
	}
	public void mouseReleased(MouseEvent e) {
		// Only left-button releases move the newest point.
		if ((e.getModifiers()&e.BUTTON1_MASK)== 0) return;
		moved(e);
	}
	protected void doubleClicked(MouseEvent e) {
		// ENTER also calls this, passing null.
		super.mouseReleased(e);
		finishCreate();
	}
	protected void finishCreate() {
		((DefaultTool)this).board.getKeyboardBindings().unbindKey("ESCAPE");
		((DefaultTool)this).board.getKeyboardBindings().unbindKey("ENTER");
		// The finished part stops being current and becomes selected.
		Part tmp=((DefaultTool)this).board.getCurrent();
		((DefaultTool)this).board.setCurrent(null);
		((DefaultTool)this).board.setSelected(tmp);
	}
	public Object clone() {
		Polygon p=new Polygon();
		copyTo(p);
		return p;
	}
	/**
	 * The array is new, but its Point objects and end are shared with this polygon.
	 */
	protected void copyTo(Polygon p) {
		super.copyTo(p);
		sending();
		p.nPoints=nPoints;
		p.origbounds=new Rectangle(origbounds);
		p.end=end;
		if (points!=null) {
			p.points=new Point[points.length];
			System.arraycopy(points,0,p.points,0,points.length);
		}
	}

	public boolean isClosed() {
		return closed;
	}
	public void setClosed(boolean b) {
		closed=b;
	}
	public int getRounded() {
		return rounded&0xff;
	}
	public void setRounded(int rd) {
		rounded=(byte)rd;
	}
	public void setParameters(int origin) {
		super.setParameters(origin);
		setParameter(CLOSED,new Boolean(isClosed()),origin);
		setParameter(ROUNDED,new Integer(getRounded()),origin);
	}
	public Vector getParameters() {
		// Grows the shared list so that indices 10 and 11 exist before they are set; slot 8 of
		// each entry gets its editing button.
		if (DefaultPart.parameters.size()<12) DefaultPart.parameters.setSize(12);
		super.getParameters();
		DefaultPart.parameters.setElementAt(Main.db.encodeParameter("BoardPart",new Byte((byte)CLOSED),null,"Closed",  null,null),CLOSED);
		setParamValue(CLOSED,new Boolean(isClosed()));
		((Object[])DefaultPart.parameters.elementAt(CLOSED))[8]=new BooleanButton(this,CLOSED);
		DefaultPart.parameters.setElementAt(Main.db.encodeParameter("BoardPart",new Byte((byte)ROUNDED),null,"Rounded",  null,null),ROUNDED);
		setParamValue(ROUNDED,new Integer(getRounded()));
		((Object[])DefaultPart.parameters.elementAt(ROUNDED))[8]=new IntegerButton(this,ROUNDED,100);
		return DefaultPart.parameters;
	}
	public Object getParameter(Object p) {
		switch (pexit.Util.intValue(p)) {
			case CLOSED:
				return new Boolean(closed);
			case ROUNDED:
				return new Integer(rounded&0xff);
			default:
				return super.getParameter(p);
		}
	}
	public String setOtherParameter(int p,Object v,int origin) {
		switch (p) {
			case CLOSED:
			boolean newc=pexit.Util.booleanValue(v);
			// Unless the change came from a peer, the new and old values are sent before the field
			// changes, so a peer's update is not sent back. closed is sent as 1 or 0.
			if (origin!=Part.FROMPEER) board.sendOperation(new IntegerOperation((String)board.getZone()[3], 2,id,CLOSED, newc? 1:0    ,closed ? 1: 0  ),true);
			closed=newc;
			component.repaint();
			break;
			case ROUNDED:
			int ii=pexit.Util.intValue(v);
			// E.g. changing rounded from 20 to 50 sends 50 and 20.
			if (origin!=Part.FROMPEER) board.sendOperation(new IntegerOperation((String)board.getZone()[3], 2,id,ROUNDED, ii,rounded&0xff),true);
			rounded=(byte)ii;
			component.repaint();
			break;
			default:
			return super.setOtherParameter(p,v,origin);
		}
		return null;
	}
}
