package pexit.board;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;

/**
 * A straight line drawn corner to corner across its component; inc chooses which diagonal.
 */
public class Line extends Shape implements Listed
{
	// This is one of the class-specific attributes. If inc == 1, draw
	// a line whose slope is positive
	public byte inc;

	public Line()
	{
		loadInit();
		// By default thickness of a line is 1
		super.thickness = 1;
	}

	public void loadInit()
	{
		super.loadInit();
		type = "line";
		types = "basic,line";
	}

	public boolean load()
	{
		return true;
	}

	public DefaultTool newPart()
	{
		return( new Line() );
	}

	/**
	 * Paint the actual shape
	 */
	public void paintShape( Graphics g, int x0, int y0 )
	{
		// Since a line has no WY, the component's location is the same as that
		// of the Part. Draw that line accordingly.
		Dimension d = component.getSize();

		// Ends are pulled in by the inset plus half the thickness so a thick stroke is not clipped
		// at the component edge. For example, inset 2 and thickness 4 give ends at 4 and width
		// minus 8.
		int t_half = super.thickness / 2;
		int inset = DefaultTool.inset;

		int inset_thickness = inset * 2 + super.thickness;

		super.shape = ( inc == 1 ) ?
			new Line2D.Float( inset + t_half + x0, inset + t_half + y0, d.width - inset_thickness + x0, d.height - inset_thickness + y0 ) :
			new Line2D.Float( d.width - inset_thickness + x0, inset + t_half + y0, inset + t_half + x0, d.height - inset_thickness + y0 );

		// Paint the outline
		super.paintShape( g, x0, y0 );
	}

	/**
	 * Adjust the slop of this line
	 */
	protected void moved( MouseEvent e )
	{
		// Adjust the slope of the line.
		Part p = board.getCurrent();
		if ( p == null )
			return;

		// Only mode 0 sets the slope. Dragging down-right or up-left gives inc 1; any mixed
		// direction gives inc 0.
		if ( super.mode == 0 )
		{
			Point end = fixOffset( e, ((Part)board).getComponent() );
			if ( ( end.x >= start.x && end.y >= start.y ) || ( end.x <= start.x && end.y <= start.y ) )
				((Line)p).inc = 1;
			else
				((Line)p).inc = 0;
		}

		super.moved( e );
	}

	/**
	 * Return a clone
	 */
	public Object clone()
	{
		Line l = new Line();
		copyTo( l );
		return( l );
	}

	/**
	 * Copies the superclass state first, then inc, which clone needs because a new Line starts
	 * with inc at its default.
	 */
	protected void copyTo( Line l )
	{
		super.copyTo( l );
		l.inc = inc;
	}

	/**
	 * Check if the given point is inside the shape specified. If
	 * the shape is not instantiated, return false. The given point is
	 * in the relative position to the shape's origin.
	 */
	protected boolean shapeContains( int x, int y )
	{
		if ( super.shape == null )
			return( false );

		Line2D l = (Line2D)super.shape;
		
		// If the distance between the mouse x,y and the line is at most
		// half the thickness, then they intersect.
		if ( l.ptLineDist( x - bounds.x, y - bounds.y ) <= ( ((double)super.thickness) / 2.0 ) )
			return( true );
		else
			return( false );
	}
}
