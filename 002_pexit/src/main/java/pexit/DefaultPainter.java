/*
 * Reads a skin description from skin.conf inside plugins/skin.jar and uses it to dress application
 * windows with colors, a stretchable background image, toolbars of buttons and free name/value
 * settings. loaded parses the file once into Parms entries keyed by section name, with the unnamed
 * section as the default, and init() then picks a look and feel. For each window, init(windowName,
 * ...) lays out the pane and turns the section's toolbar entries into buttons bound to the
 * window's actions through selectActions. paintComponent draws the section image, and the same
 * hashtable maps each painted image to the component to repaint once it finishes loading. As mouse
 * and focus listener, the class swaps button icons between cached normal, lighter and darker
 * images.
 */
package pexit;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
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

public class DefaultPainter extends DefaultPlugin implements Painter, ImageObserver,
				MouseListener, FocusListener {

public static final String COPYRIGHT =
	"Copyright (C) 2000-2003 Sample Widgets Inc. All rights reserved.";

/**
 * String keys are section names mapped to Parms; Image keys, added by paintComponent, map to the
 * Paint record that imageUpdate reads.
 */
protected Hashtable parms = new Hashtable(); // of Parms & Paint
/**
 * The section with an empty name; null if skin.conf has none, in which case getForeground and
 * getBackground return null.
 */
protected Parms defaultParms;
private boolean loadPending = true;
/**
 * Second token of a laf line, lowercased; while null, init() leaves the look and feel alone.
 */
private String lookAndFeelName;

// Action value keys.
public static final String OVAL = "OVal";
public static final String SIZE = "SIze";
/**
 * LIGHT, NORMAL and DARK hold per-action images that shadeButtonIcon builds once and reuses.
 */
public static final String LIGHT = "LiTe";
public static final String NORMAL = "NoRm";
public static final String DARK = "DaRk";

////////////////////////////////////////////////////////////////////////////////
// PLUGIN INTERFACE
////////////////////////////////////////////////////////////////////////////////

public int getVersion() { return 0x02030000; }

/**
 * Does its parse only on the first call. Lines outside a section are scanned for a '{' that opens
 * one and for a laf setting; inside a section, '}' closes it, '#' ends the line, '=name' copies an
 * earlier section, and the keywords fg, bg, image, toolbar, button and buttons fill the current
 * Parms. Any other keyword becomes a ParmOther holding the next token. Any exception ends the
 * parse and is logged, and the sections read before it stay in effect.
 */
public void loaded() {
	if (loadPending == false) return;
	loadPending = false;
	try {
		// Load info from skin.conf.
		final String skinPath = Main.getHome() +
			"plugins" + File.separator + "skin.jar";
		Loader loader = Loader.getLoader(skinPath, false);
		InputStream stream = loader.getResourceAsStream("skin.conf");
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
		String s;
		Parms currentParms = null;
		String sectionName = null;
		while ((s = reader.readLine()) != null) {
			
			// Select section.
			if (currentParms == null) {
				int i = s.indexOf('#');// Ignore comment.
				if (i >= 0) s = s.substring(0, i);
				s = s.trim();
				i = s.indexOf('{');
				if (i >= 0) {
					s = s.substring(0, i).trim();
					// sectionName is kept so a later '=name' copy can replace this entry under the
					// same key.
					sectionName = s;
					currentParms = new Parms(this);
					if (s.equals("")) defaultParms = currentParms;
					parms.put(s, currentParms);
				}
				// Example: the line 'laf metal' gives lookAndFeelName 'metal', skipping the first
				// token.
				if (s.startsWith("laf")) {
					final Str tokens = new Str(s);
					tokens.getToken();
					lookAndFeelName = tokens.getToken().toLowerCase();
				}
				continue;
			}

			// Get parms.
			final Str tokens = new Str(s);
			while ((s = tokens.getToken()) != null) {
				if (s.length() == 0) continue;
				if (s.charAt(0) == '#') break; // Ignore comment.
				if (s.charAt(0) == '}') {
					currentParms = null;
					break;
				}
				if (s.charAt(0) == '=') {
					// Both '= name' and '=name' are accepted, since a lone '=' takes the name from
					// the next token. A name with no earlier section is ignored and the section
					// keeps what was parsed so far.
					if (s.length() == 1) s = tokens.getToken();
					else s = s.substring(1);
					// A "=name" line starts the section from a copy of an earlier section. The
					// copy has its own toolBars and other vectors, so additions here stay out of
					// the source section.
					Parms copy = (Parms)parms.get(s);
					// The copy replaces the Parms already stored under this section's name in the
					// table, so later settings go to the stored entry.
					if (copy != null) {
						currentParms = (Parms)copy.clone();
						if (sectionName.equals("")) defaultParms = currentParms;
						parms.put(sectionName, currentParms);
					}
					continue;
				}
				if (s.equals("fg")) {
					// Colors are three integers; a value outside 0 to 255 makes the Color
					// constructor throw, which ends the parse.
					currentParms.fg = getColor(tokens);
				} else 
				if (s.equals("bg")) {
					currentParms.bg = getColor(tokens);
				} else
				if (s.equals("image")) {
					// An image line gives the file name inside skin.jar, then x, y, width and
					// height of the stretchable region that paintImage scales.
					currentParms.image = getImage(loader, tokens.getToken());
					currentParms.imageRect = getRectangle(tokens);
				} else
				if (s.equals("toolbar")) {
					ParmToolBar toolBar = new ParmToolBar(this);
					toolBar.position = getInt(tokens);
					s = tokens.getToken();
					// Alignment letter l or c, in any case, gives left or center; any other letter
					// gives right.
					toolBar.alignment =
						s.equalsIgnoreCase("l") ? FlowLayout.LEFT :
						s.equalsIgnoreCase("c") ? FlowLayout.CENTER :
						FlowLayout.RIGHT;
					currentParms.toolBars.addElement(toolBar);
				} else
				if (s.equals("button")) {
					// A button line gives width, height, 'o' for oval, 'i' if the value after the
					// command is an image name rather than a label, the command name, the image or
					// label, and the tooltip, with '~' meaning none. Sizes below 1 are raised to
					// 1. The button joins the last toolbar of this section, so a toolbar line must
					// come first or lastElement throws and the parse ends.
					ParmButton button = new ParmButton(this);
					button.size = getSize(tokens);
					if (button.size.width < 1) button.size.width = 1;
					if (button.size.height < 1) button.size.height = 1;
					button.oval =  tokens.getToken().equalsIgnoreCase("o");
					final boolean image = tokens.getToken().equalsIgnoreCase("i");
					button.cmd = tokens.getToken();
					if (image) {
						button.image = getImage(loader, tokens.getToken());
					} else {
						button.label = tokens.getToken();
						if (button.label.equals("~")) button.label = null;
					}
					button.tip = tokens.getToken();
					if (button.tip.equals("~")) button.tip = null;
					((ParmToolBar)currentParms.toolBars.
						lastElement()).items.addElement(button);
				} else
				if (s.equals("buttons")) {
					// Reserves a slot that selectActions fills with every action whose menu value
					// ends in this position number.
					ParmButtons buttons = new ParmButtons(this);
					buttons.position = getInt(tokens);
					((ParmToolBar)currentParms.toolBars.
						lastElement()).items.addElement(buttons);
				} else {
					// The vector is created on the first unknown keyword, so it stays null for
					// sections without one.
					if (currentParms.other == null)
						currentParms.other = new Vector(1);
					ParmOther other = new ParmOther(this);
					currentParms.other.addElement(other);
					other.name = s;
					other.value = tokens.getToken();
				}
			}
		}
	} catch (Exception e) {
		Main.log(2, "Skin error: " + e.toString());
	}
}

/**
 * Does nothing unless skin.conf had a laf line. BugLAF is installed first, so it stays in place
 * when no installed look and feel matches or when the match is not a Windows, Motif or Metal one.
 * 'native' picks the system look and feel, but an installed one whose name contains the setting
 * still takes precedence. Exceptions are swallowed and leave whatever look and feel was set last.
 */
public void init() {
	if (lookAndFeelName == null) return;
	try {
		String lookAndFeel = null;
		UIManager.setLookAndFeel(new BugLAF(this));
		if (lookAndFeelName.equals("native")) {
			lookAndFeel = UIManager.getSystemLookAndFeelClassName();
		}
		final UIManager.LookAndFeelInfo lookAndFeels[] =
			UIManager.getInstalledLookAndFeels();
		for (int i = 0; i < lookAndFeels.length; i++) {
			if (lookAndFeels[i].getName().toLowerCase().indexOf(lookAndFeelName) >= 0) {
				lookAndFeel = lookAndFeels[i].getClassName();
				break;
			}
		}
		if (lookAndFeel == null) return;
		// The UI background is read before the switch and handed to the Metal variant.
		final Color defaultBackground = Main.ui.getBackground();
		if (lookAndFeel.indexOf("Windows") != -1) {
			UIManager.setLookAndFeel(new MyWindowsLookAndFeel(this));
		} else
		if (lookAndFeel.indexOf("Motif") != -1) {
			UIManager.setLookAndFeel(new MyMotifLookAndFeel(this));
		} else
		if (lookAndFeel.indexOf("Metal") != -1) {
			UIManager.setLookAndFeel(new MyMetalLookAndFeel(this, defaultBackground));
		}
	} catch (Exception e) { }
}

/**
 * Only the first toolbar with the given position is used. Returns null when the window has no
 * section, has no toolbar at that position, or none of its entries match an action, so init leaves
 * that row out.
 */
protected ParmToolBar getParmToolBar(
				final Parms parms, final int position, final Action commands[]) {
	
	if (parms == null) return null;	
	final int size = parms.toolBars.size();
	for (int i = 0; i < size; i++) {
		final ParmToolBar parmToolBar = (ParmToolBar)parms.toolBars.elementAt(i);
		if (parmToolBar.position == position) {
			// The actions go into a copy, so the stored skin entries stay for the next window.
			final ParmToolBar toolBar = parmToolBar.copy(this);
			selectActions(toolBar.items, commands);
			if (toolBar.items.size() == 0) return null;
			return toolBar;
		}
	}
	return null;
}

/**
 * Reads the resource as an image producer and waits at most ten 10 ms sleeps for the height to
 * become known; the image is returned even if still loading. Any failure, such as a missing
 * resource, gives null.
 */
protected Image getImage(Loader loader, String name) {
	try {
		final URL url = loader.getResource(name);
		final Image image = Main.getBestFrame().createImage((ImageProducer)url.getContent());
		for (int i = 0; i < 10; i++) {
			if (image.getHeight(null) > 0) break;
			try { Thread.sleep(10); } catch (Exception e) { }
		}
		return image;
	} catch (Exception e2) {
		return null;
	}
}

protected Color getColor(Str tokens) {
	// Java evaluates arguments left to right, so the tokens are read as red, green and blue in
	// that order.
	return new Color(getInt(tokens), getInt(tokens), getInt(tokens));					
}

protected Rectangle getRectangle(Str tokens) {
	// Tokens are read in the order x, y, width, height.
	return new Rectangle(
		getInt(tokens), getInt(tokens), getInt(tokens), getInt(tokens));
}

protected Dimension getSize(Str tokens) {
	return new Dimension(
		getInt(tokens), getInt(tokens));
}

protected int getInt(Str tokens) {
	return Util.intValue(tokens.getToken());
}

/**
 * Asks the UI first, then falls back to a database record; any failure reading that record, such
 * as a null or short array or an entry that is not Paintable, gives null.
 */
protected Paintable getPaintable(String name) {
	Paintable paintable = Main.ui.getPaintable(name);
	if (paintable != null) return paintable;
	final Object array[] = Main.db.getRecord(9, 6, name);
	try { return (Paintable)array[10]; }
	catch (Exception e) { return null; }					
}

/**
 * Replaces a toolbar's skin entries with Action objects from commands, in place. A ParmButton
 * whose cmd names no action is dropped; otherwise its image, label, tooltip, shape and size are
 * written onto that Action, which takes the entry's slot. A ParmButtons slot expands into every
 * command whose menu value's last '/'-separated part equals its position, skipping actions already
 * present, and the slot itself is removed. With null commands the vector is emptied.
 */
protected void selectActions(Vector actions, Action commands[]) {

	// Error check.
	if (commands == null) {
		actions.setSize(0);
		return;
	}

	int i, j, index;
	int size = actions.size();

	// Select the actions requested by the skin.
	for (i = 0; i < size; i++) {
		Object object = actions.elementAt(i);	

		// Select standard toolbar commands.
		if (object instanceof ParmButtons) {
			final ParmButtons buttons = (ParmButtons)object;
			for (j = 0; j < commands.length; j++) {
				String menu = (String)commands[j].getValue("MeNu");
				if (menu != null) {
					// With no '/' in the menu value, lastIndexOf gives -1 and the whole string is
					// parsed.
					index = menu.lastIndexOf('/');
					if (buttons.position == Util.intValue(menu.substring(index + 1))) {
						if (actions.indexOf(commands[j]) < 0) {
							// Each insert goes before the placeholder and moves i past the new
							// action, so i still points at the placeholder. Example: [buttons 2]
							// with two commands whose menus end in '/2' becomes [first, second,
							// buttons 2] with i = 2; the removal below leaves two actions and i =
							// 1, so the loop ends.
							actions.insertElementAt(commands[j], i++);
							size++;
						}
					}
				}
			}
			// Stepping i back after the removal makes the loop's i++ land on the item that
			// followed the placeholder.
			actions.removeElementAt(i--); size--;
			continue;
		}
		
		if (!(object instanceof ParmButton)) continue;
		final ParmButton button = (ParmButton)object;

		// Select action from command list.
		final Action action = (Action)getAction(button.cmd, commands);
		if (action == null) {
			actions.removeElementAt(i--); size--;
			continue;
		}
		// NORMAL keeps the unshaded image so shadeButtonIcon can derive the light and dark
		// versions from it.
		if (button.image != null) {
			action.putValue(NORMAL, button.image);
			action.putValue(Action.SMALL_ICON, button.oval ?
				new OvalImageIcon(this, button.image) : new ImageIcon(button.image));
		} else if (button.label != null) {
			action.putValue(Action.NAME, button.label);
		}
		if (button.tip != null) {
			action.putValue(Action.SHORT_DESCRIPTION, button.tip);
		}
		// OVAL and SIZE are read by doToolBar to pick the button class and its dimensions.
		action.putValue(OVAL, new Boolean(button.oval));
		action.putValue(SIZE, button.size);
		actions.setElementAt(action, i);
	}	
}

/**
 * Matches cmd against each action's NAME value; the first match wins.
 */
protected Action getAction(String cmd, Action commands[]) {
	if (commands == null) return null;	
	for (int i = 0; i < commands.length; i++) {
		if (cmd.equals(commands[i].getValue(Action.NAME))) {
			return commands[i];
		}
	}
	return null;
}

////////////////////////////////////////////////////////////////////////////////
// PAINTER INTERFACE
////////////////////////////////////////////////////////////////////////////////

public Color getForeground() {
	return defaultParms != null ? defaultParms.fg : null;
}

public Color getBackground() {
	return defaultParms != null ? defaultParms.bg : null;
}

public Image getWindowImage(String windowName) {
	final Parms parms1 = (Parms)parms.get(windowName);
	if (parms1 == null) return null;
	return parms1.image;
}

/**
 * Returns the value of the first setting with that name in the window's section, in file order;
 * null if the section or the setting is missing.
 */
public String getWindowOther(String windowName, String name) {
	final Parms parms1 = (Parms)parms.get(windowName);
	if (parms1 == null) return null;
	if (parms1.other == null) return null;
	final int size = parms1.other.size();
	for (int i = 0; i < size; i++) {
		ParmOther other = (ParmOther)parms1.other.elementAt(i);
		if (name.equals(other.name)) return other.value;
	}
	return null;
}

/**
 * Looks up the skin.jar loader on each call, then loads as getImage(Loader, String) does.
 */
public Image getImage(String name) {
	final String skinPath = Main.getHome() +
		"plugins" + File.separator + "skin.jar";
	final Loader loader = Loader.getLoader(skinPath, false);
	return getImage(loader, name);
}

/**
 * Builds the window as one column of full-width rows in the order toolbar 1, north, toolbar 2,
 * center, toolbar 3, south, toolbar 4, skipping any that is null. Colors come from the window's
 * section, else from the main UI, else the pane keeps its own, and the resolved pair also goes to
 * the toolbar buttons. Rows have 4-pixel insets at left, top and right, and only the last row gets
 * a bottom inset of 4. The pane must be Tabable or Paintable to supply the actions.
 */
public void init(String windowName, Container pane, Component north,
												Component center, Component south) {
	final Parms parms1 = (Parms)parms.get(windowName);
	final Action commands[] = pane instanceof Tabable ?
		Main.ui.getActions(((Tabable)pane).getTabNo()) :
		((Paintable)pane).getActions();
	Color bg = parms1 != null && parms1.bg != null ? parms1.bg : Main.ui.getBackground();
	if (bg != null) pane.setBackground(bg); else bg = pane.getBackground();
	Color fg = parms1 != null && parms1.fg != null ? parms1.fg : Main.ui.getForeground();
	if (fg != null) pane.setForeground(fg); else fg = pane.getForeground();
	pane.setLayout(new GridBagLayout());
	// One constraints object is reused for every row; GridBagLayout stores a copy, insets
	// included, on each add, so later changes leave earlier rows alone.
	final GridBagConstraints cons = new GridBagConstraints();
	cons.weightx = 1.0;
	cons.weighty = 0.0;
	cons.fill = GridBagConstraints.BOTH;
	cons.gridwidth = GridBagConstraints.REMAINDER;
	cons.insets = new Insets(4, 4, 0, 4);
	final ParmToolBar toolBars[] = {					
		getParmToolBar(parms1, 1, commands),
		getParmToolBar(parms1, 2, commands),
		getParmToolBar(parms1, 3, commands),
		getParmToolBar(parms1, 4, commands)};
	if (toolBars[0] != null) {
		doToolBar(pane, toolBars[0], cons, fg, bg);
	}
	if (north != null) {
		// North takes the extra height only when it is the sole content component.
		if (center == null && south == null) {
			cons.fill = GridBagConstraints.BOTH;
			cons.weighty = 1;
			if (toolBars[1] == null && toolBars[2] == null && toolBars[3] == null) {
				cons.insets.bottom = 4;
			}	
		}
		pane.add(north, cons);
	}
	if (toolBars[1] != null) {
		cons.weighty = 0;
		doToolBar(pane, toolBars[1], cons, fg, bg);
	}
	// Center always takes the extra height; the bottom inset is set only when nothing follows it.
	cons.fill = GridBagConstraints.BOTH;
	cons.weighty = 1.0;
	if (center != null) {
		if (south == null && toolBars[2] == null && toolBars[3] == null) {
			cons.insets.bottom = 4;
		}
		pane.add(center, cons);
	}
	cons.weighty = 0.0;
	if (toolBars[2] != null) {
		if (south == null && toolBars[3] == null) {
			cons.insets.bottom = 4;
		}
		doToolBar(pane, toolBars[2], cons, fg, bg);
	}
	if (south != null) {
		// South stretches only when there is no center.
		if (center == null) {
			cons.fill = GridBagConstraints.BOTH;
			cons.weighty = 1.0;			
		}
		if (toolBars[3] == null) {
			cons.insets.bottom = 4;
		}
		pane.add(south, cons);
	}
	if (toolBars[3] != null) {
		cons.weighty = 0.0;
		cons.insets.bottom = 4;
		doToolBar(pane, toolBars[3], cons, fg, bg);
	}
}

/**
 * Adds one transparent FlowLayout panel as a row and fills it with a button per Action, in order,
 * so every item must be an Action, as selectActions leaves them. An action without a SIZE gets 26
 * by 26 if unlabeled, or its label's width in the main frame's font plus 36 by 26; a label 40
 * pixels wide gives 76 by 26. This painter listens to each button so its icon shades on hover,
 * press and focus.
 */
protected void doToolBar(
			Container pane, ParmToolBar toolBar, GridBagConstraints cons, Color fg, Color bg) {
	final MinPanel gridBagPanel = new MinPanel(this, new FlowLayout(toolBar.alignment));
	gridBagPanel.setOpaque(false);
	pane.add(gridBagPanel, cons);
	for (int i = 0, size = toolBar.items.size(); i < size; i++) {
		Action action = (Action)toolBar.items.elementAt(i);	
		if (action.getValue(SIZE) == null) {
			String label = (String)action.getValue(Action.NAME);
			if (label == null || label.length() == 0) {
				action.putValue(SIZE, new Dimension(26, 26));
			} else {			
				Frame frame = Main.getFrame();
				action.putValue(SIZE, new Dimension(
					frame.getToolkit().getFontMetrics(
					frame.getFont()).stringWidth(label) + 36, 26));
			}				
		}
		Component button =
			Util.booleanValue(action.getValue(OVAL)) ?
			(Component)new OvalButton(action) :
			(Component)new RectangleButton(action);
		button.addMouseListener(this);
		button.addFocusListener(this);
		((JComponent)button).setForeground(fg);
		((JComponent)button).setBackground(bg);
		gridBagPanel.add(button);
	}
}

/**
 * Uses the panel's title as the section name and does nothing without a section image. The Paint
 * record keyed by the image notes the panel so imageUpdate can repaint it when loading completes;
 * a later paint with the same image replaces it.
 */
public void paintComponent(Component panel, Graphics g) {
	final Parms parms1 = (Parms)parms.get(((Paintable)panel).getTitle());
	if (parms1 == null) return;
	if (parms1.image == null) return;
	final Paint paint = new Paint(this);
	paint.g = g;
	paint.co = panel;
	paint.imageRect = parms1.imageRect;
	parms.put(parms1.image, paint);
	paintImage(panel, g, parms1.image, parms1.imageRect);
}

/**
 * Stretches the image over the panel as a nine-part frame: imageRect marks the stretchable middle,
 * and the parts outside it keep their size at the corners and stretch only along their edge.
 * widthDiff and heightDiff are the space left for the middle after the fixed parts. Example: a 100
 * by 60 image with imageRect 20,10,60,40 on a 300 by 200 inner area gives widthDiff 260 and
 * heightDiff 180, so source columns 20 to 80 fill x 20 to 280 and columns 80 to 100 fill x 280 to
 * 300. Returns true while the image size is unknown, false after drawing.
 */
protected boolean paintImage(
				Component panel, Graphics g, Image image, Rectangle imageRect) {

	final int width = image.getWidth(this);
	final int height = image.getHeight(this);
	// A size of -1 means the image is still loading; passing this as observer gets imageUpdate
	// called later.
	if (width <= 0 || height <= 0) return true;

	// Minimum size is image size.			
	if (panel instanceof JComponent) {
		((JComponent)panel).setMinimumSize(new Dimension(width, height));
	}
	Dimension size = panel.getSize();			
	if (panel instanceof Container) {
		final Insets insets = ((Container)panel).getInsets();
		size.width -= insets.left + insets.right;
		size.height -= insets.top + insets.bottom;
	}
	final int widthDiff = size.width - width + imageRect.width;
	final int heightDiff = size.height - height + imageRect.height;
	final Color bg = panel.getBackground();
	
	// Draw image...
	if (imageRect.y > 0) {
		if (imageRect.x > 0) {
			g.drawImage(image, 0, 0, imageRect.x, imageRect.y, 
				0, 0, imageRect.x, imageRect.y, bg, this);
		}
		if (widthDiff > 0) {
			g.drawImage(image, 
				imageRect.x, 0, imageRect.x + widthDiff, imageRect.y,
				imageRect.x, 0, imageRect.x + imageRect.width, imageRect.y, bg, this);
		}
		if (width - (imageRect.x + imageRect.width) > 0) {
			g.drawImage(image, 
				imageRect.x + widthDiff, 0, size.width, imageRect.y,
				imageRect.x + imageRect.width, 0, width, imageRect.y, bg, this);
		}
	}
	if (heightDiff > 0) {
		if (imageRect.x > 0) {
			g.drawImage(image, 
				0, imageRect.y, imageRect.x, imageRect.y + heightDiff,
				0, imageRect.y, imageRect.x, imageRect.y + imageRect.height, bg, this);
		}
		if (widthDiff > 0) {
			g.drawImage(image, 
				imageRect.x, imageRect.y, imageRect.x + widthDiff, imageRect.y + heightDiff,
				imageRect.x, imageRect.y, imageRect.x + imageRect.width, imageRect.y + imageRect.height, 
				bg, this);
		}
		if (width - (imageRect.x + imageRect.width) > 0) {
			g.drawImage(image, 
				imageRect.x + widthDiff, imageRect.y, size.width, imageRect.y + heightDiff,
				imageRect.x + imageRect.width, imageRect.y, width, imageRect.y + imageRect.height, 
				bg, this);
		}
	}
	// The bottom band copies the source rows below imageRect at their own height to the foot of
	// the area.
	if (height - (imageRect.y + imageRect.height) > 0) {
		if (imageRect.x > 0) {
			g.drawImage(image, 
				0, imageRect.y + heightDiff, imageRect.x, size.height,
				0, imageRect.y + imageRect.height, imageRect.x, height, bg, this);
		}
		if (widthDiff > 0) {
			g.drawImage(image, 
				imageRect.x, imageRect.y + heightDiff, imageRect.x + widthDiff, size.height,
				imageRect.x, imageRect.y + imageRect.height,
				imageRect.x + imageRect.width, height, bg, this);
		}
		if (width - (imageRect.x + imageRect.width) > 0) {
			g.drawImage(image, 
				imageRect.x + widthDiff, imageRect.y + heightDiff, size.width, size.height,
				imageRect.x + imageRect.width, imageRect.y + imageRect.height, 
				width, height, bg, this);
		}
	}

	return false;
}

// Logs the drawing coordinates only; nothing is drawn.
protected void drawImage(
	Graphics g, Image image, int x0, int y0, int x1, int y1,
	int x2, int y2, int x3, int y3, Color bgColor, ImageObserver observer) {

	Main.log(3, "************" +
		x0 + " " + y0 + " " + x1 + " " + y1 + " " +
		x2 + " " + y2 + " " + x3 + " " + y3);
}
	
/**
 * Returning false stops further updates, on abort and once all bits arrive, the latter after
 * repainting the component last recorded for this image; otherwise true keeps updates coming.
 */
public boolean imageUpdate(Image image, int infoflags, int x, int y, int w, int h) {
	if ((infoflags & ABORT) != 0) return false;
	if ((infoflags & ALLBITS) != 0) {
		final Paint paint = (Paint)parms.get(image);
		paint.co.repaint();
		return false;
	}
	return true;
}

////////////////////////////////////////////////////////////////////////////////
// MOUSE AND FOCUS LISTENER INTERFACE							
////////////////////////////////////////////////////////////////////////////////

private void shadeButtonIcon(final Object button, final int shade) {
	// Swaps the button icon's image for a shade: above 100 the light image, exactly 100 the normal
	// one, below 100 the dark one. The first call records the icon's current image as NORMAL if
	// the skin did not; light and dark versions are built from NORMAL by ColorShift and cached on
	// the action, so later events reuse them. Does nothing for actions without an icon.
	Action action = (Action)((JButton)button).getAction();
	ImageIcon imageIcon = (ImageIcon)action.getValue(Action.SMALL_ICON);
	if (imageIcon == null) return;
	if (action.getValue(NORMAL) == null) action.putValue(NORMAL, imageIcon.getImage());
	Image image;
	if (shade > 100) {
		image = (Image)action.getValue(LIGHT);
	} else if (shade == 100) {
		image = (Image)action.getValue(NORMAL);
	} else {
		image = (Image)action.getValue(DARK);
	}
	// A shade of 100 never reaches here, since NORMAL was set above.
	if (image == null) {
		final ColorShift colorShift = new ColorShift(this, shade);
		image = Main.getBestFrame().createImage(new FilteredImageSource(
			((Image)action.getValue(NORMAL)).getSource(), colorShift));
		if (shade > 100) {
			action.putValue(LIGHT, image);
		} else {
			action.putValue(DARK, image);
		}
	}	
	imageIcon.setImage(image);
}

public void mouseClicked(MouseEvent e) { }

public void mousePressed(MouseEvent e) {
	// Pressing darkens to 80; release, hover and focus use 125, and leaving or losing focus
	// restore 100.
	shadeButtonIcon(e.getSource(), 80);
}
	
public void mouseReleased(MouseEvent e) {
	shadeButtonIcon(e.getSource(), 125);
}

public void mouseEntered(MouseEvent e) {
	shadeButtonIcon(e.getSource(), 125);
}

public void mouseExited(MouseEvent e) {
	shadeButtonIcon(e.getSource(), 100);
}

public void focusGained(FocusEvent e) {
	shadeButtonIcon(e.getSource(), 125);
} 
public void focusLost(FocusEvent e) {
	shadeButtonIcon(e.getSource(), 100);
}

}

 // ///////////////////////////////////////////////////////////////////////////
