package pexit.util;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.Vector;

import javax.swing.JPanel;

/**
* A panel limited to one of a set of drawings.
*/

public class Drawing extends JPanel {
  public final static int NONE= -1;
  public final static int TRIANGLE= 30;
  public final static int CHECKBOX= 50;
  public final static int PLUSMINUSBOX= 60;
  public final static int POLYGON= 90;

  public final static int SHIFTDRAWING=0x0;
  public final static int SHIFTTEXT=0x100;
  public final static int SHIFTNEITHER=0x200;

  public int draw;
  public Polygon polygon;
  public boolean skipback;

  /**
  * Small utility to allow for small drawings.
  */
  public Drawing (int mydraw)
  {
    draw= mydraw;
  }

  /**
  * One drawing code, with various points to draw, as a polygon.
  * The numbers are Number objects or numeric strings.
  *
  * @param	drw	Type of fill or drawing system;
  *		POLYGON.
  * @param	x	Polygon points X coordinates.
  * @param	y	Polygon points Y coordinates.
  * @see	#setDrawing
  */
  public Drawing (int drw, Vector x, Vector y)
  {
    setDrawing (drw, x, y);
  }

  /**
  * Draw a new shape.
  *
  * @param	drw	Type of fill or drawing system;
  *		POLYGON.
  * @param	xy	Polygon points as alternating X and Y coordinates.
  */
  public Drawing (int drw, Vector xy)
  {
    setDrawing (drw, xy);
  }

  /**
  * Draw a new shape.
  *
  * @param	drw	Type of fill or drawing system:
  *			NONE, TRIANGLE, CHECKBOX,
  *			PLUSMINUSBOX, POLYGON.
  * @see	#getDrawing
  */
  public void setDrawing (int drw)
  {
    draw= drw;
  }

  /**
  * Get the drawing code field.
  *
  * <P>This value is one of NONE, POLYGON
  * etc.
  *
  * @return		The drawing code field.
  * @see	#setDrawing
  */
  public int getDrawing ()
  {
    return draw;
  }

  /**
  * Draw a new shape.
  *
  * <P>Warning! This replaces the current polygon!
  *
  * @param	drw	Type of fill or drawing system;
  *		POLYGON.
  * @param	x	Polygon points X coordinates.
  * @param	y	Polygon points Y coordinates.
  */
  public void setDrawing (int drw, Vector x, Vector y)
  {
    // Bit 0 of the code picks outline or fill, so any odd code gives 91 (filled polygon) and any
    // even code gives 90 (outline); the other bits of drw are dropped, shift bits included.
    draw= 90+(drw&1);
    int len= x.size();
    // Only as many points as the shorter vector holds are kept, so an unmatched trailing X or Y is
    // ignored.
    if ( len > y.size() ) len= y.size();
    int myx[]= new int[len];
    int myy[]= new int[len];
    for ( int i=0; i< len; i++ )
    { myx[i]= toInt(x.elementAt(i));
      myy[i]= toInt(y.elementAt(i));
    }
    polygon= new Polygon (myx, myy, len);
  }

  /**
  * Draw a new shape.
  *
  * <P>Warning! This replaces the current polygon!
  *
  * @param	drw	Type of fill or drawing system;
  *		POLYGON.
  * @param	xy	Polygon points as alternating X and Y coordinates.
  */
  public void setDrawing (int drw, Vector xy)
  {
    draw= 90+(drw&1);
    // An odd element count drops the last lone coordinate; 7 elements make 3 points.
    int len= xy.size()/2;
    int myx[]= new int[len];
    int myy[]= new int[len];
    for ( int i=0; i< len; i++ )
    { myx[i]= toInt(xy.elementAt(i*2));
      myy[i]= toInt(xy.elementAt(i*2+1));
    }
    polygon= new Polygon (myx, myy, len);
  }

  /**
  * Fetch the shift bits of the drawing code:
  * SHIFTDRAWING, SHIFTTEXT or SHIFTNEITHER.
  *
  * @return	The shift bits.
  */
  public int getShift ()
  {
    // Masks bits 8 and 9, so the result is 0, 0x100, 0x200 or 0x300 whatever the shape bits hold.
    return (draw&0x300);
  }

