/*
 * Turns mouse input on a drawing board into creating, moving and resizing parts, and serves as the
 * plain selector tool that other tools extend. mouseMoved sets a cursor on a selected component
 * according to which border handle lies under the pointer. mousePressed reads that cursor back
 * through the modes table into mode, and records the press point in start. Drag events call moved
 * to reshape the parts, and mouseReleased commits the changes or turns a rubber band into a
 * selection. initialize(Board) must run first, because every handler uses board. The class is also
 * a Transferable for clipboard pasting, with a flavor built in load().
 */
package pexit.board;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.Serializable;
import java.net.URL;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.border.Border;

import pexit.DefaultPlugin;
import pexit.Plugin;

public class DefaultTool implements Part, Serializable, Transferable {

    public static final String COPYRIGHT = "Copyright (C) 2000-2002 Example Ltd. All rights reserved.";

    /**
     * Not serialized: after reading back, parent, board and component stay null until setBoard,
     * setComponent or init fills them.
     */
    protected transient Part parent;
    protected transient Board board;
    protected transient JComponent component;

    public int id;
    public transient String type;
    public transient String types;

    /**
     * Read once when the class loads; mouseMoved widens it by 2 to size the handle zones near each
     * edge.
     */
    protected static transient int inset = SelectionBorder.getInset();
    /**
     * mousePressed briefly holds a cursor type here, then a mode constant or an OR of resize bits;
     * moved may flip resize bits during a drag.
     */
    protected transient int mode = 0;

    /**
     * Smallest side in pixels: mouseReleased treats a smaller rubber band as a point, and
     * cancelCreate drops parts below it.
     */
    public static final int MIN_PART_SZ = 5;

    public static final int INACTIVE = -1;
    public static final int CREATE   = 0;
    public static final int MOVE     = 1;
    /**
     * Each resize flag is its own bit so corners combine them, e.g. NE is 2|8 = 10; moved tests
     * the north/south and east/west halves separately.
     */
    public static final int N_RESIZE = 2;
    public static final int S_RESIZE = 4;
    public static final int E_RESIZE = 8;
    public static final int W_RESIZE = 16;
    public static final int NS_RESIZE = N_RESIZE | S_RESIZE;
    public static final int EW_RESIZE = E_RESIZE | W_RESIZE;
    public static final int RESIZE = NS_RESIZE | EW_RESIZE;

    /**
     * Indexed by java.awt.Cursor type, as the trailing comments show, this maps the cursor that
     * mouseMoved set to a drag mode; mousePressed treats indices past the end as INACTIVE.
     */
    public static final byte modes[] = {
        INACTIVE,                             // 0 DEFAULT_CURSOR
        INACTIVE,                             // 1 CROSSHAIR_CURSOR
        INACTIVE,                             // 2 TEXT_CURSOR
        INACTIVE,                             // 3 WAIT_CURSOR
        S_RESIZE | W_RESIZE,                  // 4 SW_RESIZE_CURSOR
        S_RESIZE | E_RESIZE,                  // 5 SE_RESIZE_CURSOR
        N_RESIZE | W_RESIZE,                  // 6 NW_RESIZE_CURSOR
        N_RESIZE | E_RESIZE,                  // 7 NE_RESIZE_CURSOR
        N_RESIZE,                             // 8 N_RESIZE_CURSOR
        S_RESIZE,                             // 9 S_RESIZE_CURSOR
        W_RESIZE,                             // 10 W_RESIZE_CURSOR
        E_RESIZE,                             // 11 E_RESIZE_CURSOR
        INACTIVE,                             // 12 HAND_CURSOR
        MOVE                                  // 13 MOVE_CURSOR
    };

    /**
     * Built by load() from the runtime class. Until then it is null, and so is
     * supportedFlavors[0], which takes the null when the class initializes.
     */
    static public DataFlavor thisFlavor;
    static protected DataFlavor supportedFlavors[] = { thisFlavor };

    protected transient JToggleButton button;

    /**
     * Press point in board coordinates; in MOVE mode mousePressed turns it into the grab offset
     * inside the part.
     */
    public Point start = new Point();

    // ---------------------------------------------------------------------

    public DefaultTool()
    {
	// Stays -1 until a board assigns an id through setID, as paste does.
	loadInit();
	id = -1;
    }

