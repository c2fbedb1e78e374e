/*
 * Manages the client's tabs and windows. It keeps three parallel structures: the tab prototypes in
 * `tabs` (a slot for the zones frame, the built-in tabs, then plugin tabs), one menu bar per tab
 * in `menuBars`, and the open content components in `windows`. Content opens either inside the
 * main frame (single-window mode) or in its own TabFrame or TabWindow. Every activation passes
 * through setLastActive, which stamps a rising counter on the tab and refreshes menus and the
 * status bar; getLastActive then picks the highest stamp. Table changes go through action(), which
 * runs on the Swing thread and notifies the zone chooser, the caller and listeners keyed by table
 * and zone. Colors are written into UIManager defaults by recolor and then reapplied to every tab,
 * menu bar and window by updateComponentTreeUI.
 */
package pexit;

import java.awt.AWTEventMulticaster;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.EventListener;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.MenuElement;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;

import pexit.util.MessageBox;
import pexit.util.Str;
import java.awt.Graphics;
import javax.swing.JPanel;

public class UserInterface extends DefaultPlugin implements SimpleParameters {
	public static final String COPYRIGHT = "Copyright (C) 2000-2002 Example Corp. All rights reserved.";
	public static final String TITLE = "User Interface";

	/**
	 * Tab numbers are also indexes into tabs, tabActions and menuBars; slot ZONES is empty until
	 * setFrame puts the main frame there.
	 */
	public static final int		ZONES			= 0;
	public static final int		CHAT			= 1;
	public static final int		LIBRARY		= 2;
	public static final int		PLAYLIST		= 3;
	public static final int		SEARCHRESULTS	= 4;
	public static final int		COMMUNITY	= 5;
	public static final int   HOTZONE  = 6;
	public static final int   TRANSFERS = 7;
	public static final int   TRANSFERPANELS = 8;

	/**
	 * View types kept in the static viewType and read back through getViewType.
	 */
	public static final int INVISIBLE = 0;
	public static final int NORMAL = 1;
	public static final int COMPACT = 2;

	// Parameters
	Color foreground;
	/**
	 * A null foreground or background means "follow the painter": the getters then fall back to
	 * the painter's color and after that to the system colors.
	 */
	Color background;
	Frame frame;
	public Frame getFrame() { return frame; }
	/**
	 * Moves the keyboard bindings onto the new frame's content pane, then makes the frame tab 0
	 * and binds its action accelerators. The frame must be a MainFrame and Tabable or the casts
	 * throw. addKeystroke needs keyboardBindings, which this method only creates when the frame is
	 * a JFrame. Passing the current frame again returns at once, so it is never added to windows
	 * twice.
	 */
	public void setFrame(Frame frame)
		{
		if (this.frame == frame) return;
		if (frame instanceof JFrame)
			{
			KeyboardBindings _kb = new KeyboardBindings((JComponent)((JFrame)frame).getContentPane());
			if (keyboardBindings != null)
				{
				// The existing bindings are copied before the old set is disabled, so the same
				// keys stay live on the new pane.
				_kb.copyFrom(keyboardBindings);
				keyboardBindings.disableBindings();
				_kb.enableBindings();
				}
			keyboardBindings = _kb;
			}
		this.frame = frame;
		mainFrame = (MainFrame)frame;

		// Initialize Tabable
		tabs.setElementAt(frame, 0);
		windows.addElement(frame);
		tabActions[0] = ((Tabable)frame).getActions();
		for (int i = 0; i < tabActions[0].length; ++i)
			addKeystroke(tabActions[0][i]);
		}

	/**
	 * Static, so every instance shares it; parameter 40 sets it and rejects values below 1.
	 */
	private static int maxChatLines = 40;
	private static int maxHistorySize = 20;
	private static int viewType = NORMAL;

	MainFrame mainFrame;
	boolean singleWindow;

	/**
	 * One action array per tab number. The constructor fills it from each tab's getActions, and
	 * addAction grows it by appending, duplicates included.
	 */
	private Action[][] tabActions;
	/**
	 * Popup actions whose tab mask matched no tab; addOtherAction keeps each action only once.
	 */
	private Action[] otherActions;
	/**
	 * Maps a TLKey (table number, zone name or null) to one ActionListener or a
	 * PexitEventMultiCaster chain; read by action().
	 */
	private Hashtable tableListeners = new Hashtable();
	private Vector tabs = new Vector();
	/**
	 * Parallel to tabs. Each bar starts with the six fixed menus, and loadActions fills it.
	 */
	private Vector menuBars = new Vector();
	int tabCount;
	/**
	 * Open content components plus the main frame itself. Contents of dialog windows (created with
	 * a parent) are never added. The order sets the cycling order in activate and the cascade
	 * order.
	 */
	private Vector windows = new Vector();
	private ZoneChooser zoneChooser;
	private boolean inited;

	/**
	 * Threshold compared against a peer's flag 15 by autoPopupMessage and showAlert; parameter 43
	 * sets it.
	 */
	private int autoPopupMessages = 3;
	private int idleTimeoutMinutes = 15;
	Rectangle initBounds;
	protected KeyboardBindings keyboardBindings = null;
	/**
	 * The tab for which activated() last queued a status-bar update, so a repeat activation of the
	 * same tab queues nothing.
	 */
	private static LastActive notifiedActive;
	

	public static final String COMMUNITYLABEL = "Community";

	/**
	 * Formats in GMT, so a millisecond count prints with no local offset: 3723000 gives 01:02:03.
	 */
	static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
	static {
			timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			}

	/**
	 * Unlike timeFormat, this keeps the default time zone.
	 */
	static SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");

	final static public DateFormat getTimeFormat() { return timeFormat; }
	final static public DateFormat getDateFormat() { return dateFormat; }

	static int	fontHeight	= 12;
	final static public int getFontHeight() { return fontHeight; }

	/**
	 * Static and shared. Its stamp plus one becomes the stamp of the next tab to be activated.
	 */
	static LastActive lastActive;
	/**
	 * While true, setLastActive ignores every call. setSingleWindow sets it and clears it later on
	 * the Swing thread.
	 */
	private boolean switchingSingleWindow;

	// Tab number for each table number, -1 if none
	private static final int[] tableTabs = {
		-1,
		LIBRARY,
		-1,
		COMMUNITY,
		-1,
		-1,
		-1,
		ZONES,
		-1,
		PLAYLIST,
		-1,
		-1,
		-1,
		-1,
		HOTZONE,
		-1,
		SEARCHRESULTS
		};

	/**
	 * Icons passed to setWindowIcon are scaled to fit this square.
	 */
	public static final int WINDOW_ICON_SIZE = 16;

	/**
	 * Prototype tabs. newWindow clones further instances from them through newComponent.
	 */
	ChatTab chatTab = new ChatTab();
	LibraryTab libraryTab = new LibraryTab();
	PlaylistTab playlistTab = new PlaylistTab();
	SearchResultsTab searchResultsTab = new SearchResultsTab();
	TransfersTab transfers = new TransfersTab();
	CommunityTab communityTab = new CommunityTab();
	HotZoneTab hotZoneTab = new HotZoneTab();

	public UserInterface()
		{
		tabs.addElement(null); /* This will be the Zones panel */
		tabs.addElement(chatTab);
		tabs.addElement(libraryTab);
		tabs.addElement(playlistTab);
		tabs.addElement(searchResultsTab);
		tabs.addElement(communityTab);
		tabs.addElement(hotZoneTab);
		tabs.addElement(transfers);
		// tabCount is taken before the plugin tabs are appended. tabActions has one slot per tab,
		// plugin tabs included, and the loop below visits every tab; only the built-in tabs are
		// added as plugins, since the plugin tabs come from the plugin list.
		tabCount = tabs.size();
		// Each plugin record carries its tab object in slot 10.
		Vector v = Main.db.getPlugins(64L);
		int n = v.size();
		for (int i = 0; i < n; ++i)
			{
			Object[] plugin = (Object[])v.elementAt(i);
			tabs.addElement(plugin[10]);
			}
		// Allocated only after the plugin tabs are appended, so plugin tab numbers have slots too.
		tabActions = new Action[tabs.size()][];
		for (int i = 0; i < tabs.size(); ++i)
			{
			Tabable tab = (Tabable)tabs.elementAt(i);
			if (tab != null) // will skip over zones
				tabActions[i] = tab.getActions();
			if (tab instanceof Plugin && i < tabCount)
				Main.addPlugin(((Plugin)tab).getTitle(), (Plugin)tab, true);
			}
		tabCount = tabs.size(); // now includes the plugin tabs
		// One menu bar per tab, plugin tabs included; they stay empty until loadActions.
		for (int i = 0; i < tabCount; ++i)
			menuBars.addElement(createMenuBar());
		}
	public int getTabCount() { return tabCount; }

	public void setInitBounds(Rectangle rectangle)
		{
		initBounds = rectangle;
		}
	public Rectangle getInitBounds() { return initBounds; }

	public KeyboardBindings getKeyboardBindings()
		{
		return keyboardBindings;
		}

	/**
	 * A null defaults argument makes recolor write into the look-and-feel defaults; setBackground
	 * calls it that way.
	 */
	void init(UIDefaults defaults)
		{
			recolor(defaults, true);
			recolor(defaults, false);
			updateComponentTreeUI();
			if (System.getProperty("java.version").indexOf("1.4") != -1)
				{
				// 1.4 needs the colors applied a second time
				recolor(defaults, true);
				recolor(defaults, false);
				}
		}

	void loggedOn()
		{
		chatTab.startChats();
		}

	/**
	 * Reuses an existing matching window when there is one, like the four-argument form with
	 * newZChat false.
	 */
	public Component newWindow(int tabNo, Object[] zone, Object[] record)
		// Display a tab for a specified zone and record
		{
		return newWindow(tabNo, zone, record, false);
		}
	/**
	 * Looks for an open window with the same tab number whose match accepts zone and record, and
	 * raises it. Otherwise it clones the tab's prototype with a GridBagLayout and gives it the
	 * record, the zone and the full layout. Opening through the three-argument newWindow adds a
	 * status bar and makes the window not separate.
	 */
	public Component newWindow(int tabNo, Object[] zone, Object[] record,
		boolean newZChat)// force whole new tab
		{
		// If the requested window already exists, bring it to the top
		Component window = null;
		if (!newZChat)
			window = findComponent(tabNo, zone, record, true, true);
		if (window != null)
			{
			setVisible(window, true);
			if (window instanceof Tabable)
				((Tabable)window).reactivated();
			return window;
			}
		
		// If we get here, we need to create a new Window
		Tabable t = _getTab(tabNo);
		Tabable tabble = (Tabable)t.newComponent(tabNo, new GridBagLayout(), null);
		tabble.setRecord(record);
		tabble.setZone(zone);
		tabble.setMinimal(false);
		String title = tabble.getTitle();
		// The internal peer root is shown under its display name, as toDisplayZone does.
		if (title.equals("/~/Peer"))
			title = "/Community";

		return newWindow(title, (Component)tabble, false);
		}

	public Component newWindow(Component content)
	// Display content in a new tab
		{
		// The title comes from Paintable.getTitle and otherwise from toString. Status 4 adds a
		// status bar.
		return createWindow(
			content instanceof Paintable
				? ((Paintable)content).getTitle()
				: content.toString(),
			content, false, false, 4, null);
		}

	public Component newWindow(String title, Component content)
	// Display content in a new tab
		{
		return createWindow(title, content, false, false, 4, null);
		}

	public Component newWindow(String title, Component content, boolean separate)
		{
		// Separate windows get status 0 and so no status bar.
		return createWindow(title, content, false,
			separate, separate ? 0 : 4, null);
		}
	public Component newWindow(String title, Component content, boolean separate,
		Frame parent)
		{
		return createWindow(title, content, false,
			separate, separate ? 0 : 4, parent);
		}

	/**
	 * Activation is stamped first. In single-window mode the content joins the main frame and gets
	 * no status bar or menus. Otherwise it goes in a new TabFrame, or a modal TabWindow when a
	 * parent is given. The content must be component 0 of the content pane and the status panel
	 * component 1, because getTab and the status lookups in activated and setLastActive read those
	 * indexes.
	 */
	private Component createWindow(
		String title, Component content, boolean checkForDupes,
		boolean separate, int status, Frame parent)
	// Display content in a new tab
		{
		if (content instanceof Tabable)
			setLastActive((Tabable)content); // Notify of activation first

		Container tabWindow;
		Rectangle bounds;
		if (singleWindow && !separate)
			{
			frame.add(content);
			windows.addElement(content);
			if (content instanceof Tabable)
				((Tabable)content).setDefaultFocus();
			return content;
			}
		
		// Make a new tab window
		if (parent == null)
			{
			tabWindow = new TabFrame(separate);
			((JFrame)tabWindow).setTitle(title);
			}
		else
			{
			tabWindow = new TabWindow(parent);
			((JDialog)tabWindow).setTitle(title);
			}

		Container tabWindowContentPane = ((RootPaneContainer)tabWindow).getContentPane();
		tabWindowContentPane.add(content);
		
		// Add any status bar
		if (status > 0)
			{
			StatusPanel statusPanel = new StatusPanel(status);
			tabWindowContentPane.add(statusPanel, BorderLayout.SOUTH);
			Main.setStatus(statusPanel);
			}

		if (content instanceof Tabable)
			loadMenus((Tabable)content);

		if (!content.isVisible())
			content.setVisible(true);

		// Adjust new window size
		bounds = tabBounds(true, separate);
		tabWindow.setBounds(bounds);

		tabWindowContentPane.setBackground(getBackground());
		tabWindowContentPane.setForeground(getForeground());
		// Only parentless windows are tracked, so dialog content is never found by getLastActive,
		// activate or cascade.
		tabWindow.show();

		if (parent == null)
			windows.addElement(content);

		if (content instanceof ChatTab)
			showMemberCount((ChatTab)content);

		return content;
		}
	public Rectangle getTabBounds(boolean small)
		{
		return tabBounds(small, false);
		}
	/**
	 * Places a 640-wide window as tall as the main frame, either right of the frame or a third of
	 * the way in when beside. Each further window is offset by 20 pixels, over a cycle of 10.
	 * Example: frame x 100, width 300, screen width 1280, on Windows, 4 windows open: x = 400,
	 * (400+640)*90/100 = 936 fits, so x = 460 and y = frame y + 60. When it doesn't fit, the
	 * window goes left of the frame, or to 20*number when that would be negative.
	 */
	private Rectangle tabBounds(boolean small, boolean beside)
		{
		Dimension screen = frame.getToolkit().getScreenSize();

		Rectangle bounds = frame.getBounds();
		// A zero width means the frame has no size yet, so the screen center serves as its
		// position.
		if (bounds.width == 0)
			{
			bounds.x = screen.width/2;
			bounds.y = screen.height/2;
			}
		int number = small ? (windows.size()-1) % 10 : 0;
		if (singleWindow)
			beside = true;
		int x = bounds.x + (beside ? bounds.width / 3 : bounds.width);
		// On Windows the test is scaled by 90/100, so a window whose right edge runs up to about
		// 11% past the screen width still counts as fitting.
		int width = Main.onOS("win") ? 90 : 100;
		int y;
		if ((x + 640) * width / 100 < screen.width) // can fit to right
			x += 20*number;
		else // can't fit
			{
			x = bounds.x - 640 - 20*number;
			if (x < 0) // not able to fit the main window
				x = 20*number;
			}
		y = bounds.y + 20*number;
		return new Rectangle(x, y, 640, bounds.height);
		}
	/**
	 * Raises the window with the highest activation stamp and stamps it again.
	 */
	public void lastWindowToTop()
		{
		LastActive d = getLastActive(-1);
		if (d != null)
			{
			setLastActive(d);
			setVisible((Component)d, true);
			}
		}
	/**
	 * Main.activated runs even when no tab is given. A window without a status panel makes
	 * getComponent(1) throw, and that exception is ignored.
	 */
	private void activated(final LastActive tab)
		{ // The status bar update is deferred so activation itself stays fast
		Main.activated();
		if (tab == null)
			return;
		setLastActive(tab);
		if (tab == notifiedActive)
			return;
		notifiedActive = tab;
		SwingUtilities.invokeLater(new Runnable()
			{
			public void run()
				{
				try {
					Main.setStatus((Status)((RootPaneContainer)getWindow((Component)tab, false))
						.getContentPane().getComponent(1));
					}
				catch (Exception e)
					{
					}
				}
			});
		}