// ParmToolBar
 // ///////////////////////////////////////////////////////////////////////////

class ParmToolBar {
	/**
	 * FlowLayout alignment constant chosen in loaded.
	 */
	public int alignment;
	/**
	 * Compared with the rows 1 to 4 that init asks for.
	 */
	public int position;
	/**
	 * ParmButton and ParmButtons entries in file order; in copies made by getParmToolBar,
	 * selectActions replaces them with Action objects.
	 */
	public Vector items = new Vector();
	ParmToolBar(final Object parent) { }
	/** A copy with its own items vector; the items themselves are shared. */
	ParmToolBar copy(final Object parent) {
		final ParmToolBar toolBar = new ParmToolBar(parent);
		toolBar.alignment = alignment;
		toolBar.position = position;
		toolBar.items = (Vector)items.clone();
		return toolBar;
	}
}

 // ///////////////////////////////////////////////////////////////////////////
// ParmButtons
 // ///////////////////////////////////////////////////////////////////////////

class ParmButtons {
	public int position;
	ParmButtons(final Object parent) { }
}

 // ///////////////////////////////////////////////////////////////////////////
// ParmButton
 // ///////////////////////////////////////////////////////////////////////////

class ParmButton {
	/**
	 * At least 1 by 1 after parsing, and stored as the action's SIZE value.
	 */
	public Dimension size;
	public boolean oval;
	public Image image;
	/**
	 * null when the skin gives '~', as is tip.
	 */
	public String label;
	public String cmd;
	public String tip;
	ParmButton(final Object parent) { }
}

 // ///////////////////////////////////////////////////////////////////////////
