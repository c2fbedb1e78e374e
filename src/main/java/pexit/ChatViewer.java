/*
 * Holds a list of ChatViews stacked at the same bounds, and shows only the one at currentIndex.
 * Setting the user rebuilds the list. Index 0 is always a ChatPanel, reused or newly made, and it
 * is followed by any views that chat-view plugins return for this zone and user. Every append
 * overload ends in sendToViews, which hands the message to every view. Bounds and background
 * changes are copied to every view's component.
 */
package pexit;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.util.Vector;

import javax.swing.JPanel;

/**
 * A panel holding the ChatViews for one zone or user.
 * Only one of the views is shown at a time.
 */

public class ChatViewer extends JPanel {

	public static final int STANDARD_MODE = 0;

	public static final int HIERARCHY_MODE = 1;

	private String zone, user;

	public SubChat subChat;

/**
 * A value of -1 means no view is shown, and getCurrentView then returns null.
 */
int currentIndex = -1;

/**
 * Element 0 is cast to ChatPanel by init, setZone and setUser, so it must stay a ChatPanel.
 */
Vector views = new Vector();

	public ChatViewer(String zone, String user, SubChat subChat) {

		this(zone, user, subChat, STANDARD_MODE, false);
	}

	public ChatViewer(String zone, String user, SubChat subChat, boolean isHierarchyShown) {

		this(zone, user, subChat, HIERARCHY_MODE, isHierarchyShown);
	}