	public Component newChatWindow(Object[] zone, Object[] user)
		{
		return newChatWindow(zone, user, true); // the check is the default
		}

	/**
	 * okCall false skips the join permission check; joinChat has already done it. A zone request
	 * opens the zone's chat window, read-only as the zone's subprotocol decides. A user request
	 * needs a subprotocol, chosen by flag 14 of the user record, that is a SubChat and has a
	 * private chat zone.
	 */
	private Component newChatWindow(Object[] zone, Object[] user, boolean okCall )
		{
		if (user == null && (zone == null || (okCall && !okToJoin(zone))))
			return null;

		if (user == null) // requesting a zone
			{
			Component tab = newWindow(CHAT, zone, null);
			Subprotocol sub = DefaultProtocol.getSubprotocol(DB.getFlag(zone, 9));
			getChatTab(tab).setReadOnly(((SubChat)sub).isReadOnly((String)zone[3], null));
			return tab;
			}

		// Requesting a user
		Plugin sub = DefaultProtocol.getSubprotocol(DB.getFlag(user, 14));
		if (!(sub instanceof SubChat))
			{
			MessageBox.error(Main.getFrame(),
				sub.getTitle() + " does not support chatting");
			return null;
			}
		SubChat subchat = (SubChat)sub;
		if (subchat.getChatZone(user) == null)
			{
			MessageBox.error(Main.getFrame(), sub.getTitle() +
				" does not support private chatting");
			return null;
			}
		// A direct chat zone counts as no zone, so the viewer is keyed by the user alone.
		String chatZoneName = zone == null ? null :
			(subchat.isDirectChatZone((String)zone[3]) ? null : (String)zone[3]);
		Object[] chatZone = Main.db.getZone(chatZoneName);
		ChatViewer cv = ChatTab.getChatViewer(chatZoneName, DefaultDB.toUser(user), false);
		// If already chatting with this user in another zone, ask what to do.
		// Group zones count as no zone here.
		Object[] cvZone = cv != null ? Main.db.getZone(cv.getZone()) : null;
		if (cvZone != null && Main.db.isGroupZone(cvZone)) cvZone = null;
		// Group zones are treated as null on both sides and compared by reference. An existing
		// viewer in a group zone matches a request with no zone, so no prompt appears.
		if (cv != null && cvZone !=
				(chatZone != null ? (Main.db.isGroupZone(chatZone) ? null : chatZone)
					: chatZone))
			{
			int choice = MessageBox.confirm(getFrame(), "Already Chatting",
				"You have a chat window with that user but in a different zone.\n"
				+ "Do you want to:",
					new String[] {"Use the Existing Chat Window",
								"Create a New Chat Window",
								"Cancel"});
			switch (choice)
				{
				case 0:
					break; // as is
				case 1:
					// Choosing a new window closes the old window and drops its viewer before a
					// fresh one is made below.
					remove(getChatTab(cv));
					chatTab.removeChatViewer(cv);
					cv = null;
					break;
				default:
					return null;
				}
			}

		// We want to start or initialize our chat in a new chat window
		String u = DefaultDB.toUser(user);

		if (cv == null)
			{
			cv = chatTab.newChatViewer(chatZoneName, u, subchat);
			// The new viewer is registered before startChat. A false return from startChat ends
			// the call with no window.
			if (!subchat.startChat(chatZoneName, u)) // enter the zone
				return null;
			}
		Component window = ChatTab.show(cv);
		getChatTab(cv).setReadOnly(subchat.isReadOnly(chatZoneName, u));
		return window;
		}
	public void doPreferences(String title, Rectangle bounds)
		{
		mainFrame.doPreferences(title, bounds);
		}
	/**
	 * Sizes a tab to its content pane. inset and borderLayoutWest are the split-pane divider and
	 * left component, if any; noDrag forbids growing the window. The full layout is measured
	 * first. If it fits the width, the height is checked against the minimal layout. Otherwise the
	 * tab stays in its minimal layout and the panel grows to fit, unless noDrag. Example: panel
	 * 400 wide, full preferred 450, minimal 300 plus 4 of insets: 450 is too wide, 304 fits, so
	 * the minimal layout is revalidated.
	 */
	public void tabResized(Container panel, int inset,
		Container borderLayoutWest, Container panel2, boolean noDrag)
		{
		Dimension d1 = panel.getSize();
		if (panel2 == null || (d1.width == 0 && d1.height == 0))
			return; // about to not be shown, or not correctly sized yet

		Dimension d3 = new Dimension(0, 0);
		if (borderLayoutWest != null)
			d3 = borderLayoutWest.getSize();

		boolean minimal = false;
		if (panel2 instanceof Tabable)
			{
			// The current minimal state is remembered because the tab is switched to full here
			// only to measure it.
			minimal = ((Tabable)panel2).getMinimal(); // save for redisplay
			((Tabable)panel2).setMinimal(false);
			Main.ui._invalidateTree(panel2);
			}

		// Use the full layout to derive the full tab size
		Dimension full = panel2.getPreferredSize();
		Insets in = panel.getInsets();
		Dimension totalPrefSize = new Dimension(full.width+d3.width+inset, full.height);

		// Can fit to the width
		if (d1.width >= totalPrefSize.width)
			{
			// But maybe not so much to the height
			if (d1.height < totalPrefSize.height)
				{
				if (panel2 instanceof Tabable)
					{
					((Tabable)panel2).setMinimal(true);
					totalPrefSize.height = panel2.getLayout()
						.minimumLayoutSize(panel2).height
						+in.bottom+in.top;
					((Tabable)panel2).setMinimal(false);
					if (!noDrag && d1.height < totalPrefSize.height)
						{
						d1.height = totalPrefSize.height;
						panel.setSize(d1);
						return;
						}
					}
				}
			// The tab was minimal before and the full layout now fits, so the tree is invalidated
			// to show the full layout.
			if (minimal)
				{
				Main.ui._invalidateTree(panel2);
				panel2.validate();
				}
			return; // is good
			}

		// Too narrow for the full layout, so use the minimal one
		if (panel2 instanceof Tabable)
			{
			((Tabable)panel2).setMinimal(true);
			Dimension min = panel2.getLayout().minimumLayoutSize(panel2);
			totalPrefSize = new Dimension(min.width+d3.width+inset + in.left + in.right,
				min.height + in.bottom + in.top); //added in the margins
			}
		if (d1.width >= totalPrefSize.width && d1.height >= totalPrefSize.height)
			{
			if (panel2 instanceof Tabable)
				{
				Main.ui._invalidateTree(panel2);
				panel2.validate();
				}
			return; // good
			}
		if (!noDrag && d1.width < totalPrefSize.width) d1.width = totalPrefSize.width;
		// still too small, so make the window bigger
		if (!noDrag && d1.height < totalPrefSize.height) d1.height = totalPrefSize.height;
		panel.setSize(d1);
		}
	/**
	 * Recurses through child containers. A container with no children returns before invalidating
	 * itself.
	 */
	public void _invalidateTree(Container container)
		{
		// Invalidates container and every container below it
		Component[] array = container.getComponents();
		if (array.length == 0)
			return;
		container.invalidate();
		for (int i = 0; i < array.length; ++i)
			if (array[i] instanceof Container)
				_invalidateTree((Container)array[i]);
		}
	/**
	 * Gives the tab the last active tab's stamp plus one. Activating A, B, A gives A 0, B 1, then
	 * A 2. Activating the tab that is already last active keeps its stamp but still refreshes
	 * menus. tab must be non-null whenever it differs from lastActive. In multi-window mode the
	 * main frame is activated, or another window's status panel (component 1) becomes the current
	 * status.
	 */
	public synchronized void setLastActive(LastActive tab)
		{
		if (switchingSingleWindow)
			return;
		if (tab != lastActive)
			{
			tab.setLastActive(lastActive == null ? 0 :
				lastActive.getLastActive() + 1);
			lastActive = tab;
			if (!singleWindow)
				{
				if (tab instanceof MainFrame)
					((MainFrame)tab).activate();
				else try
					{
					Status s = (Status)((RootPaneContainer)getWindow((Component)tab, false))
						.getContentPane().getComponent(1);
					Main.setStatus(s);
					}
					catch (Exception e)
						{}
				}
			}
		// Menu and action enablement failures are ignored, so activation always completes.
		try {
			if (tab instanceof Tabable)
				{
				Tabable tabable = (Tabable)tab;
				enableMenus(tabable);
				enableTabActions(tabable);
				}
			else
				{
				enableMenus(null);
				}
			}
		catch (Exception e)
			{
			}
		}