// ParmOther
 // ///////////////////////////////////////////////////////////////////////////

class ParmOther {
	public String name;
	public String value;
	ParmOther(final Object parent) { }
}

 // ///////////////////////////////////////////////////////////////////////////
// Parms
 // ///////////////////////////////////////////////////////////////////////////

class Parms {
	public Image image;
	/**
	 * Stretchable region of image, in image pixels, used by paintImage.
	 */
	public Rectangle imageRect;
	public Color fg;
	public Color bg;
	public Vector toolBars = new Vector();
	/**
	 * ParmOther entries in file order; null until the section has one.
	 */
	public Vector other;
	Parms(final Object parent) { }
	/**
	 * The toolBars and other vectors, and each toolbar's items vector, are copied; imageRect and
	 * the items themselves are shared with the source.
	 */
	public Object clone() {
		Parms parms = new Parms(this);
		parms.image = image;
		parms.imageRect = imageRect;
		parms.fg = fg;
		parms.bg = bg;
		parms.toolBars = new Vector();
		for (int i = 0; i < toolBars.size(); i++)
			parms.toolBars.addElement(((ParmToolBar)toolBars.elementAt(i)).copy(this));
		parms.other = other == null ? null : (Vector)other.clone();
		return parms;
	}
}

 // ///////////////////////////////////////////////////////////////////////////
// Paint
 // ///////////////////////////////////////////////////////////////////////////

class Paint {
	public Graphics g;
	/**
	 * Component that imageUpdate repaints when the image finishes loading.
	 */
	public Component co;
	public Rectangle imageRect;
	Paint(final Object parent) { }
}
