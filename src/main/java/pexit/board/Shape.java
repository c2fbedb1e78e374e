/*
 * Paints a part as a java.awt.Shape held in the transient shape field.
 * ShapeComponent.paintComponent calls paintShape, which fills closed shapes with the background
 * colour and strokes the outline with the foreground colour and thickness. Hit tests in
 * shapeContains use the same shape and thickness. Thickness is an extra parameter on top of
 * DefaultPart's. It is added to the shared parameter records, and a change to it is applied
 * locally and sent as an IntegerOperation unless it came from a peer.
 */
package pexit.board;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPanel;

import pexit.Main;
import pexit.Util;

/**
 * A part drawn as a java.awt.Shape: the subclass builds <tt>shape</tt> in paintShape, and this
 * class strokes it with the line colour and thickness and fills closed shapes with the fill
 * colour.
 */
public abstract class Shape extends DefaultPart {
  public int thickness;
  protected transient java.awt.Shape shape;

  public Shape() {
  }

  public void paintShape(Graphics g, int x0, int y0) {
    if (shape == null)
      return;
    Graphics2D g2 = (Graphics2D) g;
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    // The fill is painted before the stroke so the outline stays on top, and only closed shapes
    // are filled.
    if (isClosed() && DefaultBoard.isOpaque(background)) {
      g2.setColor(new Color(background));
      g2.fill(shape);
    }
    if (DefaultBoard.isOpaque(foreground) && thickness > 0) {
      g2.setColor(new Color(foreground));
      // Round caps and joins; BasicStroke centres the stroke on the outline, so half the thickness
      // lies outside the path.
      g2.setStroke(new BasicStroke(thickness, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
      g2.draw(shape);
    }
  }

  protected boolean shapeContains(int x, int y) {
    if (shape == null)
      return false;
    // The point is moved into part-local coordinates, and a square of side thickness+2 centred on
    // it also counts, so a thin open line can be hit. Example: thickness 4, point (50,30), bounds
    // at (40,20) gives the square (7,7) with size 6x6.
    return shape.contains(x - bounds.x, y - bounds.y)
      || shape.intersects(x - bounds.x - thickness / 2 - 1, y - bounds.y - thickness / 2 - 1,
                          thickness + 2, thickness + 2);
  }

  public boolean isClosed() {
    return true;
  }

  protected void copyTo(Shape s) {
    super.copyTo(s);
    s.thickness = thickness;
  }

  public JComponent newComponent(boolean isNew) {
    if (isNew) {
      // Only a newly created part takes the board's current thickness and colours; an existing
      // part keeps its own.
      Object t = board.getCurrentParameter(THICKNESS);
      if (t != null)
        thickness = Util.intValue(t);
      foreground = DefaultBoard.getRGB((Color) board.getCurrentParameter(FOREGROUND));
      background = DefaultBoard.getRGB((Color) board.getCurrentParameter(BACKGROUND));
    }
    JComponent comp = new ShapeComponent();
    // The border keeps the handle inset free, so the component does not move when it is selected.
    comp.setBorder(new SelectionBorder());
    return comp;
  }

  /**
   * Finishes the creation of a shape, the same way Text does.
   */
  public void mouseReleased(MouseEvent e) {
    // Polygon finishes with a null event (double click or ENTER).
    if (e != null && (e.getModifiers() & InputEvent.BUTTON1_MASK) == 0)
      return;
    Part part = board.getCurrent();
    // The final mouse position is applied before the part is checked; a null event skips this.
    if (e != null)
      moved(e);
    if (part == null)
      return;
    // If creation is cancelled, the part is neither selected nor sent.
    if (cancelCreate(part))
      return;
    board.setSelected(part);
    ((PartComponent) part.getComponent()).setUpdateParameters(true);
    // The operations are sent with the creation mode still set; only afterwards is the mode reset
    // to -1.
    sendOperations(part, getMode());
    part.setMode(-1);
  }

  public Object getParameter(Object p) {
    if (Util.intValue(p) == THICKNESS)
      return new Integer(thickness);
    return super.getParameter(p);
  }

  public Vector getParameters() {
    // parameters is a shared static Vector, and setElementAt throws for an index at or past its
    // size. Growing it to 8 null slots makes room for THICKNESS.
    if (DefaultPart.parameters.size() < 8)
      DefaultPart.parameters.setSize(8);
    super.getParameters();
    DefaultPart.parameters.setElementAt(Main.db.encodeParameter("BoardPart", new Byte((byte) THICKNESS), null, "Thickness", null, null), THICKNESS);
    setParamValue(THICKNESS, new Integer(thickness));
    ((Object[]) DefaultPart.parameters.elementAt(THICKNESS))[8] = new IntegerButton(this, THICKNESS, 20);
    return DefaultPart.parameters;
  }

  public void setParameters(int origin) {
    super.setParameters(origin);
    setParameter(THICKNESS, new Integer(thickness), origin);
  }

  public String setOtherParameter(int p, Object v, int origin) {
    if (p != THICKNESS)
      return super.setOtherParameter(p, v, origin);
    int t = Util.intValue(v);
    // An unchanged value sends nothing and does not repaint.
    if (t == thickness)
      return null;
    // Peer changes are not sent back. The operation carries both the new and the old value, so it
    // must be built before thickness is overwritten.
    if (origin != Part.FROMPEER)
      board.sendOperation(new IntegerOperation((String) board.getZone()[3], 2, id, THICKNESS, t, thickness), true);
    thickness = t;
    component.repaint();
    return null;
  }

  /** The component of a shape: paints the shape and reports its changes to the part. */
  protected class ShapeComponent extends JPanel implements PartComponent {
    // false while JPanel's constructor installs the look-and-feel colours
    private boolean ready;

    public ShapeComponent() {
      setOpaque(false);
      // Java assigns this field only after JPanel's constructor has returned, so colours set
      // during that constructor skip the part's update.
      ready = true;
    }

    public Part getPart() {
      return Shape.this;
    }

    public void setUpdateParameters(boolean update) {
      updatingParameters = update;
    }

    public boolean shapeContains(int x, int y) {
      return Shape.this.shapeContains(x, y);
    }

    public void setBounds(int x, int y, int w, int h) {
      // The part's bounds are updated before the Swing component is moved.
      defaultSetBounds(x, y, w, h);
      super.setBounds(x, y, w, h);
    }

    public void setForeground(Color c) {
      if (ready)
        defaultSetForeground(c);
      super.setForeground(c);
    }

    public void setBackground(Color c) {
      if (ready)
        defaultSetBackground(c);
      super.setBackground(c);
    }

    public void paintComponent(Graphics g) {
      paintShape(g, 0, 0);
    }
  }
}
