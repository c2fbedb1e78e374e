/*
 * A board whose whole surface is one outline part. initialize creates an Outline filling the
 * board's bounds and makes it current and selected. add remembers the added part as the outline
 * and places its component in a white panel sized to the board. export asks for a file name and
 * writes that outline as text through saveOutliner.
 */
package pexit.board;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

import pexit.DefaultDB;
import pexit.Main;

/* basic outline board */
public class OutLiner extends DefaultBoard {
  /**
   * This is set by add to the last part added. export and saveOutliner work on it.
   */
  transient protected Outline thisoutline;
  /**
   * Set once initPanel has built the panel, and reported by isInitialized.
   */
  private transient boolean initialized;
  public OutLiner() {
    super();
    loadInit();
  }
  public void loadInit() {
    super.loadInit();
    type = "outliner";
    types = "outliner,Properties";
  }
  public OutLiner(int x, int y, int w, int h) {
    super(x, y, w, h);
  }
  public boolean load() {
    return true;
  }
  public Part newPart(int x, int y, int w, int h) {
    DefaultBoard part = new OutLiner(x, y, w, h);
    part.setBounds(new Rectangle(x, y, w, h));
    return part;
  }
  /**
   * Every added part is cast to Outline. Depths are recalculated and the part is recorded with the
   * manager only when onManager is true.
   */
  public void add(Part part, boolean onManager) {
    parts.addElement(part);
    thisoutline = (Outline) part;
    getMainPanel().add(part.getComponent());
    if (onManager)  {
      calculateDepths();
      DefaultManager.addPartRecord(zone, part);
    }
  }
  /**
   * Cut, copy, delete and both ordering actions are disabled, so the selected outline cannot be
   * removed or reordered through them.
   */
  public void addSelected(Part part) {
    ((AbstractAction) actCut).setEnabled(false);
    ((AbstractAction) actCopy).setEnabled(false);
    ((AbstractAction) actDelete).setEnabled(false);
    ((AbstractAction) actToTop).setEnabled(false);
    ((AbstractAction) actToBottom).setEnabled(false);
    checkProp = true;
    part.setSelected(true);
    selected.addElement(part);
    checkProperties();
  }
  protected void initPanel(Container pane) {
    ((Component) boardFrame).getBounds();
    panel = new JPanel();
    panel.setLayout(new BorderLayout());
    panel.setPreferredSize(new Dimension(bounds.width, bounds.height));
    panel.setBackground(Color.white);
    pane.add(panel);
    initialized = true;
  }
  /**
   * Builds nothing for the palette.
   */
  protected void initPalette(Container pane) {
  }
  protected void initToolBar(Container pane) {
    if (tools == null) {
      initTools();
    }
    if (bars == null) {
      initBars();
    }
    // A font is stored as current parameter 9 before the tools are initialized, unless one is
    // already there.
    if (getCurrentParameter(9) == null) {
      this.setCurrentParameter(9, new ConstructableFont());
    }
    int i, k;
    k = tools.size();
    for (i = 0; i < k; i++) {
      ((Part) (tools.elementAt(i))).initialize(this);
    }
  }
  public void initialize(Board board) {
    super.initialize(board);
    DefaultTool current = new Outline();
    // The outline is initialized to cover the board from 0,0 at its full bounds.
    current.setMode( -1);
    current.board = this;
    Rectangle bounds = getBounds();
    current.init(0, 0, bounds.width, bounds.height, true);
    setCurrent(current);
    setSelected(current);
    PartComponent component = (PartComponent) current.getComponent();
    component.setUpdateParameters(true);
  }
  public boolean isInitialized() {
    return initialized;
  }  
  /**
   * Instead of sorting, this makes sure the outline is selected when nothing else is.
   */
  public void sortDepths() {
    if(selected.size() <= 0) addSelected(thisoutline);
  }
  public void exit() {
    super.exit();
  }
  public void export() {
  	JComponent frame = this.getComponent();
    // a node still being edited is written (and sent) as typed
    if (thisoutline != null) thisoutline.getTree().stopEditing();
    JFileChooser c = new JFileChooser(Main.home);
    javax.swing.filechooser.FileFilter userfilter;
    userfilter = new javax.swing.filechooser.FileFilter() {
      public boolean accept(File f) {
        // Directories are accepted so the user can move between folders; files must have a .txt
        // suffix in any letter case.
        if (f.isDirectory()) {
          return true;
        }
        String extension = DefaultDB.getSuffix(f.getName()).toLowerCase();
        if (extension != null) {
          if (extension.equals(".txt")) {
            return true;
          } else {
            return false;
          }
        }
        return false;
      }
      public String getDescription() {
        return "txt";
      }
    };
    
    c.setFileFilter(userfilter);
    c.setDialogTitle("Export as a txt file");
    // Cancelling returns before the selection or any file is touched.
    if(c.showSaveDialog(frame) != JFileChooser.APPROVE_OPTION) return;
    this.setSelected(null);
    String fname = c.getSelectedFile().getName();
    String path = c.getSelectedFile().getAbsolutePath();
    // A name without a dot gets .txt added. For example, notes becomes notes.txt, while notes.md
    // is kept as given.
    if (fname.indexOf('.') < 0) path += ".txt";
    try {
      saveOutliner(path);
    } catch (java.io.IOException e) {
      // Failures are reported through Main.status rather than thrown to the caller.
      Main.status(1, "Failed to save the board - write error" + e);
    } catch (Exception e) {
      Main.status(1, "Failed to save the board - internal error" + e);
    }
  }
  public void saveOutliner(String filename) throws Exception {
  	if (thisoutline==null) {throw new Exception("Nothing to save");}
		thisoutline.saveTree(filename);
  }
}