	/**
	 * Each AnyAction in the tab's action list re-evaluates its enabled state from the tab's
	 * selection count and selection tab types.
	 */
	public void enableTabActions(Tabable tabable)
		{
		int elementCount = tabable.getSelectionCount();
		int elementTabTypes = tabable.getSelectionTabTypes();
		Action[] actions = Main.ui.getActions(tabable.getTabNo());
		for (int i = 0; i < actions.length; ++i)
			if (actions[i] instanceof AnyAction)
				((AnyAction)actions[i]).checkEnabled(tabable, elementCount,
					elementTabTypes);
		}
	/**
	 * Starts at lastActive's position in windows and steps by direction (+1 or -1), wrapping at
	 * both ends and skipping non-Tabable entries, for at most n steps. Example: 4 windows,
	 * lastActive at index 3, direction +1: j wraps to 0. Nothing happens when lastActive is not in
	 * windows.
	 */
	public void activate(int direction)
		{
		int n = windows.size();
		if (n <= 1) return;
		for (int i = 0; i < n; ++i)
			{
			if (lastActive == windows.elementAt(i))
				{
				int j = i;
				int tries = 0;
				Object tab;
				do
					{
					++tries;
					j += direction;
					if (j < 0) j = n-1;
					if (j == n) j = 0;
					tab = windows.elementAt(j);
					}
				while (!(tab instanceof Tabable) && tries < n);
				setVisible((Component)tab, true);
				if (tab instanceof Tabable)
					setLastActive((Tabable)tab);
				return;
				}
			}
		}
	/**
	 * Lines the windows up right of the main frame, 20 pixels lower and further out each time, or
	 * left of it when the last active window would not fit on screen. The last active window is
	 * placed last so it lands on top. A last-active tab must exist, since its window's width is
	 * read. Example: frame x 100 and width 300 put the first window at x 400 and the next at 420,
	 * 20 lower.
	 */
	public void cascade(boolean includeHidden)
	// Cascade all tabs relative to lastActive window
		{
		if (isSingleWindow()) return;
		Rectangle r = frame.getBounds();
		int d = 0;
		int n = windows.size();
		if (n == 0)
			return;
		Component lastActive = getWindow((Component)getLastActive(-1), false);
		boolean right = r.x+r.width+20+lastActive.getWidth()
			>= lastActive.getToolkit().getScreenSize().width;
		for (int i = 0; i < n; ++i)
			{
			Component w = getWindow((Component)windows.elementAt(i), false);
			if ((includeHidden || w.isShowing()) && w != lastActive && !(w instanceof MainFrame))
				{
				int x = right
					? r.x - w.getWidth() - 20*d
					: r.x + r.width + 20*d;
				if (x < 0) x = 0; // can't be less than 0 in any case
				w.setLocation(x, r.y + 20*d++);
				w.show();
				}
			}
		if (lastActive != frame) // ie: we need to stack on top of the others
			{
			int x = right ? r.x - lastActive.getWidth() - 20*d: r.x + r.width + 20*d;
			if (x < 0) x = 0;
			lastActive.setLocation(x, r.y + 20*d);
			lastActive.show();
			}
		}
	/**
	 * With includeHidden every tracked window is hidden, the main frame included, since it is in
	 * windows. Without it only TabFrames that are not separate are hidden, and in single-window
	 * mode nothing is.
	 */
	public void closeAllWindows(boolean includeHidden)
		{
		if (isSingleWindow() && !includeHidden)
			return;
		int n = windows.size();
		for (int i = 0; i < n; ++i)
			{
			Container w = getWindow((Component)windows.elementAt(i), false);
			if (includeHidden
				|| w instanceof TabFrame && !((TabFrame)w).isSeparate())
				w.setVisible(false);
			}
		}
	public boolean okClose(Component tab)
		{
		return tab instanceof Tabable ? ((Tabable)tab).okClose() : true;
		}
	/**
	 * Content in the main frame is taken out of it. A separate window is only hidden, not
	 * disposed. When the removed tab was the last active one, the highest remaining stamp is
	 * activated.
	 */
	public void remove(Component tab)
	// Remove this tab and all the information connected to it
	// this is also a tab closing event
		{
		Component w = getWindow(tab, false);
		if (w == frame)
			frame.remove(tab);
		else if (w != null)
			w.setVisible(false);
		windows.removeElement(tab);
		if (tab instanceof Paintable)
			((Paintable)tab).close();
		if (tab instanceof LastActive)
			{
			if (lastActive == tab)
				lastActive = null;
			LastActive zn = getLastActive(-1);
			if (zn != null)
				setLastActive(zn);
			}
		}
	/**
	 * The index does not advance after a removal, because removal shifts the next entry into
	 * place.
	 */
	public void remove(String zonename)
		{ // the count is taken once, so running past the end ends the loop
		try {
			for (int i = 0, n = windows.size(); i < n; )
				{
				if (windows.elementAt(i) instanceof Tabable)
					{
					Tabable t = (Tabable)windows.elementAt(i);
					if (t.getZoneName().equals(zonename))
						{
						remove((Component)t);
						continue;
						}
					}
				++i;
				}
			}
		catch (ArrayIndexOutOfBoundsException e)
			{
			}
		}
	/**
	 * Detached content is toggled directly, content in the main frame through MainFrame, and any
	 * other window as a whole.
	 */
	public void setVisible(Component tab, boolean visible)
	// Toggles visiblity of tab
		{
		Component w = getWindow(tab, false);
		if (w == null)
			tab.setVisible(visible);
		else if (w == frame)
			mainFrame.setVisible(tab, visible);
		else
			w.setVisible(visible);
		}
	public Component findComponent(int t, Object[] z, Object[] r, boolean b)
	// Returns component that matches the criteria
		{
		return findComponent(t,z,r,b,true);
		}
	/**
	 * b false matches on tab number alone. tab false returns the enclosing window instead of the
	 * content. Entries that are not Tabable throw on the cast and are skipped.
	 */
	private Component findComponent(int t, Object[] z, Object[] r, boolean b,
		boolean tab)
	// Returns component that matches the criteria
		{
		int j = windows.size();
		for (int i = 0; i < j; i++)
			try {
				Tabable window = (Tabable)windows.elementAt(i);
				if (window.getTabNo() == t &&
					(!b || window.match(z, r)))
					return tab
						? (Component)window
						: getWindow((Component)window, false);
				}
				catch (Exception e) {}
		return null;
		}
	public boolean findComponent(Component window)
		{
		for (int i = 0, j = windows.size(); i < j; ++i)
			if (windows.elementAt(i).equals(window)) return true;
		return false;
		}
	/**
	 * Matches against Paintable.getTitle, or toString for other content, and returns that entry's
	 * enclosing window.
	 */
	public Container getWindow(String name, boolean inInternalFrame)
	// Returns window matching name
		{
		if (name == null) return null;
		for (int i = 0, j = windows.size(); i < j; ++i)
			{
			Component w = (Component)windows.elementAt(i);
			if ((w instanceof Paintable ? ((Paintable)w).getTitle() : w.toString())
				.equals(name))
				return getWindow((Component)windows.elementAt(i), inInternalFrame);
			}
		return null;
		}
	/**
	 * Walks up through parents, and through a popup menu's invoker, until a Window (or a
	 * JInternalFrame when asked for). Content inside the main frame therefore yields the frame,
	 * and detached content yields null.
	 */
	public Container getWindow(Component component, boolean inInternalFrame)
	// Returns enclosing window
		{
		while (component != null && !(component instanceof Window)
			&& !(inInternalFrame
				&& component instanceof JInternalFrame))
			component = getParent(component);
		return (Container)component;
		}
	/**
	 * For a frame or dialog the tab is component 0 of its content pane; for anything else it is
	 * the nearest Tabable ancestor.
	 */
	public Tabable getTab(Component component)
	// Returns tab that contains component
		{
		if (component instanceof RootPaneContainer)
			{
			try {
				return (Tabable)((RootPaneContainer)component).getContentPane().getComponent(0);
				}
			catch (Exception e)
				{
				return null;
				}
			}
		while (component != null && !(component instanceof Tabable))
			component = getParent(component);
		return (Tabable)component;
		}
	/**
	 * A window that is not a Frame, such as a TabWindow dialog, makes the cast throw, and the top
	 * frame is returned. A component with no window returns null, since casting null does not
	 * throw.
	 */
	public Frame getBestFrame(Object component)
	// Find the best frame of component, else the top frame
		{
		if (component != null)
			try {
			return (Frame)getWindow((Component)component, false);
			} catch (Exception _e)
			{
			}
		return getTopFrame();
		}
	public Window getBestWindow(Object component)
	// Find the best frame of component, else the top frame
		{
		if (component != null)
			try {
			return (Window)getWindow((Component)component, false);
			} catch (Exception _e)
			{
			}
		return getTopFrame();
		}
	/**
	 * Falls back to the main frame when nothing is active or the active content sits in a dialog.
	 */
	public Frame getTopFrame()
	// Returns frame that contains top component
		{
		LastActive component = getLastActive(-1);
		if (component == null)
			return frame;
		
		try {
		return (Frame)getWindow((Component)component, false);
		} catch (Exception e)
		{
		return frame;
		}
		}
	public Component getTopComponent()
	// Returns top component
		{
		return mainFrame.getTopComponent();
		}
	/**
	 * A shown popup menu has no parent on this path, so its invoker continues the walk; that is
	 * how menu items find their tab and window.
	 */
	private static final Component getParent(Component component)
		{
		Container parent = component.getParent();
		if (parent != null)
			return parent;
		if (component instanceof JPopupMenu)
			return ((JPopupMenu)component).getInvoker();
		return null;
		}
	/**
	 * The title goes to the nearest internal frame or window around the component.
	 */
	public void setTabTitle(String title, Component component)
	// Changes title for component
		{
		Container tabWindow = getWindow(component, true);
		if (tabWindow instanceof JInternalFrame)
			((JInternalFrame)tabWindow).setTitle(title);
		else if (tabWindow instanceof TabWindow)
			((TabWindow)tabWindow).setTitle(title);
		else if (tabWindow instanceof Dialog)
			((Dialog)tabWindow).setTitle(title);
		else if (tabWindow instanceof Frame)
			((Frame)tabWindow).setTitle(title);
		}
	public ActionListener getActionListener(Component component)
	// Returns handler for events, likely including component
		{
		while (component != null && !(component instanceof ActionListener))
			component = getParent(component);
		if (!(component instanceof ActionListener))
			return null;
		return (ActionListener)component;
		}
	/**
	 * Also true when child equals parent. A null parent is true for any child, because the walk
	 * ends at null.
	 */
	public boolean isParent(Component child, Container parent)
		{
		while (child != null && child != parent)
			child = getParent(child);
		return child == parent;
		}
	public boolean isActive(int tabNo) // has any window with this tab no
		{ // So we can decide whether we need to create it or not
		return findComponent(tabNo, null, null, false, false) != null;
		}
	public boolean isActive(Component window)
		{
		for (int i = 0, n = windows.size(); i < n; ++i)
			if (window == windows.elementAt(i))
				return true;
		return false;
		}
	/**
	 * Returns lastActive at once when it matches. Otherwise it scans windows for the highest stamp
	 * among entries with the given tab number, or among all entries for -1. Entries that are not
	 * LastActive throw and are skipped. Starting at -2 lets a stamp of 0 win.
	 */
	public LastActive getLastActive(int tabNo)
	// Returns last active tab or -1 for any tab
		{
		if (tabNo == -1 && lastActive != null
			|| lastActive instanceof Tabable && ((Tabable)lastActive).getTabNo() == tabNo)
			return lastActive;
		LastActive newActive = null;
		int lastTab = -2;
		for (int i = 0, n = windows.size(); i < n; ++i)
			try {
				LastActive w = (LastActive)windows.elementAt(i);
				if (tabNo == -1 ||
					w instanceof Tabable && tabNo == ((Tabable)w).getTabNo())
					if (w.getLastActive() > lastTab)
						{
						lastTab = w.getLastActive();
						newActive = w;
						}
				}
			catch (Exception e)
				{
				}
		return newActive;
		}
	/**
	 * A last active entry that is not Tabable fails the cast, and the method returns null.
	 */
	public Tabable getLastActiveTab(int tabNo)
	// Gets lastActive of tabNo
		{
		try {
			return (Tabable)getLastActive(tabNo);
			}
		catch (Exception e)
			{
			return null;
			}
		}
	/**
	 * Among chat windows whose zone has the user as a member, returns the one with the highest
	 * stamp; with >= a tie goes to the later entry. Entries that are not ChatTab throw on the cast
	 * and are skipped.
	 */
	public ChatTab getLastActiveChatTab(String user) // highest last active
		{
		ChatTab c = null;
		int lastTab = -1;
		for (int i = 0, n = windows.size(); i < n; ++i)
			try
				{
				LastActive tab = ((LastActive)windows.elementAt(i));
				if (tab.getLastActive() >= lastTab)
					{
					String zoneName = ((ChatTab)tab).getZoneName();
					if (zoneName != null && Main.db.getMember(zoneName, user, false) != null)
						{
						lastTab = tab.getLastActive();
						c = (ChatTab)tab;
						}
					}
				}
			catch (Exception e)
				{
				}
		return c;
		}
	/**
	 * An out-of-range number falls back to tab 0, the main frame once setFrame has run.
	 */
	public final Tabable _getTab(int n)
		{
		if (n < 0 || n >= tabs.size())
			n = 0;
		return (Tabable)tabs.elementAt(n);
		}
	/**
	 * Prefers the most recently active open window of that tab and falls back to the prototype.
	 */
	public final Tabable getTab(int n)
		{
		Tabable last = getLastActiveTab(n);
		return last == null
			? _getTab(n)
			: last;
		}
	public final int getNTabs()
		{
		return tabCount;
		}
	public final Vector getTabs(int n)
	// Gets all instances of this tab
		{
		Vector tabs = new Vector();
		for (int i = 0, j = windows.size(); i < j; ++i)
			if (windows.elementAt(i) instanceof Tabable)
				{
				Tabable tab = (Tabable)windows.elementAt(i);
				if (tab.getTabNo() == n)
					tabs.addElement(tab);
				}
		return tabs;
		}
	/**
	 * Searches the tab list of Main.ui rather than this instance.
	 */
	protected Paintable getPaintable(String tab)
	// Returns tab matching tab, else null
		{
		for (int i = 0, n = Main.ui.tabs.size(); i < n; ++i)
			{
			Paintable tab_ = (Paintable)Main.ui.tabs.elementAt(i);
			if (tab.equals(tab_.getName())) return tab_;
			}
		return null;
		}
	public void refreshTab(int t)
	// Refreshes tab t
		{
		if (t >= 0 && t < tabCount)
			{
			Tabable tab = getTab(t);
			tab.refresh();
			enableMenus(tab);
			}
		}
	/**
	 * flags for action(): 1 add, 2 delete, 3 replace. Here tab is the table number, and the query
	 * id is -1.
	 */
	public void add(int tab, Object[] zone, Object[] r, ActionListener l)
		{
		action(1, tab, -1, zone, r, l);
		}
	/**
	 * The first number becomes the table and the second the query id (tblNo).
	 */
	void add(int q, int tab, Object[] zone, Object[] r, ActionListener l)
		{
		action(1, q, tab, zone, r, l);
		}
	public void delete(int q, Object[] zone, ActionListener l)
		{
		action(2, q, -1, zone, null, l);
		}
	public void replace(int q, Object[] r, ActionListener l)
		{
		// The record travels in the zone argument, with no extra record.
		action(3, q, -1, r, null, l);
		}
	/**
	 * Does nothing until setZoneChooser has run. The zone chooser only sees adds and deletes;
	 * replaces reach only the listeners.
	 */
	public void action(final int flags, final int tab, final int tblNo, final Object[] zone,
		final Object[] r, final ActionListener l)
	// all tables as concur, run in the SwingUtilities thread
		{
		if (zoneChooser == null) return;
		SwingUtilities.invokeLater(new Runnable()
			{
			public void run()
				{
				// Notify the caller, then the listeners registered for this table and the record's
				// zone, then those for all its zones. The listeners read the record from the
				// TableEvent: zone is the record, r the extra record (peer or properties) and tblNo
				// the query id.
				TableEvent e = new TableEvent(flags, tab, tblNo, zone, r, false);
				// the zones tree shows the records of its tables
				// a member's node shows its peer, which the Members window (EditList) and
				// DefaultDB.deleteRecord don't hand on
				Object[] peer = r == null && tab == DB.TBLMEMBERS ? Main.db.getPeer((String)zone[DB.MEMBERNAME], false, false, false) : r;
				// members of a zone deleted since (ChatTab.leaveZone drops them just before it
				// deletes the zone) have no node left
				boolean shown = tab != DB.TBLMEMBERS || Main.db.getZone((Zone)zone[DB.MEMBERZONE]) != null;
				if (flags == 1 && shown)
					zoneChooser.add(tab, zone, peer);
				else if (flags == 2 && shown)
					zoneChooser.delete(tab, zone, peer);
				if (l != null)
					l.actionPerformed(e);
				// zone[0] of the record names its Zone, and slot 3 of the zone record is its name.
				// The loop notifies listeners for that name, then those keyed with null.
				Object[] z = zone == null ? null : Main.db.getZone((Zone)zone[0]);
				String zoneName = z == null ? null : (String)z[3];
				while (true)
					{
					ActionListener listeners = (ActionListener)tableListeners.get(
						new TLKey(tab, zoneName));
					// the caller, notified above, is not notified again as a listener
					if (listeners instanceof PexitEventMultiCaster && ((PexitEventMultiCaster)listeners).contains(l))
						listeners = (ActionListener)((PexitEventMultiCaster)listeners).getOtherListener(l);
					// The event's last argument is true when more than one listener shares the
					// key.
					if (listeners != null && listeners != l)
						listeners.actionPerformed(new TableEvent(flags, tab, tblNo, zone, r,
							listeners instanceof PexitEventMultiCaster));
					if (zoneName == null) break;
					zoneName = null;
					}
				}
			});
		}
	/**
	 * A listener already stored alone under the key is not added again; any other listener is
	 * chained onto the existing one.
	 */
	public void addTableListener(int tab, String q, ActionListener l)
		{
		TLKey tl = new TLKey(tab, q);
		ActionListener e = (ActionListener)tableListeners.get(tl);
		if (l != e)
			tableListeners.put(tl, PexitEventMultiCaster.add(e, l));
		}
	/**
	 * The key is dropped once no listener is left under it.
	 */
	public void removeTableListener(int tab, String q, ActionListener l)
		{
		TLKey tl = new TLKey(tab,q);
		ActionListener r = AWTEventMulticaster.remove((ActionListener)tableListeners.get(tl), l);
		if (r == null)
			tableListeners.remove(tl);
		else
			tableListeners.put(tl, r);
		}
	/**
	 * Maps a table number to its tab through tableTabs; an index out of range gives -1. Example:
	 * table 1 gives LIBRARY and table 16 gives SEARCHRESULTS.
	 */
	public static int tableTab(int t) {
		try {
		return tableTabs[t];
		} catch (Exception e) {return -1;}
		}
	public Action[] getActions(int tabNo)
		{
		return tabActions[tabNo];
		}
	/**
	 * Collects the tab's actions whose "MeNu" string names this tab's popup ("%Name/popup"), or
	 * holds a "/popup" entry whose mask covers the tab. Returns null when none match, and popup()
	 * then shows nothing.
	 */
	public Action[] getPopups(int tabNo)
		{
		Vector v = new Vector();
		String contexts = "%" + getTab(tabNo).getName() + "/popup";
		for (int i = 0; i < tabActions[tabNo].length; ++i)
			{
			String As = (String)tabActions[tabNo][i].getValue("MeNu");
			if (As != null && (As.indexOf(contexts) >= 0
				|| As.indexOf("/popup") >= 0 && isPopupFor(tabNo, As)))
				v.addElement(tabActions[tabNo][i]);
			}
		return v.size() == 0 ? null : (Action[])pexit.util.Util.vectorToArray(v, Action.class);
		}
	/**
	 * Reads the text between the leading '%' and the first '/' as a bit mask over tab numbers.
	 * Example: "%12/popup" gives 12, bits 2 and 3, so LIBRARY and PLAYLIST.
	 */
	private boolean isPopupFor(int tabNo, String As)
		{
		Str s = new Str(As);
		s.delimiters = ",";
		String a;
		while ((a = s.getToken()) != null)
			if (a.endsWith("/popup"))
				{
				int j = a.indexOf('/');
				if (j < 0)
					j = a.length();
				if ((Util.intValue(a.substring(1, j)) & 1 << tabNo) != 0)
					return true;
				}
		return false;
		}
	public Action[] getOtherActions()
		{
		return otherActions;
		}
	/**
	 * First the actions of plugins from getPlugins(128L) get their accelerators bound; those that
	 * are not tabs are spread with tab -999, so no tab is excluded. Then each tab's own actions
	 * are placed. Finally every menu bar is tidied and its colors reset to the UI defaults.
	 */
	public void loadActions()
		{
		Vector v = Main.db.getPlugins(128L);
		for (int i = 0, n = v.size(); i < n; ++i)
			{
			Actionable a = (Actionable)((Object[])v.elementAt(i))[10];
			Action[] actions = a.getActions();
			if (actions != null)
				{
				for (int j = 0; j < actions.length; ++j)
					addKeystroke(actions[j]);
				if (!(a instanceof Tabable))
					loadActions(-999, actions);
				}
			}
		for (int n = 0; n < tabCount; ++n)
			{
			Tabable tab = (Tabable)tabs.elementAt(n);
			loadActions(n, tab.getActions());
			}
		for (int n = 0; n < tabCount; ++n)
			{
			JMenuBar menuBar = menuBar(n);
			removeEmptyMenus(menuBar);
			reorderMenuItems(menuBar);
			reorderMenuItems(menuBar);
			resetMenuColors(menuBar);
			}
		}
	private void loadActions(int tab, Action[] actions)
		{
		if (actions == null) return;
		for (int j = 0; j < actions.length; ++j)
			{
			String As = (String)actions[j].getValue("MeNu");
			if (As != null)
				{
				Str s = new Str(As);
				s.delimiters = ",";
				String a;
				while ((a = s.getToken()) != null)
					{
					String[] as = a.indexOf('/') >= 0
						? Str.getTokens(a, "/")
						: new String[] {a, (String)actions[j].getValue("Name")};
					if (as[0].length() == 0)
						as[0] = "Tools";
					int tabs = -1;
					int withinTypeAt = 0;
					if (as[0].charAt(0) == '%')
						{
						tabs = tabMask(as[0].substring(1));
						if (as[1].equals("menu"))
							withinTypeAt = 2;
						else
							withinTypeAt = -1;
						}
					// k != tab skips the tab that owns these actions, because the constructor
					// already put them in its tabActions slot.
					if (withinTypeAt == -1) // applies to popups
						{
						if (tabs == 0)
							addOtherAction(actions[j]);
						else
							for (int k = 0; k < tabCount && tabs != 0; tabs >>= 1, ++k)
								if ((tabs & 1) != 0 && k != tab)
									addAction(k, actions[j]);
						}
					else // applies to menus
						for (int k = 0; k < tabCount && tabs != 0; tabs >>= 1, ++k)
							if ((tabs & 1) != 0)
								addMenuAction(k, as[withinTypeAt], actions[j]);
					}
				}
			}
		}
	/**
	 * Requires keyboardBindings, which setFrame creates.
	 */
	protected void addKeystroke(Action a)
		{
		KeyStroke keyStroke = (KeyStroke)a.getValue("AcceleratorKey");
		if (keyStroke != null)
			keyboardBindings.bindKey(keyStroke, a);
		}
	public void addAction(int tab, Action action)
		{
		if (tabActions[tab] == null) tabActions[tab] = new Action[] {action};
		else tabActions[tab] = (Action[])pexit.util.Util.append(tabActions[tab], action, Action.class);
		}
	public void addOtherAction(Action action)
		{
		if (otherActions == null)
			otherActions = new Action[] {action};
		else if (pexit.util.Util.indexOf(otherActions, action) >= 0)
			return;
		else
			otherActions = (Action[])pexit.util.Util.append(otherActions, action, Action.class);
		}
	public void popup(MouseEvent e)
	// Shows popup for the tab containing the source of e
		{
		Tabable tabble = getTab((Component)e.getSource());
		tabble.popup(e.getComponent(), e.getX(), e.getY(), getPopups(tabble.getTabNo()));
		}
	/**
	 * The position is recorded so absoluteLocation can place things relative to this popup.
	 */
	public void popup(Component component, int x, int y, Action[] actions)
	// Shows popup of these actions for component at this relative location
		{
		if (actions == null) return;
		JPopupMenu popup = new PopupActor(actions, Main.ui.getTab(component));
		setLastPopupLocation(x, y);
		popup.show(component, x, y);
		}
	public int countTransfers(int f) {return DefaultProtocol.countCopiers(f);}
	public int getTableNo()
	// Gets the table no at the current location
		{
		return getTableNo(getTabNo());
		}
	public int getTableNo(int x)
	// Gets the table no of tab x
		{
		// A negative tab number gives -1.
		return x < 0? -1 : getTab(x).getTableNo();
		}
	public EditList getEditList()
		{
		return getEditList(getTabNo());
		}
	/**
	 * The argument is passed to getTab, so it is used as a tab number.
	 */
	public EditList getEditList(int tableNo)
	// Gets edit list for tableNo
		{
		return getTab(tableNo).getEditList();
		}
	public final String getTabLabel(int tabNo)
	// Gets the label of tabNo
		{
		return mainFrame.getTabLabel(tabNo);
		}
	public final int getTabNo()
	// Gets the tab no at the current location
		{
		// 0, the zones frame, when no tab has been active.
		Tabable tab = getLastActiveTab(-1);
		return tab != null ? tab.getTabNo() : 0;
		}
	public final int getEffectiveTabNo() // differs when tabNo is a Zone
		{
		int q = getTabNo();
		return q == 0 ? zoneChooser.getEffectiveTabNo() : q;
		}
	public final int getTabNo(String name)
	// Gets the tab no for tab of this name
		{
		for (int i = 0, n = tabs.size(); i < n; ++i)
			if (name.equals(((Tabable)tabs.elementAt(i)).getName())) return i;
		return -1;
		}
	/**
	 * "*" gives -1 (all bits), a number gives its own bits, and a tab name gives a single bit:
	 * "Library" gives 1 << 2 = 4. An unknown name gives 0.
	 */
	private final int tabMask(String s)
		{
		if (s.equals("*")) return -1;
		int n = Util.intValue(s);
		if (n != 0) return n; // return whatever bits are set in the value
		n = getTabNo(s);
		return n == -1 ? 0 : (1 << n);
		}
	public void help()
	// Shows help for the current tab
		{
		int tabNo = Main.ui.getTabNo();
		if (tabNo == 0) Main.ui.getZoneChooser().help();
		else Main.help(getTabLabel(tabNo) + ".html");
		}
	public void changedPeer(Object[] peer)
		{
		searchResultsTab.changedPeer(peer);
		}
	public String getZoneName()
	// Gets zone name at current location
		{
		return getZoneName(getTabNo());
		}
	public String getZoneName(int tabNo)
	// Gets zone name at tabNo
		{
		return getTab(tabNo).getZoneName();
		}
	void addZoneName(String path)
		{
		zoneChooser.addZoneName(path, true);
		}
	void setZoneName(String string)
	// Set zone to that path and add to recents, if not there
		{
		zoneChooser.setZoneName(string);
		addZoneName(string);
		}

