/*
 * Builds the undecorated mini window that counts downloads, failures and finished copies, and
 * handles its moving, resizing and closing by hand. The constructor fills a MainPanel with a title
 * bar, close box, three counter sets and a status panel. It then hooks one mouse listener and one
 * motion listener to every component, so presses and drags anywhere reach the same logic. A press
 * picks moving or resizing; drags go through handleDrag to dragResize or setLocation, while
 * cursorTypeAt picks the edge under the pointer. The size is saved to Main.db on hiding and read
 * back on construction.
 */
package pexit.plugins;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.ImageProducer;

import javax.swing.JLabel;
import javax.swing.JWindow;

import pexit.Copier;
import pexit.DefaultProtocol;
import pexit.Main;
import pexit.StatusPanel;
import pexit.TextPlus;

class MiniWindow extends JWindow {
  MainPanel mainPanel;
  BarPanel titleBar, closeBox;
  StatusPanel status;
  boolean ready, resizing, moving;
  JLabel downloadsValue, failedValue, doneValue, downloadsLabel, failedLabel, doneLabel;
  TextPlus downloadsIcon, failedIcon, doneIcon;
  /**
   * total, failed and done are recounted by updateStatus; dragX and dragY hold the press or last
   * drag point.
   */
  int total, failed, done, dragX, dragY;
  /**
   * lastClickTime feeds the double-click test in ResMouseListener; lastResizeTime lets handleDrag
   * drop events older than the last applied resize.
   */
  long lastClickTime, lastResizeTime;
  private final MiniFrame frame;

  public MiniWindow(MiniFrame miniFrame) {
    super( Main.getFrame());
    frame = miniFrame;
    mainPanel = new MainPanel( this, Main.ui.getBackground());
    titleBar = new BarPanel( this, Color.blue);
    closeBox = new BarPanel( this, Main.ui.getForeground());
    status = new StatusPanel( 4);
    ready = false;
    resizing = false;
    moving = false;
    dragX = 0;
    dragY = 0;
    lastClickTime = 0;
    Image imgN = null, imgX = null, imgD = null;

    // Finish Layout
    setContentPane( mainPanel);
    setVisible( false);

    addWindowListener( new MiniListener( this));
    MouseListener ml = new ResMouseListener( this);
    MouseMotionListener mml = new ResMouseMotionListener( this);

    // Add Sections
    mainPanel.add( titleBar);
    mainPanel.add( closeBox);

    // A failing resource leaves its image and any later ones null, and the exception is ignored.
    try {
      imgN = createImage( (ImageProducer)getClass().getResource( "ad4n.gif").getContent());
      imgX = createImage( (ImageProducer)getClass().getResource( "ad4x.gif").getContent());
      imgD = createImage( (ImageProducer)getClass().getResource( "check.gif").getContent());
      getClass().getResource( "ad4e.gif");
    } catch (Exception ioex) {}

    // Add Counters
    downloadsIcon = new TextPlus( imgN);
    mainPanel.add( downloadsIcon);
    downloadsValue = new JLabel();
    downloadsLabel = new JLabel();
    mainPanel.add( downloadsValue);
    mainPanel.add( downloadsLabel);

    failedIcon = new TextPlus( imgX);
    mainPanel.add( failedIcon);
    failedValue = new JLabel();
    failedLabel = new JLabel();
    mainPanel.add( failedValue);
    mainPanel.add( failedLabel);

    doneIcon = new TextPlus( imgD);
    mainPanel.add( doneIcon);
    doneValue = new JLabel();
    doneLabel = new JLabel();
    mainPanel.add( doneValue);
    mainPanel.add( doneLabel);

    // Add Status Slot
    status = new StatusPanel( 4);
    mainPanel.add( status);

    // Add Resizer
    mainPanel.addMouseListener( ml);
    // Events on a child go to that child, not to mainPanel, so every descendant needs the
    // listeners; this must follow all add calls.
    addMouseListenerRecursive( mainPanel, ml);
    mainPanel.addMouseMotionListener( mml);
    addMotionListenerRecursive( mainPanel, mml);

    // Set before setSize so later layouts of MainPanel place the counters instead of returning
    // early.
    ready = true;

    // A size stored under this plugin's title with key 0 wins; otherwise DEFAULT_SIZE, 331x70, is
    // used.
    Dimension d = (Dimension)Main.db.getParameter( MiniFrame.TITLE, new Integer(0));
    setSize( d == null ? MiniFrame.DEFAULT_SIZE : d);
  }

