package pexit.board;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import pexit.Actionable;
import pexit.Constructable;
import pexit.DB;
import pexit.LastActive;
import pexit.Main;
import pexit.QueryField;
import pexit.Zone;
import pexit.util.Str;

/**
 * The whiteboard, and the base of every board. It holds the zone's parts on its main panel,
 * gives the user the tools and bars whose types share an entry with its own, keeps the
 * selection, and sends every change through its OperationManager to the zone's members.
 */
public class DefaultBoard extends DefaultPart implements Board {

  /** The window content of a board; its window closes as the program's others do (TabFrame closes LastActive content). */
  public class BoardFrame extends JPanel implements LastActive {
    protected int lastActive = -1;

    public BoardFrame() {
      super(new BorderLayout());
    }

    public void setLastActive(int lastActive) {
      this.lastActive = lastActive;
    }

    public int getLastActive() {
      return lastActive;
    }

    public Part getPart() {
      return DefaultBoard.this;
    }

    public String toString() {
      return getTitle();
    }
  }

  /** Highest part id handed out so far; stored with the board so ids go on after a restart. */
  public int nextid;

  protected transient Object[] zone;
  protected transient Vector parts = new Vector();
  protected transient Vector selected = new Vector();
  protected transient Vector tools;
  protected transient Vector bars;
  protected transient JPanel panel;
  protected transient JScrollPane scrollPane;
  protected transient BoardFrame boardFrame;
  protected transient Part current;
  protected transient JPopupMenu mPopup;
  protected transient JMenu mTools;
  /** False while a part shows its own popup, so the board's popup stays hidden once. */
  public transient boolean popup = true;
  protected transient boolean checkProp;
  protected transient Action actCut, actCopy, actPaste, actDelete, actToTop, actToBottom, actUndo, actRedo;
  protected transient OperationManager operationManager;
  protected transient KeyboardBindings keyboardBindings;
  protected transient Part activeTool;
  protected transient JToolBar toolBar;
  protected transient ButtonGroup toolGroup;
  protected transient Hashtable holders;
  /**
   * Parameter indexes at or beyond this length are ignored by get and setCurrentParameter.
   */
  protected transient Object[] currentParameters = new Object[NPARAMETERS + 6];
  protected transient long currentUpdateID;
  protected transient boolean initialized;
  protected transient boolean shown;
  /** The show button pressed for the board, in the zone's chat view; it goes with the view when I leave the zone. */
  protected transient ShowButton button;

  /** Parts cut or copied, shared by all boards. */
  protected static Transferable clipboard;

  public DefaultBoard() {
    loadInit();
  }

  public DefaultBoard(int x, int y, int w, int h) {
    loadInit();
    bounds = new Rectangle(x, y, w, h);
  }