	public void removeZoneName(String zoneName)
		{
		zoneChooser.removeZoneName(zoneName);
		}
	void addBookmark(String path)
		{
		zoneChooser.addBookmark(path);
		}
	public void refreshTree(Object[] record) {
		zoneChooser.refreshNode(record);
		}
	/**
	 * Raises an open window already showing the zone; otherwise the most recent window of that tab
	 * switches to the zone.
	 */
	public void setZone(int tabNo, Object[] zone)
		{
		Component window = findComponent(tabNo, zone, null, true, true);
		if (window != null)
			setVisible(window, true);
		else
			setZone(getTab(tabNo), zone);
		}
	/**
	 * The zone's name (slot 3) is recorded in the zone chooser before the tab changes.
	 */
	private void setZone(Tabable tab, Object[] zone)
	// Sets the zone of tab
		{
		if (zone == null)
			Main.status(2, "No such zone");
		else
			{
			addZoneName((String)zone[3]);
			tab.setZone(zone);
			}
		}
	public Object[] getZone()
		{
		return getZone(getTabNo());
		}
	public Object[] getZone(int tabNo)
		{
		String s = getZoneName(tabNo);
		return s == null ? null : Main.db.getZone(s);
		}
	public Layout getZoneLayout(int tabNo)
		{
		Object[] zone = getZone(tabNo);
		// Slot 10 of the zone record holds its layout.
		return zone == null ? null : (Layout)zone[10];
		}
	public void saveWidths(int tableNo, Layout layout)
	// Saves widths for this tab so next time we enter it it's the same
		{
		// Chat tabs have no widths to keep, and tableNo reaches getEditList as a tab number.
		if (tableNo == CHAT || layout == null) return;
		EditList e = getEditList(tableNo);
		if (e != null) saveWidths(e, layout);
		}
	public void saveWidths(EditList e, Layout layout)
		{
		layout.widths = e.getWidths();
		}
	public void tuneWidths()
		{
		EditList e = getEditList(getTabNo());
		if (e != null) e.tuneWidths();
		}
	public ZoneChooser getZoneChooser(){return zoneChooser;}
	void setZoneChooser(ZoneChooser zoneChooser){this.zoneChooser = zoneChooser;}
	public Object[] getSelectedRecord()
		{
		return zoneChooser.getRecord();
		}
	/**
	 * Joining raises flag 8 of the zone to at least 4 before join, and stores it only if join
	 * succeeds. The window is then opened without a second permission check. A subprotocol that is
	 * not a SubOwner ends the call with null after the zone has been added to the recent list.
	 */
	public Component joinChat(Object[] zone)
	// Join this zone
		{
		if (!okToJoin(zone))
			return null;
		Subprotocol sub = DefaultProtocol.getSubprotocol(DB.getFlag(zone, 9));
		zoneChooser.addZoneName((String)zone[3], true);
		if (!(sub instanceof SubOwner)) return null;
		int status = DB.getFlag(zone, 8);
		if (status < 4)
			status = 4;
		if (!((SubOwner)sub).join((String)zone[3], status))
				return null;
		DB.setFlag(zone, 8, status);
		zoneChooser.refreshNode(zone);
		return newChatWindow(zone, null, false);
		}
	/**
	 * A zone whose flag 8 is already 2 or more is allowed without asking the database. Otherwise a
	 * null reason from okToJoin means allowed, and any reason is shown as a status message.
	 */
	private boolean okToJoin(Object[] zone)
		{
		if (DB.getFlag(zone, 8) >= 2)
			return true;
		String e = Main.db.okToJoin(Main.myself, zone, 2, 6);
		if (e == null)
			return true;
		Main.status(1, "You are not permitted to chat in this zone.\n" +
			"(" + e + ")\nIf you wish to chat, try " +
			"/Chat/Friends" + " or " + "/~/Public" +
			" or create a new zone under one of the "
			+ "/Chat/Chatrooms" + "s");
		return false;
		}

////////////////////////////
//    MENUS
/////////////////////////////
	private JMenuBar createMenuBar()
		{
		// Every bar starts with the same six menus. getMenu sends unknown menu names to Tools, and
		// removeEmptyMenus later drops the ones left empty.
		JMenuBar bar = new JMenuBar();
		bar.add(new JMenu("File"));
		bar.add(new JMenu("Edit"));
		bar.add(new JMenu("Insert"));
		bar.add(new JMenu("Tools"));
		bar.add(new JMenu("View"));
		bar.add(new JMenu("Help"));
		// When focus leaves the bar for something outside any menu bar, the first menu's text
		// color goes back to the UI foreground.
		bar.addFocusListener(new FocusListener()
			{
			public void focusGained(FocusEvent _e) {}
			public void focusLost(FocusEvent _e)
				{
				Component c = _e.getOppositeComponent();
				while (c != null)
					{
					if (c instanceof JMenuBar)
						return;
					c = c.getParent();
					}
				((JMenuBar)_e.getComponent()).getMenu(0).setForeground(Main.ui.getForeground());
				}
			});
		return bar;
		}
	/**
	 * A name with no menu lands in Tools. If Tools is missing too, the action is not placed.
	 */
	private void addMenuAction(int tabNo, String name, Action action)
	// Place this action into the menu for the line name
	// Also inserts arbitrarily nested Actions
		{
		JMenu menu = getMenu(tabNo, name);
		if (menu != null)
			insertMenuAction(menu, action, -1);
		}
	/**
	 * An action whose "ChIlDrEn" value is an Action array becomes a submenu filled recursively; a
	 * value of any other type fails the cast and yields a plain item. A separator is always
	 * appended at the end whatever n is.
	 */
	private void insertMenuAction(JMenu menu, Action action, int n)
	// Inserts menu items at index n, or the end if n is -1
		{
		Action[] children = null;
		try {
			children = (Action[])action.getValue("ChIlDrEn");
			}
		catch (Exception e) {}
		JMenuItem menuItem = children == null
			? new JMenuItem(action)
			: new JMenu(action);
		if ((Util.intValue(menuItem.getAction().getValue("FlAgS")) & 0x100) != 0) // flag 0x100 marks a separator
			menu.add(new ASeparator(action));
		else if (n >= 0)
			menu.insert(menuItem, n);
		else
			menu.add(menuItem);
		if (children != null) 
			{
			JMenu subMenu = (JMenu)menuItem;
			subMenu.enableInputMethods(false);
			for (int j = 0; j < children.length; ++j)
				insertMenuAction(subMenu, children[j], -1);
			}
		}
	private void removeEmptyMenus(JMenuBar bar)
		{
		// Runs backwards so removing a menu does not shift the menus still to visit.
		for (int n = bar.getMenuCount()-1; n >= 0; --n)
			{
			JMenu menu = bar.getMenu(n);
			if (menu.getItemCount() == 0)
				bar.remove(menu);
			}
		}
	/**
	 * Keeps the separator's action so reorderMenuItems can read its "FlAgS".
	 */
	static class ASeparator extends JSeparator
		{
		transient private Action action;
		ASeparator(Action action)
			{
			this.action = action;
			}
		Action getAAction()
			{
			return action;
			}
		}