    /** A part read back from its table file gets the type its constructor gives it. */
    private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException
    {
	in.defaultReadObject();
	// defaultReadObject restores id and start; the transient strings are filled again here.
	loadInit();
    }

    public void loadInit()
    {
	// Subclasses override loadInit to set their own type. The type names the button icon resource
	// (type + ".gif") and forms getTitle, which mousePressed compares against "PexBoard selector".
	type = "selector";
	types = "basic";
    }

    public JComponent newComponent(boolean selected)
    {
	// setSelected and isSelected() cast the border to SelectionBorder, so any override must keep
	// one.
	JComponent comp = new JPanel();
	comp.setBorder(new SelectionBorder(2, Color.black));
	return comp;
    }

    public JComponent getComponent()
    {
	return component;
    }

    /**
     * The flag serves both as the selected state and as the argument to board.add; exceptions from
     * board.add or requestFocus are swallowed.
     */
    public void init(int x, int y, int w, int h, boolean parameters)
    {
	// mouse coordinates on canvas
	component = newComponent(parameters);
	if (component != null) {
	    component.setOpaque(false);
	    component.setBounds(x, y, w, h);
	    setSelected(parameters);

	    component.setVisible(true);
	}
	try {
	    board.add(this, parameters);
	    component.requestFocus();
	} catch (Exception x2) {}
    }

    public void setSelected(boolean selected)
    {
	((SelectionBorder)component.getBorder()).setSelected(selected);
	// Deselecting also hides the component, and selecting does not show it again, which is why
	// init calls setVisible(true) afterwards.
	if (!selected) component.setVisible(false);
    }

    public boolean isSelected()
    {
	Border border = component.getBorder();
	return ((SelectionBorder)border).isSelected();
    }

    /**
     * Returns false for a component without a SelectionBorder, so it can be used on any event
     * source.
     */
    public boolean isSelected(JComponent comp)
    {
	Border border = comp.getBorder();
	return ((border instanceof SelectionBorder) &&
		((SelectionBorder)border).isSelected());
    }

    /**
     * Both fields are static, so whichever instance runs load last sets the flavor shared by every
     * instance.
     */
    public boolean load()
    {
	Class cls = this.getClass();
	thisFlavor = new DataFlavor(cls, cls.getName());
	supportedFlavors[0] = thisFlavor;
	return true;
    }

    public void loaded()
    {
    }

    public void save()
    {
    }

    public void call(String key, Object parameters)
    {
    }

    public int getVersion()
    {
	return 0x02000000;
    }

    public void shutdown()
    {
	if (component != null)
	    component.setVisible(false);
    }

    public Component getAbout()
    { 
	return DefaultPlugin.getAbout(this);
    }

    public boolean stack(Plugin p)
    {
	return false;
    }

    public String toString()
    {
	return DefaultPlugin.toString(this);
    }

    public String getTitle()
    {
	return "PexBoard " + type;
    }

    public String getType()
    {
	return type;
    }

    public String getTypes()
    {
	return types;
    }

    public int getID()
    {
	return id;
    }

    public void setID(int id)
    {
	this.id = id;
    }

    /**
     * newPart() supplies a bare instance of the right subclass, which gets this board and is then
     * placed selected; mousePressed passes size 0 to start a rubber band.
     */
    public Part newPart(int x, int y, int w, int h)
    {
	DefaultTool dt = newPart();
	dt.board = board;

	dt.init(x, y, w, h, true);

	return dt;
    }

    public DefaultTool newPart()
    {
	return new DefaultTool();
    }

    /**
     * Any exception while building the icon action is swallowed, and the plain button is returned.
     */
    protected JToggleButton newButton()
    {
	JToggleButton b = new JToggleButton();
	URL url = getClass().getResource(type + ".gif");

	try {
	    b.setAction(new AbstractAction("", new ImageIcon(url)) {
		    public void actionPerformed(ActionEvent evt)
		    {
			JToggleButton bt = (JToggleButton)evt.getSource();
			// Turning the button on makes this the active tool; turning it off clears the active
			// tool.
			buttonState(bt.isSelected());
		    }});
	} catch (Exception x) {
	}
	return b;
    }

    public void initialize(Board b)
    {
	this.board = b;

	button = newButton();
	// A subclass may return null for no toolbar button.
	if (button == null) return;

	button.setSize(28, 28);
	board.addTool(button, true);
    }