	/**
	 * zone and subChat must be assigned before setUser, because setUser reads subChat's title and
	 * runs init, which builds the views from zone and user.
	 */
	public ChatViewer(String zone, String user, SubChat subChat, int mode, boolean isHierarchyShown) {

		this.zone = zone;
		this.subChat = subChat;
		setUser(user);

		// With no layout manager, each child's size comes only from addView and setBounds.
		setLayout(null);
		setOpaque(false);
	}

/**
 * Called whenever the user is set.
 * The first view is reset and the others are replaced by the ones the
 * chat view plugins make.
 */
private void init() {

	if (views.size() > 0) {

		ChatPanel cp = (ChatPanel) views.elementAt(0);
		cp.setZone(zone);
		cp.setUser(user);

	} else {

		addView(new ChatPanel(zone, user, subChat), false);
	}

	// Removes every view but the first, working from the end so the lower indices stay valid while
	// elements are removed.
	for (int k = views.size() - 1; k > 0; k--) {

		remove(((ChatView) views.elementAt(k)).getComponent());
		views.removeElementAt(k);
	}

	// plugins that make chat views
	Vector v = Main.db.getPlugins(1099511627776L);

	int i, n = v.size();

	for (i = 0; i < n; i++) {

		Object[] pi = (Object[]) v.elementAt(i);
		// Each plugin record holds its ChatViewFactory at index 10. A factory that returns null
		// for this zone and user adds no view.
		ChatView cv = ((ChatViewFactory) pi[10]).getView(zone, user);

		if (cv != null) addView(cv, false);
	}

	// Resetting to -1 stops selectView(0) from returning early. It also stops selectView from
	// hiding an old index whose view was just removed, since elementAt would throw for it.
	currentIndex = -1;
	selectView(0);
}

public Vector getViews() { return views; }

public int getViewCount() { return views.size(); }

/**
 * Force view switch direction to forward.
 */
public void cycleView() { selectView(-1); }

public ChatView getCurrentView() {
	
	return currentIndex == -1 ? null : (ChatView) views.elementAt(currentIndex); }

/**
 * Add view AND resize it!
 */
public void addView(ChatView cv) { addView(cv, true); }

/**
 * Add view AND resize it maybe
 */
private void addView(ChatView cv, boolean resize) {

	// New components are added hidden, so only selectView ever makes one visible.
	views.addElement(cv);

	Component c = cv.getComponent();

	add(c);

	c.setVisible(false);

	// Views added by init pass false and are sized later by setBounds. Public callers pass true,
	// which sizes the view to fill the viewer and refreshes the enabled actions of this viewer's
	// tab.
	if (resize) {

		Rectangle r = getBounds();

		c.setBounds(0, 0, r.width, r.height);

		Main.ui.enableTabActions(Main.ui.getTab(this));
	}
}

/**
 * A value of -1 steps to the next view and wraps. For example, with 3 views and currentIndex 2, it
 * moves to 0. With one view the index does not change, so nothing happens. Any other value is used
 * as given, so it must be a valid index.
 */
void selectView(int to) {

	if (to == currentIndex) return;

	int old = currentIndex;

	if (to == -1) {

		currentIndex ++;

		if (currentIndex >= views.size()) currentIndex = 0;

		if (old == currentIndex) return;

	} else {

		currentIndex = to;
	}

	// The previous view is hidden only if one was shown.
	if (old >= 0) ((ChatView) views.elementAt(old)).getComponent().setVisible(false);

	ChatView cv = (ChatView) views.elementAt(currentIndex);
	Component c = cv.getComponent();
	c.setVisible(true);
}

public String getZone() { return zone; }

public void setZone(String value) {

	zone = value;

	// Only the ChatPanel at index 0 gets the new zone. Plugin views keep the zone they were made
	// with.
	if (views.size() > 0) ((ChatPanel) views.elementAt(0)).setZone(zone);
}

public String getUser() { return user; }

/**
 * A user given without a prefix is handed to the first view with the
 * subchat title in front of it.
 */
public void setUser(String value) {

	// The field keeps the value as given. Only the copy handed to the first view gets the prefix.
	// For example, "bob", which has no first part, with a subchat title "T" becomes "T:bob".
	user = value;

	if (value != null) {

		String[] ned = DefaultDB.splitUser(value);

		if (ned[0] == null) {

			ned[0] = subChat.getTitle();

			value = ned[0] + ":" + value;
		}
	}

	// init first sets the ChatPanel's user to the raw value. The line after it then replaces that
	// with the prefixed value.
	init();

	if (views.size() > 0) ((ChatPanel) views.elementAt(0)).setUser(value);
}

/**
 * The zone takes precedence. The result is read from index 9 of the zone record, or from index 14
 * of the peer record, or is 0 when there is neither.
 */
public int getSubProtocolNo() {

	if (zone != null) {

		Object[] z = Main.db.getZone(zone);
		return Util.intValue(z[9]);

	} else if (user != null) {

		Object[] p = Main.db.getPeer(user);
		return Util.intValue(p[14]);

	} else

		return 0;
}

public String toString() {

	return ChatTab.getDescription(zone, user);
}

/**
 * Is this the viewer for the zone and user given?
 */
public boolean equals(String zo, String pe) {

	return ChatTab.match(zone, user, zo, pe);
}

public void setContentType(String value) {

	int k, n = views.size();

	for (k = 0; k < n; k++) ((ChatView) views.elementAt(k)).setContentType(value);
}

/**
 * When quoteStartChar is non-zero, the chat parser fills modList over the whole text before it is
 * sent. A null modList is replaced by a new Vector first. start is what the views receive.
 */
public void append(String name, String s, Vector modList, int quoteStartChar, int start) {

	if (quoteStartChar != 0) {

		if (modList == null) modList = new Vector();
		Main.getChatParser().parseMessage(name, s, 0, s.length(), 0, modList, quoteStartChar);
	}

	sendToViews(s, modList, start);
}

public void append(Object mod) {

	append(mod, 0);
}

public void append(Object mod, int style) {

	Vector mods = new Vector(1);
	mods.addElement(mod);
	append(mods, style);
}

public void append(Vector modList) {

	append(modList, 0);
}

/**
 * The views receive a null text, so only the modifications carry content.
 */
public void append(Vector modList, int style) {

	sendToViews(null, modList, style);
}

/**
 * Traced: append(s, 189) calls append(s, null, 189), which calls append(null, s, null, 189, 7).
 * Because 189 is non-zero, the parser fills a new modList, and the views get start 7.
 */
public void append(String s) {

	append(s, 189);
}

public void append(String s, int start) {

	append(s, null, start);
}

/**
 * The style argument becomes quoteStartChar, and 7 is always the start passed to the views.
 */
public void append(String s, Vector modList, int style) {

	append(null, s, modList, style, 7);
}

public void setBounds(int x, int y, int w, int h) {

	// The old bounds are read before super.setBounds so the size can be compared. Views are
	// resized only when the width or height changes.
	Rectangle r = getBounds();
	super.setBounds(x, y, w, h);

	if (r.width == w && r.height == h) return;

	int k, c = views.size();

	for (k = 0; k < c; k++) {

		Component cc = ((ChatView) views.elementAt(k)).getComponent();

		cc.setBounds(0, 0, w, h);
	}
}

private void sendToViews(String s, Vector modList, int start) {

	int k, c = views.size();

	for (k = 0; k < c; k++) ((ChatView) views.elementAt(k)).gotMessage(s, modList, start);
}

public void setBackground(Color value) {

	super.setBackground(value);

	// views can still be null if setBackground runs during the JPanel constructor, before this
	// class's field initialisers.
	if (views == null) return;

	int k, c = views.size();

	// Each view's component gets the background.
	for (k = 0; k < c; k++) ((ChatView) views.elementAt(k)).getComponent().setBackground(value);
}

/**
 * The side panel goes to the first view that is a ChatPanel. Views of other types are skipped by
 * catching ClassCastException.
 */
public void setSidePanel(FixedComponent contents) {

	int a, b = views.size();

	for (a = 0; a < b; a++) {

		try {

			ChatPanel cp = (ChatPanel) views.elementAt(a);
			cp.setSidePanel(contents);
			return;

		} catch (ClassCastException e) {}
	}
}

/**
 * Reads the side panel from the first ChatPanel view, or returns null when there is none.
 */
public FixedComponent getSidePanel() {

	int a, b = views.size();

	for (a = 0; a < b; a++) {

		try {

			ChatPanel cp = (ChatPanel) views.elementAt(a);
			return cp.getSidePanel();

		} catch (ClassCastException e) {}
	}

	return null;
}
}