  /**
  * Paint the drawing.
  *
  * @param	g		The graphics context.
  */
  public void paint (Graphics g)
  {
    paint (g, draw, getBounds(), getBackground(), polygon);
  }

/**
* Paint according to the shape code.
*
* @param	g		The graphics context.
* @param	drw		Drawing details:
*			0	Line empty rectangle.
* @param	dim		Bounds of the paint area.
* @param	background	The background to erase with.
* @param	polygon		The polygon for the POLYGON codes, drawn empty or solid.
*/
  public static void paint (Graphics g, int drw, Rectangle dim, Color background, Polygon polygon)
  {
    if ( background == null ) background= Color.lightGray;
    // The caller's color is saved so the cases that switch to the background color can restore it
    // for later lines.
    Color color= g.getColor();
    if ( color == null ) g.setColor (color= Color.black);
    int boxwidth=0;
    // Only the low eight bits choose the shape, so shift bits set above them do not change what is
    // painted; codes with no case paint nothing.
    switch (drw&0xff)
    {
      case 0:
        // Outlines use width-1 and height-1 because AWT draws the outline one pixel past its right
        // and bottom edge, while fills cover exactly width by height.
        g.drawRect (dim.x, dim.y, dim.width-1, dim.height-1);
	break;
      case 1:
        g.fillRect (dim.x, dim.y, dim.width, dim.height);
	break;
      case 2:
        g.setColor (background);
	g.draw3DRect (dim.x, dim.y, dim.width-1, dim.height-1, true);
	break;
      case 3:
        g.setColor (background);
	g.fill3DRect (dim.x, dim.y, dim.width, dim.height, true);
	break;
      case 4:
        g.setColor (background);
	g.draw3DRect (dim.x, dim.y, dim.width-1, dim.height-1, false);
	break;
      case 5:
        g.setColor (background);
	g.fill3DRect (dim.x, dim.y, dim.width, dim.height, false);
	break;
      case 6:
        g.drawRoundRect (dim.x, dim.y, dim.width-1, dim.height-1, 20, 20);
        break;
      case 7:
        g.fillRoundRect (dim.x, dim.y, dim.width, dim.height, 20, 20);
        break;
      case 8:
        g.drawOval (dim.x, dim.y, dim.width-1, dim.height-1);
        break;
      case 9:
        g.fillOval (dim.x, dim.y, dim.width, dim.height);
        break;
      // Falls through into case 10 on purpose: the interior is erased first, then the frame of 10
      // is drawn over it.
      case 11: // filled variant of 10
        g.setColor (background);
	g.fillRect (dim.x+1, dim.y+1, dim.width-3, dim.height-3);
      case 10:
        g.setColor (color);
	g.drawLine (dim.x, dim.y+dim.height-1, dim.x+dim.width-1, dim.y+dim.height-1);
	g.drawLine (dim.x+dim.width-1, dim.y, dim.x+dim.width-1, dim.y+dim.height-1);
        g.setColor (background);
	g.draw3DRect (dim.x, dim.y, dim.width-2, dim.height-2, true);
	break;
      case 13: // filled variant of 12
        g.setColor (background);
	g.fillRect (dim.x+2, dim.y+2, dim.width-4, dim.height-4);
      case 12:
        g.setColor (color);
	g.drawRect (dim.x, dim.y, dim.width-1, dim.height-1);
        g.setColor (background.darker());
	g.drawRect (dim.x+1, dim.y+1, dim.width-3, dim.height-3);
	break;
      case 15: // filled variant of 14
        g.setColor (background);
	g.fillRect (dim.x+2, dim.y+2, dim.width-4, dim.height-4);
      case 14:
        g.setColor (color);
	g.drawRect (dim.x, dim.y, dim.width-1, dim.height-1);
        g.setColor (background.darker());
	g.draw3DRect (dim.x+1, dim.y+1, dim.width-3, dim.height-3, true);
	break;
      case 17: // filled variant of 16
        g.setColor (background);
	g.fillRect (dim.x+2, dim.y+2, dim.width-3, dim.height-3);
      case 16:
        g.setColor (color);
	g.drawLine (dim.x, dim.y, dim.x, dim.y+dim.height-1);
	g.drawLine (dim.x, dim.y, dim.x+dim.width-1, dim.y);
        g.setColor (background);
	g.draw3DRect (dim.x+1, dim.y+1, dim.width-2, dim.height-2, true);
	break;
      case 19: // filled variant of 18
        g.setColor (background);
	g.fillRect (dim.x+2, dim.y+2, dim.width-4, dim.height-4);
      case 18:
        // Two nested frames with explicit colors give a sunken double border without relying on
        // draw3DRect's own shading of the current color.
        draw3DRect (g, dim.x, dim.y, dim.width-1, dim.height-1, background.darker(), background.brighter());
        draw3DRect (g, dim.x+1, dim.y+1, dim.width-3, dim.height-3, Color.black, background);
	break;
      case 20:
        g.setColor (background);
        g.draw3DRect (dim.x, dim.y, dim.width-1, dim.height-1, false);
        g.draw3DRect (dim.x+1, dim.y+1, dim.width-3, dim.height-3, true);
        break;
      case 21:
        g.setColor (background);
        g.draw3DRect (dim.x, dim.y, dim.width-1, dim.height-1, false);
        g.fill3DRect (dim.x+1, dim.y+1, dim.width-2, dim.height-2, true);
        break;
      case 22:
        g.setColor (background);
        g.draw3DRect (dim.x, dim.y, dim.width-1, dim.height-1, true);
        g.draw3DRect (dim.x+1, dim.y+1, dim.width-3, dim.height-3, false);
        break;
      case 23:
        g.setColor (background);
        g.draw3DRect (dim.x, dim.y, dim.width-1, dim.height-1, true);
        g.fill3DRect (dim.x+1, dim.y+1, dim.width-2, dim.height-2, false);
        break;
      case 30:
	// Triangles span the whole area; a height of 9 puts the middle apex at dim.y+4 because of
	// integer division.
	fillTriangle (g, dim.x+dim.width, dim.y,
		dim.x, dim.y+dim.height/2, dim.x+dim.width, dim.y+dim.height);
	break;
      case 31:
	fillTriangle (g, dim.x, dim.y,
		dim.x+dim.width, dim.y+dim.height/2, dim.x, dim.y+dim.height);
	break;
      case 32:
	fillTriangle (g, dim.x, dim.y+dim.height,
		dim.x+dim.width/2, dim.y, dim.x+dim.width, dim.y+dim.height);
	break;
      case 33:
	fillTriangle (g, dim.x, dim.y,
		dim.x+dim.width/2, dim.y+dim.height, dim.x+dim.width, dim.y);
	break;
      case 34:
	fillTriangle (g, dim.x+dim.width/2, dim.y,
		dim.x, dim.y+dim.height/2, dim.x+dim.width/2, dim.y+dim.height);
	fillTriangle (g, dim.x+dim.width, dim.y,
		dim.x+dim.width/2, dim.y+dim.height/2, dim.x+dim.width, dim.y+dim.height);
	break;
      case 35:
	fillTriangle (g, dim.x, dim.y,
		dim.x+dim.width/2, dim.y+dim.height/2, dim.x, dim.y+dim.height);
	fillTriangle (g, dim.x+dim.width/2, dim.y,
		dim.x+dim.width, dim.y+dim.height/2, dim.x+dim.width/2, dim.y+dim.height);
	break;
      case 36:
	fillTriangle (g, dim.x, dim.y+dim.height/2,
		dim.x+dim.width/2, dim.y, dim.x+dim.width, dim.y+dim.height/2);
	fillTriangle (g, dim.x, dim.y+dim.height,
		dim.x+dim.width/2, dim.y+dim.height/2, dim.x+dim.width, dim.y+dim.height);
	break;
      case 37:
	fillTriangle (g, dim.x, dim.y,
		dim.x+dim.width/2, dim.y+dim.height/2, dim.x+dim.width, dim.y);
	fillTriangle (g, dim.x, dim.y+dim.height/2,
		dim.x+dim.width/2, dim.y+dim.height, dim.x+dim.width, dim.y+dim.height/2);
	break;
      case 38:
	fillTriangle (g, dim.x+dim.width/2, dim.y,
		dim.x, dim.y+dim.height/2, dim.x+dim.width/2, dim.y+dim.height);
	fillTriangle (g, dim.x+dim.width/2, dim.y,
		dim.x+dim.width, dim.y+dim.height/2, dim.x+dim.width/2, dim.y+dim.height);
	break;
      case 39:
	fillTriangle (g, dim.x, dim.y,
		dim.x+dim.width/2, dim.y+dim.height/2, dim.x, dim.y+dim.height);
	fillTriangle (g, dim.x+dim.width, dim.y,
		dim.x+dim.width/2, dim.y+dim.height/2, dim.x+dim.width, dim.y+dim.height);
	break;
      case 40:
	fillTriangle (g, dim.x, dim.y+dim.height/2,
		dim.x+dim.width/2, dim.y, dim.x+dim.width, dim.y+dim.height/2);
	fillTriangle (g, dim.x, dim.y+dim.height/2,
		dim.x+dim.width/2, dim.y+dim.height, dim.x+dim.width, dim.y+dim.height/2);
	break;
      case 41:
	fillTriangle (g, dim.x, dim.y,
		dim.x+dim.width/2, dim.y+dim.height/2, dim.x+dim.width, dim.y);
	fillTriangle (g, dim.x, dim.y+dim.height,
		dim.x+dim.width/2, dim.y+dim.height/2, dim.x+dim.width, dim.y+dim.height);
	break;
      case 53:
	drawCheck (g, dim.x, dim.y, dim.width, dim.height);
	break;
      case 51: // checked box: draw the check, then the box
	// The box is sized from the font height rather than from dim, so it lines up with text; the
	// check is inset by 3 pixels to stay inside the box.
	boxwidth= fontHeight(g);
        drawCheck (g, dim.x+3, dim.y+3, boxwidth/2, boxwidth-6);
        // no break
      case 50:
	if ( boxwidth == 0 ) boxwidth= fontHeight(g);
        // Recurses with code 18 to draw a square frame boxwidth wide at the top left of dim.
        paint (g, 18, new Rectangle(dim.x, dim.y, boxwidth, boxwidth), background, polygon);
	break;
      case 52:
	drawX (g, dim.x, dim.y, dim.width, dim.height);
	break;
      case 60: // plus box: vertical bar, then the minus box
	// Half the font height forced odd, for example 17/2 = 8 becomes 9, so the bars have a true
	// centre pixel; the box is pushed down by two thirds of its width.
	boxwidth= fontHeight(g)/2;
	boxwidth |= 1;
	g.drawLine (dim.x+boxwidth/2, dim.y+boxwidth*2/3+2,
		dim.x+boxwidth/2, dim.y+boxwidth*2/3+boxwidth-1-2);
        // no break
      case 61:
	if ( boxwidth == 0 ) boxwidth= fontHeight(g)/2;
	boxwidth |= 1;
	g.drawLine (dim.x+2, dim.y+boxwidth*2/3+boxwidth/2,
		dim.x+boxwidth-1-2, dim.y+boxwidth*2/3+boxwidth/2);
	g.setColor (background);
	paint (g, 0, new Rectangle(dim.x, dim.y+boxwidth*2/3, boxwidth, boxwidth),
		background, polygon);
	// Restores the caller's color, which the frame drawing above changed to the background.
	g.setColor (color);
	break;
      case 62:
        g.drawLine (dim.x+dim.width/2, dim.y+2,
                dim.x+dim.width/2, dim.y+dim.height-3);
        // no break
      case 63:
        g.drawLine (dim.x+2, dim.y+dim.height/2,
                dim.x+dim.width-3, dim.y+dim.height/2);
        g.setColor (background);
        // The frame is square, dim.height on each side, while the bars above span dim.width, so
        // the two only match when dim is square.
        paint (g, 0, new Rectangle(dim.x, dim.y, dim.height, dim.height),
                background, polygon);
	g.setColor (color);
	break;
      case 90:
	if ( polygon != null)
	  g.drawPolygon (scalePolygon (polygon, dim));
	break;
      case 91:
	if ( polygon != null)
	  g.fillPolygon (scalePolygon (polygon, dim));
	break;
    }
  }