	/**
	 * Reads the low byte of "FlAgS" as a signed position: positive k means index k-1 and negative
	 * k means n+k. Example with 5 items: flags 3 at index 0 moves it to index 2, and j steps back
	 * to revisit the item that shifted in; flags -1 at index 4 is already in place. The byte cast
	 * turns the separator flag 0x100 alone into 0, and separators that do move go to the end.
	 */
	private void reorderMenuItems(JMenuBar bar)
	// Moves items to the position given in their flags; negative counts from the end
		{
		for (int i = bar.getMenuCount()-1; i >= 0; --i)
			{
			JMenu menu = bar.getMenu(i);
			for (int n = menu.getItemCount(), j = 0; j < n; ++j)
				{
				Component c = menu.getMenuComponent(j);
				Action action;
				JMenuItem menuItem = null;
				if (c instanceof JMenuItem)
					{
					menuItem = (JMenuItem)c;
					action = (Action)menuItem.getAction();
					}
				else
					action = ((ASeparator)c).getAAction();
				byte flags = (byte)Util.intValue(action.getValue("FlAgS"));
				if (flags == 0 || flags == j-n || flags == j+1) // unchanged
					continue;
				menu.remove(j--);
				if (menuItem == null)
					menu.add(c);
				else if (flags < 0)
					menu.add(menuItem, n + flags);
				else
					menu.add(menuItem, flags -1);
				}
			}
		}
	/**
	 * Null colors make the menu components inherit from their parents and the UI defaults that
	 * recolor sets.
	 */
	private void resetMenuColors(MenuElement me)
		{
		me.getComponent().setForeground(null);
		me.getComponent().setBackground(null);
		MenuElement[] subElements = me.getSubElements();
		for (int i = 0; i < subElements.length; ++i)
			resetMenuColors(subElements[i]);
		}
	/**
	 * Looks up by label and falls back to Tools once.
	 */
	private JMenu getMenu(int tabNo, String name)
	// Gets the JMenu with this name, else Tools
		{
		JMenuBar menuBar = menuBar(tabNo);
		if (menuBar == null) return null;
		for (int i = 0, n = menuBar.getMenuCount(); i < n; ++i)
			if (name.equals(menuBar.getMenu(i).getLabel()))
				return menuBar.getMenu(i);
		return name.equals("Tools") ? null : getMenu(tabNo, "Tools"); // menu not found
		}
	/**
	 * Replaces the first item whose label equals the action's name, keeping its index; when no
	 * item matches, nothing changes.
	 */
	public void reloadMenuItem(int tabNo, String name, Action action)
	// Replaces the menu item that has the same name as Action, in place
		{
		JMenu menu = getMenu(tabNo, name);
		String string = (String)action.getValue("Name");
		JMenuItem menuItem = null;
		if (menu == null || string == null)
			return;
		for (int itemNo = 0, n = menu.getItemCount(); itemNo < n; ++itemNo)
			if (string.equals(menu.getItem(itemNo).getLabel()))
				{
				menu.remove(itemNo);
				insertMenuAction(menu, action, itemNo);
				return;
				}
		}
	JMenuBar menuBar(int tabNo)
		{
		return (JMenuBar)menuBars.elementAt(tabNo);
		}
	/**
	 * Transfer panels, plugin tabs numbered past tabCount and dialog windows get no menu bar. A
	 * bar already attached to another window is copied, since a component can have only one
	 * parent.
	 */
	public void loadMenus(Tabable tab)
		{
		if (tab instanceof TransferPanel)
			return;
		int tabNo = tab.getTabNo();
		if (tabNo >= tabCount) return;
		Container tabWindow = getWindow((Component)tab, true); 
		if (tabWindow instanceof Dialog)
			return;
		JMenuBar menuBar = menuBar(tabNo);
		if (menuBar.getParent() != null)
			menuBar = clone(menuBar); // already used by another window
		if (tabWindow instanceof JInternalFrame)
			 ((JInternalFrame)tabWindow).setJMenuBar(menuBar);
		else
			((JFrame)tabWindow).setJMenuBar(menuBar);
		}
	/**
	 * Each copied item is bound to the same Action, so enabling the action also enables the copy;
	 * null items become separators.
	 */
	private JMenuBar clone(JMenuBar menuBar0)
	// Needed to make a copy of the menu bar for a new window
		{
		JMenuBar menuBar = new JMenuBar();
		for (int menuNo = 0, nmenus = menuBar0.getMenuCount(); menuNo < nmenus; ++menuNo)
			{
			JMenu menu0 = menuBar0.getMenu(menuNo);
			if (menu0 == null) continue;
			JMenu menu = new JMenu(menu0.getText());
			for (int itemNo = 0, nitems = menu0.getItemCount(); itemNo < nitems; ++itemNo)
				{
				AbstractButton menuItem = menu0.getItem(itemNo);
				if (menuItem != null)
					menu.add(new JMenuItem(menuItem.getAction()));
				else
					menu.addSeparator();
				}
			menuBar.add(menu);
			}
		return menuBar;
		}
	/**
	 * Walks the tab's prototype menu bar; copies share its actions, so their items follow too.
	 */
	public void enableMenus(Tabable t)
		{
		if (t instanceof TransferPanel) return; 
		JMenuBar menuBar = menuBar(t.getTabNo());
		if (menuBar == null) return;
		int elementCount = t.getSelectionCount();
		int elementTabTypes = t.getSelectionTabTypes();
		for (int i = 0, n = menuBar.getMenuCount(); i < n; ++i)
			{
			JMenu menu = menuBar.getMenu(i);
			if (menu != null)
				enableMenuActions(menu, t, elementCount, elementTabTypes);
			}
		}

	private void enableMenuActions(JMenu menu, Tabable t, int elementCount, int elementTabTypes)
		{
		for (int i = 0, n = menu.getItemCount(); i < n; ++i)
			{
			AbstractButton b = menu.getItem(i);
			if (b != null)
				{
				Action action = (Action)b.getAction();
				if (action instanceof AnyAction)
					((AnyAction)action).checkEnabled(t, elementCount, elementTabTypes);
				}
			else
				continue; // a separator
			}
		}
//////////
// Chat
/////////
	public void refreshChatters(Zone zone) {}
	
	public void sendChat(String from, String to,
		String chat, String rtfChat, Object[] zone, boolean sent, int requestNo) {
			// Type 0 is a zone chat with no recipient, and type 1 is addressed to one user.
			int _chatType = to == null ? 0 : 1;
			sendChat(_chatType, from, to, chat, rtfChat, zone, sent, requestNo);
			}

	public void sendChat(int _chatType, String from, String to,
		String chat, String rtfChat, Object[] zone, boolean sent, int requestNo)
		{
		chatTab.sendChat(_chatType, from, to, chat, rtfChat, zone, sent, requestNo); }

	public void sendGreeting(Object[] zone, String user, int cid)
		{
		chatTab.sendGreeting(zone, user, cid);
		}

	public void showChat(int cid, String zoneName, String from, String to,
		String line, String rtfLine, String error, Object[] response, int sid,
		int nmsgs, boolean scrolling, long timeSent, boolean modified,
		boolean showTime, boolean adjusting)
		{
		chatTab.showChat(cid,zoneName,from,to,line,rtfLine,error,response,
			sid, nmsgs, scrolling, timeSent, modified, showTime, adjusting);
		}
		
	public void showChat(int cid, String zoneName, String from, String to,
		String line, String rtfLine, String error, Object[] response, int nmsgs,
		boolean scrolling, long timeSent) {
			chatTab.showChat(cid, zoneName, from, to, line, rtfLine, error,
				response, nmsgs, scrolling, timeSent);
			}
	
	/**
	 * Only zone chats are counted; a viewer bound to a user returns at once.
	 */
	public void showMemberCount(ChatTab chatTab) {
		ChatViewer chatViewer = chatTab.getChatViewer();
		if (chatViewer.getUser() != null) return; // not groups
		showMemberCount(chatViewer.getZone());
		}
		
	/**
	 * Shown only while the last active window is a chat tab on that zone. One member gives the
	 * singular message.
	 */
	public void showMemberCount(String zoneName)
		{
		if (!(lastActive instanceof ChatTab)) return;
		String chatTabZone = ((ChatTab)lastActive).getZoneName();
		if (!zoneName.equals(chatTabZone)) return;
	
		Vector v = Main.db.getMembers(zoneName, 3, false);
		int n = v.size();
		if (n == 1)
			Main.status(3, "There is currently 1 member in " + zoneName);
		else
			Main.status(3,
				"There are currently " + n + " members in " + zoneName);
		}

	public ChatViewer joinZone(SubChat sub, String zoneName, String user,
		boolean member, boolean invited)
		{ return chatTab.joinZone(sub, zoneName, user, member, invited); }
	public int tryJoin(SubOwner sub, Object[] zone, int status)
		{ return chatTab.tryJoin(sub, zone, status); }

	public ChatViewer leaveZone(String zoneName, boolean okNoticeRequired)
		{ return chatTab.leaveZone(zoneName, okNoticeRequired, null); }

	public ChatViewer leaveZone(String _zoneName, boolean okNoticeRequired,
		String renameZone)
		{ return chatTab.leaveZone(_zoneName, okNoticeRequired, renameZone); }

	public void setJoined(String _zoneName, String peer, int x) { chatTab.setJoined(_zoneName, peer, x); }
	public ChatViewer getChatViewer()
		{
		return ((ChatTab)getTab(CHAT)).getChatViewer();
		}
	public ChatViewer getChatViewer(String _zoneName)
		{ return ChatTab.getChatViewer(_zoneName, null, false); }
	public ChatViewer getChatViewer(String _zoneName, String user)
		{ return ChatTab.getChatViewer(_zoneName, user, false); }
	public ChatViewer getChatViewer(String _zoneName, String user, boolean create)
		{ return ChatTab.getChatViewer(_zoneName, user, create); }
	public ChatTab getChatTab(Component w)
	// Gets ChatTab associated with w
		{ return ChatTab.getChatTab(w); }
	public void setChatHandler(ChatHandler handler)
		{ ((ChatTab)getTab(CHAT)).setChatHandler(handler); }
	public ChatHandler getChatHandler()
		{ return ((ChatTab)getTab(CHAT)).getChatHandler(); }
	public SubChat getChatProtocol()
		{ return ((ChatTab)getTab(CHAT)).getChatProtocol(); }
	public Object[] parseOptions(String protocolName) {
		ChatTab tab = (ChatTab)getTab(CHAT);
		return ChatTab.parseOptions(protocolName);
		}
	public void addChatOption(Object protocolName) {
		((ChatTab)getTab(CHAT)).addChatOption(protocolName); }
	public void removeChatOption(Object protocolName) { ((ChatTab)getTab(CHAT)).removeChatOption(protocolName); }
	public Object[] getChatOptions() {
		return ((ChatTab)getTab(CHAT)).getChatOptions(); }
	public void setChatOptions(Object[] chatOptions) {
		((ChatTab)getTab(CHAT)).setChatOptions(chatOptions); }
	public void clearChatOptions() { ((ChatTab)getTab(CHAT)).clearChatOptions(); }
	public int getMaxChatLines() { return maxChatLines; }
	
	public int getMaxHistorySize() { return maxHistorySize; }
	
	public void setSendEnabled(boolean enable) { ((ChatTab)getTab(CHAT)).setSendEnabled(enable); }
	public boolean isSendEnabled() { return ((ChatTab)getTab(CHAT)).isSendEnabled(); }

	public Textual getChatInput() { return ((ChatTab)getTab(CHAT)).getChatInput(); }
	public void stackChatInput(StackedTextual stackedTextual) {
		chatTab.stack(stackedTextual); }
	public void unstackChatInput(StackedTextual stackedTextual) {
		chatTab.unstack(stackedTextual); }
		
	public void addPlaylist(String zoneName)
		{
		((PlaylistTab)getTab(PLAYLIST)).addPlaylist(zoneName);
		}
	////////////
	// EDITS
	///////////
	public void saveEdits()
		{
		// Saves the edits of the current tab only.
		saveEdits(getTabNo());
		}
	public void saveEdits(int tabNo)
		{
		EditList editList = getEditList(tabNo);
		if (editList != null)
			editList.saveEdits();
		}
	public int transferNo(int fileType, String peerName)
		{
		return DefaultProtocol.copierNo(fileType, peerName);
		}
	public boolean setHotFromList(Object[] r, boolean on) {
		return true; }


