package pexit.board;

import java.awt.Point;
import java.awt.event.MouseEvent;

/** stroke part (similar to a Polygon, but stores its vertices
 * as differential x,y coordinate pairs, where each defines a segment of the stroke */
public class Stroke extends Polygon {

  /** if true, the stroke is stored as an array of bytes in <code>bPoints</code>
   * where pairs of bytes are signed offsets from the stroke's previous
   * point; if false the stroke consists of an array of Points in <code>points</code> */
  public boolean compressed=true;

  /** points stored compressed as differential points */
  public byte[] bPoints;

  public void loadInit() {
    super.loadInit();
    type = "stroke";
    types = "basic,stroke";
  }

  /**
   * Compressed strokes load two bytes per point, sized from nPoints, and leave points empty.
   */
  public int init(int paramIndex) {
    if (!compressed) {
      bPoints = new byte[0];
      return super.init(paramIndex);
    }
    points = new Point[0];
    bPoints = new byte[nPoints*2];
    return -1;
  }

  public void sending() {
    if (!compressed) { super.sending(); return; }
    // Two bytes per point; null bytes count as zero points.
    nPoints = (bPoints != null ? bPoints.length/2 : 0);
  }

  public DefaultTool newPart() { return new Stroke(); }

  /** @param separation the minimum squared distance between returned points */
  protected Point getPoint(int separation) {
    if (!compressed) return super.getPoint(separation);
    // Returns null once every byte pair has been read.
    if (iPoints*2 >= bPoints.length) return null;
    // The first pair is the (0,0) offset written when the stroke began, so it is skipped and the
    // start point returned.
    if (iPoints==0) {
      iPoints++;
      return prev;
    }
    int x=0; int y=0;
    // Adds offsets until the squared distance reaches separation, e.g. 25 is reached after (3,0)
    // and (2,0). Separation 0 returns every pair.
    do {
      x += bPoints[2*iPoints]; 
      y += bPoints[2*iPoints+1];
    } while ((++iPoints)*2 < bPoints.length && x*x+y*y<separation);
    return prev = new Point(prev.x + x, prev.y + y);
  }

  protected void addPoint(Point point) {
    if (!compressed) { super.addPoint(point); return; }
    int x=point.x; int y=point.y;
    int dx, dy;
    if (end == null) { dx = 0; dy = 0; }
    else { dx = x - end.x; dy = y - end.y; }
    end = point;
    // number of byte-sized steps needed for the offset
    int dist = ((dx<0 ? -dx : dx)+Byte.MAX_VALUE-1)/Byte.MAX_VALUE;
    int dist2 = ((dy<0 ? -dy : dy)+Byte.MAX_VALUE-1)/Byte.MAX_VALUE;
    if (dist2>dist) dist = dist2;
    StringBuffer append = new StringBuffer();
    if (dist>1) {
      // For dx=300: two steps of 100, leaving a final step of 100.
      int wd = (dx + (dx<0 ? 1-dist : dist-1))/dist;
      int wdy = (dy + (dy<0 ? 1-dist : dist-1))/dist;
      for (int i=0; i<dist-1; ++i) {
        // Stored as chars and cast back to byte, which keeps the low 8 bits, so -100 becomes
        // 0xFF9C and returns as -100.
        append.append((char)wd);
        append.append((char)wdy);
      }
      dx -= (dist-1)*wd;
      dy -= (dist-1)*wdy;
    }
    // A move needing at most one step always writes a pair, even (0,0). Split moves add the
    // remainder only when it is nonzero.
    if (dist<=1 || dx!=0 || dy!=0) {
      append.append((char)dx);
      append.append((char)dy);
    }
    int l = (bPoints!=null ? bPoints.length : 0);
    int addend = append.length();
    byte[] newbPoints = new byte[l+addend];
    if (bPoints!=null) System.arraycopy(bPoints, 0, newbPoints, 0, l);
    for (int i=0, j=l; i<addend; ++i, ++j) {
      newbPoints[j] = (byte)append.charAt(i);
    }
    bPoints = newbPoints;
  }

  protected void removePoint() {
    if (!compressed) { super.removePoint(); return; }
    if (bPoints==null) return;
    int l = bPoints.length;
    // Removing the last pair empties the stroke and clears end.
    if (l==2) { bPoints=null; end=null; return; }
    // end steps back by the removed offset so the next addPoint measures from the right place.
    end.x -= bPoints[l-2];
    end.y -= bPoints[l-1];
    byte[] newbPoints = new byte[l-2];
    System.arraycopy(bPoints, 0, newbPoints, 0, l-2);
    bPoints = newbPoints;
  }

  /** finishes the stroke when the mouse is released */
  protected void moved(MouseEvent e) {
    super.moved(e);
    if (e.getID() == MouseEvent.MOUSE_RELEASED) {
      // A mouse release finishes the stroke.
      doubleClicked(null);
    }
  }
  
  protected void movePoint(Point end) { 
    addPoint(end);
    super.movePoint(end);
  }

  public Object clone() {
    Stroke stroke = new Stroke();
    copyTo(stroke);
    return stroke;
  }

  protected void copyTo(Stroke stroke) {
    super.copyTo(stroke);
    // Uncompressed strokes carry only what the superclass copies.
    if (!compressed) return;
    if (bPoints != null) {
      stroke.bPoints = new byte[bPoints.length];
      System.arraycopy(bPoints, 0, stroke.bPoints, 0, bPoints.length);
    }
  }

  /** converts the stroke between compressed and noncompressed */
  public void setCompressed(boolean b) {
    if (b==compressed) return;
    // Brings nPoints up to date with the current form before the flag changes.
    sending();
    compressed = b;
    if (nPoints==0) return;
    if (compressed) {
      StringBuffer buf = new StringBuffer(nPoints*2);
      bPoints = null;
      end = null;
      for (int i=0; i<nPoints; ++i) addPoint(points[i]);
      points = null;
    }
    else {
      points = new Point[nPoints];
      Point cur = start;
      startGet();
      Point point;
      // Separation 0 yields every stored point.
      for (int i=0; i<nPoints; ++i) points[i] = point = getPoint(0);
      bPoints = null;
    }
  }

  public boolean getCompressed() { return compressed; }

}