  /**
  * Scale a polygon from its bounds into a rectangular shape.
  */
  static Polygon scalePolygon (Polygon geom, Rectangle dim)
  {
    Rectangle geomdim= geom.getBounds();
    // Empty or zero-width or zero-height polygons are returned unscaled, so no division by zero
    // happens below.
    if ( geom.npoints < 1 ) return geom;
    if ( geomdim.width == 0 || geomdim.height == 0 ) return geom;
    int x[]= new int[geom.npoints];
    int y[]= new int[geom.npoints];
    // Scale factors map the polygon's bounds onto dim; bounds 10 wide into a width of 40 give magx
    // 4, and a point 5 past the left edge lands 20 past dim.x.
    float magx= (float)dim.width/geomdim.width;
    float magy= (float)dim.height/geomdim.height;
    for ( int i= 0; i< geom.npoints; i++ )
    { x[i]= (int)((geom.xpoints[i]-geomdim.x)*magx+dim.x);
      y[i]= (int)((geom.ypoints[i]-geomdim.y)*magy+dim.y);
    }
    return new Polygon (x, y, geom.npoints);
  }

  /**
  * Special formatting of drawing and shape.
  */
  public String toString ()
  {
    return "draw("+draw+")"+getBounds();
  }

  /**
  * Draw with or without empty background.
  */
  public void setSkipBackground (boolean skipping)
  { skipback= skipping;
  }