    protected void buttonState(boolean selected)
    {
	board.setActiveTool(selected ? this : null);
    }

    public void setActive(boolean selected)
    {
	try {
	    // button is null until initialize runs, and the resulting exception is ignored.
	    button.setSelected(selected);
	} catch (Exception x) {}
    }

    public void mouseClicked(MouseEvent evt)
    {
	if (evt.getClickCount() > 1) {
	    doubleClicked(evt);
	}
    }

    protected void doubleClicked(MouseEvent evt)
    {
    }

    public void mousePressed(MouseEvent evt)
    {
	int mod = evt.getModifiers();
	// Converts the pointer into board-component coordinates, whichever child received the event.
	Point pt = fixOffset(evt, ((Part)board).getComponent());

	// Right button: clears current and selection, selects at the point with a zero-size rectangle,
	// then opens the popup at the event's own coordinates.
	if ((mod & InputEvent.BUTTON3_MASK) != 0) {
	    board.setCurrent(null);
	    board.setSelected(null);
	    Rectangle pr = new Rectangle(pt.x, pt.y, 0, 0);
	    board.select(pr);
	    board.showPopup(evt.getComponent(), evt.getX(), evt.getY());
	    return;
	}

	if ((mod & InputEvent.BUTTON1_MASK) == 0) return;

	Component comp = (Component)evt.getSource();
	// The cursor that mouseMoved placed on the source tells which handle was grabbed.
	mode = comp.getCursor().getType();

	// Climbs to the enclosing PartComponent; if there is none, it falls back to the source.
	while (!(comp instanceof PartComponent) && comp != null) {
	    comp = comp.getParent();
	}
	if (comp == null) comp = (Component)evt.getSource();

	// E.g. MOVE_CURSOR (13) gives MOVE, N_RESIZE_CURSOR (8) gives N_RESIZE, DEFAULT_CURSOR (0)
	// gives INACTIVE.
	mode = (mode < modes.length) ? (int)modes[mode] : INACTIVE;

	start = pt;

	// No handle is under the pointer. With the selector active and the press on a part, the press
	// starts a move, unless that part is selected and its Part is a MouseGrabber, which keeps the
	// press. With another tool, or on the bare board, a drag creates a part.
	if (mode == INACTIVE) {
	    if (((Plugin)board.getActiveTool()).getTitle().equals("PexBoard selector") && 
		comp != ((Part)board).getComponent()) {
		if (!isSelected((JComponent)comp) || !(comp instanceof PartComponent) ||
		    !(((PartComponent)comp).getPart() instanceof MouseGrabber))
			mode = MOVE;
		else
		    return;
	    } else {
		mode = CREATE;
	    }
	}

	// Passes the raw event source, not the PartComponent found above.
	mousePressed((Component)evt.getSource(), pt, mod);
    }

    public void mousePressed(Component comp, Point pt, int mod)
    {
	// CREATE makes a zero-size part at start the current one and returns before startOperation.
	if (mode == CREATE) {
	    board.setCurrent(newPart(start.x, start.y, 0, 0));
	    return;
	} else if (mode == MOVE) {
	    Point p = null;
	    Rectangle pr = new Rectangle(pt.x, pt.y, 0, 0);

	    // A default cursor means no handle: select at the point and use the current part's
	    // location. Otherwise the grabbed handle's enclosing PartComponent gives the location.
	    if (comp.getCursor().getType() == Cursor.DEFAULT_CURSOR) {
		board.select(pr);
		p = (board.getCurrent() == null) ? null : board.getCurrent().getComponent().getLocation();
	    } else {
		p = getPartComponent(comp).getLocation();
	    }
	    if (p == null && board.getSelected().size() != 0)
		p = comp.getLocation();

	    if (p == null) return;

	    // start becomes the grab offset, e.g. a press at (120,80) on a part at (100,50) gives
	    // (20,30), which moved subtracts from each drag point.
	    start.x -= p.x;
	    start.y -= p.y;
	}

	if (board.getCurrent() != null) {
	    // don't show property edit window
	    board.getCurrent().setUpdateParameters(false);
	    board.getCurrent().startOperation(mode, start);
	}
    }