	public void setHot(Object[] r, boolean hot) { }

	public void setPeerFlag(Object[] r, int flag, int value)
		{
		DB.setFlag(r, flag, value);
		}
	/**
	 * Stored as option 19 of the record, keyed by the given type.
	 */
	public static void setPeerDoing(Object[] r, String what, String ctypeDoingWhat)
		{
		DB.setOption(r, 19, what, ctypeDoingWhat);
		}
	public static String getPeerDoing(Object[] r, String ctype)
		{
		return DB.getOption(r, 19, ctype);
		}
//////////
// Window placement
/////////
	public void besideFrame(Component window)
	// Display tab to the right of frame
		{
		// Beside the main frame, a third of the way in when in single-window mode.
		besideWindow(window, frame);
		}
	public void besideWindow(Component tabWindow, Window window)
	// Display window to the right of the other window
		{
		Rectangle r = window.getBounds();
		r.x += window == frame && isSingleWindow()
			? r.width / 3
			: r.width;
		besideRectangle(tabWindow, r);
		}
	/**
	 * Goes to the right of r0 unless 95% of its span would pass the screen width; then it goes to
	 * the left, or to 0 if more than 5% would be off the left edge. y is clamped so the bottom
	 * stays on screen. Example: r0 x 100 width 400, window width 900, screen 1280:
	 * (500+900)*95/100 = 1330 is too far, x = -800, which is off the left edge, so x = 0.
	 */
	public static void besideRectangle(Component window, Rectangle r0)
	// Place window to the right of r0 unless it's too far over
		{
		Dimension screen = window.getToolkit().getScreenSize();
		Dimension tab = window.getSize();
		int x = r0.x + r0.width;
		if ((x + tab.width)*95/100 > screen.width) // covers too much of the screen
			x = r0.x - tab.width;
		if (x < -tab.width*5/100) // too far off the left edge of the screen
			x = 0; // So position near the left edge
		int y = r0.y;
		if (y + tab.height > screen.height) y = screen.height-tab.height;
		window.setLocation(x,y);
		}
	/**
	 * Centers the window over the window of `at`. For a menu item it then moves the window beside
	 * the item's popup when they overlap. When `at` is not a Component, the window goes beside the
	 * top frame.
	 */
	public void bestLocation(Component window, Object at)
	// Places window relative to at
		{
		if (at instanceof Component)
			{
			Component w = (Component)at;
			center(window, getWindow(w, false));
			if (!(at instanceof JMenuItem))
				return;
			Component c = findPopupMenu(w);
			if (c != null) w = c;
			Rectangle r0 = new Rectangle(absoluteLocation(w), w.getSize());
			if (!r0.intersects(window.getBounds()))
				return;
			besideRectangle(window, r0);
			}
		else
			besideWindow(window, getTopFrame());
		}
	private JPopupMenu findPopupMenu(Component component)
		{
		while (component != null && !(component instanceof JPopupMenu))
			component = getParent(component);
		return (JPopupMenu)component;
		}
	/**
	 * A popup's position is taken from its last show() call, which is relative to its invoker, so
	 * absoluteLocation adds the invoker's location next.
	 */
	private static Point lastPopupLocation = new Point();
	public static void setLastPopupLocation(int x, int y)
		{
		lastPopupLocation.x = x;
		lastPopupLocation.y = y;
		}
	public static void center(Component window, Component w) {
		Point p = absoluteLocation(w);
		Dimension d = w.getSize();
		Dimension s = window.getSize();
		window.setLocation(p.x + (d.width-s.width)/2, p.y + (d.height-s.height)/2);
		}
	/**
	 * Adds up the locations up to and including the first Window, whose own location is in screen
	 * coordinates. Example: a button at (10,20) in a panel at (0,30) in a frame at (100,100) gives
	 * (110,150).
	 */
	public static Point absoluteLocation(Component component)
		{
		Point p = new Point();
		while (component != null)
			{
			Point l = component instanceof JPopupMenu
				? lastPopupLocation
				: component.getLocation();
			p.x += l.x;
			p.y += l.y;
			if (component instanceof Window)
				break;
			component = getParent(component);
			}
		return p;
		}
	public static void insertFile(EditRows editRows)
		{ insertFile(editRows, null); }
		
	/**
	 * File-oriented and personal zones use record column 8 and playlist zones column 3; other
	 * zones use the cell being edited. Table columns are record columns minus 3, so column 8 is
	 * table column 5. With no row selected a row is appended. Any exception ends the insert
	 * quietly.
	 */
	public static void insertFile(EditRows editRows,
		javax.swing.filechooser.FileFilter filter)
	// Inserts file at selection of editRows
		{
		try {
		Object[] zone = editRows.getZone();
		boolean personal = Main.db.isPersonalOriented(zone);
		boolean filed = Main.db.isFileOriented(zone);
		int col = filed ? 8
			: Main.db.isPlaylistOriented(zone) ? 3
			: personal ? 8
			: -1; // not a place where can insert an image
		col = chooseFilenameColumn(col, editRows, "filename");
	 
		// Get file from user
		JFileChooser fileDialog = new JFileChooser(Main.getHome());
		if (filter != null)
			fileDialog.setFileFilter(filter);
		if (fileDialog.showOpenDialog((Component)editRows) != JFileChooser.APPROVE_OPTION)
			return;
		String fileName = fileDialog.getSelectedFile().getAbsolutePath();
		// Insert it into table
		int i = editRows.getSelectedRow();
		if (i < 0)
			{
			// Add a row
			i =editRows.getRows();
			editRows.addRow();
			}
		editRows.setValue(i,col-3,fileName);
		if (filed)
			{
			// Insert size
			editRows.setValue(i,6,new Long(new File(fileName).length()));
			}
		editRows.changedRow(i);
		if (personal || Main.db.getLayout("/Search/File/Image").equals(zone[10]))
			{
			final EditRows editRows1 = editRows;
			final int i1 = i;
			final Object[] record = editRows.getRecord(i1);
			new Thumbnail(record, !personal, new Runnable()
				{
				public void run()
					{
					// the row may now have an image: a panel's record is a copy, so its cell takes it
					editRows1.setValue(i1, Thumbnail.THUMBNAIL - 3, record[Thumbnail.THUMBNAIL]);
					editRows1.changedRow(i1);
					}
				});
			}
		}
	catch (Exception e)
		{
		}
		}
	/**
	 * Stamps the selected row's table column 7 with the current time in milliseconds, only in
	 * file-oriented zones.
	 */
	public static void insertDate(EditRows editRows)
		{
		try {
		Object[] zone = editRows.getZone();
		if (!(Main.db.isFileOriented(zone)))
			{
			Main.status(2, "Must be a file-oriented zone");
			return;
			}
		int i = editRows.getSelectedRow();
		if (i < 0)
			{
			Main.status(1, "Please select a row");
			return;
			}
		editRows.setValue(i,7, new Long(System.currentTimeMillis()));
		editRows.changedRow(i);
		}
	catch (Exception e) {	
		}
		}
	/**
	 * The editing column is turned from a table column into a record column (+3). Example: editing
	 * table column 5 gives 8, which matches 8, so there is no prompt; editing table column 2 gives
	 * 5, and the user is asked. Cancel returns -1, and with no cell being edited col is returned
	 * unchanged.
	 */
	private static int chooseFilenameColumn(int col, EditRows editRow, String name)
		{
		int editingColumn = editRow.getEditingColumn();
		if (editingColumn >= 0)
			// adjust to be absolute record position not
			// table position
			editingColumn += 3;
		if (col < 0) // Not an obvious place to have a filename; what they picked
			col = editingColumn;
		// Tell them what editRow would like to do and see if they agree
		else if (editingColumn >= 0 && editingColumn != col)
			switch (MessageBox.confirm(Main.ui.getBestWindow(editRow),
					"Wrong Cell for Filename",
					"The selected cell appears to be the wrong one for inserting a "
					+ name + ".\n" +
					"Do you want to Insert at the Selection, Insert in the Filename "
				 + "Column, or Cancel",
					new String[]{"Insert at the Selection", "Insert in the Filename Column", "Cancel"}
				))
				{
				case 0:
					col = editingColumn;
					break;
				case 1:
					break; // leave as is
				default:
					return -1;
				}
			return col;
		}
////
// PARAMETERS
////
	public boolean isInited(){return inited;}
	/**
	 * The key is masked to its low byte, so a Byte 142 (-114 as an int) still selects case 142. A
	 * null value is ignored. An error text is returned for a rejected value, and null otherwise.
	 */
	public String setParameter(Object key, Object v)
		{
		int __key = ((Number) key).intValue()&0xFF;
		if (v == null) return null;
		switch(__key)
			{
			case 40: // max chat lines
				{
				int __v = Util.intValue(v);
				if (__v < 1) return "Allow at least 1 chat line";
				maxChatLines = __v;
				break;
				}
			case 41: // foreground
				if (v instanceof Color)
					foreground = (Color)v;
				else
					foreground = new Color(Util.intValue(v));
				setForeground(foreground);
				break;
			case 42: // background
				if (v instanceof Color)
					background = (Color)v;
				else
					background = new Color(Util.intValue(v));
				setBackground(background);
				break;
			case 43: // auto popup messages
				setAutoPopupMessages(Util.intValue(v));
				break;
			case 44: // max history size
				{
				int __v = Util.intValue(v);
				if (__v < 0) return "Cannot be less than zero";
				maxHistorySize = __v;
				break;
				}
			case 45: // idle timeout minutes
				idleTimeoutMinutes = Util.intValue(v);
				break;
			case 140: // initial bounds
				{
				int[] array = Util.parseIntList((String)v);
				// Needs exactly four integers, with width and height above 10.
				if (array == null || array.length != 4
					|| array[2] <= 10 || array[3] <= 10)
					return "Requires: x,y,width,height";
				setInitBounds(new Rectangle(array[0],array[1],array[2],array[3]));
				break;
				}
			case 141: // chat options
				if (v instanceof Object[])
					chatTab.setChatOptions((Object[])v);
				break;
			case 142: // single window
				setSingleWindow(Util.booleanValue(v));
				break;
			}
		return null;
		}
	/**
	 * Colors that follow the painter read back as null. Key 140 reads the current frame bounds, so
	 * setFrame must have run.
	 */
	public Object getParameter(Object key)
		{
		int __key = ((Number) key).intValue()&0xFF;
		switch(__key)
			{
			case 40:
				return new Integer(maxChatLines);
			case 41:
				return foreground == null ? null : new Integer(foreground.getRGB());
			case 42:
				return background == null ? null : new Integer(background.getRGB());
			case 43:
				return new Byte((byte)autoPopupMessages);
			case 44:
				return new Integer(maxHistorySize);
			case 45:
				return new Integer(idleTimeoutMinutes);
			case 140:
				{
				Rectangle r = frame.getBounds();
				return r.x+","+r.y+","+r.width+","+r.height;
				}
			case 141:
				return chatTab.chatOptions;
			case 142:
				return new Boolean(isSingleWindow());
			}
		return null;
		}
	public String[] getChoices(Object key) {
		if ((((Number) key).intValue()&0xFF) == 43)
			return Main.db.getField("Status", DB.tableZones[2]).values;
		return null; }
	/**
	 * Drops this plugin's records for keys 41 and 42, stepping i and n back after each removal,
	 * then appends new records whose slot 8 holds a color button.
	 */
	public void fixConfiguration(Vector records)
		{
		for (int i = 0, n = records.size(); i < n; ++i)
			{
			Object[] r = (Object[])records.elementAt(i);
			if (!r[3].equals(TITLE)) continue;
			if (((Number)r[4]).intValue() >= 41
				&& ((Number)r[4]).intValue() <= 42)
				{
				records.removeElementAt(i--);
				--n;
				}
			}
			{
			Object[] r = Main.db.newRecord(Integer.MIN_VALUE);
			r[3] = TITLE;
			r[6] = "Foreground Color";
			r[4] = new Byte((byte)41);
			r[8] = foregroundButton =
				new ColorButton("Change Foreground Color", true);
			records.addElement(r);
			}
			{
			Object[] r = Main.db.newRecord(Integer.MIN_VALUE);
			r[3] = TITLE;
			r[6] = "Background Color";
			r[4] = new Byte((byte)42);
			r[8] = backgroundButton =
				new ColorButton("Change Background Color", false);
			records.addElement(r);
			}
		}
	ColorButton foregroundButton;
	ColorButton backgroundButton;
	/**
	 * The button's text takes the color it edits. Picking a color applies it at once, and
	 * cancelling changes nothing.
	 */
	class ColorButton extends JButton
		{
		private final boolean isForeground;
		ColorButton(String text, boolean isForeground)
			{
			super(text);
			this.isForeground = isForeground;
			setForeground(isForeground ? UserInterface.this.getForeground() : UserInterface.this.getBackground());
			addActionListener(new ActionListener()
				{
				public void actionPerformed(ActionEvent e)
					{
					chooseColor();
					}
				});
			}
		private void chooseColor()
			{
			Color oldColor = isForeground
				? UserInterface.this.getForeground()
				: UserInterface.this.getBackground();
			Color color = JColorChooser.showDialog(getTopFrame(), getText(), oldColor);
			if (color == null)
				return; // canceled
			if (isForeground)
				UserInterface.this.setForeground(color);
			else
				UserInterface.this.setBackground(color);
			}
		}
	public Color getBackground() {
		return background != null
			? background
			: Main.painter.getBackground() != null
				? Main.painter.getBackground()
				: SystemColor.window;
		}
	/**
	 * A color equal to the painter's is stored as null so it keeps following the painter.
	 * init(null) then recolors both foreground and background again. c must be non-null.
	 */
	public void setBackground(Color c)
		{
		background = c.equals(Main.painter.getBackground()) ? null : c;
		recolor(null, false);
		updateComponentTreeUI();
		Main.painter.init();
		init(null);
		}
	public Color getForeground()
		{
		return foreground != null
			? foreground
			: Main.painter.getForeground() != null
				? Main.painter.getForeground()
				: SystemColor.windowText;
		}
	public void setForeground(Color c)
		{
		foreground = c.equals(Main.painter.getForeground()) ? null : c;
		recolor(null, true);
		updateComponentTreeUI();
		}