  /** A board read back from its table file gets the working state its constructor makes (its type: DefaultTool.readObject). */
  private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
    // Transient fields come back null; these three are used before buildUI runs, so they are made
    // here.
    in.defaultReadObject();
    parts = new Vector();
    selected = new Vector();
    currentParameters = new Object[NPARAMETERS + 6];
  }

  public void loadInit() {
    super.loadInit();
    type = "whiteboard";
    types = "basic";
  }

  public boolean load() {
    initParameters();
    return true;
  }

  public Part newPart(int x, int y, int w, int h) {
    DefaultBoard b = new DefaultBoard(x, y, w, h);
    b.setBounds(new Rectangle(x, y, w, h));
    return b;
  }

  public String getTitle() {
    // zone[3] is the key the board is registered under and that its operations carry.
    return "PexBoard " + type + (zone != null ? " " + zone[3] : "");
  }

  /** The board is its own board; its UI is built by initialize(Board). */
  public void init(int x, int y, int w, int h, boolean built) {
    board = this;
    bounds = new Rectangle(x, y, w, h);
  }

  // ------------------------------------------------------------------ static helpers

  /** The stored form of a colour; null (no colour) is 0. */
  public static int getRGB(Color c) {
    // Null gives 0, whose alpha is 0, so isOpaque treats "no colour" as transparent; opaque black
    // is 0xff000000.
    return c == null ? 0 : c.getRGB();
  }

  public static boolean isOpaque(int rgb) {
    // The alpha is the top byte; >>> keeps the sign bit from spreading.
    return (rgb >>> 24) != 0;
  }

  /** Swatch i of the levels^3 colour cube, white left out. */
  public static int getColorN(int i, int levels) {
    // levels must be at least 2, or max is 0 and the division fails. Blue varies fastest: with
    // levels 3, i 5 gives r 0, g 1, b 2, that is 0xff007fff.
    int max = levels - 1;
    int r = i / (levels * levels) % levels;
    int g = i / levels % levels;
    int b = i % levels;
    return 0xff000000 | ((r * 255 / max) << 16) | ((g * 255 / max) << 8) | (b * 255 / max);
  }

  /** Hatching that marks "no colour". */
  public static void paintHash(Graphics g, int step) {
    Rectangle r = g.getClipBounds();
    // A null clip gives no area to bound the lines, so nothing is drawn.
    if (r == null)
      return;
    g.setColor(Color.gray);
    // Starting one height to the left, the 45° lines that begin left of the clip still cross it.
    // step must be above 0 or the loop never ends.
    for (int d = r.x - r.height; d < r.x + r.width; d += step)
      g.drawLine(d, r.y + r.height, d + r.height, r.y);
  }

  /**
   * Registers the zone's stored board and builds it from the zone's part records.
   */
  public static void reconstructBoard(Zone qid, boolean show, ShowButton button) {
    Object[] zone = Main.db.getZone(qid.intValue());
    if (zone == null)
      return;
    // The board's own record in its zone has id 0, the id a new board is given below.
    QueryField q[] = {
      new QueryField(0, 28, qid),
      new QueryField(1, 24, new Long(0))};
    Vector v = Main.db.query(11, q, 1, 0);
    DefaultBoard b = null;
    if (v.size() > 0 && ((Object[]) v.elementAt(0))[5] instanceof DefaultBoard) {
      b = (DefaultBoard) ((Object[]) v.elementAt(0))[5];
    } else {
      // the board's own record is still being downloaded: start with a board of the zone's type
      Board boarder = DefaultManager.current.getBoarder(DB.getOption(zone, 18, "board"));
      // With no board prototype for the zone's type, nothing is built or registered.
      if (!(boarder instanceof DefaultBoard))
        return;
      b = (DefaultBoard) boarder.newPart(0, 0, 800, 600);
      b.setID(0);
    }
    b.setZone(zone);
    DefaultManager.current.addBoard(zone[3], b);
    b.reconstructBoard(button);
    if (show)
      b.setVisible(true);
  }

  /**
   * Builds the UI and puts every stored part of the zone on the board, in the order they were
   * made (a mind node hangs from a node put there before it), then in depth order. The show
   * button it was rebuilt for is kept, and shows it.
   */
  public void reconstructBoard(ShowButton button) {
    board = this;
    if (button != null)
      this.button = button;
    // the UI only: the subclasses' initialize would add the parts of a new board
    if (!initialized)
      buildUI();
    QueryField q[] = { new QueryField(0, 28, zone[1]) };
    Vector v = Main.db.query(11, q, -1, 0);
    Vector found = new Vector();
    for (int i = 0; i < v.size(); i++) {
      Object p = ((Object[]) v.elementAt(i))[5];
      // a node's pointer is not kept with it (MindNode.pointer): its node draws it anew
      if (p instanceof Pointer && !parts.contains(p))
        Main.db.deleteRecord(11, (Object[]) v.elementAt(i));
      else if (p instanceof Part && !(p instanceof Board) && !parts.contains(p))
        found.addElement(p);
    }
    for (int i = 0; i < found.size(); i++) {
      Part p = (Part) found.elementAt(i);
      p.setBoard(this);
      p.initialize(false);
      if (p.getComponent() != null)
        addAll(p.getComponent());
      // nextid ends at the highest stored id, so new ids do not clash; stored ids 3 and 7 make the
      // next one 8.
      if (p.getID() > nextid)
        nextid = p.getID();
    }
    sortDepths();
    repaint();
    if (button != null)
      button.showBoard();
  }

  /**
   * An insertion sort, which is stable: parts of equal depth keep their order in parts, the order
   * they were made.
   */
  protected static void sortByDepth(Vector v) {
    for (int i = 1; i < v.size(); i++) {
      Object o = v.elementAt(i);
      int d = pexit.Util.intValue(((Part) o).getParameter(new Integer(DEPTH)));
      int j = i - 1;
      while (j >= 0 && pexit.Util.intValue(((Part) v.elementAt(j)).getParameter(new Integer(DEPTH))) > d) {
        v.setElementAt(v.elementAt(j), j + 1);
        j--;
      }
      v.setElementAt(o, j + 1);
    }
  }

  // ------------------------------------------------------------------ building the UI

  public void initialize(Board b) {
    buildUI();
    setVisible(true);
  }

  /** Builds the board's frame: panel, actions, palette, tools and bars, popup and menu. */
  protected void buildUI() {
    board = this;
    // The order matters. The frame comes before the panel and holders, the panel before its key
    // bindings, the bindings before the actions they bind, and the actions before the popup and
    // menus that hold them.
    operationManager = new OperationManager(this, 0);
    holders = new Hashtable();
    boardFrame = new BoardFrame();
    initPanel(boardFrame);
    keyboardBindings = new KeyboardBindings(panel);
    initActions();
    initPalette(boardFrame);
    initToolBar(boardFrame);
    initPopupMenu();
    initMenu();
    // Set before the default tool is chosen, so a later reconstructBoard does not build the UI
    // again.
    initialized = true;
    setDefaultActiveTool();
  }

  protected void initPanel(Container pane) {
    // With no layout manager, parts sit at their own bounds. The preferred size lets the scroll
    // pane reach the whole board.
    panel = new JPanel(null);
    panel.setPreferredSize(new Dimension(bounds.width, bounds.height));
    panel.setBackground(Color.white);
    scrollPane = new JScrollPane(panel);
    pane.add(scrollPane, BorderLayout.CENTER);
  }

  protected void initPalette(Container pane) {
    if (getCurrentParameter(FOREGROUND) == null)
      setCurrentParameter(FOREGROUND, Color.black);
  }

  protected void initToolBar(Container pane) {
    // Tools and bars are made once and kept if the UI is built again.
    if (tools == null)
      initTools();
    if (bars == null)
      initBars();
    for (int i = 0; i < tools.size(); i++)
      ((Part) tools.elementAt(i)).initialize(this);
  }

  /** Does one of the comma-separated types equal one of this board's? */
  protected boolean matchesTypes(String other) {
    if (other == null || types == null)
      return false;
    String[] mine = Str.getTokens(types, ",");
    String[] theirs = Str.getTokens(other, ",");
    for (int i = 0; i < mine.length; i++)
      for (int j = 0; j < theirs.length; j++)
        if (mine[i].length() > 0 && mine[i].equals(theirs[j]))
          return true;
    return false;
  }

  /** A tool of its own for every loaded part prototype that matches the board's types. */
  protected void initTools() {
    tools = new Vector();
    Vector v = Main.db.getPlugins(65536L);
    for (int i = 0; i < v.size(); i++) {
      Object o = ((Object[]) v.elementAt(i))[10];
      if (!(o instanceof Part) || o instanceof Board || !matchesTypes(((Part) o).getTypes()))
        continue;
      // A DefaultTool prototype gives each board a new tool; any other part is used as it is.
      Part tool = (o instanceof DefaultTool) ? ((DefaultTool) o).newPart() : (Part) o;
      tool.setBoard(this);
      // The selector goes first, so setDefaultActiveTool picks it.
      if ("selector".equals(tool.getType()))
        tools.insertElementAt(tool, 0);
      else
        tools.addElement(tool);
    }
  }

  /** A bar of its own for every loaded bar prototype that matches, placed where it prefers. */
  protected void initBars() {
    bars = new Vector();
    Vector v = Main.db.getPlugins(65536L);
    for (int i = 0; i < v.size(); i++) {
      Object o = ((Object[]) v.elementAt(i))[10];
      if (!(o instanceof Bar) || !matchesTypes(((Bar) o).getTypes()))
        continue;
      Bar bar = ((Bar) o).newBar();
      bar.setBoard(this);
      String pos = bar.getPreferredPosition();
      if (pos == null)
        pos = BorderLayout.NORTH;
      // Bars at the top or bottom lie horizontally; any other edge gets a vertical bar.
      boolean across = pos.equals(BorderLayout.NORTH) || pos.equals(BorderLayout.SOUTH);
      bar.setDirection(across ? JToolBar.HORIZONTAL : JToolBar.VERTICAL);
      if (bar instanceof ObjectBar)
        ((ObjectBar) bar).setList(parts);
      getHolder(pos).add((Component) bar);
      bars.addElement(bar);
    }
  }

  /** The panel at one edge of the frame that holds the bars placed there. */
  protected Container getHolder(String pos) {
    JPanel h = (JPanel) holders.get(pos);
    if (h == null) {
      h = new JPanel();
      boolean across = pos.equals(BorderLayout.NORTH) || pos.equals(BorderLayout.SOUTH);
      // At the top or bottom the bars stack one under another, each as wide as the frame; at the
      // sides they stand next to one another.
      h.setLayout(new BoxLayout(h, across ? BoxLayout.Y_AXIS : BoxLayout.X_AXIS));
      holders.put(pos, h);
      boardFrame.add(h, pos);
    }
    return h;
  }

  public void addTool(AbstractButton button, boolean group) {
    if (toolBar == null) {
      toolBar = new JToolBar(JToolBar.VERTICAL);
      toolBar.setFloatable(false);
      toolGroup = new ButtonGroup();
      // Index 0 puts the tool bar before any bar already at the west edge.
      getHolder(BorderLayout.WEST).add(toolBar, 0);
    }
    toolBar.add(button);
    if (group)
      toolGroup.add(button);
  }

  protected void initActions() {
    actCut = new AbstractAction("Cut") {
      public void actionPerformed(ActionEvent e) {
        hidePopup(e.getSource());
        // Copy first, since deleteSelected clears the selection.
        copySelected();
        deleteSelected();
      }
    };
    actCopy = new AbstractAction("Copy") {
      public void actionPerformed(ActionEvent e) {
        hidePopup(e.getSource());
        copySelected();
      }
    };
    actPaste = new AbstractAction("Paste") {
      public void actionPerformed(ActionEvent e) {
        hidePopup(e.getSource());
        paste();
      }
    };
    actDelete = new AbstractAction("Delete") {
      public void actionPerformed(ActionEvent e) {
        hidePopup(e.getSource());
        deleteSelected();
      }
    };
    actToTop = new AbstractAction("To Top") {
      public void actionPerformed(ActionEvent e) {
        hidePopup(e.getSource());
        toTopOrBottom(false);
      }
    };
    actToBottom = new AbstractAction("To Bottom") {
      public void actionPerformed(ActionEvent e) {
        hidePopup(e.getSource());
        toTopOrBottom(true);
      }
    };
    actUndo = new AbstractAction("Undo") {
      public void actionPerformed(ActionEvent e) {
        hidePopup(e.getSource());
        operationManager.undo();
        repaint();
      }
    };
    actRedo = new AbstractAction("Redo") {
      public void actionPerformed(ActionEvent e) {
        hidePopup(e.getSource());
        operationManager.redo();
        repaint();
      }
    };
    keyboardBindings.bindKey("DELETE", actDelete);
    keyboardBindings.bindKey("ctrl X", actCut);
    keyboardBindings.bindKey("ctrl C", actCopy);
    keyboardBindings.bindKey("ctrl V", actPaste);
    keyboardBindings.bindKey("ctrl Z", actUndo);
    keyboardBindings.bindKey("ctrl Y", actRedo);
  }

  protected void initPopupMenu() {
    mPopup = new JPopupMenu();
    mPopup.add(actCut);
    mPopup.add(actCopy);
    mPopup.add(actPaste);
    mPopup.add(actDelete);
    mPopup.addSeparator();
    mPopup.add(actToTop);
    mPopup.add(actToBottom);
    mPopup.addSeparator();
    mPopup.add(actUndo);
    mPopup.add(actRedo);
  }

  /**
   * A menu bar with Edit and Tools, plus a menu for every "%pexboard/Name" that a loaded
   * plugin's actions name (Exporter's "Export..." goes into File).
   */
  protected void initMenu() {
    JMenuBar mb = new JMenuBar();
    Hashtable menus = new Hashtable();
    JMenu file = new JMenu("File");
    menus.put("File", file);
    mb.add(file);
    JMenu edit = new JMenu("Edit");
    menus.put("Edit", edit);
    mb.add(edit);
    edit.add(actUndo);
    edit.add(actRedo);
    edit.addSeparator();
    edit.add(actCut);
    edit.add(actCopy);
    edit.add(actPaste);
    edit.add(actDelete);
    edit.addSeparator();
    edit.add(actToTop);
    edit.add(actToBottom);
    mTools = new JMenu("Tools");
    menus.put("Tools", mTools);
    mb.add(mTools);
    Vector v = Main.db.getPlugins(0x80L);
    for (int i = 0; i < v.size(); i++) {
      Object o = ((Object[]) v.elementAt(i))[10];
      if (!(o instanceof Actionable))
        continue;
      Action[] a = ((Actionable) o).getActions();
      for (int j = 0; a != null && j < a.length; j++) {
        Object m = a[j].getValue(Actionable.MENU);
        if (!(m instanceof String))
          continue;
        String[] tokens = Str.getTokens((String) m, ",");
        for (int k = 0; k < tokens.length; k++) {
          if (!tokens[k].startsWith("%pexboard/"))
            continue;
          // A token "%pexboard/X" names menu X; a name not seen yet gets a new menu at the end of
          // the bar.
          String name = tokens[k].substring("%pexboard/".length());
          JMenu menu = (JMenu) menus.get(name);
          if (menu == null) {
            menu = new JMenu(name);
            menus.put(name, menu);
            mb.add(menu);
          }
          menu.add(a[j]);
        }
      }
    }
    // Index 0 puts the menu bar above any bars at the top.
    getHolder(BorderLayout.NORTH).add(mb, 0);
  }

  public void hidePopup(Object source) {
    if (mPopup != null)
      mPopup.setVisible(false);
  }

  public void showPopup(Component c, int x, int y) {
    // One suppressed request only: the flag is reset, so the next right-click shows the popup
    // again.
    if (!popup) {
      popup = true;
      return;
    }
    if (mPopup == null)
      return;
    boolean any = selected.size() > 0;
    actCut.setEnabled(any);
    actCopy.setEnabled(any);
    actDelete.setEnabled(any);
    actToTop.setEnabled(any);
    actToBottom.setEnabled(any);
    // Paste is enabled only by the board's own clipboard.
    actPaste.setEnabled(clipboard != null);
    mPopup.show(c, x, y);
  }

  // ------------------------------------------------------------------ showing

  protected Container getMainPanel() {
    return panel;
  }

  /** Coordinates of parts are relative to the main panel. */
  public JComponent getComponent() {
    return (JComponent) getMainPanel();
  }

  public boolean isInitialized() {
    return initialized;
  }

  public void setVisible(boolean visible) {
    if (boardFrame == null)
      return;
    // a new window the first time, and again after the user closed it
    if (visible && (!shown || SwingUtilities.getWindowAncestor(boardFrame) == null)) {
      shown = true;
      Main.ui.newWindow(getTitle(), boardFrame);
    } else {
      Main.ui.setVisible(boardFrame, visible);
    }
  }

  public void activate() {
    setVisible(true);
    if (panel != null)
      panel.requestFocus();
  }

  public void export() {
    Main.status(1, "This board has no export");
  }

  public void exit() {
    // The part table is saved before the window goes.
    saveBoardTable();
    setVisible(false);
  }

  /** The board is closed (its zone was left). */
  public void remove() {
    exit();
  }

  public void saveBoardTable() {
    Main.db.save(11);
  }

  public void repaint() {
    if (boardFrame != null)
      boardFrame.repaint();
    Container main = getMainPanel();
    if (main != null)
      main.repaint();
  }

  public void setForeground(Color c) {
    panel.setForeground(c);
  }

  public void setBackground(Color c) {
    panel.setBackground(c);
  }

  /** Shows the selected part in the Properties bar after the selection changed. */
  public void checkProperties() {
    // The bars are updated only after a selection change has set checkProp.
    if (!checkProp)
      return;
    checkProp = false;
    if (bars == null)
      return;
    // The Properties bar shows a part only when exactly one is selected; otherwise null clears it.
    Part p = (selected.size() == 1) ? (Part) selected.elementAt(0) : null;
    for (int i = 0; i < bars.size(); i++)
      if (bars.elementAt(i) instanceof PropertiesBar)
        ((PropertiesBar) bars.elementAt(i)).showPart(p);
  }

  // ------------------------------------------------------------------ parts

  public void setZone(Object[] zone) {
    this.zone = zone;
  }

  public Object[] getZone() {
    return zone;
  }

  public int nextID() {
    // Pre-increment: the first id handed out after 0 is 1, so id 0 stays with the board.
    return ++nextid;
  }

  public void setNextID(int id) {
    nextid = id;
  }

  public OperationManager getOperationManager() {
    return operationManager;
  }

  public KeyboardBindings getKeyboardBindings() {
    return keyboardBindings;
  }

  public Vector getParts() {
    return parts;
  }

  public Part getPart(int id) {
    for (int i = 0; i < parts.size(); i++)
      if (((Part) parts.elementAt(i)).getID() == id)
        return (Part) parts.elementAt(i);
    return DefaultManager.getPart(this, id);
  }

  public void add(Part part, boolean onManager) {
    if (part == this)
      return;
    if (!parts.contains(part))
      parts.addElement(part);
    JComponent c = part.getComponent();
    Container main = getMainPanel();
    if (c != null && c.getParent() != main) {
      if (onManager) {
        // A part added here goes on top (z order 0). A part from elsewhere goes to its stored
        // depth, clamped to the panel; depth 9 with 4 components goes to index 4, the bottom.
        main.add(c, 0);
      } else {
        int d = pexit.Util.intValue(part.getParameter(new Integer(DEPTH)));
        main.add(c, Math.max(0, Math.min(d, main.getComponentCount())));
      }
      // The active tool gets the new component's mouse events.
      hookTool(c, true);
    }
    if (onManager) {
      calculateDepths();
      // Only parts with an id of 0 or more get a record.
      if (part.getID() >= 0)
        DefaultManager.addPartRecord(zone, part);
    }
    updateBars();
    if (c != null)
      c.repaint();
  }

  public void remove(Part part, boolean log) {
    if (part == null || part == this)
      return;
    selected.removeElement(part);
    if (current == part)
      current = null;
    parts.removeElement(part);
    JComponent c = part.getComponent();
    if (c != null) {
      removeAll(c);
      Container parent = c.getParent();
      if (parent != null) {
        parent.remove(c);
        parent.repaint();
      }
    }
    if (part.getID() >= 0) {
      Object[] rec = DefaultManager.getPartRecord(zone, part);
      // The record is deleted only if it still holds this very part object.
      if (rec != null && rec[5] == part)
        Main.db.deleteRecord(11, rec);
    }
    part.remove();
    updateBars();
  }

  protected void updateBars() {
    if (bars == null)
      return;
    for (int i = 0; i < bars.size(); i++)
      if (bars.elementAt(i) instanceof ObjectBar)
        ((ObjectBar) bars.elementAt(i)).setList(parts);
  }

  /** Depth is the place of the part's component on the main panel, 0 on top. */
  public void calculateDepths() {
    Container main = getMainPanel();
    if (main == null)
      return;
    for (int i = 0; i < parts.size(); i++) {
      Part p = (Part) parts.elementAt(i);
      if (p instanceof DefaultPart && p.getComponent() != null && p.getComponent().getParent() == main)
        ((DefaultPart) p).depth = main.getComponentZOrder(p.getComponent());
    }
  }

  public void sortDepths() {
    // The sort works on a copy, so parts keeps its creation order.
    Vector v = (Vector) parts.clone();
    sortByDepth(v);
    Container main = getMainPanel();
    int k = 0;
    for (int i = 0; i < v.size(); i++) {
      Component c = ((Part) v.elementAt(i)).getComponent();
      if (c != null && c.getParent() == main)
        main.setComponentZOrder(c, k++);
    }
    calculateDepths();
  }

  /** Moves the current part, or else the selected parts, to the top or the bottom. */
  public void toTopOrBottom(boolean bottom) {
    Vector v = new Vector();
    if (current != null)
      v.addElement(current);
    else
      v = (Vector) selected.clone();
    Container main = getMainPanel();
    for (int i = 0; i < v.size(); i++) {
      Part p = (Part) v.elementAt(i);
      if (!(p instanceof DefaultPart) || p.getComponent() == null)
        continue;
      // The bottom is the last index in the z order.
      int to = bottom ? main.getComponentCount() - 1 : 0;
      ((DefaultPart) p).setParameter(DEPTH, new Integer(to), FROMOUTSIDE);
    }
    repaint();
  }

  // ------------------------------------------------------------------ selection

  public Part getCurrent() {
    return current;
  }

  public void setCurrent(Part part) {
    current = part;
  }

  public Vector getSelected() {
    return selected;
  }

  public void setSelected(Part part) {
    // The old selection is copied first, because it is cleared before the parts are told. The part
    // being selected again is not switched off in between.
    Vector old = (Vector) selected.clone();
    selected.removeAllElements();
    for (int i = 0; i < old.size(); i++)
      if (old.elementAt(i) != part)
        ((Part) old.elementAt(i)).setSelected(false);
    if (part != null) {
      addSelected(part);
    } else {
      // Selecting nothing still clears the Properties bar.
      checkProp = true;
      checkProperties();
    }
  }

  public void addSelected(Part part) {
    if (!selected.contains(part))
      selected.addElement(part);
    part.setSelected(true);
    checkProp = true;
    checkProperties();
  }

  public void removeSelected(Part part) {
    if (selected.removeElement(part))
      part.setSelected(false);
  }

  public void select(Rectangle r) {
    Container main = getMainPanel();
    // Width 0 is a click. The topmost visible part whose bounds and shape hold the point wins;
    // with hits at z 2 and 0, z 0 is chosen.
    if (r.width == 0) {
      Part hit = null;
      int best = Integer.MAX_VALUE;
      for (int i = 0; i < parts.size(); i++) {
        Part p = (Part) parts.elementAt(i);
        JComponent c = p.getComponent();
        if (!(p instanceof DefaultPart) || !(c instanceof PartComponent) || !c.isVisible())
          continue;
        if (!c.getBounds().contains(r.x, r.y) || !((PartComponent) c).shapeContains(r.x, r.y))
          continue;
        int z = main.getComponentZOrder(c);
        if (z >= 0 && z < best) {
          best = z;
          hit = p;
        }
      }
      setSelected(hit);
      setCurrent(hit);
      return;
    }
    Vector hits = new Vector();
    for (int i = 0; i < parts.size(); i++) {
      Part p = (Part) parts.elementAt(i);
      JComponent c = p.getComponent();
      // A dragged rectangle selects only parts that lie wholly inside it.
      if (p instanceof DefaultPart && c != null && c.isVisible() && r.contains(c.getBounds()))
        hits.addElement(p);
    }
    setSelected((Part) null);
    for (int i = 0; i < hits.size(); i++)
      addSelected((Part) hits.elementAt(i));
    // There is a current part only when exactly one part was caught.
    setCurrent(hits.size() == 1 ? (Part) hits.elementAt(0) : null);
  }

  // ------------------------------------------------------------------ tools

  public Part getActiveTool() {
    return activeTool;
  }

  public void setActiveTool(Part tool) {
    Container main = getMainPanel();
    if (activeTool != null) {
      // The old tool is unhooked from every component before the new one is hooked.
      removeAll(main);
      if (activeTool != tool)
        activeTool.setActive(false);
    }
    activeTool = tool;
    if (tool != null) {
      tool.setActive(true);
      addAll(main);
    }
  }

  public void setDefaultActiveTool() {
    if (tools == null || tools.size() == 0)
      return;
    setActiveTool((Part) tools.elementAt(0));
  }

  /** Hooks the active tool to the component and everything in it. */
  protected void addAll(Component c) {
    hookTool(c, true);
  }

  protected void removeAll(Component c) {
    hookTool(c, false);
  }

  /** Adds (on) or removes the active tool as mouse listener, never twice on one component. */
  private void hookTool(Component c, boolean on) {
    if (activeTool != null) {
      // Removing first means a component never gets the same listener twice.
      c.removeMouseListener(activeTool);
      c.removeMouseMotionListener(activeTool);
      if (on) {
        c.addMouseListener(activeTool);
        c.addMouseMotionListener(activeTool);
      }
    }
    // The walk stops at a JScrollPane: it gets the tool, but its contents do not.
    if (c instanceof Container && !(c instanceof JScrollPane)) {
      Component[] cs = ((Container) c).getComponents();
      for (int i = 0; i < cs.length; i++)
        hookTool(cs[i], on);
    }
  }

  // ------------------------------------------------------------------ parameters

  public Object getCurrentParameter(int param) {
    return param < currentParameters.length ? currentParameters[param] : null;
  }

  public void setCurrentParameter(int param, Object value) {
    if (param < currentParameters.length)
      currentParameters[param] = value;
  }

  public void setSelectedParameter(int param, Object value, int origin) {
    Vector v = (Vector) selected.clone();
    for (int i = 0; i < v.size(); i++) {
      Part p = (Part) v.elementAt(i);
      if (!(p instanceof DefaultPart) || p.getComponent() == null)
        continue;
      ((DefaultPart) p).setParameter(param, value, origin);
      // The part applies the change itself once each parameter is set.
      p.updateChangedParameters(param);
    }
  }

  public void updateValue(Part part, int param, Object value) {
    if (part != null && part != this && part.getComponent() != null)
      part.getComponent().repaint();
    showValues();
  }

  /** The Properties bar shows the values of its part as they are now (after a move, resize or colour). */
  protected void showValues() {
    for (int i = 0; bars != null && i < bars.size(); i++)
      if (bars.elementAt(i) instanceof PropertiesBar) {
        PropertiesBar bar = (PropertiesBar) bars.elementAt(i);
        if (bar.getShownPart() != null)
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              bar.showPart(bar.getShownPart());
            }
          });
      }
  }

  // ------------------------------------------------------------------ clipboard

  protected void copySelected() {
    Vector v = new Vector();
    for (int i = 0; i < selected.size(); i++)
      if (selected.elementAt(i) instanceof DefaultPart)
        v.addElement(selected.elementAt(i));
    if (v.size() == 0)
      return;
    TransferableArray ta = new TransferableArray(v.size());
    for (int i = 0; i < v.size(); i++)
      ta.contents[i] = (Transferable) ((Part) v.elementAt(i)).clone();
    clipboard = ta;
  }

  /**
   * Pastes the board's clipboard, or else text or an image from the system clipboard through the
   * tools that take them; every pasted part is sent as a new part.
   */
  protected void paste() {
    Vector pasted = new Vector();
    if (clipboard instanceof TransferableArray) {
      Transferable[] t = ((TransferableArray) clipboard).contents;
      // The pasted parts become the selection.
      setSelected((Part) null);
      for (int i = 0; i < t.length; i++) {
        Part p = ((Part) t[i]).pasteFromClipboard(this, t[i]);
        if (p != null) {
          pasted.addElement(p);
          addSelected(p);
        }
      }
    } else {
      Transferable t = null;
      try {
        // A clipboard that is unavailable or throws leaves t null, and nothing is pasted.
        t = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(this);
      } catch (Exception x) {}
      // Only Text and Image tools are tried, and the first part made ends the search.
      for (int i = 0; t != null && tools != null && i < tools.size() && pasted.size() == 0; i++) {
        Part tool = (Part) tools.elementAt(i);
        if (!(tool instanceof Text) && !(tool instanceof Image))
          continue;
        Part p = tool.pasteFromClipboard(this, t);
        if (p != null)
          pasted.addElement(p);
      }
    }
    Vector ops = new Vector();
    for (int i = 0; i < pasted.size(); i++) {
      Part p = (Part) pasted.elementAt(i);
      // Each pasted part goes to the members as an add.
      ops.addElement(new ObjectOperation((String) zone[3], Operation.OPADD, p.getID(), 0, (Constructable) p, null));
    }
    if (ops.size() > 0)
      sendOperation(ops, true);
    if (pasted.size() > 1)
      setCurrent(null);
  }

  /** Removes the selected parts here and on every member's board. */
  protected void deleteSelected() {
    Vector v = (Vector) selected.clone();
    Vector ops = new Vector();
    setSelected((Part) null);
    setCurrent(null);
    for (int i = 0; i < v.size(); i++) {
      Part p = (Part) v.elementAt(i);
      if (!(p instanceof DefaultPart))
        continue;
      // The operation is made before remove(p), which deletes the record and calls part.remove().
      ops.addElement(new ObjectOperation((String) zone[3], Operation.OPREMOVE, p.getID(), 0, (Constructable) p, null));
      remove(p, true);
    }
    if (ops.size() > 0)
      sendOperation(ops, true);
    repaint();
  }

  // ------------------------------------------------------------------ operations

  public void sendOperation(Operation op, boolean undoable) {
    operationManager.sendOperation(op, undoable);
    showValues();
  }

  public void sendOperation(Vector ops, boolean undoable) {
    operationManager.sendOperation(ops, undoable);
    showValues();
  }

  public void addOperation(Operation op) {
    sendOperation(op, true);
  }

  public long getCurrentUpdateID() {
    return currentUpdateID;
  }

  public void setCurrentUpdateID(long id) {
    currentUpdateID = id;
  }

  public long nextUpdateID() {
    return ++currentUpdateID;
  }

  /** Is this the creation of a part, whose data comes by download? */
  public boolean isObjectTransfer(Operation op) {
    // An add that carries an arg is a part whose data comes by download, through gotObject.
    return op instanceof ObjectOperation && op.op == Operation.OPADD && ((ObjectOperation) op).arg != null;
  }

  /**
   * Applies a peer's operation: a parameter set on the part it names, or a removal. A new part
   * arrives through gotObject once its data is downloaded.
   */
  public void doOperation(Operation op, String from, String to) {
    switch (op.op) {
      case Operation.OPSET: {
        Part p = op.getPart();
        if (p == null || p == this || p.getComponent() == null)
          return;
        p.setParameter(op, null, FROMPEER);
        p.endReshapeOperation();
        p.getComponent().repaint();
        break;
      }
      case Operation.OPREMOVE: {
        Part p = getPart(op.part);
        if (p == null || p == this)
          return;
        removeSelected(p);
        // false: the removal came from a peer.
        remove(p, false);
        break;
      }
      default:
        return;
    }
    repaint();
  }

  public void gotObject(Object[] partRecord) {
    if (partRecord[5] instanceof DefaultBoard) {
      // this zone's stored board arrived after the board was built: take its size and ids
      DefaultBoard stored = (DefaultBoard) partRecord[5];
      if (stored != this) {
        bounds = new Rectangle(stored.bounds);
        if (stored.nextid > nextid)
          nextid = stored.nextid;
        // The record then holds this live board, so it is what gets saved.
        partRecord[5] = this;
        if (panel != null) {
          panel.setPreferredSize(new Dimension(bounds.width, bounds.height));
          panel.revalidate();
        }
      }
      return;
    }
    if (!(partRecord[5] instanceof Part) || partRecord[5] instanceof Board)
      return;
    Part p = (Part) partRecord[5];
    // A part whose id is already on the board is not added twice.
    for (int i = 0; i < parts.size(); i++)
      if (((Part) parts.elementAt(i)).getID() == p.getID())
        return;
    p.setBoard(this);
    p.initialize(false);
    if (p.getComponent() != null)
      addAll(p.getComponent());
    if (p.getID() > nextid)
      nextid = p.getID();
    repaint();
  }
}
