/*
 * Reads skin.conf from the skin jar into one Parms per section, keyed by section name, and uses
 * them to color, lay out and paint components whose title matches a section. loaded() parses the
 * file once, and init() installs the look and feel named by the laf line it found. init(title,
 * ...) stacks up to four toolbars around three components with GridBagLayout, turning toolbar
 * entries into the component's actions. The painter also listens to every toolbar button to shade
 * its icon. The parms table further maps window images to Paint records, so imageUpdate can
 * repaint a component once its image finishes loading.
 */
package pexit;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Ellipse2D;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.UIManager;

import pexit.util.Str;

/*************************************************************************

    DefaultPainter - Lays out, colors and paints components according
    to the settings in skin.conf.

*************************************************************************/

public class DefaultPainter extends DefaultPlugin implements
    Painter, ImageObserver, MouseListener, FocusListener {

    public static final String COPYRIGHT =
	"Copyright (C) 2000-2003 Corvane Corp. All rights reserved.";

    /**
     * Keys for values stored on actions: OVAL and SIZE hold a button's shape and size, while
     * NORMAL, LIGHT and DARK hold the plain image and the shaded copies used by shadeIcon.
     */
    public static final String OVAL = "OVal";
    public static final String SIZE = "SIze";
    public static final String LIGHT = "LiTe";
    public static final String NORMAL = "NoRm";
    public static final String DARK = "DaRk";

    /**
     * Maps section names to Parms and, once painting starts, images to Paint records, so lookups
     * by title and by image share one table.
     */
    protected Hashtable parms = new Hashtable();
    /**
     * The section with an empty name; while it is null, getForeground and getBackground return
     * null.
     */
    protected Parms defaultParms;
    /**
     * Cleared on the first call, so later calls to loaded() parse nothing.
     */
    private boolean pending = true;
    /**
     * Set from a laf line outside any section; null makes init() leave the look and feel alone.
     */
    private String lafName;

    /**
     * Reads skin.conf line by line, with parm as the state. When parm is null, text after # is
     * cut, text before { opens a section and a laf line names the look and feel. Inside a section,
     * each token is a setting until }. Any exception logs a skin error and keeps the sections read
     * so far.
     */
    public void loaded() {
	if (!pending) {
	    return;
	}
	pending = false;
	try {
	    Loader ldr = Loader.getLoader(Main.getHome() + "plugins" +
               File.separator + "skin.jar", false);
	    InputStream is = ldr.getResourceAsStream("skin.conf");
	    BufferedReader br = new BufferedReader(new InputStreamReader(is));
	    String x;
	    Parms parm = null;
	    String section = null;
	    while ((x = br.readLine()) != null) {
		if (parm == null) {
		    int idx = x.indexOf('#');
		    if (idx >= 0) {
			x = x.substring(0, idx);
		    }
		    x = x.trim();
		    // Text after { on the same line is dropped, because the loop continues before
		    // tokenizing, so settings start on the next line.
		    idx = x.indexOf('{');
		    if (idx >= 0) {
			x = x.substring(0, idx).trim();
			section = x;
			parm = new Parms();
			if (x.equals("")) {
			    defaultParms = parm;
			}
			// A repeated section name replaces the earlier section.
			parms.put(x, parm);
		    }
		    if (x.startsWith("laf")) {
			Str y = new Str(x);
			y.getToken();
			lafName = y.getToken().toLowerCase();
		    }
		    continue;
		}
		// Inside a section, a comment is noticed only as a token starting with #, which skips the
		// rest of the line.
		Str y = new Str(x);
		while ((x = y.getToken()) != null) {
		    if (x.length() == 0) {
			continue;
		    }
		    if (x.charAt(0) == '#') {
			break;
		    }
		    if (x.charAt(0) == '}') {
			parm = null;
			break;
		    }
		    // "=name" or "= name" replaces the current section with a copy of the named one, and
		    // the copy is stored under the current name, so later settings in this
		    // section go to the copy.
		    if (x.charAt(0) == '=') {
			String name;
			if (x.length() == 1) {
			    name = y.getToken();
			} else {
			    name = x.substring(1);
			}
			Parms src = (Parms)parms.get(name);
			// An unknown name leaves the current section unchanged.
			if (src != null) {
			    parm = (Parms)src.clone();
			    parms.put(section, parm);
			    if (section.equals("")) {
				defaultParms = parm;
			    }
			}
		    } else if (x.equals("fg")) {
			// Reads three integer tokens in red, green, blue order, e.g. "fg 0 0 128".
			parm.fg = getColor(y);
		    } else if (x.equals("bg")) {
			parm.bg = getColor(y);
		    } else if (x.equals("image")) {
			// An image name, then the x, y, width and height of the part that paintImage
			// stretches.
			parm.image = getImage(ldr, y.getToken());
			parm.imageRect = getRectangle(y);
		    } else if (x.equals("toolbar")) {
			// Position, then alignment: "l" is left, "c" is center and any other token is right.
			// init() lays out only positions 1 to 4.
			ParmToolBar tb = new ParmToolBar();
			tb.position = getInt(y);
			String align = y.getToken();
			tb.alignment = align.equalsIgnoreCase("l") ?
			    FlowLayout.LEFT : align.equalsIgnoreCase("c") ?
			    FlowLayout.CENTER : FlowLayout.RIGHT;
			parm.toolBars.addElement(tb);
		    } else if (x.equals("button")) {
			// Fields come in this order: width, height, "o" for oval, "i" if an image follows,
			// command, image name or label, tooltip; "~" means no label or tooltip, as in "button
			// 26 26 o i Save save.gif ~". Sizes below 1 become 1. The button joins the last
			// toolbar read, so a toolbar line must come first in the section: lastElement() throws
			// on an empty vector, and that ends the parse.
			ParmButton b = new ParmButton();
			b.size = getSize(y);
			if (b.size.width < 1) {
			    b.size.width = 1;
			}
			if (b.size.height < 1) {
			    b.size.height = 1;
			}
			b.oval = y.getToken().equalsIgnoreCase("o");
			boolean image = y.getToken().equalsIgnoreCase("i");
			b.cmd = y.getToken();
			if (image) {
			    b.image = getImage(ldr, y.getToken());
			} else {
			    b.label = y.getToken();
			    if (b.label.equals("~")) {
				b.label = null;
			    }
			}
			b.tip = y.getToken();
			if (b.tip.equals("~")) {
			    b.tip = null;
			}
			((ParmToolBar)parm.toolBars.lastElement()).items.
			    addElement(b);
		    } else if (x.equals("buttons")) {
			// Stands for every action whose menu path ends in this number; selectActions fills it
			// in.
			ParmButtons b = new ParmButtons();
			b.position = getInt(y);
			((ParmToolBar)parm.toolBars.lastElement()).items.
			    addElement(b);
		    } else {
			// Any other word is a name with one value token, kept in order; getWindowOther returns
			// the first match.
			if (parm.other == null) {
			    parm.other = new Vector(1);
			}
			ParmOther o = new ParmOther();
			parm.other.addElement(o);
			o.name = x;
			o.value = y.getToken();
		    }
		}
	    }
	} catch (Exception e) {
	    Main.log(2, "Skin error: " + e.toString());
	}
    }

    /**
     * Relies on the name loaded() found, so it does nothing if called before it. "native" picks
     * the system class name, but any installed look and feel whose lower-cased name contains
     * lafName replaces that choice. Exceptions are swallowed, leaving whatever look and feel was
     * last installed.
     */
    public void init() {
	if (lafName == null) {
	    return;
	}

	try {
	    String name = null;
	    UIManager.setLookAndFeel(new DefaultPainter$BugLAF(this));
	    if (lafName.equals("native")) {
		name = UIManager.getSystemLookAndFeelClassName();
	    }
	    UIManager.LookAndFeelInfo[] lafList =
		UIManager.getInstalledLookAndFeels();
	    for (int i = 0; i < lafList.length; i++) {
		if (lafList[i].getName().toLowerCase().indexOf(lafName) >= 0) {
		    name = lafList[i].getClassName();
		    break;
		}
	    }
	    if (name == null) {
		return;
	    }

	    // The background from Main.ui seeds the Metal theme colors.
	    Color base = Main.ui.getBackground();
	    if (name.indexOf("Windows") != -1) {
		// Installed by class name: the Windows look and feel exists only in a Windows JDK.
		UIManager.setLookAndFeel(
		    name);
	    } else if (name.indexOf("Motif") != -1) {
		UIManager.setLookAndFeel(
		    new DefaultPainter$MyMotifLookAndFeel(this));
	    } else if (name.indexOf("Metal") != -1) {
		UIManager.setLookAndFeel(
		    new DefaultPainter$MyMetalLookAndFeel(this, base));
	    }
	} catch (Exception e) {
	}
    }

    /**
     * Takes the first toolbar at position loc and works on a copy of its item list, so the parsed
     * section keeps its skin entries for the next window. Returns null when there is no section,
     * no toolbar at loc, or no item that resolves to an action.
     */
    protected ParmToolBar getParmToolBar(Parms source, int loc,
	Action[] actions) {
	if (source == null) {
	    return null;
	}
	int n = source.toolBars.size();
	ParmToolBar toolBar;
	for (int i = 0; i < n; i++) {
	    toolBar = (ParmToolBar)source.toolBars.elementAt(i);
	    if (toolBar.position == loc) {
		ParmToolBar copy = new ParmToolBar();
		copy.position = toolBar.position;
		copy.alignment = toolBar.alignment;
		copy.items = (Vector)toolBar.items.clone();
		toolBar = copy;
		selectActions(toolBar.items, actions);
		if (toolBar.items.size() == 0) {
		    return null;
		}
		return toolBar;
	    }
	}
	return null;
    }

    /**
     * Polls at most ten times with 10 ms sleeps, about 100 ms in all, for the height to become
     * known, then returns the image either way. A missing resource or any other failure gives
     * null.
     */
    protected Image getImage(Loader ldr, String name) {
	try {
	    URL url = ldr.getResource(name);
	    Image image = Main.getBestFrame().createImage(
		(ImageProducer)url.getContent());
	    for (int i = 0; i < 10 && image.getHeight(null) <= 0; i++) {
		try {
		    Thread.sleep(10);
		} catch (Exception e) {
		}
	    }
	    return image;
	} catch (Exception e) {
	    return null;
	}
    }

    /**
     * Each getInt consumes one token, so these helpers read their numbers in the order written.
     */
    protected Color getColor(Str x) {
	int r = getInt(x);
	int g = getInt(x);
	int b = getInt(x);
	return new Color(r, g, b);
    }

    protected Rectangle getRectangle(Str x) {
	int px = getInt(x);
	int py = getInt(x);
	int sx = getInt(x);
	int sy = getInt(x);
	return new Rectangle(px, py, sx, sy);
    }

    protected Dimension getSize(Str x) {
	int sx = getInt(x);
	int sy = getInt(x);
	return new Dimension(sx, sy);
    }

    protected int getInt(Str x) {
	String v = x.getToken();
	return Util.intValue(v);
    }

    /**
     * Falls back to field 10 of a database record; a missing record, a short one or a value of
     * another type all give null through the caught exception.
     */
    protected Paintable getPaintable(String title) {
	Paintable paintable = Main.ui.getPaintable(title);
	if (paintable != null) {
	    return paintable;
	}

	/*
	 * Otherwise look for the Paintable stored in the database record.
	 */

	Object[] rr = Main.db.getRecord(9, 6, title);
	try {
	    Paintable optionsPanel = (Paintable)rr[10];
	    return optionsPanel;
	} catch (Exception e) {
	    return null;
	}
    }

    /*
     * Replaces the skin.conf entries of a toolbar with the actions
     * they refer to.
     */

    protected void selectActions(Vector toolBar, Action[] actions) {
	// Without actions the list is emptied, so getParmToolBar returns null.
	if (actions == null) {
	    toolBar.setSize(0);
	    return;
	}

	/*
	 * Run through the toolBar, which contains ParmButton and
	 * ParmButtons entries read in from skin.conf.
	 *
	 * Remove the ParmButtons entries, and insert the actions whose
	 * menu path ends in the same position in their place.
	 */

	int n = toolBar.size();
	for (int i = 0; i < n; i++) {
	    Object x = toolBar.elementAt(i);
	    if (x instanceof ParmButtons) {
		ParmButtons parmButtons = (ParmButtons)x;
		for (int j = 0; j < actions.length; j++) {
		    String menu = (String)actions[j].getValue("MeNu");
		    if (menu == null) {
			continue;
		    }
		    int k = menu.lastIndexOf('/');
		    // Compares the number after the last slash of the menu value, so "File/3" matches a
		    // buttons 3 entry; actions already in the toolbar are skipped.
		    if (parmButtons.position ==Util.intValue(menu.substring(
			k + 1)) && toolBar.indexOf(actions[j]) < 0) {
			// Each match goes in before the placeholder and i moves past it, so the removal below
			// still hits the placeholder, and i-- then resumes the loop after the inserted
			// actions. With [buttons 2] and menus "Edit/2" and "File/1", the result holds only the
			// "Edit/2" action.
			toolBar.insertElementAt(actions[j], i++);
			n++;
		    }
		}
		toolBar.removeElementAt(i--);
		n--;
		continue;
	    }
	    // The button's settings are written into the shared action: an image becomes its NORMAL
	    // value and icon, a label replaces its NAME, and shape and size go under OVAL and SIZE.
	    if (x instanceof ParmButton) {
		ParmButton parmButton = (ParmButton)x;
		Action action = getAction(parmButton.cmd, actions);
		// A button whose command names no action is dropped.
		if (action == null) {
		    toolBar.removeElementAt(i--);
		    n--;
		    continue;
		}
		if (parmButton.image != null) {
		    action.putValue(NORMAL, parmButton.image);
		    action.putValue(Action.SMALL_ICON, parmButton.oval ?
			new OvalImageIcon(parmButton.image) :
			new ImageIcon(parmButton.image));
		} else if (parmButton.label != null) {
		    action.putValue(Action.NAME, parmButton.label);
		}
		if (parmButton.tip != null) {
		    action.putValue(Action.SHORT_DESCRIPTION, parmButton.tip);
		}
		action.putValue(OVAL, new Boolean(parmButton.oval));
		action.putValue(SIZE, parmButton.size);
		toolBar.setElementAt(action, i);
	    }
	}
    }

    /**
     * Returns the first action whose NAME equals cmd, or null if there is none.
     */
    protected Action getAction(String cmd, Action[] actions) {
	if (actions == null) {
	    return null;
	}
	for (int i = 0; i < actions.length; i++) {
	    if (cmd.equals(actions[i].getValue(Action.NAME))) {
		return actions[i];
	    }
	}
	return null;
    }

    public Color getForeground() {
	return defaultParms != null ? defaultParms.fg : null;
    }

    public Color getBackground() {
	return defaultParms != null ? defaultParms.bg : null;
    }

    public Image getWindowImage(String title) {
	Parms parm = (Parms)parms.get(title);
	if (parm == null) {
	    return null;
	}
	return parm.image;
    }

    /**
     * Returns the first value stored for name, or null when the section or the setting is missing.
     */
    public String getWindowOther(String title, String name) {
	Parms parm = (Parms)parms.get(title);
	if (parm == null || parm.other == null) {
	    return null;
	}
	int n = parm.other.size();
	for (int i = 0; i < n; i++) {
	    ParmOther o = (ParmOther)parm.other.elementAt(i);
	    if (name.equals(o.name)) {
		return o.value;
	    }
	}
	return null;
    }

    public Image getImage(String name) {
	return getImage(Loader.getLoader(Main.getHome() + "plugins" +
	    File.separator + "skin.jar", false), name);
    }

    /**
     * Stacks rows from top to bottom: toolbar 1, n, toolbar 2, s, toolbar 3, e, toolbar 4,
     * skipping null ones. c must be Tabable or Paintable to supply its actions. Colors come from
     * the section, then from Main.ui, then from c itself.
     */
    public void init(String title, Container c, Component n,
	Component s, Component e) {
	Parms parm = (Parms)parms.get(title);
	Action[] actions = c instanceof Tabable ?
	    Main.ui.getActions(((Tabable)c).getTabNo()) :
	    ((Paintable)c).getActions();
	Color bg = parm == null || parm.bg == null ?
	    Main.ui.getBackground() : parm.bg;
	if (bg != null) {
	    c.setBackground(bg);
	} else {
	    bg = c.getBackground();
	}
	Color fg = parm == null || parm.fg == null ?
	    Main.ui.getForeground() : parm.fg;
	if (fg != null) {
	    c.setForeground(fg);
	} else {
	    fg = c.getForeground();
	}

	// One constraints object is reused and changed between adds; GridBagLayout copies it on each
	// add, so each change affects only later rows. Vertical space goes to s if present, else to e,
	// else to n, and only the last row gets the 4 pixel bottom inset.
	c.setLayout(new GridBagLayout());
	GridBagConstraints gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.weightx = 1;
	gridBagConstraints.weighty = 0;
	gridBagConstraints.fill = GridBagConstraints.BOTH;
	gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
	gridBagConstraints.insets = new Insets(4, 4, 0, 4);

	ParmToolBar toolBars[] = new ParmToolBar[] {
	    getParmToolBar(parm, 1, actions),
	    getParmToolBar(parm, 2, actions),
	    getParmToolBar(parm, 3, actions),
	    getParmToolBar(parm, 4, actions) };
	if (toolBars[0] != null) {
	    doToolBar(c, toolBars[0], gridBagConstraints, fg, bg);
	}
	if (n != null) {
	    if (s == null && e == null) {
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weighty = 1;
		if (toolBars[1] == null && toolBars[2] == null &&
		    toolBars[3] == null) {
		    gridBagConstraints.insets.bottom = 4;
		}
	    }
	    c.add(n, gridBagConstraints);
	}
	if (toolBars[1] != null) {
	    gridBagConstraints.weighty = 0;
	    doToolBar(c, toolBars[1], gridBagConstraints, fg, bg);
	}
	gridBagConstraints.fill = GridBagConstraints.BOTH;
	gridBagConstraints.weighty = 1;
	if (s != null) {
	    if (e == null && toolBars[2] == null && toolBars[3] == null) {
		gridBagConstraints.insets.bottom = 4;
	    }
	    c.add(s, gridBagConstraints);
	}
	gridBagConstraints.weighty = 0;
	if (toolBars[2] != null) {
	    if (e == null && toolBars[3] == null) {
		gridBagConstraints.insets.bottom = 4;
	    }
	    doToolBar(c, toolBars[2], gridBagConstraints, fg, bg);
	}
	if (e != null) {
	    if (s == null) {
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weighty = 1;
	    }
	    if (toolBars[3] == null) {
		gridBagConstraints.insets.bottom = 4;
	    }
	    c.add(e, gridBagConstraints);
	}
	if (toolBars[3] != null) {
	    gridBagConstraints.weighty = 0;
	    gridBagConstraints.insets.bottom = 4;
	    doToolBar(c, toolBars[3], gridBagConstraints, fg, bg);
	}
    }

    /**
     * Items must already be actions, because selectActions replaced the skin entries. The buttons
     * sit in a transparent MinPanel with the toolbar's alignment, use the given colors, and report
     * mouse and focus events to this painter for shading.
     */
    protected void doToolBar(Container c, ParmToolBar toolBar,
	GridBagConstraints gridBagConstraints, Color fg, Color bg) {
	DefaultPainter$MinPanel panel = new DefaultPainter$MinPanel(this,
	    new FlowLayout(toolBar.alignment));
	panel.setOpaque(false);
	c.add(panel, gridBagConstraints);
	Action action;
	int m = toolBar.items.size();
	for (int j = 0; j < m; j++) {
	    action = (Action)toolBar.items.elementAt(j);
	    // A missing SIZE defaults to 26 by 26 for an unnamed action; otherwise it is the name's
	    // width in the frame font plus 36, by 26, so a 40 pixel name gives 76 by 26. The size is
	    // stored on the action.
	    if (action.getValue(SIZE) == null) {
		String name = (String)action.getValue(Action.NAME);
		if (name == null || name.length() == 0) {
		    action.putValue(SIZE, new Dimension(26, 26));
		} else {
		    Frame frame = Main.getFrame();
		    FontMetrics fm = frame.getToolkit().getFontMetrics(
			frame.getFont());
		    action.putValue(SIZE, new Dimension(fm.stringWidth(
			name) + 36, 26));
		}
	    }
	    FixedButton button = Util.booleanValue(
		action.getValue(OVAL)) ? (FixedButton)
		new OvalButton(action) :
		new RectangleButton(action);
	    button.addMouseListener(this);
	    button.addFocusListener(this);

	    button.setForeground(fg);
	    button.setBackground(bg);
	    panel.add(button);
	}
    }

    /**
     * c must be Paintable. Before drawing, a Paint record is stored under the image, so
     * imageUpdate can find the component to repaint. Each paint overwrites that record, so an
     * image shared by two sections repaints only the latest component.
     */
    public void paintComponent(Component c, Graphics g) {
	Paintable paintable = (Paintable)c;
	String title = paintable.getTitle();
	Parms parm = (Parms)parms.get(title);
	if (parm == null) {
	    return;
	}
	if (parm.image == null) {
	    return;
	}
	Paint paint = new Paint();
	paint.graphics = g;
	paint.component = c;
	paint.imageRect = parm.imageRect;
	parms.put(parm.image, paint);

	paintImage(c, g, parm.image, parm.imageRect);
    }

    /**
     * Draws the image as a three by three grid cut by imageRect: corners keep their size, edge
     * pieces stretch along one axis, and the centre stretches both ways to fill the size inside
     * the insets. Returns true and draws nothing while the size is still unknown; this painter is
     * the observer, so imageUpdate hears when loading ends.
     */
    protected boolean paintImage(Component c, Graphics g, Image image,
	Rectangle imageRect) {
	int imageWidth = image.getWidth(this);
	int imageHeight = image.getHeight(this);
	if (imageWidth <= 0 || imageHeight <= 0) {
	    return true;
	}
	if (c instanceof JComponent) {
	    ((JComponent)c).setMinimumSize(new Dimension(
		imageWidth, imageHeight));
	}
	Dimension cs = c.getSize();
	if (c instanceof Container) {
	    Insets I = ((Container)c).getInsets();
	    cs.width -= I.left + I.right;
	    cs.height -= I.top + I.bottom;
	}

	// This is the extra width given to the middle column. An inner width of 300, an image width of
	// 100 and an imageRect of x 10, width 80 give a spreadX of 280. The columns then cover 0 to
	// 10, 10 to 290 and 290 to 300, taken from source columns 0 to 10, 10 to 90 and 90 to 100.
	int spreadX = cs.width - imageWidth + imageRect.width;
	int spreadY = cs.height - imageHeight + imageRect.height;
	Color bg = c.getBackground();

	// The top row exists only when imageRect starts below the image's top edge.
	if (imageRect.y > 0) {
	    if (imageRect.x > 0) {
		g.drawImage(image, 0, 0,
		    imageRect.x, imageRect.y,
		    0, 0,
		    imageRect.x, imageRect.y,
		    bg, this);
	    }
	    if (spreadX > 0) {
		g.drawImage(image, imageRect.x, 0,
		    imageRect.x + spreadX, imageRect.y,
		    imageRect.x, 0,
		    imageRect.x + imageRect.width, imageRect.y,
		    bg, this);
	    }
	    if (imageWidth - (imageRect.x + imageRect.width) > 0) {
		g.drawImage(image,
		    imageRect.x + spreadX, 0,
		    cs.width, imageRect.y,
		    imageRect.x + imageRect.width, 0,
		    imageWidth, imageRect.y,
		    bg, this);
	    }
	}

	// The middle row is stretched vertically by spreadY and is skipped when the component is too
	// short for the slices.
	if (spreadY > 0) {
	    if (imageRect.x > 0) {
		g.drawImage(image,
		    0, imageRect.y,
		    imageRect.x, imageRect.y + spreadY,
		    0, imageRect.y,
		    imageRect.x, imageRect.y + imageRect.height,
		    bg, this);
	    }
	    if (spreadX > 0) {
		g.drawImage(image,
		    imageRect.x, imageRect.y,
		    imageRect.x + spreadX, imageRect.y + spreadY,
		    imageRect.x, imageRect.y,
		    imageRect.x + imageRect.width,
		    imageRect.y + imageRect.height,
		    bg, this);
	    }
	    if (imageWidth - (imageRect.x + imageRect.width) > 0) {
		g.drawImage(image,
		    imageRect.x + spreadX, imageRect.y,
		    cs.width, imageRect.y + spreadY,
		    imageRect.x + imageRect.width, imageRect.y,
		    imageWidth, imageRect.y + imageRect.height,
		    bg, this);
	    }
	}

	// The bottom row is drawn only when the image extends below imageRect.
	if (imageHeight - (imageRect.y + imageRect.height) > 0) {
	    if (imageRect.x > 0) {
		g.drawImage(image,
		    0, imageRect.y + spreadY,
		    imageRect.x, cs.height,
		    0, imageRect.y + imageRect.height,
		    imageRect.x, imageHeight,
		    bg, this);
	    }
	    if (spreadX > 0) {
		g.drawImage(image,
		    imageRect.x, imageRect.y + spreadY,
		    imageRect.x + spreadX, cs.height,
		    imageRect.x, imageRect.y + imageRect.height,
		    imageRect.x + imageRect.width, imageHeight,
		    bg, this);
	    }
	    if (imageWidth - (imageRect.x + imageRect.width) > 0) {
		g.drawImage(image,
		    imageRect.x + spreadX, imageRect.y + spreadY,
		    cs.width, cs.height,
		    imageRect.x + imageRect.width, imageRect.y +
			imageRect.height,
		    imageWidth, imageHeight,
		    bg, this);
	    }
	}
	return false;
    }

    protected void drawImage(Graphics g, Image image,
	int dx1, int dy1, int dx2, int dy2,
	int sx1, int sy1, int sx2, int sy2,
	Color bg, ImageObserver obs) {
	Main.log(3, "************" + dx1 + " " + dy1 + " " + dx2 + " " +
	   dy2 + " " + sx1 + " " + sy1 + " " + sx2 + " " + sy2);
    }

    public boolean imageUpdate(Image img, int infoflags, int x, int y,
	int w, int h) {
	// Returning false stops further updates; once all bits arrive the component is asked to
	// repaint, as the recorded graphics belong to a paint that has ended.
	if ((infoflags & ABORT) != 0) {
	    return false;
	}
	if ((infoflags & ALLBITS) != 0) {
	    Paint paint = (Paint)parms.get(img);
	    paint.component.repaint();
	    return false;
	}
	return true;
    }

    /*************************************************************************

	OvalImageIcon

    *************************************************************************/

    public class OvalImageIcon extends ImageIcon implements ImageObserver {

	protected Shape shape;

	public OvalImageIcon(Image image) {
	    super(image);
	}

	/**
	 * Clips to the ellipse inscribed in the image's bounds at (x, y), then restores the previous
	 * clip.
	 */
	public void paintIcon(Component c, Graphics g, int x, int y) {
	    Image image = getImage();
	    Shape saveShape = g.getClip();
	    initShape(new Rectangle(x, y, image.getWidth(this),
		image.getHeight(this)));
	    g.setClip(shape);
	    super.paintIcon(c, g, x, y);
	    g.setClip(saveShape);
	}

	protected void initShape(Rectangle r) {
	    if (shape == null || !shape.getBounds().equals(r)) {
		shape = new Ellipse2D.Float(r.x, r.y, r.width, r.height);
	    }
	}

	/**
	 * Stops updates once width and height are both known, the values paintIcon asks for with this
	 * icon as observer.
	 */
	public boolean imageUpdate(Image img, int infoflags, int x,
	    int y, int w, int h) {
	    if ((infoflags & ABORT) != 0) {
		return false;
	    }
	    if ((infoflags & (WIDTH | HEIGHT)) == (WIDTH | HEIGHT)) {
		return false;
	    }
	    return true;
	}
    }

    /*************************************************************************

	Parms - A component has Parms if someone has a section in skin.conf
	with the same name as the component title.

	Toolbars is a vector of ParmToolBar objects.

    *************************************************************************/

    protected class Parms {
	public Color fg;
	public Color bg;
	public Image image;
	public Rectangle imageRect;
	Vector toolBars;
	Vector other;

	protected Parms() {
	    toolBars = new Vector(1);
	}
	/**
	 * Copies only the colors and the image; toolbars and other settings start empty, so a section
	 * copied with = must list its own.
	 */
	public Object clone() {
	    Parms p = new Parms();
	    p.fg = fg;
	    p.bg = bg;
	    p.image = image;
	    p.imageRect = imageRect;
	    return p;
	}
    }

    /*************************************************************************

	ParmToolBar - Describes one toolbar, which is a vector of ParmButton
	and/or ParmButtons.

    *************************************************************************/

    protected class ParmToolBar {
	public int position;
	public int alignment;
	/**
	 * Holds ParmButton and ParmButtons while parsed; a copy holds actions after selectActions.
	 */
	Vector items;

	protected ParmToolBar() {
	    items = new Vector();
	}
    }

    /*************************************************************************

	ParmButton - Literal description of a button from skin.conf

    *************************************************************************/

    protected class ParmButton {
	public Dimension size;
	public boolean oval;
	public String cmd;
	public String label;
	public Image image;
	public String tip;
    }

    /*************************************************************************

	ParmButtons - Entry in skin.conf which stands for all actions whose
	menu path ends in the given position.

    *************************************************************************/

    protected class ParmButtons {
	public int position;
    }

    /*************************************************************************

	ParmOther - Any other name/value setting of a skin.conf section.

    *************************************************************************/

    protected class ParmOther {
	public String name;
	public String value;
    }

    /*************************************************************************

	Paint - Remembers where a window image was painted, so that
	imageUpdate() can paint it again once it is loaded.

    *************************************************************************/

    protected class Paint {
	Graphics graphics;
	Component component;
	Rectangle imageRect;
    }

// following code shades the toolbar icons on mouse and focus events

    private void shadeIcon(Object oo, int shade) {
	// The source must be a JButton whose action's SMALL_ICON is an ImageIcon; an action without an
	// icon is left alone. The first call saves the current image as NORMAL.
	JButton b = (JButton)oo;
	Action action = (Action)b.getAction();
	ImageIcon icon = (ImageIcon)action.getValue(Action.SMALL_ICON);
	if (icon == null) {
	    return;
	}
	if (action.getValue(NORMAL) == null) {
	    action.putValue(NORMAL, icon.getImage());
	}

	Image image;
	if (shade > 100) {
	    image = (Image)action.getValue(LIGHT);
	} else if (shade == 100) {
	    image = (Image)action.getValue(NORMAL);
	} else {
	    image = (Image)action.getValue(DARK);
	}
	// Light and dark copies are made once, with the percentage of the first request, and cached on
	// the action; at 80, a channel of 200 becomes 160. The normal image never needs filtering,
	// since NORMAL is set above.
	if (image == null) {
	    DefaultPainter$ColorShift rbgf = new DefaultPainter$ColorShift(
		this, shade);
	    image = Main.getBestFrame().createImage(new FilteredImageSource((
		(Image)action.getValue(NORMAL)).getSource(), rbgf));
	    if (shade > 100) {
		action.putValue(LIGHT, image);
	    } else {
		action.putValue(DARK, image);
	    }
	}
	icon.setImage(image);
    }

    public void mouseClicked(MouseEvent e) {
    }
    public void mousePressed(MouseEvent e) {
	// Dark
	shadeIcon(e.getSource(), 80);
    }
    public void mouseReleased(MouseEvent e) {
	// Light
	shadeIcon(e.getSource(), 125);
    }
    public void mouseEntered(MouseEvent e) {
	// Light
	shadeIcon(e.getSource(), 125);
    }
    public void mouseExited(MouseEvent e) {
	// Normal
	shadeIcon(e.getSource(), 100);
    }

    public void focusGained(FocusEvent e) {
	// Light
	shadeIcon(e.getSource(), 125);
    }
    public void focusLost(FocusEvent e) {
	// Normal
	shadeIcon(e.getSource(), 100);
    }

    public int getVersion() {
	return 33751040;
    }

// look and feel class whose component defaults are being initialized,
// used by DefaultPainter$MyUIDefaults to load icons relative to it

    static Class lookAndFeelClass;
}