    /**
     * Adds each component's location from the source up to base. It stops after a Window and
     * returns (-1,-1) if base is never reached. E.g. (5,5) in a child at (10,20) of base gives
     * (15,25).
     */
    protected Point fixOffset(MouseEvent evt, Component base)
    {
	Point pt = new Point(evt.getX(), evt.getY());

	Component comp = (Component)evt.getSource();
	while (comp != base) {
	    if (comp == null)
		return new Point(-1, -1);

	    Point p = comp.getLocation();
	    pt.x += p.x;
	    pt.y += p.y;

	    if (comp instanceof Window)
		break;

	    comp = comp.getParent();
	}
	return pt;
    }

    public void mouseReleased(MouseEvent evt)
    {
	int mod = evt.getModifiers();
	if ((mod & InputEvent.BUTTON1_MASK) == 0) return;
	if ((mod & InputEvent.BUTTON1_MASK) == 0) return;

	Part current = board.getCurrent();
	Vector selected = board.getSelected();

	if (current == null && selected.size() == 0) return;

	// A last move places the parts where the button was released.
	moved(evt);

	// A current part commits its own changes. Otherwise every selected part is given one shared
	// vector, and the board receives it as a single operation only if something was added.
	if (current != null && mode != CREATE) {
	    current.updateChangedParameters(0);
	} else if (mode != CREATE) {
	    Vector redos = new Vector();
	    for (int i=0; i<selected.size(); i++) {
		Part p = (Part) selected.elementAt(i);
		p.updateChangedParameters(0, redos);
	    }
	    if (redos.size() > 0) board.sendOperation(redos, true);
	} else  {
	    // In CREATE mode the part was only a marquee: it is removed and its bounds select parts. A
	    // band under MIN_PART_SZ on both sides, e.g. 3x4, gets width 0.
	    Rectangle pr = current.getComponent().getBounds();
	    current.getComponent().setVisible(false);
	    board.remove(current, true);
	    board.setCurrent(null);

	    if (pr.width < MIN_PART_SZ && pr.height < MIN_PART_SZ)
		pr.width = 0;

	    board.select(pr);
	}
    }

    /**
     * Drops a part whose width or height is under MIN_PART_SZ, e.g. 40x3. current then falls back
     * to the only selected part, or null, and depths are recomputed.
     */
    protected boolean cancelCreate(Part p)
    {
	Dimension dim = p.getComponent().getSize();

	if (dim.width < MIN_PART_SZ || dim.height < MIN_PART_SZ) {
	    board.remove(p, false);
	    Vector v = board.getSelected();
	    if (v.size() == 1)
		board.setCurrent((Part)v.elementAt(0));
	    else
		board.setCurrent(null);
	    board.calculateDepths();
	    return true;
	}
	return false;
    }