	/**
	 * Does nothing before setFrame. Colors are wrapped in ColorUIResource so updateComponentTreeUI
	 * swaps them into components that have not set their own colors. Besides the defaults, each
	 * entry in windows is also colored directly.
	 */
	public void recolor(UIDefaults defaults, boolean foreground)
	// Puts the foreground or background colors into the UI defaults
		{
		if (this.frame == null) return;
		Color color = foreground ? getForeground() : getBackground();
		UIDefaults  uiDefaultSettings = defaults == null
			? UIManager.getLookAndFeelDefaults()
			: defaults;
		color = new ColorUIResource(color);
		if (foreground)
			{
			frame.setForeground(color);
			if (zoneChooser != null) zoneChooser.setForeground(color);
			uiDefaultSettings.put("Button.foreground", color);
			uiDefaultSettings.put("CheckBox.foreground", color);
			uiDefaultSettings.put("CheckBoxMenuItem.foreground", color);
			uiDefaultSettings.put("ComboBox.foreground", color);
			uiDefaultSettings.put("controlText", color);
			uiDefaultSettings.put("Label.foreground", color);
			uiDefaultSettings.put("Menu.foreground", color);
			uiDefaultSettings.put("MenuBar.foreground", color);
			uiDefaultSettings.put("MenuItem.foreground", color);
			uiDefaultSettings.put("Panel.foreground", color);
			uiDefaultSettings.put("PopupMenu.foreground", color);
			uiDefaultSettings.put("RadioButton.foreground", color);
			uiDefaultSettings.put("TabbedPane.foreground", color);
			uiDefaultSettings.put("ToggleButton.foreground", color);
			uiDefaultSettings.put("ToolBar.foreground", color);
			uiDefaultSettings.put("ToolBar.floatingForeground", color);
			uiDefaultSettings.put("ToolBar.dockingForekground", color);
			//JInternalFrame
			uiDefaultSettings.put("windowBorder", color);
			uiDefaultSettings.put("windowText", color);
			uiDefaultSettings.put("InternalFrame.activeTitleForeground", color);
			uiDefaultSettings.put("InternalFrame.inactiveTitleForeground", color);
			MessageBox.setDefaultForeground((ColorUIResource)color);
			}
		else
			{
			// Lighter and darker steps derived from the base color give highlights, shadows and
			// the lighter text-field backgrounds.
			Color lite = brighter(color);
			Color lite2 = brighter(lite);
			lite = new ColorUIResource(lite);
			lite2 = new ColorUIResource(lite2);
			Color dark = darker(color);
			Color dark2 = darker(dark);
			Color dark3 = darker(dark2);
			dark = new ColorUIResource(dark);
			dark2 = new ColorUIResource(dark2);
			dark3 = new ColorUIResource(dark3);
			frame.setBackground(color);
			if (zoneChooser != null) zoneChooser.setBackground(color);
			uiDefaultSettings.put("Button.background", color);
			uiDefaultSettings.put("Button.light", lite);
			uiDefaultSettings.put("Button.shadow", dark2);
			uiDefaultSettings.put("ComboBox.background", lite2);
			uiDefaultSettings.put("control", color);
			uiDefaultSettings.put("controlHighlight", lite);
			uiDefaultSettings.put("controlLtHighlight", lite2);
			uiDefaultSettings.put("controlLightShadow", dark);
			uiDefaultSettings.put("controlShadow", dark2);
			uiDefaultSettings.put("controlDkShadow", dark3);
			uiDefaultSettings.put("CheckBox.background", color);
			uiDefaultSettings.put("CheckBox.highlight", lite2);
			uiDefaultSettings.put("CheckBoxMenuItem.background", color);
			uiDefaultSettings.put("Label.background", color);
			uiDefaultSettings.put("Menu.background", color);
			uiDefaultSettings.put("MenuBar.background", color);
			uiDefaultSettings.put("MenuBar.shadow", dark2);
			uiDefaultSettings.put("MenuItem.background", color);
			uiDefaultSettings.put("Panel.background", color);
			uiDefaultSettings.put("PasswordField.background", lite2);
			uiDefaultSettings.put("PopupMenu.background", color);
			uiDefaultSettings.put("RadioButton.background", color);
			uiDefaultSettings.put("ScrollBar.shadow", dark2);
			uiDefaultSettings.put("ScrollBar.thumb", color);
			uiDefaultSettings.put("ScrollBar.thumbHighlight", lite2);
			uiDefaultSettings.put("ScrollBar.thumbLightShadow", dark2);
			uiDefaultSettings.put("ScrollBar.thumbShadow", dark3);
			uiDefaultSettings.put("ScrollBar.track", color);
			uiDefaultSettings.put("ScrollPane.background", lite2);
			uiDefaultSettings.put("Viewport.background", lite2);
			uiDefaultSettings.put("TabbedPane.background", color);
			uiDefaultSettings.put("ToggleButton.background", color);
			uiDefaultSettings.put("ToolBar.background", color);
			uiDefaultSettings.put("ToolBar.floatingBackground", color);
			uiDefaultSettings.put("ToolBar.dockingBackground", color);
			//JInternalFrame
			uiDefaultSettings.put("window", color);
			uiDefaultSettings.put("scrollbar", color);
			uiDefaultSettings.put("InternalFrame.activeBorderColor", color);
			uiDefaultSettings.put("InternalFrame.activeTitleBackground", dark2);
			uiDefaultSettings.put("InternalFrame.activeTitleGradient", java.util.Arrays.asList(new Object[] {new Float(0), new Float(0), dark3, dark3, dark3}));
			uiDefaultSettings.put("InternalFrame.inactiveBorderColor", color);
			uiDefaultSettings.put("InternalFrame.inactiveTitleBackground", dark);
			uiDefaultSettings.put("InternalFrame.inactiveTitleGradient", java.util.Arrays.asList(new Object[] {new Float(0), new Float(0), dark2, dark2, dark2}));
			uiDefaultSettings.put("InternalFrame.borderColor", color);
			uiDefaultSettings.put("InternalFrame.borderDarkShadow", dark3);
			uiDefaultSettings.put("InternalFrame.borderHighlight", lite2);
			uiDefaultSettings.put("InternalFrame.borderLight", lite);
			uiDefaultSettings.put("InternalFrame.borderShadow", dark2);
			// Editing text controls
			uiDefaultSettings.put("TextArea.background", lite2);
			uiDefaultSettings.put("TextField.background", lite2);
			uiDefaultSettings.put("TextPane.background", lite2);
			MessageBox.setDefaultBackground((ColorUIResource)color);
			}
		for (int i = 0, n = windows.size(); i < n; ++i)
			{
			Component c = (Component)windows.elementAt(i);
			if (foreground)
				c.setForeground(color);
			else
				c.setBackground(color);
			}
		}
	/**
	 * Color.brighter returns the same color for white, so the fallback adds 20 to each channel,
	 * capped at 255; white still stays white.
	 */
	public static Color brighter(Color color)
		{
		Color q = color.brighter();
		if (!q.equals(color)) return q;
		int r = color.getRed();
		int g = color.getGreen();
		int b = color.getBlue();
		return new Color(Math.min(r+20,255), Math.min(g+20,255), Math.min(b+20,255));
		}
	/**
	 * Color.darker returns black for black, so the fallback subtracts 20, floored at 0, and black
	 * stays black.
	 */
	public static Color darker(Color color)
		{
		Color q = color.darker();
		if (!q.equals(color)) return q;
		int r = color.getRed();
		int g = color.getGreen();
		int b = color.getBlue();
		return new Color(Math.max(r-20,0), Math.max(g-20,0), Math.max(b-20,0));
		}
	/**
	 * The zone name of tab 0 is saved first and set again at the end, which also adds it to the
	 * recent zones. Each prototype (or its container) and its menu bar is refreshed, then every
	 * window not already handled as a prototype, then every chat viewer.
	 */
	public void updateComponentTreeUI() {
		String zoneName = null;
		try {
			zoneName = getZoneName(0);
			} catch (Exception e) {}
		for (int i = 0; i < tabCount; ++i)
			{
			Component tab = (Component)tabs.elementAt(i);
			if (tab.getParent() != null) tab = tab.getParent();
			updateComponentTreeUI(tab);
			tab.setBackground(Main.ui.getBackground());
			JMenuBar menuBar = (JMenuBar)menuBars.elementAt(i);
			updateComponentTreeUI(menuBar);
			if (tab instanceof Tabable)
				((Tabable)tab).updateComponentTreeUI();
			}
		for (int i = 0, n = windows.size(); i < n; ++i) {
			Component w = (Component)windows.elementAt(i);
			if (w instanceof Tabable)
				{
				int tabNo = ((Tabable)w).getTabNo();
				// tabs were already done above
				if (tabNo >= 0 && tabNo < tabCount && tabs.elementAt(tabNo) == w) continue;
				}
			if (w.getParent() != null) w = w.getParent();
			updateComponentTreeUI(w);
			w.setBackground(Main.ui.getBackground());
			}
		Vector chatTabs = ((ChatTab)tabs.elementAt(CHAT)).getChatViewers();
		for (int i = 0, n = chatTabs.size(); i < n; ++i) {
			Component chatTab = (Component)chatTabs.elementAt(i);
			SwingUtilities.updateComponentTreeUI(chatTab);
			chatTab.setBackground(Main.ui.getBackground());
			}
		if (zoneName != null) setZoneName(zoneName);
		}
	/**
	 * Exceptions from the refresh are ignored so one failing component doesn't stop the rest.
	 */
	public static final void updateComponentTreeUI(Component container)
		{
		try {
			SwingUtilities.updateComponentTreeUI(container);
			}
		catch (Exception e)
			{
			}
		}

	/**
	 * With no display name the threshold is compared to 8. Otherwise the peer must exist and have
	 * flag 15 at least the threshold: threshold 3 and flag 5 give true.
	 */
	public boolean autoPopupMessage(String display) {
		if (display == null)
			return Main.ui.getAutoPopupMessages() < 8;
		else
			{
			Object[] peer = Main.db.getPeer(display,false,false,false);
			return peer != null && Main.ui.getAutoPopupMessages()
				<= DB.getFlag(peer, 15);
			}
		}
	public int getAutoPopupMessages() {
		return autoPopupMessages; }
	public void setAutoPopupMessages(int autoPopupMessages) {
			this.autoPopupMessages = autoPopupMessages; }

	public int getIdleTimeoutMinutes() { return idleTimeoutMinutes; }
	public String getTitle() {return TITLE;}
	/**
	 * The content pane is swapped for a PaintPanel that keeps the old layout, so createWindow can
	 * add the status bar at BorderLayout.SOUTH. Closing only proceeds when the tab's okClose
	 * agrees, and remove() then hides the window. On resize a split pane's divider and left side
	 * feed tabResized, and separate frames never grow.
	 */
	public class TabFrame extends JFrame
		{
		KeyboardBindings kb;
		boolean separate;
		public TabFrame(boolean separate)
			{
			this.separate = separate;
			if (Main.image != null) setIconImage(Main.image);
			LayoutManager layout = getContentPane().getLayout();
			setContentPane(new PaintPanel(layout));
			setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
			kb = new KeyboardBindings((JComponent)getContentPane(), keyboardBindings);
			addWindowListener(new WindowAdapter()
				{
				public void windowClosing(WindowEvent e)
					{
					LastActive tab = getTab();
					if (tab == null || !okClose((Component)tab))
						return;
					UserInterface.this.remove((Component)tab);
					}
				public void windowActivated(WindowEvent e)
					{
					activated(getTab());
					}
				});
			addComponentListener(new ComponentAdapter()
				{
				public void componentResized(ComponentEvent e)
					{
					Component c = getContentPane().getComponent(0);
					int sep;
					if (c instanceof JSplitPane)
						sep = ((JSplitPane)c).getDividerSize();
					else
						sep = 0;
					tabResized(getContentPane(),sep,(sep == 0
						? null : (Container)((JSplitPane)c).getTopComponent()),(Container)c, isSeparate());
					}
				});
			}
		public LastActive getTab()
			{
			Component c = getContentPane().getComponent(0);
			if (!(c instanceof LastActive)) return null;
			return (LastActive)c;
			}
		public boolean isSeparate(){return separate;}
		}

	/**
	 * Modal when a parent is given. Unlike TabFrame, resizing always passes noDrag true, so the
	 * dialog never grows to fit its tab.
	 */
	public class TabWindow extends JDialog
		{
		KeyboardBindings kb;
		public TabWindow(Frame parent)
			{
			super(parent, parent != null);
			LayoutManager layout = getContentPane().getLayout();
			setContentPane(new PaintPanel(layout));
			setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
			kb = new KeyboardBindings((JComponent)getContentPane(), keyboardBindings);
			addWindowListener(new WindowAdapter()
				{
				public void windowClosing(WindowEvent e)
					{
					LastActive tab = getTab();
					if (tab == null || !okClose((Component)tab))
						return; // aborted
					UserInterface.this.remove((Component)tab);
					}
				public void windowActivated(WindowEvent e)
					{
					activated(getTab());
					}
				});
			addComponentListener(new ComponentAdapter()
				{
				public void componentResized(ComponentEvent e)
					{
					Component c = getContentPane().getComponent(0);
					int sep;
					if (c instanceof JSplitPane)
						sep = ((JSplitPane)c).getDividerSize();
					else
						sep = 0;
					tabResized(getContentPane(),sep,(sep == 0
						? null : (Container)((JSplitPane)c).getTopComponent()),(Container)c, true);
					}
				});
			}
		public LastActive getTab()
			{
			Component c = getContentPane().getComponent(0);
			if (!(c instanceof LastActive)) return null;
			return (LastActive)c;
			}
		}

	/**
	 * Adds membership tests so action() can skip the caller. Only the two direct members are
	 * checked, not listeners nested deeper in a longer chain.
	 */
	public static class PexitEventMultiCaster extends AWTEventMulticaster
		{
		protected PexitEventMultiCaster(EventListener listenerA, EventListener listenerB)
			{
			super(listenerA, listenerB);
			}
		public static ActionListener add(ActionListener listenerA, ActionListener listenerB)
			{
			return (ActionListener)addInternal(listenerA, listenerB);
			}
		protected static EventListener addInternal(EventListener listenerA, EventListener listenerB)
			{
			if (listenerA == null) return listenerB;
			if (listenerB == null) return listenerA;
			return new PexitEventMultiCaster(listenerA, listenerB);
			}
		public boolean contains(EventListener l)
			{
			return l == a || l == b;
			}
		/**
		 * Returns b when l is a, and a in every other case.
		 */
		public EventListener getOtherListener(EventListener l)
			{
			return l == a ? b : a;
			}
		}