  /**
   * Depth-first walk; a container with no children ends that branch.
   */
  private void addMouseListenerRecursive( Container c, MouseListener ml) {
    Component[] subc = c.getComponents();
    if (subc.length == 0)
      return;
    for (int i = 0; i < subc.length; i++) {
      subc[i].addMouseListener( ml);
      if (subc[i] instanceof Container)
        addMouseListenerRecursive( (Container)subc[i], ml);
    }
  }

  private void addMotionListenerRecursive( Container c, MouseMotionListener mml) {
    Component[] subc = c.getComponents();
    if (subc.length == 0)
      return;
    for (int i = 0; i < subc.length; i++) {
      subc[i].addMouseMotionListener( mml);
      if (subc[i] instanceof Container)
        addMotionListenerRecursive( (Container)subc[i], mml);
    }
  }

  public void updateStatus() {
    Copier c;
    String status;
    int gc = 0;

    total = 0;
    failed = 0;
    done = 0;

    // Copiers are read by index from 0 until getCopier returns null. Those with verbosity 0 are
    // left out of every count. A status starting with Failed counts as failed, exactly Finished as
    // done, and anything else only in the total.
    while ((c = DefaultProtocol.getCopier( 0, gc++)) != null) {
      if (c.getVerbosity() == 0)
        continue;
      total++;
      status = c.getStatus();
      if (status.startsWith( "Failed"))
        failed++;
      else if (status.equals( "Finished"))
        done++;
    }

    // Each count is written as a bare number and as captioned text; MainPanel decides which is
    // visible.
    downloadsValue.setText( new Integer( total).toString());
    downloadsLabel.setText( "Downloads: " + new Integer( total).toString());
    doneValue.setText( new Integer( done).toString());
    doneLabel.setText( "Done: " + new Integer( done).toString());
    failedValue.setText( new Integer( failed).toString());
    failedLabel.setText( "Failed: " + new Integer( failed).toString());
  } // updateStatus()

  void handleDrag( MouseEvent me) {
    final int noDelta = -1;

    synchronized (frame) {
      int dX = 0, dY = 0;
      Component comp = (Component)me.getSource();
      // Event points are relative to the source; adding a child's position gives mainPanel
      // coordinates, so (3,4) in a child at (10,20) becomes (13,24).
      if (!comp.equals( mainPanel) && !comp.equals( frame)) {
        Rectangle r = comp.getBounds();
        dX = r.x;
        dY = r.y;
      }

      if (resizing) {
        // Events stamped before the last applied resize are dropped, as they were measured against
        // the old bounds.
        if (me.getWhen() < lastResizeTime)
          return;
        dragResize( me.getX() + dX, me.getY() + dY);
      } else if (moving) {
        // For a child source, dX added below cancels the dX folded into dragX at the press. A
        // press at (5,5) in a child at x=10 gives dragX=15; a drag to x=8 gives deltaX=-7, and the
        // window moves 3 right.
        int deltaX = me.getX() - dragX;
        int deltaY = me.getY() - dragY;
        // Only a delta of exactly -1 on both axes is skipped; any other delta, zero included,
        // moves the window.
        if (deltaX == noDelta && deltaY == noDelta)
          return;
        int moveX = deltaX;
        int moveY = deltaY;
        Point p = getLocation();
        setLocation( deltaX + (p.x + dX), deltaY + (p.y + dY));
      }
    }
  } // handleDrag()

  void saveAndHide() {
    // Remember the window size
    Object[] rec = Main.db.getParameterRecord( MiniFrame.TITLE, new Integer(0));
    // An existing record gets element 5 set to the current size; otherwise a new record is encoded
    // and added.
    if (rec != null)
      rec[5] = getSize();
    else
      Main.db.addRecord( 0, Main.db.encodeParameter(
        MiniFrame.TITLE, new Integer(0), getSize())
      );

    // Hiding the mini window brings the main frame back.
    setVisible( false);
    Main.getFrame().setVisible( true);
  } // saveAndHide()