    protected void moved(MouseEvent evt)
    {
	int mod = evt.getModifiers();
	if ((mod & InputEvent.BUTTON1_MASK) == 0) return;

	Part current = board.getCurrent();

	Vector selected;
	boolean single = false;

	// With no current part the whole selection moves together; with one, only that part is
	// reshaped and resizing is allowed.
	if (current == null) {
	    selected = board.getSelected();
	    if (selected.size() == 0) return;
	} else {
	    single = true;
	    selected = new Vector();
	    selected.addElement(current);
	}

	Component comp = (Component)evt.getSource();

	while (!(comp instanceof PartComponent) && comp != null) {
	    comp = comp.getParent();
	}
	if (comp == null) comp = (Component)evt.getSource();

	boolean first = false;

	// first is set only when the pointer is over a part in the moving set; only then are the other
	// parts offset relative to it.
	if (comp instanceof PartComponent)
	    first = selected.contains(((PartComponent)comp).getPart());

	for (int i=0; i<selected.size(); i++) {
	    Part part = (Part) selected.elementAt(i);

	    Point pt = fixOffset(evt, ((Part)board).getComponent());

	    if (!part.getComponent().equals(comp) && mode != CREATE && first) {
		Rectangle p = comp.getBounds();
		Rectangle pr = part.getComponent().getBounds();

		// Keeps spacing in a group move: grabbed part at x=100, this part at x=40, pointer at 130
		// gives 70 for this part.
		pt.x -= (p.x - pr.x);
		pt.y -= (p.y - pr.y);
	    }

	    Dimension dim;

	    int x1, x2, y1, y2;

	    // Normalizes the band so dragging up or left from start also works.
	    if (mode == CREATE) {
		x1 = Math.min(start.x, pt.x);
		x2 = Math.max(start.x, pt.x);
		y1 = Math.min(start.y, pt.y);
		y2 = Math.max(start.y, pt.y);
	    } else if (mode == MOVE) {
		dim = part.getComponent().getSize();

		pt.x -= start.x;
		pt.y -= start.y;

		x1 = pt.x;
		y1 = pt.y;
		// x2 and y2 are inclusive edges, hence -1 here and +1 in setBounds.
		x2 = pt.x + dim.width - 1;
		y2 = pt.y + dim.height - 1;
	    } else {
		// Group members are never resized; only a single current part is.
		if (!single) continue;
		Rectangle pr = part.getComponent().getBounds();

		x1 = pr.x;
		y1 = pr.y;
		x2 = pr.x + pr.width - 1;
		y2 = pr.y + pr.height - 1;

		// Crossing the opposite edge swaps the edges and flips the mode bit, e.g. y1=10, y2=59,
		// pointer 70 gives y1=59, y2=70 and S_RESIZE.
		switch (mode & NS_RESIZE) {
		    case N_RESIZE:
		    if (pt.y <= y2) {
			y1 = pt.y;
		    } else {
			y1 = y2;
			y2 = pt.y;
			mode = (mode & ~N_RESIZE) | S_RESIZE;
		    }
		    break;
		    case S_RESIZE:
		    if (pt.y >= y1) {
			y2 = pt.y;
		    } else {
			y2 = y1;
			y1 = pt.y;
			mode = (mode & ~S_RESIZE) | N_RESIZE;
		    }
		    break;
		}

		// The same for east and west, but these tests are strict, so a pointer exactly on the
		// opposite edge already flips.
		switch(mode & EW_RESIZE) {
		    case E_RESIZE:
		    if (pt.x > x1) {
			x2 = pt.x;
		    } else {
			x2 = x1;
			x1 = pt.x;
			mode = (mode & ~E_RESIZE) | W_RESIZE;
		    }
		    break;
		    case W_RESIZE:
		    if (pt.x < x2) {
			x1 = pt.x;
		    } else {
			x1 = x2;
			x2 = pt.x;
			mode = (mode & ~W_RESIZE) | E_RESIZE;
		    }
		    break;
		}
	    }
	    // Inclusive edges make width x2-x1+1, so a band with pointer at start is 1x1.
	    part.getComponent().setBounds(x1, y1, x2 - x1 + 1, y2 - y1 + 1);
	}
    }

    public void mouseEntered(MouseEvent evt)
    {
    }

    public void mouseExited(MouseEvent evt)
    {
    }

    public void mouseDragged(MouseEvent evt)
    {
	int mod = evt.getModifiers();
	if ((mod & InputEvent.BUTTON1_MASK) == 0) return;

	moved(evt);
    }

    protected Component getPartComponent(Component comp)
    {
	try {
	    // If no PartComponent encloses comp, or a parent is not a JComponent, the walk throws and
	    // null is returned.
	    while (!(comp instanceof PartComponent))
		comp = (JComponent)comp.getParent();
	    return comp;
	} catch (Exception x) {
	}
	return null;
    }

    public void mouseMoved(MouseEvent evt)
    {
	if (!(evt.getSource() instanceof JComponent)) return;

	int cur = Cursor.DEFAULT_CURSOR;

	JComponent comp = (JComponent)evt.getSource();

	// Unselected components always show the default cursor, so a press there maps to INACTIVE.
	if (!isSelected(comp)) {
	    if (comp.getCursor().getType() != cur)
		comp.setCursor(Cursor.getPredefinedCursor(cur));
	    return;
	}

	// With inset 4: izw is 6 and izw2 is 3, so on a part 100 pixels tall, y 48..53 at the west
	// edge gives W_RESIZE.
	int izw = inset + 2;
	int izw2 = izw / 2;

	Dimension dim = comp.getSize();

	int x = evt.getX();
	int y = evt.getY();

	// Corners take precedence over side handles, other border spots show MOVE, and the interior
	// keeps DEFAULT_CURSOR.
	if (x < izw) {				// West
	    if (y < izw)
		cur = Cursor.NW_RESIZE_CURSOR;
	    else if (y > dim.height / 2 - izw2 &&
		     y <= dim.height / 2 + izw2)
		cur = Cursor.W_RESIZE_CURSOR;
	    else if (y > dim.height - izw)
		cur = Cursor.SW_RESIZE_CURSOR;
	    else
		cur = Cursor.MOVE_CURSOR;
	} else if (x >= dim.width - izw) {	// East
	    if (y < izw)
		cur = Cursor.NE_RESIZE_CURSOR;
	    else if (y > dim.height / 2 - izw2 &&
		     y <= dim.height / 2 + izw2)
		cur = Cursor.E_RESIZE_CURSOR;
	    else if (y > dim.height - izw)
		cur = Cursor.SE_RESIZE_CURSOR;
	    else
		cur = Cursor.MOVE_CURSOR;
	} else if (y < izw) {			// North
	    if (x > dim.width / 2 - izw2 &&
		x <= dim.width / 2 + izw2)
		cur = Cursor.N_RESIZE_CURSOR;
	    else
		cur = Cursor.MOVE_CURSOR;
	} else if (y >= dim.height - izw) {	// South
	    if (x > dim.width / 2 - izw2 &&
		x <= dim.width / 2 + izw2)
		cur = Cursor.S_RESIZE_CURSOR;
	    else
		cur = Cursor.MOVE_CURSOR;
	}
	comp.setCursor(Cursor.getPredefinedCursor(cur));
    }

