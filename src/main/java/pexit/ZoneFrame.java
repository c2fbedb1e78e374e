/*
 * The application's main window, which runs in one of two modes. In multiple-window mode the
 * content pane holds only the painted panel, and other tabs live in windows the frame owns. In
 * single-window mode a split pane shows that panel on the left and, on the right, a CardLayout
 * stack of internal frames, each hosting one tab added through add(Component). init must run after
 * construction and before show or setSingleWindow, since it creates every panel; inited becomes 1
 * in init and 2 once the first show installs mouse listeners. The frame also holds the action
 * array used for menus and manages the preferences panel from creation to removal.
 */
package pexit;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.RootPaneContainer;
import javax.swing.WindowConstants;
import javax.swing.border.LineBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class ZoneFrame extends JFrame implements Tabable, Plugin,
Paintable, MainFrame, CompareFunc {
  public static final String COPYRIGHT =
                          "Copyright (C) 2000-2002 Example Software. All rights reserved.";
  public static final String TITLE = "Pexit!";

  /**
   * Null until a ZoneFrame has been constructed, because the constructor fills the shared
   * screenSize.
   */
  public static final Dimension getScreenSize() {
    return screenSize;
  }
  /**
   * Stays 12 unless defaultAddNotify lowered it for a small screen.
   */
  public static final int getFontHeight() {
    return fontHeight;
  }
  static Dimension  screenSize;
  static int        fontHeight = 12;

  public ZoneFrame() {
    super();
    screenSize = getToolkit().getScreenSize();
    addComponentListener(new ComponentAdapter() {
      @Override
      public void componentResized(ComponentEvent ev) {
        // In single-window mode a visible tab with zero width or height has not been laid out yet.
        // The divider is therefore put at a third of the width before the new sizes are reported.
        if (Main.ui.isSingleWindow()) {
          Dimension  dividerSize = null;
          Container  visibleTab = (Container) getTopComponent();
          if (visibleTab == null)
            return;
          if ((visibleTab.getWidth() == 0) || (visibleTab.getHeight() == 0))
            splitPane.setDividerLocation(.33);
          Main.ui.tabResized(ZoneFrame.this, splitPane.getDividerSize(),
            paintPanel, visibleTab, false);
        }
        else {
          // In multiple-window mode the frame is clamped to getMinimumSize; for example, a drag to
          // 150 by 250 becomes 180 by 300.
          Dimension  minSize = getMinimumSize();
          Dimension  size = getSize();
          size.width = (size.width < minSize.width)? minSize.width: size.width;
          size.height =
            (size.height < minSize.height)? minSize.height: size.height;
          ZoneFrame.this.resize(size);
        }
      }
    });
  }
  public void init() {
    setVisible(false);
    setTitle(TITLE);
    statusPanel = new StatusPanel(4);
    paintPanel = new ZoneFrame$PaintPanel(this, new BorderLayout());
    rightPanel = new JPanel(new BorderLayout());
    bottom = new JPanel(new BorderLayout());
    cards = new CardLayout();
    cardPanel = new JPanel(cards);
    splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, paintPanel,
      rightPanel);
    splitPane.setForeground(Main.ui.getForeground());
    splitPane.setBackground(Main.ui.getBackground());
    // Saved bounds are used only if they lie fully on screen, and a right or bottom edge reaching
    // the screen size counts as off screen. Otherwise, on a 1280 by 1024 screen, a width of 256 is
    // clamped to 210 and the height is 512. The frame then goes to x = (1280-210)/4 = 267 and y =
    // (1024-512)*3/4 = 384.
    Rectangle  bounds = Main.ui.getInitBounds();
    // get default sizes for a new main window and constrain it
    if ((bounds == null) || (bounds.x < 0) || (bounds.y < 0) ||
        (bounds.x + bounds.width >= screenSize.width) ||
        (bounds.y + bounds.height >= screenSize.height)) {
      int width = screenSize.width * 2 / 10;
      int height = screenSize.height * 5 / 10;
      if (width < 160)
        width = 160;
      if (width > 210)
        width = 210;
      if (height < 300)
        height = 300;
      if (height > 600)
        height = 600;
      setBounds((screenSize.width - width) / 4,
        (screenSize.height - height) * 3 / 4, width, height);
    }
    else
      setBounds(bounds);
    // Kept so single-window mode can start at a third of this width. setSingleWindow(true) then
    // triples it back, for example 630 to 210 and back to 630.
    Dimension  size = getSize();
    if (Main.image != null)
      setIconImage(Main.image);
    getContentPane().add(paintPanel);
    GridBagLayout gbl = new GridBagLayout();
    GridBagConstraints gbc = new GridBagConstraints();
    // The zone chooser is registered with the UI and as a plugin; getTopComponent falls back to it
    // when no owned window has focus.
    ZoneChooser  zoneChooser = new ZoneChooser("/Search/File");
    Main.ui.setZoneChooser(zoneChooser);
    Main.addPlugin("pexit.ZoneChooser", zoneChooser, true);
    // place the ad banner and status at the bottom
    bottom.setOpaque(false);
    bottom.setForeground(null);
    bottom.setBackground(null);
    adPanel.setBorder(new LineBorder(Main.ui.getForeground()));
    bottom.add(adPanel, BorderLayout.NORTH);
    bottom.add(statusPanel, BorderLayout.SOUTH);
    gbc.weightx = 1;
    gbc.weighty = 10;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    JComponent  buttonPanel = new JPanel(new BorderLayout());
    buttonPanel.setOpaque(false);
    buttonPanel.setForeground(null);
    buttonPanel.setBackground(null);
    rightPanel.setOpaque(false);
    rightPanel.setForeground(Main.ui.getForeground());
    rightPanel.setBackground(Main.ui.getBackground());
    rightPanel.add(buttonPanel, BorderLayout.NORTH);
    rightPanel.add(cardPanel);
    // Closing shuts the application down. Activation deselects the visible internal frame in
    // single-window mode and otherwise records this frame as last active.
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent ev) {
        Main.main.shutdown(false);
      }
      @Override
      public void windowActivated(WindowEvent ev) {
        Main.activated();
        if (Main.ui.isSingleWindow()) {
          deselectTopFrame();
        }
        else
          Main.ui.setLastActive(ZoneFrame.this);
      }
    });
    // Marks init as done for isInited; installMouseListeners later raises it to 2.
    inited = 1;
    Main.painter.init(TITLE, paintPanel, null, Main.ui.getZoneChooser(),
      bottom);
    if (Main.ui.isSingleWindow()) {
      setSize(size.width / 3, size.height);
      setSingleWindow(true);
    }
  }
  /**
   * When no card is visible, getTopIndex gives -1 and getComponent throws, so the empty catch
   * makes this a no-op; it also absorbs a card that is not a JInternalFrame.
   */
  private void deselectTopFrame() {
    try {
      ((JInternalFrame) cardPanel.getComponent(getTopIndex())).
      setSelected(false);
    }
    catch (Exception e) {
    }
  }
  /**
   * Repaints the visible tab, records it as last active, then reports sizes to Main.ui; nothing
   * happens when getTopComponent is null.
   */
  private void refreshTab() {
    Component  topComp = getTopComponent();
    if (topComp == null)
      return;
    topComp.repaint();
    setLastActive();
    Main.ui.tabResized(this, splitPane.getDividerSize(), paintPanel,
      (Container) getTopComponent(), true);
  }
  @Override
  public void setForeground(Color c) {
    super.setForeground(c);
    if (paintPanel != null)
      paintPanel.setForeground(c);
    if (preferences != null)
      preferences.setForeground(c);
  }
  @Override
  public void setBackground(Color c) {
    super.setBackground(c);
    // Until init runs, splitPane and paintPanel are both null, so checking one covers the next two
    // calls.
    if (splitPane == null)
      return;  // called before init
    splitPane.setBackground(c);
    paintPanel.setBackground(c);
    if (preferences != null)
      preferences.setBackground(c);
  }
  @Override
  public Dimension getMinimumSize() {
    // Both modes need 300 pixels of height; the width is 420 in single-window mode and 180
    // otherwise.
    return new Dimension(Main.ui.isSingleWindow()? 420: 180, 300);
  }
  public Component getTopComponent() {
    // In single-window mode the result is the component hosted by the visible card, that is, the
    // first child of its internal frame's content pane, or null with no visible card. Otherwise
    // the first owned window holding focus supplies its content pane's first child, or the content
    // pane itself when it is empty. The zone chooser is the fallback.
    if (Main.ui.isSingleWindow()) {
      int top = getTopIndex();
      return top == -1? null:
             ((RootPaneContainer) cardPanel.getComponent(top)).getContentPane().
             getComponent(0);
    }
    Window[] windows = getOwnedWindows();
    for (int i = 0; i < windows.length; i++) {
      if (windows[i].getFocusOwner() != null) {
        Container  cont =
          (windows[i] instanceof RootPaneContainer)? ((RootPaneContainer)
            windows[i]).
          getContentPane(): windows[i];
        if (cont.getComponentCount() > 0) {
          Component inner = cont.getComponent(0);
          if (inner instanceof Container)
            return inner;
        }
        return cont;
      }
    }
    return Main.ui.getZoneChooser();
  }
  public int getTopIndex() {
    // CardLayout leaves only the shown card visible, so the first visible index is that card; -1
    // means the stack is empty.
    int count = cardPanel.getComponentCount();
    for (int i = 0; i < count; i++) {
      if (cardPanel.getComponent(i).isVisible())
        return i;
    }
    return -1;
  }
  private void setLastActive() {
    // Only a Tabable top component is recorded; any other component, such as a content pane, is
    // ignored.
    Component  comp = getTopComponent();
    if (comp instanceof Tabable)
      Main.ui.setLastActive((Tabable) comp);
  }
  private void installMouseListeners() {
    // show can run many times, so inited >= 2 limits the listeners to one install. The menu bar
    // must be set by the first show, since getJMenuBar is used without a null check.
    if (inited >= 2)
      return;
    // Add a listener for all components in my frame
    MouseAdapter mouseListener = new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent ev) {
        if (Main.ui.isSingleWindow())
          deselectTopFrame();
        Main.ui.setLastActive(ZoneFrame.this);
      }
    };
    addMouseListener(mouseListener);
    JMenuBar jmb = getJMenuBar();
    for (int i = 0, count = jmb.getMenuCount(); i < count; i++) {
      JMenu menu = jmb.getMenu(i);
      menu.addMouseListener(mouseListener);
    }
    // Covers only the components inside paintPanel at this moment; ones added later get no
    // listener.
    addMouseListener(paintPanel, mouseListener);
    inited = 2;
  }
  private void addMouseListener(Component c, MouseListener ml) {
    // A JTree and everything under it are skipped, because the return comes before the recursion.
    if (c instanceof JTree)
      return;
    c.addMouseListener(ml);
    if (!(c instanceof Container))
      return;
    Container  cont = (Container) c;
    for (Component child : cont.getComponents()) {
      addMouseListener(child, ml);
    }
  }
  @Override
  public void show() {
    // Listeners come first, then the status panel and view type. cascade runs only while the frame
    // is not yet visible, before super.show makes it so.
    installMouseListeners();
    Main.setStatus(statusPanel);
    Main.ui.setViewType(1);
    if (!isVisible()) {
      Main.ui.cascade(true);
    }
    super.show();
  }
  @Override
  public void hide() {
    super.hide();
    Main.ui.setViewType(0);
  }

  public void activate() {
    Main.setStatus(statusPanel);
  }
  public boolean lessThan(Object a, Object b) {
    // Ordering for HSort in helpAbout: any non-JLabel b counts as greater, and a non-JLabel a
    // against a label counts as not less. Two labels compare by lower-cased text, so "about" comes
    // before "Beta".
    if (!(b instanceof JLabel))
      return true;
    if (!(a instanceof JLabel))
      return false;
    return ((JLabel) a).getText().toLowerCase().compareTo((
      (JLabel) b).getText().toLowerCase()) < 0;
  }

  @Override
  public void paint(Graphics g) {
    defaultPaint(g);
  }

  public void defaultPaint(Graphics g) {
    super.paint(g);
  }

  public void addNotify() {
    defaultAddNotify();
  }

  public void defaultAddNotify() {
    super.addNotify();
    /// override the default font if working at a low resolution
    try {
      // Thresholds go by screen width: up to 640 gives 9, up to 800 gives 10, and up to 1024 on
      // Mac or Windows (per Main.onOS) gives 11. Anything else keeps the current value. fontHeight
      // is static, so once lowered it stays lowered for later calls. Any exception from these
      // lookups leaves the fonts as they are.
      String fontName = getFont().getName();
      if (screenSize.width <= 640)
        fontHeight = 9;
      else if (screenSize.width <= 800)
        fontHeight = 10;
      else if ((screenSize.width <= 1024) &&
               ((Main.onOS("mac")) || (Main.onOS("win"))))
        fontHeight = 11;
      if (fontHeight != 12) {
        Font smallFont = new Font(fontName, 0, fontHeight);
        Main.ui.getZoneChooser().tree.setFont(smallFont);
        Main.ui.transfers.setFont(smallFont);
      }
    }
    catch (Exception e) {
    }
    // addNotified only records the first call, for isAdded; the font logic above still runs every
    // time.
    if (addNotified)
      return;
    addNotified = true;
  }
  protected void helpAbout(Object src) {
    JDialog    helpabout = new JDialog(Main.ui.getBestFrame(src));
    helpabout.getContentPane().setLayout(new BorderLayout());
    JComponent cp = new JPanel();
    JScrollPane jsp = new JScrollPane(cp);
    cp.setOpaque(false);
    jsp.setOpaque(false);
    jsp.getViewport().setOpaque(false);
    helpabout.getContentPane().add(jsp);
    cp.setLayout(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.weightx = 1;
    gbc.weighty = 1;
    Vector args = new Vector();
    // Each plugin record's about component is collected, sorted with lessThan, and stacked one per
    // row.
    Vector plugins = Main.db.getAll(9);
    for (Enumeration e = plugins.elements(); e.hasMoreElements(); ) {
      Object[] obj = (Object[]) e.nextElement();
      if (obj[10] != null)
        args.addElement(((Plugin) obj[10]).getAbout());
    }
    HSort.hsort(this, args);
    int count = args.size();
    int i = 0;
    for (; i < count; i++) {
      cp.add((Component) args.elementAt(i), gbc);
    }
    Dimension  size = getSize();
    // Below 15 entries, the dialog height scales with the entry count: a frame 600 pixels high
    // with 5 entries gives 200, and 0 entries gives 0. The width is half the frame's in
    // single-window mode, where setSingleWindow tripled the frame's width, and one and a half
    // times it otherwise.
    if (i < 15)
      size.height = size.height * i / 15;
    helpabout.setSize(Main.ui.isSingleWindow()? (size.width / 2): (size.width +
      size.width / 2), size.height);
    Main.ui.bestLocation(helpabout, src);
    AbstractButton ok = new JButton("OK");
    ok.addActionListener(new AbstractAction() {
      public void actionPerformed(ActionEvent ev) {
        // dismiss it and get out
        Component  src = (Component) ev.getSource();
        // The button sits inside nested panels, so the parent chain is walked up to the dialog,
        // which is then hidden, not disposed.
        while (!(src instanceof JDialog))
          src = src.getParent();
        src.setVisible(false);
      }
    });
    JPanel jp = new JPanel();
    jp.setOpaque(false);
    // A horizontal gap of a tenth of the width beside empty side labels keeps the OK button off
    // the dialog's edges.
    jp.setLayout(new BorderLayout(size.width / 10, 0));
    jp.add(ok);
    jp.add(new JLabel(), BorderLayout.WEST);
    jp.add(new JLabel(), BorderLayout.EAST);
    gbc.weighty = 2;
    helpabout.getContentPane().add(jp, BorderLayout.SOUTH);
    helpabout.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent ev) {
        Component c = (Component) ev.getSource(), dialog =
          Main.ui.getWindow(c, false);
        // dismiss the dialog box
        dialog.setVisible(false);
      }
    });
    helpabout.show();
  }
  private void addFrameMenu(JInternalFrame frame, JMenuBar menu) {
    // Adds right-aligned glue, then the << and >> buttons (actions 17 and 16). A menu bar can be
    // shared with another window, so a Box.Filler three components from the end means the buttons
    // are already there. A bar with fewer than three components throws, the catch ignores it, and
    // the buttons are added.
    if (menu == null)
      menu = new JMenuBar();
    frame.setJMenuBar(menu);
    // skip if the navigation buttons were already added
    try {
      if (menu.getComponent(menu.getMenuCount() - 3) instanceof Box.Filler)
        return;
    }
    catch (Exception e) {
    }
    menu.add(Box.createHorizontalGlue());
    menu.add(new JButton(actions[17]));
    menu.add(new JButton(actions[16]));
  }
  public void setSingleWindow(boolean singleWindow) {
    // Width is tripled on entering single-window mode and divided by three on leaving it, so the
    // painted panel keeps its width. Leaving also calls this class's removeAll, which empties
    // cardPanel, not the frame. The label of actions[9] then flips, and Cascade is enabled only
    // with multiple windows.
    Dimension  size = getSize();
    if (singleWindow) {
      setSize(size.width * 3, size.height);
      getContentPane().remove(paintPanel);
      getContentPane().add(splitPane);
      splitPane.setLeftComponent(paintPanel);
      splitPane.resetToPreferredSizes();
    }
    else {
      getContentPane().remove(splitPane);
      getContentPane().add(paintPanel);
      removeAll();
      setSize(size.width / 3, size.height);
    }
    actions[9].putValue("Name",
      singleWindow? "Multiple Windows": "Single Window");
    actions[10].setEnabled(!singleWindow);
  }
  public Component[] getTabs() {
    // In the returned array each card is replaced by the component it hosts. Every card must
    // therefore be a RootPaneContainer holding that component at index 0, as add(Component) builds
    // them.
    Component[] tabs = cardPanel.getComponents();
    for (int i = 0; i < tabs.length; i++)
      tabs[i] = ((RootPaneContainer) tabs[i]).getContentPane().getComponent(0);
    return tabs;
  }
  // add the component to a new internal frame
  public Component add(Component comp) {
    // The new card is inserted at the visible card's index, or appended when getTopIndex returns
    // -1 because no card exists. Its title is also its card name, which cards.show and setVisible
    // use to find it.
    int top = getTopIndex();
    // Create a new frame to host the component
    // check if comp is already in a frame ?
    Container  rootPaneCont = Main.ui.getWindow(comp, true);
    // The title comes from the Frame already holding comp, else from a Paintable's title, else
    // from comp.toString().
    String title =
      (rootPaneCont instanceof Frame)? ((Frame) rootPaneCont).getTitle():
      ((comp instanceof Paintable)? ((Paintable) comp).getTitle(): comp.toString());
    JInternalFrame frame = new NonMoveableInternalFrame(title,
      false, true, false, false);
    ImageIcon  icon = new ImageIcon(Main.image);
    icon.setImage(icon.getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH));
    frame.setFrameIcon(icon);
    frame.getContentPane().add(comp);
    // A component that has no window yet gets menus. A Tabable first has Main.ui.loadMenus run and
    // then uses the frame's menu bar, while anything else gets a new bar. A component already in a
    // JFrame or JInternalFrame shares that window's menu bar.
    if (rootPaneCont == null) {
      if (comp instanceof Tabable) {
        // add the menus for this component
        Main.ui.loadMenus((Tabable) comp);
        addFrameMenu(frame, frame.getJMenuBar());
      }
      else
        // install a default menu
        addFrameMenu(frame, null);
    }
    if (rootPaneCont instanceof JFrame)
      addFrameMenu(frame, ((JFrame) rootPaneCont).getJMenuBar());
    else if (rootPaneCont instanceof JInternalFrame)
      addFrameMenu(frame, ((JInternalFrame) rootPaneCont).getJMenuBar());
    frame.addInternalFrameListener(new InternalFrameAdapter() {
      @Override
      public void internalFrameActivated(InternalFrameEvent ev) {
        Main.ui.setLastActive((LastActive) getTopComponent());
      }
      // The internal frame ignores the close itself because of DO_NOTHING_ON_CLOSE. Removal
      // therefore happens only here, through Main.ui.remove, after okClose agrees, and the zone
      // chooser is never removed this way.
      @Override
      public void internalFrameClosing(InternalFrameEvent ev) {
        // remove the top component unless okClose refuses
        final Component tabable = getTopComponent();
        if (tabable == null)
          return;
        if (!Main.ui.okClose(tabable))
          return;
        if (!(tabable instanceof ZoneChooser))
          Main.ui.remove(tabable);
      }
    });
    cardPanel.add(frame, title, top);
    cards.show(cardPanel, title);
    // The card is laid out before refreshTab reports its size.
    invalidate();
    validate();
    refreshTab();
    return comp;
  }
  public Component add(Component comp, int index) {
    // Inserts comp as a card directly, without the internal frame and title that add(Component)
    // supplies.
    cardPanel.add(comp, index);
    return comp;
  }
  public void remove(Component comp) {
    Component  rpc = Main.ui.getWindow(comp, true);
    // Only components hosted in one of the internal frames are removed; others are left alone. If
    // that frame is the shown card, the next card is shown first so something stays visible.
    if (rpc instanceof JInternalFrame) {
      // make sure I show something instead
      if (rpc.isVisible()){
	cards.next(cardPanel);
	setLastActive();
      }
      cardPanel.remove(rpc);
      if (cardPanel.getComponentCount() == 0)
        cardPanel.repaint();
      refreshTab();
    }
  }
  public void remove(int index) {
    remove(cardPanel.getComponent(index));
  }
  public void removeAll() {
    cardPanel.removeAll();
  }
  public void setVisible(Component comp, boolean show) {
    Paintable  tab = Main.ui.getTab(comp);
    // Hiding only moves to the next card, and only when the tab or comp is currently visible.
    // Showing looks the card up by the tab's title or by comp.toString(), which must match the
    // name add gave it.
    if (!show) {
      // show something else instead
      if ((tab != null? ((Component) tab): comp).isVisible())
        cards.next(cardPanel);
      return;
    }
    String name = tab != null? tab.getTitle(): comp.toString();
    // show the component in the card container
    cards.show(cardPanel, name);
    refreshTab();
  }
  public String getTabLabel(int index) {
    return Main.ui._getTab(index).getName();
  }
  public final Container getAdPanel() {
    return adPanel;
  }
  // ============== MainFrame interface ==================
  public void popup(Component c, int x, int y, Action[] popupActions) {
    Main.ui.popup(c, x, y, popupActions);
  }
  public void doPreferences(String selectedTabName, Rectangle tabSize) {
    // An existing panel is shown again; otherwise a new one opens in a window. The requested tab
    // is then selected and, in multiple-window mode, tabSize becomes the window's bounds. The
    // field is set last so that a newly created panel is recorded.
    ZoneFrame$ConfPanel preferences = this.preferences;
    if (preferences != null) {
      Main.ui.setVisible(preferences, true);
    }
    else {
      preferences = new ZoneFrame$ConfPanel(this);
      Main.ui.newWindow("Preferences", preferences);
    }
    preferences.select(selectedTabName);
    if (tabSize != null && !Main.ui.isSingleWindow())
      Main.ui.getWindow(preferences, false).setBounds(tabSize);
    this.preferences = preferences;
  }
  void cleanupPreferences() {
    // called when the preferences are closed
    Vector plugins = Main.db.getAll(9);
    for (int i = 0, count = plugins.size(); i < count; i++) {
      Plugin plugin = (Plugin) ((Object[]) plugins.elementAt(i))[10];
      if ((plugin == null) || (plugin.getTitle() == null))
        continue;
      if (plugin instanceof Configurable) {
        if (!((Configurable) plugin).endConfiguration())
          return;
      }
    }
    if (preferences != null)
      Main.ui.remove(preferences);
    preferences = null;
  }
  private void checkLogon(Object src) {
    Main.main.checkLogon(src, true);
  }
  public boolean isInited() {
    return inited > 0;
  }
  public boolean isAdded() {
    return addNotified;
  }
  public boolean load() {
    return true;
  }
  public void loaded() {
  }
  public void save() {
  }
  public void call(String command, Object o) {
  }
  public int getVersion() {
    return 0x02030000;
  }
  public void shutdown() {
    setVisible(false);
  }
  public Component getAbout() {
    return DefaultPlugin.getAbout(this);
  }
  public boolean stack(Plugin plugin) {
    return false;
  }
  public String toString() {
    return DefaultPlugin.toString(this);
  }
  public Component newComponent(int type, GridBagLayout gbl, ActionListener al) {
    return this;
  }
  public Action[] getActions() {
    return actions;
  }
  public void refresh() {
  }
  public String getZoneName() {
    return Main.ui.getZoneChooser().getZoneName();
  }
  public EditList getEditList() {
    return null;
  }
  public EditList getPeerEditList() {
    return null;
  }
  public boolean add(int type, Object[] rec, Object[] extendedRec) {
    return false;
  }
  public boolean delete(int type, Object[] rec) {
    return false;
  }
  public Component getComponent() {
    return this;
  }
  public int getTableNo() {
    return Main.ui.getZoneChooser().getEffectiveTableNo();
  }
  public void setZone(Object[] zone) {
    Main.ui.getZoneChooser().setZoneName((String) zone[3]);
  }
  public void setRecord(Object[] rec) {
  }
  public boolean match(Object[] first, Object[] second) {
    return true;
  }
  public void activateZone(Object[] zone) {
    Main.db.activateZone(zone, null, 3);
  }
  public void setTabNo(int no) {
  }
  public int getTabNo() {
    return tab;
  }
  public String getName() {
    return TITLE;
  }
  public String getTitle() {
    return TITLE;
  }
  // end Paintable
  public void setLastActive(int index) {
    // Overload of the private setLastActive(); this one only stores an index, which getLastActive
    // reads back.
    lastActive = index;
  }
  public int getLastActive() {
    return lastActive;
  }
  public boolean okClose() {
    return true;
  }
  public void close() {
  }
  public void setMinimal(boolean minimal) {
  }
  public boolean getMinimal() {
    return false;
  }
  public void setDefaultFocus() {
  }
  public void setTitle(String title) {
    super.setTitle(title);
  }
  public void reactivated() {
  }
  public int getSelectionCount() {
    return Main.ui.getZoneChooser().getSelectionCount();
  }
  public int getSelectionTabTypes() {
    return Main.ui.getZoneChooser().getSelectionTabTypes();
  }
  public void updateComponentTreeUI() {
  }
  /**
   * Internal frame fixed at its card's top-left corner. setBounds keeps the size but forces x and
   * y to 0, and closing is left to the listener installed in add.
   */
  public class NonMoveableInternalFrame extends JInternalFrame {
    public NonMoveableInternalFrame(String title, boolean resizable, boolean closable, boolean maximizable, boolean iconifiable) {
      super(title, resizable, closable, maximizable, iconifiable);
      setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    }
    public void setBounds(int x, int y, int width, int height) {
      super.setBounds(0, 0, width, height);
    }
  }
  /**
   * Positions here match the actions array below, which other code reaches by index: 9 for the
   * mode switch, 10 for Cascade, and 16 and 17 for the >> and << buttons.
   */
  private final static String labels[] = {
    "My Properties", "Exit", "Exit and Shutdown", "Close", "Find",
      "My Preferences",
      "My Registration", "My Status", "Transfer Manager", "Single Window",
      "Cascade",
      "Tune Column Widths", "Help", "Help Topics", "Helper", "About", ">>",
      "<<"
  };
  Action[] actions = {
    new AnyAction(labels[0], "Edit", 1) {
      public void actionPerformed(ActionEvent ev) {
        Main.ui.newWindow(new PeerDetails(Main.myself));
      }
    },
    new AnyAction(labels[1], "File", 1,
      false, -1, null, 254) {
      public void actionPerformed(ActionEvent ev) {
        Main.main.shutdown(false);
      }
    },
    new AnyAction(labels[2], "File", 1,
      false, -1, null, 255) {
      public void actionPerformed(ActionEvent ev) {
        Main.main.shutdown(true);
      }
    },
    new AnyAction(labels[3], "File", -2, false, -1,
        null, 255) {
      public void actionPerformed(ActionEvent ev) {
        // Hides the tab that Main.ui reports as current.
        Main.ui.setVisible((Component)
                       Main.ui.getTab(Main.ui.getTabNo()),
                       false);
      }
    },
    new AnyAction(labels[4], "Edit", 108, false, -1) {
      @Override
      public void actionPerformed(ActionEvent ev) {
        EditList editList = Main.ui.getEditList();
        new StartFind(ev.getSource(), editList);
      }
    },
    new AnyAction(labels[5], "Edit", 1) {
      public void actionPerformed(ActionEvent ev) {
        doPreferences(null, null);
      }
    },
    new AnyAction(labels[6], "Edit", 1) {
      public void actionPerformed(ActionEvent ev) {
        checkLogon(ev.getSource());
      }
    },
    new AnyAction(labels[7], "Edit", 1) {
      public void actionPerformed(ActionEvent ev) {
        new ZoneFrame$SetMyStatus(ZoneFrame.this, ev.getSource());
      }
    },
    new AnyAction(labels[8], "View",
          17) {
      public void actionPerformed(ActionEvent ev) {
        Main.ui.newWindow(7, null, null);
      }
    },
    new AnyAction(labels[9], "View",
        1) {
      public void actionPerformed(ActionEvent ev) {
        boolean singleWindow = Main.ui.isSingleWindow();
        Main.ui.setSingleWindow(!singleWindow);
      }
    },
    new AnyAction(labels[10], "View", 1) {
      public void actionPerformed(ActionEvent ev) {
        Main.ui.cascade(false);
      }
    },
    new AnyAction(labels[11], "View",
        252) {
      public void actionPerformed(ActionEvent ev) {
        Main.ui.tuneWidths();
      }
    },
    new AnyAction(labels[12], "Help", -1, false, -1,
        KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0, true))  {
      public void actionPerformed(ActionEvent ev) {
        Main.ui.help();
      }
    },
    new AnyAction(labels[13], "Help", -1) {
      public void actionPerformed(ActionEvent ev) {
        new KWICIndex(ev.getSource()).show();
      }
    },
    new AnyAction(labels[14], "Help", -1) {
      public void actionPerformed(ActionEvent ev) {
        Main.newWizard(null);
      }
    },
    new AnyAction(labels[15], "Help", 1) {
      public void actionPerformed(ActionEvent ev) {
        helpAbout(ev.getSource());
      }
    },
    new AnyAction(labels[16], null, 0,
        false, -1, KeyStroke.getKeyStroke(
          KeyEvent.VK_F6, KeyEvent.CTRL_MASK, true)) {
      public void actionPerformed(ActionEvent ev) {
        // In single-window mode >> steps forward through the card stack, wrapping at the end as
        // CardLayout does; otherwise it asks Main.ui to activate the next window.
        if (Main.ui.isSingleWindow()) {
          cards.next(cardPanel);
          refreshTab();
        }
        else
          Main.ui.activate(1);
      }
    },
    new AnyAction(labels[17], null, 0, false, -1,
        KeyStroke.getKeyStroke(KeyEvent.VK_F6, KeyEvent.CTRL_MASK |
        KeyEvent.SHIFT_MASK, true)) {
      public void actionPerformed(ActionEvent ev) {
        // Same as >>, but backwards.
        if (Main.ui.isSingleWindow()) {
          cards.previous(cardPanel);
          refreshTab();
        }
        else
          Main.ui.activate(-1);
      }
    },
    new AnyAction("-", "File", 1, false, -1, null, 509) {
      public void actionPerformed(ActionEvent ev) {
      }
    },
    new AnyAction("-", "File", -2, false, -1, null, 510) {
      public void actionPerformed(ActionEvent ev) {
      }
    },
  };
  /**
   * 0 before init, 1 after it, and 2 once the first show has added the mouse listeners.
   */
  private int inited;
  boolean   addNotified = false;
  ZoneFrame$ConfPanel preferences;
  // Ad banner
  public FixedPanel adPanel = new FixedPanel(-100, 66);
  StatusPanel statusPanel;
  JPanel paintPanel;
  JPanel rightPanel;
  JPanel bottom;
  CardLayout cards;
  JPanel     cardPanel;
  JSplitPane splitPane;
  protected int tab;
  /**
   * Stays -1 until setLastActive(int) stores an index.
   */
  protected int lastActive = -1;
}