  /**
  * Draw with or without empty background.
  */
  public boolean isSkipBack ()
  { return skipback;
  }

  // ---- DRAWING UTILS -------------------------------------------

  /**
  * Fetch the height of characters,
  * based on the graphic's font height;
  * 17 when no font metrics are available.
  *
  * @param	g	Graphics context of the canvas.
  */
  public static int fontHeight (Graphics g)
  {
    FontMetrics fm= g.getFontMetrics();
    // Falls back to 17 pixels when the context has no font metrics.
    if ( fm == null ) return 17;
    return fm.getHeight();
  }

  public static void draw3DRect (Graphics g, int x, int y,
	int width, int height, Color topleft, Color bottomright)
  {
    g.setColor (topleft);
    // The top-left lines use the first color and the bottom-right lines the second; the right and
    // bottom edges sit at x+width and y+height, one past the width given, as with
    // Graphics.draw3DRect.
    g.drawLine (x, y, x, y + height);
    g.drawLine (x+1, y, x+width-1, y);
    g.setColor (bottomright);
    g.drawLine (x+1, y + height, x + width, y + height);
    g.drawLine (x + width, y, x + width, y+height-1);
  }

  public static void drawCheck (Graphics g, int x, int y,
	int width, int height)
  {
    // The stroke is a third of the width plus one line thick; a width of 9 draws 4 parallel lines.
    int w= width/3+1;
    for ( int i= 0; i<w; i++ )
    {
      g.drawLine (x, y+height-w-2+i, x+w-1, y+height-w+i);
      // The long stroke ends at x+height-1, so the check is as wide as it is tall regardless of
      // width.
      g.drawLine (x+w, y+height-w-1+i, x+height-1, y+i);
    }
  }

  public static void drawX (Graphics g, int x, int y,
	int width, int height)
  {
    // Each pass shifts both diagonals one pixel right, giving strokes width/3+1 pixels thick.
    int w= width/3+1;
    for ( int i= 0; i<w; i++ )
    {
      g.drawLine (x+i, y, x+width-w+i, y+height-1);
      g.drawLine (x+width-w+i, y, x+i, y+height-1);
    }
  }

  public static void fillTriangle (Graphics g,
	int x1, int y1, int x2, int y2, int x3, int y3)
  {
    int x[]= { x1, x2, x3 };
    int y[]= { y1, y2, y3 };
    g.fillPolygon (x, y, 3);
  }

  // -------------------------------------------------------------

  /**
  * Convert the data into an integer; 0 if it is not a number.
  */
  private static int toInt (Object data)
  {
    // Numbers are truncated by intValue; anything else is parsed as trimmed text, with 0 for text
    // that is not a whole number. A null element also gives 0 because the exception is caught.
    if ( data instanceof Number )
      return ((Number)data).intValue();
    try
    { return Integer.parseInt(data.toString().trim()); }
    catch (Exception e)
    { return 0; }
  }
}