    public void setUpdateParameters(boolean set)
    {
    }

    public Vector getParameters()
    {
	return null;
    }

    public String setParameter(Object key, Object parameter)
    {
	return null;
    }

    public Object getParameter(Object key)
    {
	return null;
    }

    public String[] getChoices(Object key)
    {
	return null;
    }

    public Part getParentPart()
    {
	return parent;
    }

    public Board getBoard()
    {
	return board;
    }

    public void setBoard(Board b)
    {
	this.board = b;
    }

    public boolean updateChangedParameters(int mod)
    {
	return false;
    }

    public boolean updateChangedParameters(int mod, Vector v)
    {
	return false;
    }

    public String setParameter(Object key, Object parameter, int mod)
    {
	return null;
    }

    public void setComponent(JComponent comp)
    {
	component = comp;
    }

    public int getMode()
    {
	return mode;
    }

    public void setMode(int mode)
    {
	this.mode = mode;
    }

    public Rectangle getBounds()
    {
	return null;
    }

    public void setBounds(Rectangle r)
    {
    }

    public Object clone()
    {
	return null;
    }

    public void initialize(boolean create)
    {
    }

    public Rectangle endReshapeOperation()
    {
	return null;
    }

    public void remove()
    {
    }

    public Part pasteFromClipboard(Board b, Transferable part)
    {
	// Clipboard content must be a DefaultPart; the clone, not the clipboard object, goes onto the
	// board.
	Part p = (DefaultPart)((DefaultPart)part).clone();
	paste(b, p);
	return p;
    }

    protected void paste(Board z, Part p)
    {
	// Id and board come first, because initialize builds the component; then the part is recorded
	// in the zone, selected and made current.
	p.setID(z.nextID());
	p.setBoard(z);
	p.initialize(false);
	DefaultManager.addPartRecord(z.getZone(), p);
	z.setSelected(p);
	z.setCurrent(p);
	((PartComponent)p.getComponent()).setUpdateParameters(true);
	p.getComponent().repaint();
    }

    synchronized public DataFlavor[] getTransferDataFlavors()
    {
	return supportedFlavors;
    }

    public boolean isDataFlavorSupported(DataFlavor f)
    {
	for (int i=0; i<supportedFlavors.length; i++) {
	    if (f.equals(supportedFlavors[i]))
		return true;
	}
	return false;
    }

    synchronized public Object getTransferData(DataFlavor f) throws UnsupportedFlavorException
    {
	// The own flavor hands back this instance itself, and text flavors give toString; any other
	// flavor throws.
	if (f.equals(thisFlavor))
	    return (Object)this;
	else if (f.equals(DataFlavor.plainTextFlavor) || f.equals(DataFlavor.stringFlavor))
	    return toString();
	
	throw new UnsupportedFlavorException(thisFlavor);
    }

    public void preview(Graphics g)
    {
    }

    public boolean isOperationLegal(Operation op)
    {
	return true;
    }

    public void startOperation(int cursor, Point pt)
    {
    }

    public void setParentID(int parentID)
    {
    }

    public int  getParentID()
    {
	return -1;
    }

    public void setChild(Part part)
    {
    }

    public void unsetChild(Part part)
    {
    }
}
