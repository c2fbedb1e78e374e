/*
 * Oval shape part: each paint builds a fresh ellipse inside the component, inset by the stroke and
 * the inset, then hands it to the Shape painting code.
 */
package pexit.board;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.geom.Ellipse2D;

public class Oval extends Shape implements Listed {
  public Oval() {
    super();
    loadInit();
  }
  public void loadInit() {
    super.loadInit();
    type = "oval";
    types = "basic,oval";
  }
  public boolean load() {
    return true;
  }
  public DefaultTool newPart() {
    return new Oval();
  }
  public void paintShape(Graphics origin, int x, int y) {
    Dimension dim = this.component.getSize();
    // For example, with thickness 4, inset 2 and a 100x60 component, half is 4 and fullsize 8,
    // giving an ellipse at x+4,y+4 of 92x52.
    int half = thickness / 2 + inset;
    int fullsize = thickness + inset * 2;
    shape = new Ellipse2D.Float(half + x, half + y, dim.width - fullsize,
                          dim.height - fullsize);
    super.paintShape(origin, x, y);
  }
  public Object clone() {
    Oval ret = new Oval();
    super.copyTo(ret);
    return ret;
  }
}