  /**
   * x and y are in window coordinates. Right and bottom edges grow by the distance from the last
   * drag point, which then moves; left and top edges move by x or y directly. Not named resize,
   * which Component.setSize calls.
   */
  public void dragResize( int x, int y) {
    int cursorType, oldW, oldH;
    Rectangle pB;

    synchronized (this) {
      // The edge comes from the current cursor, which mouseMoved set via cursorTypeAt before the
      // press.
      cursorType = getCursor().getType();
      pB = getBounds();
      oldW = pB.width;
      oldH = pB.height;
      // Right and bottom edges: with dragX=100 and x=112 the width grows 12 and dragX becomes 112,
      // so the next event adds only new movement.
      int sizeX = x - dragX;
      int sizeY = y - dragY;
      switch (cursorType) {
        case Cursor.S_RESIZE_CURSOR:
          pB.height += sizeY;
          dragY = y;
          break;
        case Cursor.W_RESIZE_CURSOR:
          // For left and top edges x or y is the edge's own shift: x=-6 moves the window 6 left
          // and widens it by 6.
          pB.x += x;
          pB.width -= x;
          break;
        case Cursor.E_RESIZE_CURSOR:
          pB.width += sizeX;
          dragX = x;
          break;
        case Cursor.NW_RESIZE_CURSOR:
          pB.x += x;
          pB.y += y;
          pB.height -= y;
          pB.width -= x;
          break;
        case Cursor.NE_RESIZE_CURSOR:
          pB.y += y;
          pB.height -= y;
          pB.width += sizeX;
          dragX = x;
          break;
        case Cursor.N_RESIZE_CURSOR:
          pB.y += y;
          pB.height -= y;
          break;
        case Cursor.SW_RESIZE_CURSOR:
          pB.height += sizeY;
          dragY = y;
          pB.x += x;
          pB.width -= x;
          break;
        case Cursor.SE_RESIZE_CURSOR:
          pB.height += sizeY;
          dragY = y;
          pB.width += sizeX;
          dragX = x;
          break;
        default:
          // ...Ignore it
      }
      // Bounds under 50x43 are refused whole: size and lastResizeTime stay as they were.
      if (pB.width >= 50 && pB.height >= 43) {
        setBounds( pB);
        // Layout is redone only when width or height changed.
        if (oldW != pB.width || oldH != pB.height)
          validate();
        lastResizeTime = System.currentTimeMillis();
      }
    }
  } // dragResize()

  /**
   * A 5-pixel band along each edge picks a resize cursor: for 331x70, x<=5 is left, x>=326 right,
   * y<=5 top, y>=65 bottom.
   */
  int cursorTypeAt( int x, int y) {
    Rectangle pB = getBounds();
    int T = 5, L = 5;
    int B = pB.height - L, R = pB.width - T;

    // Check Left Edge
    if (x <= L) {
      if (y <= T)
        return Cursor.NW_RESIZE_CURSOR;
      else if (y >= B)
        return Cursor.SW_RESIZE_CURSOR;
      else
        return Cursor.W_RESIZE_CURSOR;
    }

    // Check Right Edge
    if (x >= R) {
      // Top-right corner holds the close box
      if (y <= T)
        return Cursor.DEFAULT_CURSOR;
      else if (y >= B)
        return Cursor.SE_RESIZE_CURSOR;
      else
        return Cursor.E_RESIZE_CURSOR;
    }

    // Check Top Edge, No Corners
    if (y <= T)
      return Cursor.N_RESIZE_CURSOR;

    // Check Bottom Edge, No Corners
    if (y >= B)
      return Cursor.S_RESIZE_CURSOR;

    // Check Center
    return Cursor.DEFAULT_CURSOR;
  } // cursorTypeAt()

  /**
   * Gives the mouse listeners the private frame reference.
   */
  static MiniFrame frameOf( MiniWindow window) {
    return window.frame;
  }

} // MiniWindow class