	public void removeCopier(int fileType, int copierNo)
		{
		DefaultProtocol.removeCopier(fileType, copierNo);
		TransfersTab.removeCopier(fileType, copierNo);
		}
	public EditList getProgressList(int tabNo)
		{
		return transfers.getProgressList(tabNo);
		}
	/**
	 * Saves the current tab's edits and those of every open window with an edit list, plus column
	 * widths and search state. Exceptions are ignored so super.save() always runs.
	 */
	public void save()
		{
		try {
			saveEdits();
			// the edits of the other open windows too (an Insert Date in a Library window)
			for (int i = 0; i < windows.size(); ++i)
				if (windows.elementAt(i) instanceof Tabable && ((Tabable)windows.elementAt(i)).getEditList() != null)
					((Tabable)windows.elementAt(i)).getEditList().saveEdits();
			int t = getTabNo();
			Layout l = getZoneLayout(t);
			saveWidths(t, l);
			searchResultsTab.save();
			} catch (Exception e){}
		super.save();
		}
	public SearchOptions getSearchOptions() {
		return searchResultsTab.getSearchOptions(); }

	public void addAlert(String zoneName, Object[] user)
		{
		zoneChooser.addAlert(zoneName, user);
		}
	public void deleteAlert(String zoneName, String user)
		{
		zoneChooser.deleteAlert(zoneName, user);
		}
	public void doAlert(String user)
		{
		zoneChooser.doAlert(user);
		}
	public static void showAlert(String zoneName, String chat, String user) {
		showAlert(zoneName, user != null ?
			Main.db.getPeer(user) : null, 5, chat != null); }
	/**
	 * No alert is raised when the threshold is at most the peer's flag 15 (a missing peer counts
	 * as 2), or when the current tab already shows the zone or peer. Chat alerts keep the peer and
	 * drop the zone; other alerts do the reverse. The taskbar flash happens only in multi-window
	 * mode.
	 */
	public static void showAlert(String zoneName, Object[] peer,
		int alert, boolean fromChat) // from chat or not
		{
		Tabable tab = Main.ui.getTab(Main.ui.getTabNo());
		int peerMessageStatus = peer != null
			? DB.getFlag(peer, 15)
			: 2; // if peer missing...
		boolean userBlocking = Main.ui.getAutoPopupMessages() <= peerMessageStatus;
		zoneName = fromChat ? null : zoneName;
		peer = fromChat ? peer : null;
		boolean visible = false;
		if (!(tab instanceof ZoneFrame))
			{
			Object[] zone = Main.db.getZone(zoneName != null ? zoneName : "/~/Public");
			visible = tab.match(zone, peer);
			}
		
		if (!userBlocking && Main.alertManager != null && !visible)
			Main.alertManager.alert(zoneName, peer, alert);
		// Do the flag in taskbar
		if (!Main.ui.singleWindow && !userBlocking && Main.getWinUtil() != null &&
			!visible)
			Main.getWinUtil().flashInTaskBar((JFrame)Main.ui.getWindow(
				ChatTab.getChatViewer(zoneName, DefaultDB.toUser(peer), false), false));
		}
	public int getAlertCount(){return zoneChooser.getAlertCount();}
	public ChatViewer getChatViewer(int i) {
		return chatTab.getChatViewer(i);
	}
	public Vector getBookmarks() {return zoneChooser.getBookmarks();}
	public Vector getRecentZones() {return zoneChooser.getRecentZones();}

	public boolean isSingleWindow() {return singleWindow;}

	/**
	 * Walks to the root container of the event source.
	 */
	public boolean isZonePopup(ActionEvent e) {
		Component c = (Component)e.getSource();
		while (c.getParent() != null) c = c.getParent();
		return c instanceof ZonePopup;
		}

	/**
	 * Going to single-window mode hides every window except the main frame and separate TabFrames
	 * and moves its content into the main frame; the entries stay in windows, and the choice is
	 * stored as parameter 142. Going back removes the entries housed in the main frame (and any
	 * whose lookup throws) and opens each of the frame's tabs in its own window again.
	 * setLastActive is muted during the switch; the previous last active tab is activated again on
	 * the Swing thread afterwards.
	 */
	public void setSingleWindow(boolean singleWindow) {
		if (singleWindow == this.singleWindow) return;
		switchingSingleWindow = true; // cleared once the switch has been processed
		Component lastActive1 = null;
		try { lastActive1 = (Component)getLastActive(-1); }
			catch (Exception e) {}
		final Component lastActive = lastActive1;
		if (singleWindow) // was multiple
			{
			for (int i = 0, n = windows.size(); i < n; ++i)
				{
				Component w = (Component)windows.elementAt(i);
				if (w instanceof MainFrame)			 {
					((MainFrame)w).activate();
					continue;
				}
				try {
					Container window = getWindow(w, false);
					if (window instanceof TabFrame && ((TabFrame)window).isSeparate())
						continue; // separate windows stay as they are
					} catch (Exception _e) {}
				setVisible(w, false);
				frame.add(w);
				}
			this.singleWindow = singleWindow;
			Main.db.setParameter(TITLE, new Byte((byte)142),
				new Boolean(this.singleWindow));
			}
		else
			{
			this.singleWindow = singleWindow;
			for (int i = 0, n = windows.size(); i < n; ++i) {
				try {
					Component w = ((Component)windows.elementAt(i));
					if (w instanceof MainFrame || getWindow(w, false) != frame)
						continue;
					}
				catch (Exception _e)
					{
					}
				windows.removeElementAt(i--);
				--n;
				}
			Component tabs[] = mainFrame.getTabs();
			for (int i = 0; i < tabs.length; ++i)
				{
				createWindow(tabs[i] instanceof Paintable
						? ((Paintable)tabs[i]).getTitle()
						: tabs[i].toString(),
					tabs[i], true, false, 4, null);
				tabs[i].setVisible(true);
				}
			}
		if (mainFrame != null)
			mainFrame.setSingleWindow(singleWindow);
		SwingUtilities.invokeLater(new Runnable()
			{
			public void run()
				{
				switchingSingleWindow = false;
				if (lastActive instanceof LastActive)
					setLastActive((LastActive)lastActive);
				}
			});
		}

	public void setWindowIcon(Component tabWindow, ConstructableImage icon)
		{
		Container tabWindow2 =  getWindow(tabWindow, true);
		if (tabWindow2 == null) return;
		int width = icon.getWidth();
		int height = icon.getHeight();
		icon = getScaledImage(icon.getImage(), width, height, WINDOW_ICON_SIZE, WINDOW_ICON_SIZE);
		if (icon == null) return;
		Image i = icon.getImage();
		if (tabWindow2 instanceof JInternalFrame)
			((JInternalFrame)tabWindow2).setFrameIcon(new ImageIcon(i));
		else
			if (tabWindow2 instanceof Frame)
				((Frame)tabWindow2).setIconImage(i);
		}
	/**
	 * Shrinks to fit sw by sh while keeping the aspect ratio, and never enlarges; each side is at
	 * least 1. Example: 64x32 into 16x16: height gives 32x16, then width gives 16x8. Sizes are
	 * stored as shorts.
	 */
	public ConstructableImage getScaledImage(Image i, int w, int h,
		int sw, int sh)
		{
		if (i == null) return null;
		boolean scaled = false;
		if (h > sh)
			{
			scaled = true;
			w = (int)(w * ((float)sh/h));
			if (w == 0) w = 1;
			h = sh;
			}
		if (w > sw)
			{
			h = (int)(h * ((float)sw/w));
			if (h == 0) h = 1;
			w = sw;
			scaled = true;
			}
		i = scaled
			? i.getScaledInstance(w, h, Image.SCALE_SMOOTH)
			: i;
		ConstructableImage image = new ConstructableImage(i);
		image.width = (short)w;
		image.height = (short)h;
		return image;
		}
	/**
	 * Only the first chat window open for that user is updated.
	 */
	public void updatePeerAvatar(Object[] peer) {
		String user = DefaultDB.toUser(peer);
		for (int i = 0, j = windows.size(); i < j; ++i) {
			Tabable window = ((Tabable)windows.elementAt(i));
			if (window.getTabNo() == CHAT && user.equals(((ChatTab)window).user)) {
				((ChatTab)window).updateAvatar(); break; } }
		}
	public int getWaitSecs() {return 1;}

	public void call(String string, Object object) {}

	////////
	// Users
	/////////
	public boolean isSubZones(){return false;}
	public boolean isSuperZones(){return false;}
	/**
	 * Prefers the peer's nickname. Otherwise the protocol's display name is used, without
	 * everything up to its first ':', so "proto:bob" gives "bob".
	 */
	public static String userToDisplay(String userName) {
		Object[] peer = Main.db.getPeer(userName,false,false,false);
		String nick = peer == null ? null : DB.getNick(peer);
		if (nick != null) return nick;
		String displayName = DefaultProtocol.userToDisplay(userName);
		int x = displayName.indexOf(':');
		return x < 0 ? displayName : displayName.substring(x+1);
		}
	/**
	 * Cancelling keeps the old nickname; the answer is trimmed, so a blank answer stores an empty
	 * string.
	 */
	public void changeNick(Object[] peer) {
		String oldNick = DB.getNick(peer);
		if (oldNick == null) oldNick = "";
		String nick = MessageBox.ask(frame,
			DefaultDB.toUser(peer)+" - Set Nickname",
			"Enter a nickname to be used to identify this user on your computer: ", oldNick);
		if (nick == null) return; // user canceled
		nick = nick.trim();
		DB.setNick(peer, nick);
		}
	public int getViewType() { return viewType;
		}
	public void setViewType(int viewType) {	UserInterface.viewType = viewType; }
	/**
	 * "/~/Peer/x" becomes "/Community/x" and "/~/Playlist/x" becomes "/Playlists/x"; any other
	 * internal zone shows as "/", which toInternalZone cannot map back.
	 */
	public static String toDisplayZone(String zoneName) {
		if (zoneName.startsWith("/~/Peer"))
			zoneName = "/Community" +
				zoneName.substring("/~/Peer".length());
		else if (zoneName.startsWith("/~/Playlist"))
		 	zoneName = "/Playlists" +
				zoneName.substring("/~/Playlist".length());
		else if (DB.isInternalZone(zoneName))
			zoneName = "/";
		return zoneName;
		}
	public static String toInternalZone(String zoneName) {
		// Convert display name back to match record zone name
		if (zoneName.startsWith("/Community"))
			zoneName = "/~/Peer" + zoneName.substring("/Community".length());
		else if (zoneName.startsWith("/Playlists"))
	 		zoneName = "/~/Playlist" + zoneName.substring("/Playlists".length());
		return zoneName;
		}
	/**
	 * Falls back to no super or sub zones and the protocol's maximum when there are no search
	 * options. Failures of the query are ignored.
	 */
	public void queryPeer(Object[] peer, Object[] template) {
		SearchOptions searchOptions = Main.ui.getSearchOptions();
		boolean superZones;
		boolean subZones;
		int max;
		if (searchOptions != null) {
			superZones = searchOptions.getIncludeSuperZones();
			subZones = searchOptions.getIncludeSubZones();
			max = searchOptions.getMax();
			}
		else {
			superZones = false;
			subZones = false;
			max = DefaultProtocol.MAXRESPONSESIN;
			}
		Object[][] zone = new Object[][]
			{Main.db.newRecord(template)};
		try {
			DefaultProtocol.queryOne(
				peer, 14, template, -1,
				null, zone, 142, superZones, subZones, max, true, 0);
			}
		catch (Exception _e)
			{
			}
		}
	public int getVersion() {
		return 33751040;
		}

/**
 * Content pane for tab windows. Its title and actions come from its first child, and the title is
 * "" when that child is neither Paintable nor a Plugin. The painter draws after the standard
 * background, and the panel takes no focus.
 */
class PaintPanel extends JPanel implements Paintable {
	PaintPanel(LayoutManager lm) { this(UserInterface.this, lm); }
  //**********************************************************************
    public PaintPanel(UserInterface ui,LayoutManager lm) {
      super(lm);
      this.ui = ui;
    }
  //**********************************************************************
    public String getTitle() {
      Component t = getComponent(0);
      try {
        return t instanceof Paintable ? 
          ((Paintable)t).getTitle() :
          ((Plugin)t).getTitle();  
      } catch (Exception ex) {
        return "";
      }
    }
    public Action [] getActions() {
      return ((Actionable)getComponent(0)).getActions();
    }
    public void paintComponent(Graphics g){
      super.paintComponent(g);
      Main.painter.paintComponent(this,g);
    }
    public void close(){
    }
    public boolean isFocusTraversable(){
      return false;
    }
	private final UserInterface ui;
  }
;

/**
 * Each AnyAction is checked against the tab's selection once, when the popup is built.
 */
class PopupActor extends JPopupMenu {
	PopupActor(Action[] acts, Tabable t) { this(UserInterface.this, acts, t); }
//**********************************************************************
  public PopupActor(UserInterface ui, Action[] acts, 
    Tabable t) {
    super();
    this.ui = ui; 
    int sc;
    int sts;
    JMenuItem m;
    sc = t.getSelectionCount();
    sts = t.getSelectionTabTypes();
    for (int i = 0; i < acts.length; ++i) {
      m = new JMenuItem(acts[i]);
      if (acts[i] instanceof AnyAction)
          ((AnyAction) acts[i]).checkEnabled(t, sc, sts);
      add(m);
    }
  }
  private final UserInterface ui;
}
;

/**
 * Key for tableListeners: equal when the table numbers match and the zone names are equal or both
 * null. The hash adds the table number to the name's hash, so (3, null) hashes to 3.
 */
class TLKey {
	TLKey(int tbl, String zone) { this(UserInterface.this, tbl, zone); }
//**********************************************************************
  public TLKey(UserInterface ui, int tbl, String zone) {
    super();
    this.ui = ui;
    this.tbl = tbl;
    this.zone = zone;
  }
//**********************************************************************
  public int hashCode() {
      return tbl + (zone == null ? 0 : zone.hashCode());
  }
  public boolean equals(Object o) {
    if (!(o instanceof TLKey)) return false;
    TLKey key = (TLKey) o;
    return key.tbl == tbl && (key.zone == null ? 
                             zone == null : key.zone.equals(zone));
  }
  int tbl;
  String zone;
  private final UserInterface ui;
}

;//EOF
	}
