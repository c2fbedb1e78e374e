/*
 * Implements a board part that shows an editable outline tree with drag and drop, and keeps copies
 * of it in step by sending node operations through the board. Each node is addressed by a dotted
 * path of child indexes from the root, and nodes are flattened into tab-separated records
 * (address, font, line colour, fill colour, text) for storage, for saving to a text file and for
 * rebuilding the tree. Local changes come from the popup actions, the tree UI's edit hooks and
 * drops, which call updateNode, addObject or removeCurrentNode to send a NodeOperation. Incoming
 * operations arrive through setParameter and are dispatched by updating to handlers that find
 * nodes by address with insert. The setting flag blocks nested parameter calls, and an incoming
 * node operation clears the dragging flag and the edited node's updating bit so that a drag or
 * edit in progress is not completed as a local change.
 */
package pexit.board;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import pexit.Main;
import pexit.UserInterface;
import pexit.util.Str;
import pexit.util.Util;
import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.SystemColor;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import javax.swing.Icon;
import javax.swing.JColorChooser;
import javax.swing.tree.TreeCellRenderer;
import pexit.util.AskFont;
import java.awt.BorderLayout;
import java.awt.Graphics;
import javax.swing.border.EtchedBorder;
import java.awt.event.MouseAdapter;
import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicTreeUI;

/**
 * Board part whose component is a POutline; between views the tree lives only as the text array of
 * records, which writeObject refreshes and newComponent rebuilds from.
 */
public class Outline extends DefaultPart implements Listed {

/** Copyright statement. */
public static final String COPYRIGHT =
  "Copyright (C) 2000-2002 Northwind Labs. All rights reserved.";

/**
 * Operation codes carried in the param of a NodeOperation and dispatched by
 * updating(NodeOperation); the item colour and font actions send the same codes as the literals
 * 16, 17 and 18.
 */
public static final int PARAM_CONTENT = 11;
public static final int PARAM_MOVE = 12;
public static final int PARAM_ADD = 13;
public static final int PARAM_DELETE = 14;
public static final int PARAM_INSERT = 15;
public static final int PARAM_ITEM_FOREGROUND = 16;
public static final int PARAM_ITEM_BACKGROUND = 17;
public static final int PARAM_ITEM_FONT = 18;
/**
 * Mode value that, like mode 2, lets setParameter(Object, ...) apply an incoming operation object.
 */
public static final int FROMUNDOMANAGER = 5;

/**
 * Built once by initPopupMenu from the actions below and opened by showLocalPopup on a right
 * click.
 */
protected transient JPopupMenu mPopup;

protected transient AbstractAction actAdd;
protected transient AbstractAction actDelete;
protected transient AbstractAction actUndo;
protected transient AbstractAction actAddChild;
protected transient AbstractAction actItemFont;
protected transient AbstractAction actItemFillColor;
protected transient AbstractAction actItemLineColor;
/**
 * Cleared once newComponent has built the component from this outline's own tree.
 */
protected transient boolean init = true;

public Outline () { loadInit(); }

/**
 * The actions are built before the popup because initPopupMenu adds those action objects, which
 * would still be null the other way round.
 */
public void loadInit () {
    super.loadInit();
    type = "outline";
    types = "outline";
    initActions ();
    initPopupMenu ();
}

public boolean load() { return true; }

/**
 * Number of records in text; sending sets it, and init(int) uses it to size a fresh array.
 */
public int len;
/**
 * Records of the tree in pre-order, each in the getDetail form: address, font, line colour, fill
 * colour and text joined by tabs.
 */
public NodeRecord[] text;
private transient JTree mytree;
/**
 * Font of the whole tree; POutline.setFont keeps it in step with the component, and parameter 9
 * reads and writes it.
 */
public ConstructableFont treefont;
/**
 * Text of the tree font that was in use before the last POutline.setFont, sent as the previous
 * value of a font change.
 */
protected transient String last_font;
/**
 * Scratch list that walk appends to; traverse and getNodeArray replace it before each walk.
 */
private transient Vector collected;
private LastEditing lastEditing;
/**
 * Reentry guard for setParameter(int, ...): set on entry, cleared in its finally block and again
 * after an operation object has been handled.
 */
private boolean setting;

public int init (int noview) {
	// Allocates an array of len empty slots, replacing any records held.
	text = new NodeRecord[len];
	return 335609855;
}

/** The tree's records; an outline read back from the board table and not shown since has them. */
public void sending() { if (mytree != null) traverse(mytree); len=text.length; }

/** Stored in the board table as it is sent: the tree's records, which newComponent builds it from. */
private void writeObject (ObjectOutputStream out) throws java.io.IOException {
	// Refreshing the records before the default write is what puts the live tree into the stream,
	// since mytree itself is transient.
	sending();
	out.defaultWriteObject();
	}

/**
 * Flattens the whole tree into full detail records from the model root, stores them in text and
 * returns them; a tree without a model only posts a status message before text is made from the
 * empty list.
 */
public NodeRecord[] traverse (JTree tree) {
	collected=new Vector();
	TreeModel model = tree.getModel();
	if (model != null)  walk (model, model.getRoot(), true);
	else Main.status (2, "Tree is empty.");
	text = (NodeRecord[]) Util.vectorToArray (collected);
	return text;
	}

/**
 * Flattens only the subtree under root into full detail records in pre-order, the form createNodes
 * reads back; the model is the board's current outline tree. A root that is not a Node gives null.
 */
public NodeRecord[] getNodeArray (Object root) {
	if (root instanceof Node) {
		collected=new Vector();
	    TreeModel model = getTree().getModel();
		if (model != null)  walk (model, root, true);
		else Main.status (2, "Tree is empty.");
		return (NodeRecord[]) Util.vectorToArray(collected);
		}
	return null;
	}

/**
 * Writes the tree as plain text: each line of a node's text is indented by one tab per dot in its
 * address, so lines of the root get none and those of node 0.2.1 get two. Font and colour fields
 * are dropped.
 */
public void saveTree(String filename) throws Exception {
    NodeRecord [] text = traverse (mytree);
    if (text == null) new Exception ("Nothing to save");
 	PrintWriter pw = new PrintWriter (
		new BufferedOutputStream (new FileOutputStream (filename)));
	Object temp = null;
    String s = "", add = "", buff="";
	String old_add = "";
	String line="";
    for (int i=0; i < text.length; i++) {
      s = text[i].node;
      Str st = new Str (s,"\t");
      // get address, font, line color, fill color
      add=st.getToken();
	  line=Str.copies ('\t',Str.count(add,'.'));
      String font=st.getToken();
      String linecolor=st.getToken();
      String fillcolor=st.getToken();
      // Skips the four fields and their four tabs to leave the node text; for a record of 0.1, F,
      // 10, 20 and Hello joined by tabs that is 3+1+1+1+2+1+2+1 = 12 characters, leaving Hello.
      s=s.substring (
    		add.length()+1+font.length()+1+linecolor.length()+1+
    		fillcolor.length()+1);
      // A node's text may hold line breaks; each line is printed on its own with the same indent.
      st = new Str (s,"\n");
	  while ( (buff=st.getToken()) != null) {
		  pw.print (line.toString());
		  pw.println (buff);
		  }
      }
	pw.close();
	}

/**
 * Appends one record per node in pre-order: the given node first, then each child in order,
 * recursing into children that are not leaves. With all set a record has every field from
 * getDetail; otherwise it is only address, tab, text. Every call in this class passes true.
 */
protected void walk (TreeModel model, Object root, boolean all) {
    String buff="";
    String s = root.toString();
	if (all) buff=getDetail((Node)root);
	else buff = ((Node)root).getAddress() + '\t' + s; 
    NodeRecord elem = new NodeRecord (buff);
    collected.add (elem);
    int cc = model.getChildCount(root);
    for (int i=0; i<cc; i++) {
      Object child = model.getChild (root, i);
      if (model.isLeaf (child)) {
		  s = child.toString();
		  if (all) buff=getDetail((Node)child);
		  else buff = ((Node)child).getAddress() + '\t' + s; 
          elem = new NodeRecord (buff);
          collected.add (elem);
          }
      else walk (model, child, all);
      }
	}

/**
 * Builds the five-field record for one node; a null font or colour becomes an empty field, which
 * rebuildTree and createNodes read as leave unset. Colours go out through DefaultBoard.getRGB and
 * come back through Integer.parseInt and new Color(int).
 */
public String getDetail (Object obj) {
	Node no=(Node) obj;
	String address="", color="", fill="";
	ConstructableFont font=no.getItemFont();
	Color item=no.getItemLineColor();
	Color item2=no.getItemFillColor();
	String fontname = (font==null) ? "" : font.toString();
	if (item!=null) color=""+DefaultBoard.getRGB(item);
	else color="";
	if (item2!=null) fill=""+DefaultBoard.getRGB(item2);
	else fill="";
	return no.getAddress() + '\t' + fontname + '\t' + color + '\t'+
		fill + '\t' + no.toString(); 
	}

/**
 * Rebuilds mytree from records in walk's pre-order. The first record makes a new DragTree whose
 * root holds its text; each later one goes through insert with add_branch set, which appends it
 * under the deepest existing node on its address. Because siblings arrive in order the appended
 * index matches the address: for 0, 0.0, 0.1, 0.1.0 the node 0.1 becomes root child 1 and 0.1.0
 * goes under it. An empty array leaves mytree as it was and returns it.
 */
public JTree rebuildTree (NodeRecord [] nrec) {
    String add = "";
	boolean start=false;
	String s = "";
	String font = "";
	String lc = "";
	String fc="";
	Node lastnode = null, addnode = null;
    for (int i=0; i < nrec.length; i++) {
      s = nrec[i].node;
      Str st = new Str (s,"\t");
      // get address, font, line color, fill color
      add=st.getToken();
      font=st.getToken();
	  lc=st.getToken();
	  fc=st.getToken();
      s=s.substring (
    		add.length()+1+font.length()+1+lc.length()+1+
    		fc.length()+1);
	  // The root is taken from row 0, which holds because a new JTree shows its root row.
	  if (!start) {
		  mytree = new DragTree(this,s);
		  TreePath tp = mytree.getPathForRow (0);
		  addnode = (Node) tp.getLastPathComponent();
		  start=true;
		  }
	  else addnode = insert (mytree, add, s, true);
	  // Empty fields keep the node's default style; non-empty ones are decoded as createNodes
	  // decodes them.
	  if (font.length()>0) addnode.setItemFont(new ConstructableFont
			  (Font.decode(font)));
	  if (lc.length()>0) addnode.setItemLineColor (new Color
			  (Integer.parseInt(lc)));
	  if (fc.length()>0) addnode.setItemFillColor (new Color
			  (Integer.parseInt (fc)));
      }
	return mytree;
	}

/**
 * Finds a node by dotted address, starting from mytree's root and skipping the leading 0; for
 * 0.2.1 it takes child 2 of the root, then child 1 of that. When an index has no child, add_branch
 * decides: true appends a new Node holding s as the last child of the deepest node found and
 * returns it, false returns null. The tree argument is used only for that append, and a
 * non-numeric part makes Integer.parseInt throw to the caller.
 */
private Node insert (JTree tree, String add, String s, boolean add_branch) {
	TreeNode node = (TreeNode) mytree.getModel().getRoot();
	TreeNode sv_node=node;
	Str st1 = new Str(add,".");
	TreeNode nua = null;
	String [] token=st1.getTokens();
	for (int j=1; j<token.length; j++) {
		int ind = Integer.parseInt (token[j]);
		// getChildAt throws ArrayIndexOutOfBoundsException both for a node without children and
		// for an index past the last child, so both cases count as a missing node.
		try {
			node=node.getChildAt(ind);
			}
		catch (ArrayIndexOutOfBoundsException e) {
			node=null;
			}
		if (node==null) {
			if (add_branch) {
				nua = new Node (this,s);
				// Appended without selecting it and without sending anything, unlike an add made
				// from the popup menu.
				nua = addObject (tree, (DefaultMutableTreeNode) sv_node, 
						(Node)nua, false);
			    return (Node) nua;
			    }
			else return null;
		    }
		else sv_node=node;
		}
	return (Node) sv_node;
	}

public DefaultTool newPart () { return new Outline (); }

/**
 * With forContext set, builds a fresh component: POutline makes a default tree, colours are black
 * on white, and the font is the board's current parameter 9 or else a default ConstructableFont.
 * Otherwise it shows this outline's own tree, rebuilt from text when no tree exists yet, and
 * restores the stored font and colours on it.
 */
public JComponent newComponent (boolean forContext) {
    POutline pp = null; POutline pp1=null;
	if (forContext) {
		foreground = DefaultBoard.getRGB (Color.black);
		background = DefaultBoard.getRGB (Color.white);
		treefont = (ConstructableFont) board.getCurrentParameter (9);
		pp = new POutline (this, null);
		pp.setForeground (Color.black);
		pp.setBackground (Color.white);
		if (treefont == null) treefont = new ConstructableFont();
		pp.setFont (treefont);
	    }
	else {
		if (mytree==null) mytree=rebuildTree(text);
		pp = new POutline (this, mytree);
		init = false;
		Rectangle r = ((Part)board).getBounds();
		// getTree and getPane reach the tree through the board's current part, so they find this
		// outline's tree once it is current.
		board.setCurrent (this);
		// treefont.font holds the stored font text; it is decoded again to give the view a live
		// font.
		treefont=new ConstructableFont (Font.decode (treefont.font.trim()));
		pp.setFont (treefont);
		mytree.setForeground (new Color (foreground));
		mytree.setBackground (new Color (background));
		// Turns on parameter updates, which POutline records in the outline's updatingParameters
		// flag.
		pp.setUpdateParameters(true);
		}
    return pp; 
	}

/**
 * Popup menu for various displays. 
 */
protected void initPopupMenu() {
	// The popup holds the three node actions, a separator, then the three item style actions.
	mPopup = new JPopupMenu ();

    mPopup.add(actAdd);
    mPopup.add(actAddChild);
    mPopup.add(actDelete);
	mPopup.addSeparator();
    mPopup.add(actItemFont);
    mPopup.add(actItemFillColor);
    mPopup.add(actItemLineColor);
	}

/**
 * Initialize Action objects affecting document content. 
 */
protected void initActions() {
    actAdd = new AddAction (this, "add");
    actAddChild = new AddChildAction (this, "add child");
    actDelete = new DeleteAction (this, "delete");
	actItemFillColor = new ItemFillColorAction (this, "item fill color");
	actItemLineColor = new ItemLineColorAction (this, "item line color");
	actItemFont = new ItemFontAction (this, "item Font");
	}

/**
 * Returns the tree of the board's current part, which is cast to POutline and need not be this
 * outline; null when the board has no current part.
 */
public JTree getTree() {
	POutline pe=null;
    if (board.getCurrent()!=null) 
		pe = (POutline) board.getCurrent().getComponent();
	else return null;
	return pe.jtree;
	}
   
/**
 * Same lookup as getTree, returning the scroll pane around the tree.
 */
public JScrollPane getPane() {
	POutline pe=null;
    if (board.getCurrent()!=null) 
		pe = (POutline) board.getCurrent().getComponent();
    else return null;
	return pe.sp;
	}

private int fontheight;
public void setfontheight (int fh) { fontheight=fh; }

/**
 * Passes the node's text to the renderer's XBasicLabelUI when the node holds a String, and null
 * when it holds anything else or the node is null; the tree UI calls it with the node when an edit
 * starts and with null when one ends.
 */
public void resetRender (DefaultMutableTreeNode de) {
  XBasicLabelUI b3 = (XBasicLabelUI) 
  (((MultiLineCellRenderer)getTree().getCellRenderer()).getUI());
  Object o = null;
  if (de==null) b3.setCurrent (null);
  else {
    o = de.getUserObject();
	if (o instanceof String) {
      b3.setCurrent ((String) o);
      }
    else b3.setCurrent (null);
	}
  }

/**
 * Turns the event's point into coordinates of comp by adding the location of each component from
 * the event's source up the parent chain. A Window's location is added before stopping, so with
 * comp null, as from showLocalPopup, the result is on the screen: a click at 5,7 in a label at
 * 10,20 of a window at 100,200 gives 115,227. Running off the top of the chain while looking for a
 * non-null comp gives -1,-1.
 */
public Point fixOffset (MouseEvent me, Component comp) {
  Point p = new Point (me.getX(), me.getY());
  Component cc = (Component) me.getSource();
  while (cc != comp) {
    if (cc==null) {
		p=new Point (-1,-1);
		break;
		}
    Point pa = cc.getLocation();
    p.x += pa.x; p.y += pa.y;
    if (cc instanceof Window) break;
    cc = cc.getParent();
    }
  return p;
  }

/**
 * Does nothing before the component exists; turning updates on first pushes the current values
 * with setParameters(0).
 */
public void setUpdateParameters (boolean what) {
	if (component==null) return;
	if (what==true) setParameters (0);
	((POutline) component).setUpdateParameters (what);
	}

/**
 * After the common parameters, publishes the component's font text as parameter 9.
 */
public void setParameters (int mode) {
	super.setParameters (mode);
	setParameter (9, component.getFont().toString(), mode);
}

/**
 * Clears the board's popup flag, which each action sets back to true when chosen, and opens the
 * menu at the screen point of the click.
 */
public void showLocalPopup (MouseEvent me) {
	((DefaultBoard)board).popup=false;
    Point p = fixOffset (me,null);
	UserInterface.setLastPopupLocation (p.x, p.y);
	mPopup.setLocation (p.x, p.y);
	mPopup.setVisible (true);
	}

protected static void initParameters () {
	DefaultPart.initParameters();
}

/**
 * Grows the list to 12 so slot 9 exists, replaces that slot with a Font entry, sets its value from
 * the component's font and puts a FontButton in element 8 of the entry.
 */
public Vector getParameters () {
	parameters.setSize (12);
	Vector v = super.getParameters();
    parameters.setElementAt (Main.db.encodeParameter (
    	"BoardPart", new Byte ((byte) 9), null, "Font", 
    			null, null), 9);
	setParamValue (9, component.getFont().toString());
    ((Object[])parameters.elementAt (9))[8] = new FontButton (this);
	return parameters;
	}

/**
 * A Number is a parameter index and goes on to the int version; a negative one is ignored.
 * Anything else makes the cast throw, and the catch treats the value as an operation object,
 * applying it only when mode is 2 or FROMUNDOMANAGER.
 */
public String setParameter (Object param, Object val, int mode) {
	int i = -1;
	try {
		i = ((Number) param).intValue();
		}
	catch (Exception e) {
			if (param instanceof NodeOperation && 
					(mode==FROMUNDOMANAGER || mode==2)) {
				updating ((NodeOperation)param, mode);
			}
			if (param instanceof IntegerOperation && 
					(mode==FROMUNDOMANAGER || mode==2)) {
				updating ((IntegerOperation)param, mode);
			}
			if (param instanceof StringOperation && 
					(mode==FROMUNDOMANAGER || mode==2)) {
				updating ((StringOperation)param, mode);
			}
			setting=false;
		 	return null;
	        }
	if (i >= 0) return setParameter (i, val, mode);
	return null;
	}

/**
 * Applies and spreads one parameter change. setBasicParameter handles the common ones; for the
 * rest, any mode but 0 applies the value locally, font 9 being the only one here. Every mode but 1
 * records the value on the board, and modes other than 2 also send an operation with new and
 * previous values for font 9, background 4 and foreground 5. Mode 1 calls updateChangedParameters
 * instead. Exceptions are swallowed and null is returned.
 */
public String setParameter (int p, Object val, int mode) {
	// The check and set run under the lock so two threads cannot both get past; a nested call
	// while setting is true returns null at once, and since that return is outside the try it
	// leaves the flag set for the outer call to clear.
	synchronized (this) {
		if (setting) return null;
		else setting=true;
		}
	String err_msg = null;
    try {
	    int v = pexit.Util.intValue (val);
	    if (!setBasicParameter (p, val, mode)) 
		  if (mode!=0) switch (p) {
    	    case 9:
				component.setFont (new ConstructableFont (
						Font.decode ((String) val)));
				break;
            default:
                break;
			}
		if (mode!=1) {
			board.updateValue (this, p, val);
			// Element 3 of the board zone is the zone text that each operation sent here carries.
			String zone = (String) board.getZone()[3];
			if (mode!=2) switch (p) {
    	    case 9:
				// last_font holds the font text from before the last change, set by
				// POutline.setFont.
				board.sendOperation (new StringOperation (
						zone, 2, getID(), 9, 
						treefont.toString(), last_font), true);
				break;
    		case 4:
				board.sendOperation (new IntegerOperation (
						zone, 2, getID(), 
						4, super.background, 
						super.last_color), true);
				break;
    		case 5:
				board.sendOperation (new IntegerOperation (
						zone, 2, getID(), 
						5, super.foreground, 
						super.last_color), true);
				break;
			}
			}
		else {
			updateChangedParameters (p);
	    	}
	} catch (Exception e) {
		err_msg=null;
		}
	finally {
		setting=false;
		}
	return err_msg;
	}

/**
 * Base parameters are tried first; 9 answers with the tree font object rather than its text.
 */
public Object getParameter (Object p) {
	Object val = null;
	if ((val=super.getParameter(p))!=null)
	    return val;
    switch (pexit.Util.intValue (p)) {
	case 9:
	    return treefont;
	default: return null;
	}
	}

/**
 * Lets the base class handle its parameters first; font 9 is pushed back through setParameter with
 * mode 0. Returns true for every parameter.
 */
public boolean updateChangedParameters (int p) {
	if (super.updateChangedParameters (p)) return true;
	switch (p) {
	case 9:
		setParameter (9, treefont.toString(), 0);
		break;
	default: 
		}
	return true;
	}

// Applies a colour change received through an operation
private synchronized void updating (IntegerOperation ch, int mode) {
	// Parameter 4 is the background and 5 the foreground, matching the operations setParameter
	// sends.
	switch (ch.param) {
	case 4:
		component.setBackground (new Color (ch.arg));
		break;
	case 5:
		component.setForeground (new Color (ch.arg));
		break;
	default:
	}
	}
	
// Applies a font change received through an operation
private synchronized void updating (StringOperation ch, int mode) {
	switch (ch.param) {
	case 9:
		component.setFont (new ConstructableFont (
				Font.decode (ch.arg)));
		break;
	default:
	}
	}
	
// Applies a tree node change received through an operation
private synchronized boolean updating (NodeOperation ch, int mode) {
	// Before dispatch, settles local work the incoming change could clash with: a drag in progress
	// loses its dragging flag, so its drop will be refused, and a node being edited has its
	// updating bit cleared, so ending the edit sends nothing. A param of -1 is accepted without
	// change, and an unknown code returns false.
	DragTree dt = (DragTree)getTree();
	TreePath p=dt.getSelectionPath();
	Node target=null;
	if (p!=null) target=(Node)dt.getSelectionPath().getLastPathComponent();
	String addr_tr=null;
	if (dt.isDragging()) dt.setDragging (false);
	else if (dt.isEditing()) {
		if (target!=null) {
			addr_tr=target.getAddress();
			target.setUpdating (false);
			}
		}
	byte ofparam = ch.param;
	if (ofparam==-1) return true;
	NodeRecord nro = ch.oarg;
	NodeRecord nr =  ch.arg;
	switch (ofparam) {
	case PARAM_CONTENT:
		return docontent (nro, nr, mode, addr_tr);
	case PARAM_MOVE:
		return domove (ch, mode, addr_tr);
	case PARAM_ADD:
		return doadd (nro, nr, mode, addr_tr);
	case PARAM_DELETE:
		return dodelete (nro, nr, mode, addr_tr);
	case PARAM_INSERT:
		return doinsert (ch, mode, addr_tr);
	case PARAM_ITEM_FOREGROUND: case PARAM_ITEM_BACKGROUND: 
		return doItemColorChange (nro, nr, mode, ofparam, addr_tr);
	case PARAM_ITEM_FONT:
		return doItemFontChange (nro, nr, mode, addr_tr);
	default: 
	}
	return false;
	}
	
/**
 * The new record is address, tab, colour as an int, as the colour actions build it; the old record
 * is not read. A missing tab, an empty address, a non-numeric colour or an address with no node
 * returns false. Code 16 sets the line colour, 17 the fill.
 */
private boolean doItemColorChange (NodeRecord nro, NodeRecord nr, int mode, 
				int ofparam, String addr_tr) {
	JTree jt = getTree();
	if (nr==null) return false;
	String r = nr.node;
	int idx = r.indexOf ("\t");
	if (idx<=0) return false;
	int color=0;
	try {
		color=Integer.parseInt (r.substring(idx+1));
	} catch (Exception e) { return false; }
	Node no = insert (jt, r.substring(0,idx), null, false);
	if (no==null) return false;
	if (ofparam==PARAM_ITEM_FOREGROUND) 
		no.setItemLineColor (new Color (color));
	if (ofparam==PARAM_ITEM_BACKGROUND) 
		no.setItemFillColor (new Color (color));
	return true;
	}
	
/**
 * Reads address, tab, font text from the new record and decodes the font for that node. Row height
 * -1 makes the tree ask the renderer for each row's height, so a larger font can get a taller row;
 * selecting the node and starting then stopping an edit on it are the same steps ItemFontAction
 * takes locally.
 */
private boolean doItemFontChange (NodeRecord nro, NodeRecord nr, int mode, 
				String addr_tr) {
	JTree jt = getTree();
	if (nr==null) return false;
	String r = nr.node;
	int idx = r.indexOf ("\t");
	if (idx<=0) return false;
	Node no = insert (jt, r.substring(0,idx), null, false);
	if (no==null) return false;
	ConstructableFont tp = new ConstructableFont (
			Font.decode (r.substring(idx+1).trim()));
	jt.setRowHeight (-1);
	no.setItemFont(tp);
    ((JLabel)jt.getCellRenderer()).setFont (tp);
	TreePath tp2 = new TreePath (no.getPath());
	jt.scrollPathToVisible (tp2);
	jt.setSelectionPath (tp2);
	jt.setRowHeight (-1);
	resetRender (null);
	jt.startEditingAtPath (tp2);
	jt.stopEditing();
	return true;
	}
	
/**
 * Replaces a node's text from an address-tab-text record. If the user was editing, the selection
 * path is kept and editing restarts there after the edit cycle run on the changed node; row 0 is
 * then selected.
 */
private boolean docontent (NodeRecord nro, NodeRecord nr, int mode, String addr_tr) {
	JTree jt = getTree();
	if (nr==null) return false;
	String r = nr.node;
	int idx = r.indexOf ("\t");
	if (idx<=0) return false;
    String old_add = r.substring (0,idx);
    String s = r.substring (idx+1);
	DefaultMutableTreeNode no = insert (jt, old_add, null, false);
	if (no==null) return false;
	TreePath tp = jt.getSelectionPath();
	boolean updating=false;
	if (jt.isEditing()) updating=true;
	jt.setRowHeight (-1);
	no.setUserObject (s);
	jt.startEditingAtPath (new TreePath(no.getPath()));
	jt.stopEditing();
	if (updating) jt.startEditingAtPath (tp);
	jt.setSelectionRow (0);
	return true;
	}
	
/**
 * Moves the node at the old address in nro to the new address in nr. The node is removed before
 * the new parent is looked up, so indexes are read in the tree without it, as on the sending side
 * after its move: moving 0.0 to 0.2 removes root child 0, then inserts at index 2 of the root. An
 * index past the child count makes insertNodeInto throw, giving false.
 */
private boolean domove (NodeOperation ch, int mode, String addr_tr) {
	NodeRecord nro = ch.oarg;
	NodeRecord nr =  ch.arg;
	JTree jt = getTree();
	Node no = insert (jt, nro.node, null, false);
	if (no==null) return false;
	String t = nr.node;
    int idx = t.lastIndexOf (".");
	if (idx<=0) return false;
    String address = t.substring (0,idx); 
	DefaultMutableTreeNode mo=null;
	DefaultTreeModel dt=(DefaultTreeModel)jt.getModel();
	dt.removeNodeFromParent (no);
    Node iaddr = insert (jt, address, null, false);
	if (iaddr==null) return false;
	try {
	dt.insertNodeInto (no, iaddr, 
			Integer.parseInt (t.substring(idx+1)));
	} catch (Exception e){ return false; }
	jt.setSelectionRow (0);
	return true;
	}

/**
 * Inserts a Node whose text is a single space at the address in nr, the same text addObject sends
 * with an add; the parent, everything before the last dot, must already exist.
 */
private boolean doadd (NodeRecord nro, NodeRecord nr, int mode, String addr_tr) {
	JTree jt = getTree();
    String t = nr.node;
    int idx = t.lastIndexOf (".");
	if (idx<=0) return false;
    String address = t.substring (0,idx);
    Node iaddr = insert (jt, address, null, false);
	if (iaddr==null) return false;
	DefaultTreeModel dt=(DefaultTreeModel)jt.getModel();
	try {
	dt.insertNodeInto (new Node (this, " "), iaddr, 
			Integer.parseInt (t.substring(idx+1)));
	} catch (Exception e){ return false; }
	jt.setSelectionRow (0);
	return true;
	}

/**
 * From the undo manager, puts back the Node object the operation holds, at the address in the
 * first tab field of its new record. From another copy the operation carries detail records
 * instead, and createNodes builds new nodes from them.
 */
private boolean doinsert (NodeOperation ch, int mode, String addr_tr) {
	JTree jt = getTree();
	Node no=null;
	if (mode==FROMUNDOMANAGER) {
		no=(Node)ch.getOrigValue();
    	String t = new Str(ch.arg.node,"\t").getToken();
    	int idx = t.lastIndexOf (".");
		if (idx<=0) return false;
    	Node iaddr = insert (jt, t.substring (0,idx), null, false);
		if (iaddr==null) return false;
    	int i = Integer.parseInt (t.substring(idx+1));
		DefaultTreeModel dt=(DefaultTreeModel)jt.getModel();
		try {
			dt.insertNodeInto (no, iaddr, i);
			} catch (Exception e){ return false; }
		jt.setSelectionRow (0);
		return true;
	    }
	else { // From Collaboration
	    return createNodes (ch.text);
	    }
	}
	
/**
 * Builds one Node per five-field record, styled from its font and colour fields, and inserts it at
 * its address. Records must come in pre-order, as getNodeArray makes them, so each parent is in
 * place before its children. The first record that does not fit returns false and leaves the nodes
 * inserted before it in place.
 */
private boolean createNodes (NodeRecord [] nam) {
	JTree jt = getTree();
    String add = "";
	String font = "";
	String lc="";
	String fc="";
	String name="";
	Node no = null;
	Node [] kids=null;
    DefaultTreeModel dt=(DefaultTreeModel)jt.getModel();
	kids = new Node [nam.length];
    for (int i=0; i < nam.length; i++) {
	  String s = nam[i].node;
      Str st = new Str (s,"\t");
      // get address, font, line color, fill color
      add=st.getToken();
	  font=st.getToken();
	  lc=st.getToken();
	  fc=st.getToken();
	  name=st.getToken();
	  kids[i] = new Node (this, name);
	  if (font.length()>0) kids[i].setItemFont (new ConstructableFont (
			  Font.decode (font)));
	  if (lc.length()>0) kids[i].setItemLineColor (new Color (
			  Integer.parseInt (lc)));
	  if (fc.length()>0) kids[i].setItemFillColor (new Color (
			  Integer.parseInt (fc)));
	  int idx = add.lastIndexOf (".");
	  if (idx<=0) return false;
      no = insert (jt, add.substring(0,idx), null, false);
	  if (no==null) return false;
      int ix = Integer.parseInt (add.substring(idx+1));
	  try {
		  dt.insertNodeInto (kids[i], no, ix);
		  } catch (Exception e) { return false; }
	  }		
	return true;
	}

/**
 * Removes the node at the address in nr; the root, having no parent, is never removed.
 */
private boolean dodelete (NodeRecord nro, NodeRecord nr, int mode, String addr_tr) {
	JTree jt = getTree();
	Node no = insert (jt, nr.node, null, false);
	if (no==null) return false;
	return removeNode (no);
	}

/**
 * An edit open on the node is stopped before removal so editing ends while the node is still in
 * the tree.
 */
private boolean removeNode (Node cur) {
	JTree jt = getTree();
	DefaultTreeModel dt=(DefaultTreeModel)jt.getModel();
	MutableTreeNode parent = (MutableTreeNode)(cur.getParent());
	if (parent!=null) {
		try {
			if (cur.isUpdating()) {
				jt.stopEditing();
				}
			dt.removeNodeFromParent (cur);
			} catch (Exception e){return false;}
		jt.setSelectionRow (0);
		return true;
    	}
	return false;
	}

/**
 * Compares the saved address-and-text with the current one. Both equal means nothing changed and
 * gives null; the same address with new text is a content change; the same text at a new address
 * is a move; both changed also gives null. For example 0.1 with A becoming 0.1 with B is
 * PARAM_CONTENT, and 0.1 with A becoming 0.3 with A is PARAM_MOVE. A saved value without a tab has
 * no text, so only a content change is possible.
 */
private UpdateNode findParm (String oldmodel, String newmodel) {
	int ch=-1;
	UpdateNode un = null;
	if (oldmodel==null) return null;
	String oldconf=null, newconf=null;
	String oldadd=null, newadd=null;
    String old=null;
	int idx = oldmodel.indexOf ("\t");
	if (idx<=0) oldadd=oldmodel;
	else {
		oldadd=oldmodel.substring (0,idx);
    	old=oldmodel.substring (idx+1);
	    }
	idx = newmodel.indexOf ("\t");
	newadd=newmodel.substring (0,idx);
	newconf=newmodel.substring (idx+1);
	if ( oldadd.equals(newadd) && 
	     (old != null && old.equals(newconf)) ) return null;
	if (ch==-1 && oldadd.equals(newadd)) 
		ch=PARAM_CONTENT;
	if (ch==-1 && old != null && old.equals(newconf)) 
		ch=PARAM_MOVE;
	if (ch==-1) return null;
	un = new UpdateNode (this, ch, oldadd, newadd, old, newconf);
	return un;
	}

/**
 * Called when an edit ends or a drop completes: compares the node's saved value with its current
 * address and text and sends a content or move operation. Clearing updating first means a second
 * completion for the same node finds nothing pending. When findParm gives null, the early return
 * skips endUpdate and the saved value stays until the next startUpdate replaces it. The second
 * argument is not read.
 */
protected void updateNode (Node obi, Node last) {
	int vol_ch=-1;
	UpdateNode un = null;
	// Stop the current value from being processed
	obi.setUpdating (false);
	Node nn = obi;
	String oldmodel = nn.getOrigValue();
	String newconf = nn.getAddress() + '\t' + nn.getUserObject();
	un = findParm (oldmodel, newconf);
	if (un==null) return;
	String zone = (String) board.getZone()[3];
		switch (un.ch) {
		case PARAM_CONTENT:
		    board.sendOperation (new 
		    		NodeOperation (zone, 2, getID(), 
		    		PARAM_CONTENT, new NodeRecord (un.oldadd), 
					new NodeRecord (newconf), null, un.oldconf), true);
			break;
		case PARAM_MOVE:
		    board.sendOperation (new 
		    		NodeOperation (zone, 2, getID(), 
		    		PARAM_MOVE, new NodeRecord (un.oldadd), 
		    		new NodeRecord (un.newadd), null, un.oldconf), true);
			break;
		}
	nn.endUpdate();
	return;
	}

/**
 * While this outline is selected and is the board's current part the board's keyboard bindings are
 * off; deselecting turns them back on.
 */
public void setSelected (boolean on) {
	super.setSelected (on);
	if (on==false) {
		board.getKeyboardBindings().enableBindings();
		}
	else {
		if (board.getCurrent() == this) 
			board.getKeyboardBindings().disableBindings();
		}
	}

/**
 * removeAllChildren fires no model events, so reload is needed for the view to drop the rows.
 */
public void clear (JTree tree) {
	DefaultMutableTreeNode rod = (DefaultMutableTreeNode)tree.getModel().getRoot();
	DefaultTreeModel ltm = (DefaultTreeModel)tree.getModel();
	rod.removeAllChildren();
	ltm.reload();
	}

/**
 * Gives the cell editor's text area focus and dispatches two mouse events to it at one point. A
 * point of 0,0 is used as is; any other point is taken in tree coordinates and made relative to
 * the selected row's bounds, and with no such bounds nothing happens. addObject calls it with 0,0
 * right after starting an edit.
 */
public void eventProcess (int x, int y) {
	int ox = x, oy = y;
	JTree jt = getTree();
	JTextArea dce = (JTextArea) ((XDefaultCellEditor)((XDefaultTreeCellEditor)
		jt.getCellEditor()).getEditor()).getComponent();
	Rectangle rr = null;
	if (x!=0 || y!=0) {
		try {
			rr = jt.getPathBounds (jt.getSelectionPath());
		    } catch (Exception e) { return; }
		if (rr == null) return;
		x = (int) (x - rr.getX());
		y = (int) (y - rr.getY());
		}
	// simulate a click in the editor at the given point
	dce.requestFocus();
	dce.dispatchEvent (new MouseEvent (
				dce, 501, System.currentTimeMillis(),16,x,y,
				1, false));
	dce.dispatchEvent (new MouseEvent (
				dce, 502, System.currentTimeMillis(),16,x,y,
				1, false));
	}


/**
 * Removes the current selection, if possible. 
 */
public void removeCurrentNode (JTree jt) {
    // Removes the selected node unless it is the root, then sends a delete with its address as
    // both records and the removed Node object as the last argument.
    TreePath currentSelection =null;
	DefaultTreeModel dt=(DefaultTreeModel)jt.getModel();
	Node rod;
		if ((currentSelection = jt.getSelectionPath()) != null) {
			rod = (Node)(currentSelection.getLastPathComponent());
			MutableTreeNode parent = (MutableTreeNode)(rod.getParent());
			if (parent != null) {
				// The address is read before removal because getAddress walks the parent chain
				// that the removal cuts.
				String address = rod.getAddress();
				dt.removeNodeFromParent (rod);
    			String zone = (String) board.getZone()[3];
			    board.sendOperation (new NodeOperation (
    			    			zone, 2,
    			    			getID(), PARAM_DELETE, 
					new NodeRecord(address), 
					new NodeRecord(address), 
					null, rod), true);
				return;
	    		}
			}
		}

/**
 * Adds under the selected node, or under the root when nothing is selected, and makes the new node
 * visible, selected and edited.
 */
public DefaultMutableTreeNode addObject (JTree jt, Object child) {
    DefaultMutableTreeNode parentNode = null;
    TreePath parentPath = jt.getSelectionPath();
	if (parentPath == null) 
		//there's nothing selected, default to the root
		parentNode = (DefaultMutableTreeNode)
			jt.getModel().getRoot();
	else 
		parentNode = (DefaultMutableTreeNode)
			parentPath.getLastPathComponent();
    return addObject (jt, parentNode, child, true);
	}

/**
 * Adds child under the given parent without selecting it. 
 */
public DefaultMutableTreeNode addObject(JTree jt,
                                        DefaultMutableTreeNode parent,
                                        Object child) {
    return addObject (jt, parent, child, false);
	}

public DefaultMutableTreeNode addObject(
		JTree jt, DefaultMutableTreeNode parent, 
		Object child, boolean shouldBeVisible) {
    // child becomes the user object of a new Node, so a Node passed in is wrapped and its text is
    // shown through its toString. The new node is appended after the parent's last child, and a
    // null parent means the root. Inserting through DefaultTreeModel fires the insertion event the
    // tree view listens for.
    DefaultMutableTreeNode childNode = new Node (this,child);

    if (parent == null) {
        parent = (DefaultMutableTreeNode)
                 (jt.getModel().getRoot());
    }

    //It is key to invoke this on the TreeModel, and NOT
    //DefaultMutableTreeNode
    ((DefaultTreeModel)jt.getModel()).insertNodeInto (childNode,
                                         parent,
                                         parent.getChildCount());
    //Make sure the user can see the lovely new node.
    if (shouldBeVisible)
	{
		jt.expandPath(new TreePath(parent.getPath()));

		TreePath tp = new TreePath(childNode.getPath());
		jt.scrollPathToVisible(tp);
        jt.setSelectionPath (tp);
		jt.setRowHeight (-1);
		resetRender (null);
		jt.startEditingAtPath(tp);
    	// Once the new row is shown and an edit has started, the editor is given focus, and the
    	// add is sent with one space as text, which doadd inserts on other copies.
    	eventProcess (0,0);
    	String zone = (String) board.getZone()[3];
   		String addr1 = ((Node)childNode).getAddress();
    	board.sendOperation (new 
    			NodeOperation (zone, 2, getID(), 
    			PARAM_ADD, new NodeRecord (addr1), 
        		new NodeRecord (addr1), null, " "), true);
       }
    return childNode;
	}


static class AddAction
    extends AbstractAction
{
    AddAction(Outline outline, String s)
    {
        super(s);
        this.outline=outline;
    }

    /**
     * Appends an empty node as the last child of the selected node's parent; for the root, whose
     * parent is null, addObject falls back to the root, so the node becomes a child. With no
     * selection the null path throws and the catch drops the action.
     */
    public void actionPerformed(ActionEvent actionevent)
    {

        this.outline.mPopup.setVisible(false);
    ((DefaultBoard) ((DefaultTool) outline).board).popup=true;
        JTree jtree = this.outline.getTree();
        if (jtree == null)
        {
            return;
        }
        try
        {
            DefaultMutableTreeNode defaultmutabletreenode = new Node(this.outline, " ");
            defaultmutabletreenode.setUserObject("");
           DefaultMutableTreeNode defaultmutabletreenode1=(DefaultMutableTreeNode)(((DefaultMutableTreeNode)jtree.getSelectionPath().getLastPathComponent()).getParent());       

                this.outline.addObject(jtree, defaultmutabletreenode1, defaultmutabletreenode, true);

            this.outline.resetRender(null);
            // addObject has already selected the new node, so editing restarts on it.
            jtree.startEditingAtPath(jtree.getSelectionPath());
        }
        catch (Exception exception)
        {
        }
    }

    private final Outline outline;
}

static class AddChildAction
    extends AbstractAction
{
    AddChildAction(Outline outline, String s)
    {
        super(s);
        this.outline=outline;
    }

    /**
     * Appends an empty node as the last child of the selected node, or of the root when nothing is
     * selected.
     */
    public void actionPerformed(ActionEvent actionevent)
    {
        this.outline.mPopup.setVisible(false);
    ((DefaultBoard) ((DefaultTool) outline).board).popup=true;
        JTree jtree = this.outline.getTree();
        if (jtree == null)
        {
            return;
        }
        DefaultMutableTreeNode defaultmutabletreenode = new Node(this.outline, "");
        defaultmutabletreenode.setUserObject("");
        this.outline.addObject(jtree, defaultmutabletreenode);
        this.outline.resetRender(null);
        jtree.startEditingAtPath(jtree.getSelectionPath());
    }

    private final Outline outline;
}

static class DeleteAction
    extends AbstractAction
{
    DeleteAction(Outline outline, String s)
    {
        super(s);
        this.outline=outline;
    }

    /**
     * Removes the selected node and sends the delete; the root stays.
     */
    public void actionPerformed(ActionEvent actionevent)
    {
        this.outline.mPopup.setVisible(false);
    ((DefaultBoard) ((DefaultTool) outline).board).popup=true;
        JTree jtree = this.outline.getTree();
        if (jtree == null)
        {
            return;
        }
        this.outline.removeCurrentNode(jtree);
    }

    private final Outline outline;
}

static class ItemFillColorAction
    extends AbstractAction
{
    ItemFillColorAction(Outline outline, String s)
    {
        super(s);
        this.outline=outline;
    }

    public void actionPerformed(ActionEvent actionevent)
    {
        this.outline.mPopup.setVisible(false);
    ((DefaultBoard) ((DefaultTool) outline).board).popup=true;
        JTree jtree = this.outline.getTree();
        if (jtree == null)
        {
            return;
        }
        // Assumes a selection exists and that it is an Node; otherwise this throws.
        Node defaultmutabletreenode = (Node)jtree.getSelectionPath().getLastPathComponent();
        // The chooser starts from the node's fill colour, or the outline background when the node
        // has none; cancelling leaves everything as it was. Old and new colours are both sent as
        // address-tab-colour records under code 17, and receivers apply only the new one.
        Color color = defaultmutabletreenode.getItemFillColor();
        if (color == null)
        {
            color = new Color(((DefaultPart) outline).background);
        }
        Color color1 = JColorChooser.showDialog(jtree, "Choose a Color", color);
        if (color1 == null)
        {
            return;
        }
        defaultmutabletreenode.setItemFillColor(color1);
        String s = (String) ((DefaultTool) this.outline).board.getZone()[3];
        NodeRecord noderecord = new NodeRecord(defaultmutabletreenode
                                               .getAddress() + "\t" +
                                               DefaultBoard.getRGB(color));
        NodeRecord noderecord1 = new NodeRecord(defaultmutabletreenode
                                                .getAddress() + "\t" +
                                                DefaultBoard.getRGB(color1));
        NodeOperation nodeoperation = new NodeOperation(s, 2,
            ((DefaultTool) this.outline).getID(), 17, noderecord,
            noderecord1, null, null);
        ((DefaultTool) this.outline).board.sendOperation(nodeoperation, true);
    }

    private final Outline outline;
}

static class ItemLineColorAction
    extends AbstractAction
{
    ItemLineColorAction(Outline outline, String s)
    {
        super(s);
        this.outline=outline;
    }

    public void actionPerformed(ActionEvent actionevent)
    {
        this.outline.mPopup.setVisible(false);
    ((DefaultBoard) ((DefaultTool) outline).board).popup=true;
        JTree jtree = this.outline.getTree();
        if (jtree == null)
        {
            return;
        }
        Node defaultmutabletreenode = (Node)jtree.getSelectionPath().getLastPathComponent();
        // Same steps as the fill colour action, starting from the node's line colour or the
        // outline foreground, and sent under code 16.
        Color color = defaultmutabletreenode.getItemLineColor();
        if (color == null)
        {
            color = new Color(((DefaultPart) outline).foreground);
        }
        Color color1 = JColorChooser.showDialog(jtree, "Choose a Color", color);
        if (color1 == null)
        {
            return;
        }
        defaultmutabletreenode.setItemLineColor(color1);
        String s = (String) ((DefaultTool) this.outline).board.getZone()[3];
        NodeRecord noderecord = new NodeRecord(defaultmutabletreenode
                                               .getAddress() + "\t" +
                                               DefaultBoard.getRGB(color));
        NodeRecord noderecord1 = new NodeRecord(defaultmutabletreenode
                                                .getAddress() + "\t" +
                                                DefaultBoard.getRGB(color1));
        NodeOperation nodeoperation = new NodeOperation(s, 2,
            ((DefaultTool) this.outline).getID(), 16, noderecord,
            noderecord1, null, null);
        ((DefaultTool) this.outline).board.sendOperation(nodeoperation, true);
    }

    private final Outline outline;
}

static class ItemFontAction
    extends AbstractAction
{
    ItemFontAction(Outline outline, String s)
    {
        super(s);
        this.outline=outline;
    }

    /**
     * The node's current font, or the tree font when it has none, is kept only as the previous
     * value in the operation; the dialog itself starts from the tree's font. After setting the
     * font, the row gets the same steps doItemFontChange applies on receiving copies, then code 18
     * is sent.
     */
    public void actionPerformed(ActionEvent actionevent)
    {
        this.outline.mPopup.setVisible(false);
    ((DefaultBoard) ((DefaultTool) outline).board).popup=true;
        JTree jtree = this.outline.getTree();
        if (jtree == null)
        {
            return;
        }
        Node defaultmutabletreenode = (Node)jtree.getSelectionPath().getLastPathComponent();
        ConstructableFont constructablefont = defaultmutabletreenode.getItemFont();
        if (constructablefont == null)
        {
            constructablefont = this.outline.treefont;
        }
        Font font = AskFont.askFont(null, "Choose font", jtree.getFont(), 4, 80);
        if (font == null)
        {
            return;
        }
        ConstructableFont constructablefont1 = new ConstructableFont(font);
        jtree.setRowHeight(  -1);
        defaultmutabletreenode.setItemFont(constructablefont1);
        ((JLabel)jtree.getCellRenderer()).setFont(constructablefont1);
        TreePath treepath = new TreePath(defaultmutabletreenode.getPath());
        jtree.scrollPathToVisible(treepath);
        jtree.setSelectionPath(treepath);
        jtree.setRowHeight(  -1);
        this.outline.resetRender(null);
        jtree.startEditingAtPath(treepath);
        jtree.stopEditing();
        String s = (String) ((DefaultTool) this.outline).board.getZone()[3];
        NodeRecord noderecord = new NodeRecord(defaultmutabletreenode.getAddress()
                                               + "\t" +
                                               constructablefont.toString());
        NodeRecord noderecord1 = new NodeRecord(defaultmutabletreenode.
                                                getAddress() + "\t" +
                                                constructablefont1.toString());
        NodeOperation nodeoperation = new NodeOperation(s, 2,
            ((DefaultTool) this.outline).getID(), 18, noderecord,
            noderecord1, null, null);
        ((DefaultTool) this.outline).board.sendOperation(nodeoperation, true);
    }

    private final Outline outline;
}

/**
 * Holds a rectangle and a font together with the outline they belong to.
 */
static class LastEditing
{
   
    public  Rectangle rec;
    public ConstructableFont font;
   public LastEditing(Outline outline, Rectangle longest, ConstructableFont font)
    {
           this.outline=outline;
           this.rec=longest;
          this.font=font;
    }

   private final Outline outline;
}

/**
 * JTree that drags its own rows: it is the drag source and its listener, and its
 * CDropTargetListener moves the node on drop. The dragging flag links the two sides: the gesture
 * sets it, a drop is done only while it is set, and an incoming operation clears it.
 */
static class DragTree
    extends JTree
    implements DragGestureListener, DragSourceListener
{
	protected transient TreePath _pathSource;
	protected transient Point _ptOffset;
	protected transient BufferedImage _imgGhost;
	protected transient TreeNode root;
	protected transient boolean dragging;
    /**
     * Plain tree on a given root, without the outline's UI, drag support or root field.
     */
    public DragTree(Outline outline, TreeNode root)
    {super(root);
    this.outline=outline;
    this._ptOffset = new Point();}
    /**
     * Full outline tree: XBasicTreeUI supplies the popup and edit hooks, and the model gets a new
     * root Node holding strRoot.
     */
    public DragTree(Outline outline, String strRoot)
    {
    	this.outline=outline;
        this._ptOffset = new Point();

        // Provide drag-initiating recognizer
       this.setUI(new  XBasicTreeUI(outline));
        DragSource dragSource = DragSource.getDefaultDragSource();

        dragSource.createDefaultDragGestureRecognizer(this,
            DnDConstants.ACTION_COPY_OR_MOVE, (DragGestureListener)this);

        // Provide Drop Target to signal Drop operations
        DropTarget dropTarget =
            new DropTarget(this, new CDropTargetListener(this));
        dropTarget.setDefaultActions(DnDConstants.ACTION_COPY_OR_MOVE);

        // Provide a default model
        DefaultTreeModel model = createModel(strRoot);
        this.setModel(model);

        // Select first node in tree
        this.setSelectionRow(0);
    }
    /**
     * Same set-up, sharing the model of an existing tree rather than making one; the root field
     * stays unset.
     */
    public DragTree(Outline outline, JTree jtree)
    {
    	this.outline=outline;
        this._ptOffset = new Point();

        // Provide drag-initiating recognizer
       this.setUI(new  XBasicTreeUI(outline));
        DragSource dragSource = DragSource.getDefaultDragSource();

        dragSource.createDefaultDragGestureRecognizer(this,
            DnDConstants.ACTION_COPY_OR_MOVE, (DragGestureListener)this);

        // Provide Drop Target to signal Drop operations
        DropTarget dropTarget =
            new DropTarget(this, new CDropTargetListener(this));
        dropTarget.setDefaultActions(DnDConstants.ACTION_COPY_OR_MOVE);

        // Provide a default model
        this.setModel(jtree.getModel());

        // Select first node in tree
        this.setSelectionRow(0);
    }

	public TreeNode getRoot() {
		return root;
	}

	public void setRoot(TreeNode root) {
		this.root = root;
	}
	public  boolean isDragging() {
		return dragging;
	}
	public  void setDragging(boolean dir) {
       this.dragging=dir;
	}
	public void dragDropEnd(DragSourceDropEvent dragSourceDropEvent)
    {
        // Failed drops return with _pathSource still set; the next gesture replaces it.
        if (dragSourceDropEvent.getDropSuccess() == false)
        {
            return;
        }

        int action = dragSourceDropEvent.getDropAction();

        // The drop handler has already moved the node to its new place in this model, so after a
        // move only the source path is cleared.
        if (action == DnDConstants.ACTION_MOVE)
        {
            // Clean up
            this._pathSource = null;
        }
    }

    public void dragEnter(DragSourceDragEvent dragSourceDragEvent)
    {
    }

    public void dragExit(DragSourceEvent dragSourceEvent)
    {
    }

    public void dragOver(DragSourceDragEvent dragSourceDragEvent)
    {
    }

    public void dropActionChanged(DragSourceDragEvent dragSourceDragEvent)
    {
    }

    /**
     * Starts a drag from any row but the visible root. It sets dragging, which the drop target
     * requires, builds a half-transparent ghost of the row, selects only that row and starts the
     * drag; the dragged node's startUpdate then saves its address and text so updateNode can send
     * the move after the drop.
     */
    public void dragGestureRecognized(DragGestureEvent dragGestureEvent)
    {
        // Where did the drag start?
        Point ptDragOrigin = dragGestureEvent.getDragOrigin();

        // First, are we on a path?
        TreePath path = this.getPathForLocation(ptDragOrigin.x, ptDragOrigin.y);

        if (path == null)
        {
            return;
        }
       if(isRootRow(path)) return;
        // The offset computed next is the grab point inside the row: an origin of 40,55 on a row
        // whose bounds start at 20,48 gives 20,7, which dragOver subtracts to keep the ghost under
        // the pointer at that spot.
        this.dragging=true;
        // Cache bounds (needed below, and in Motion handling)
        Rectangle raPath = this.getPathBounds(path);

        // Calc the offset (optional for ghost image drag)
        this._ptOffset.setLocation(ptDragOrigin.x-raPath.x,
                             ptDragOrigin.y-raPath.y);

        // Must emulate out entire JTree graphic to grab an image of
        // the cell being dragged.

        // Get the cell renderer (which is a JLabel)
        TreeCellRenderer renderer = this.getCellRenderer();
        // The row is rendered unselected and without focus, so the ghost shows the row's own style
        // rather than the selection look.
        JLabel comp =
            (JLabel) renderer.getTreeCellRendererComponent(this,
                                                  path.getLastPathComponent(),
                                                  false,
                                                  this.isExpanded(path),
                                                  this.getModel()
                                                  .isLeaf(path
                .getLastPathComponent()), 0, false);

        // Size the renderer to the row bounds
        comp.setSize((int) raPath.getWidth(),
                     (int) raPath.getHeight());

        // The ghost image is a BufferedImage
        this._imgGhost = new BufferedImage((int) raPath.getWidth(),
                                     (int) raPath.getHeight(),
                                     BufferedImage.TYPE_INT_ARGB_PRE);

        // Here we get the Graphics2D for this ghost image...
       Composite alphaComposite;
        Graphics2D g2d = this._imgGhost.createGraphics();

        // ...and set the composite to 50% alpha
        alphaComposite = AlphaComposite.getInstance(AlphaComposite.SRC, (float).5);
        g2d.setComposite(alphaComposite);

        // Paint the renderer into the ghost image
        comp.paint(g2d);

        // Start of the text, after the icon
        Icon icon = comp.getIcon();
        // The gradient starts where the text starts, after the icon and its gap, or at 0 when
        // there is no icon.
        int nStartOfText =
            (icon == null) ? 0 : icon.getIconWidth() +
            comp.getIconTextGap();

        // Blend the gradient behind the painted cell
        alphaComposite =
            AlphaComposite.getInstance(AlphaComposite.DST_OVER, (float).5);
        g2d.setComposite(alphaComposite);

        // Half alpha shadow color fading to transparent
        GradientPaint gradient =
            new GradientPaint(nStartOfText, 0,
                              SystemColor.controlShadow,
                              this.getWidth(), 0,
                              new Color(255, 255, 255, 0));
        g2d.setPaint(gradient);
        g2d.fillRect(nStartOfText,
                     0,
                     this.getWidth(),
                     this._imgGhost.getHeight());

        // Cleanup
        g2d.dispose();

        // Make effort to prune this JTree's selection to the path
        // being dragged only
        this.setSelectionPath(path);

        // Create a Transferable implementation
        CTransferableTreePath transferable = new CTransferableTreePath(path);
        
        // Keep for later
        this._pathSource = path;
        // A null cursor leaves the drag cursor to the drag source's defaults; the ghost is offered
        // with an image offset of 5,5.
        dragGestureEvent.startDrag(null, this._imgGhost,
                                   new Point(5, 5),
                                   transferable,
                                   (DragSourceListener)this);
                                   ((Node)(path.getLastPathComponent())).startUpdate();

    }
   /**
    * A null or empty name gives a root named My Outline; the root is also kept in the root field.
    */
   private DefaultTreeModel createModel(String str)
    {
        // Create first visible tree row/node
    	if ((str == null) || (str.length() <= 0))
        str =  "My Outline";
        
        Node root = new Node(outline,str);

        // Create Tree Model object using default node
        DefaultTreeModel model = new DefaultTreeModel(root);
        
       this.setRoot(root);
        return model;
    }

    /**
     * The root counts only when it is shown; with a hidden root, row 0 is an ordinary node.
     */
    private boolean isRootRow(TreePath path)
    {
        // Is the path the visible root row?
        if (this.isRootVisible())
        {
            if (this.getRowForPath(path) == 0)
            {
                return true;
            }
        }

        return false;
    }
    
	static Outline getOutline(DragTree tree) {
		return tree.outline;
	}
	
private final Outline outline;

/**
 * Drop side of DragTree: dragOver draws a cue line under the row nearest the pointer, with a ghost
 * where the platform draws none, and drop moves the dragged node there.
 */
static class CDropTargetListener
    implements DropTargetListener, Serializable
{
    private int _nLeftRight;
    private Color _colorCueLine;
    private TreePath _pathLast;
    private Point _ptLast;
    private int _nShift;
    private BufferedImage _imgLeft;
    private BufferedImage _imgRight;
    private Rectangle2D _raCueLine;
    private Rectangle2D _raGhost;

    /**
     * The cue line uses the control shadow colour at alpha 64 of 255.
     */
    public CDropTargetListener(DragTree dragtree)
    {
        this.dragTree = dragtree;
        
        this._pathLast = null;
        this._raCueLine = new Rectangle2D.Float();
        this._raGhost = new Rectangle2D.Float();
        this._ptLast = new Point();

        this._nLeftRight = 0;
        this._imgRight = new CArrowImage(15, 15, 3);
        this._imgLeft = new CArrowImage(15, 15, 2);

        this._nShift = 0;
        this._colorCueLine = new Color(
                                       SystemColor.controlShadow.getRed(),
                                       SystemColor.controlShadow.getGreen(),
                                       SystemColor.controlShadow.getBlue(),
                                       64);
    }

    /**
     * Moves the dragged node to the row nearest the drop point. A leaf target gets it as a sibling
     * at the leaf's index, read before the source is removed; a non-leaf target gets it as its
     * first child. The source node comes from the tree's own _pathSource, not from the
     * transferable.
     */
    public void drop(DropTargetDropEvent dropTargetDropEvent)
    {
        if (!isDropAcceptable(dropTargetDropEvent))
        {
            dropTargetDropEvent.rejectDrop();

            return;
        }

        dropTargetDropEvent.acceptDrop(dropTargetDropEvent.getDropAction());

        Transferable transferable = dropTargetDropEvent.getTransferable();
        DataFlavor[] dataFlavors = transferable.getTransferDataFlavors();

        for (int i=0; i<dataFlavors.length; i++)
        {
            DataFlavor df = dataFlavors[i];

            if (df.isMimeTypeEqual("application/x-java-jvm-local-objectref"))
            {
                try
                {
                    // An incoming operation can clear dragging mid-drag; the drop is then refused
                    // so the local move and the remote change do not meet.
                    if (!this.dragTree.dragging)
                    {
                        dropTargetDropEvent.rejectDrop();
                        return;
                    }

                    Point pt = dropTargetDropEvent.getLocation();
                    TreePath pathTarget = this.dragTree.getClosestPathForLocation(pt.x, pt.y);
                    TreePath pathSource =
                        (TreePath) transferable.getTransferData(df);
                    DefaultTreeModel model =
                        (DefaultTreeModel) this.dragTree.getModel();

                    DefaultMutableTreeNode nodeTarget = (DefaultMutableTreeNode) pathTarget.getLastPathComponent();
                    DefaultMutableTreeNode parent =
                        (DefaultMutableTreeNode) nodeTarget.getParent();

                    int idxChild = 0;

                    if (nodeTarget.isLeaf())
                    {
                        idxChild = parent.getIndex(nodeTarget);
                    }
                    else
                    {
                        parent = nodeTarget;
                    }

                    Node nodeSource =
                        (Node) this.dragTree._pathSource.getLastPathComponent();

                    // A target parent that is the dragged node or lies inside its subtree is
                    // refused, and endUpdate drops the value saved at the gesture so nothing is
                    // sent.
                    if (! nodeSource.isLeaf()&&nodeSource.equals(parent)||parent.isNodeAncestor(nodeSource))
                    {
                    	nodeSource.endUpdate();
                    	((DropTarget) dropTargetDropEvent.getSource()).getComponent().repaint(); 
                    	dropTargetDropEvent.rejectDrop();
                    	return;
                    }
                    this.dragTree.dragging = false;
                    
                    // The old parent is read before removal, since removal clears the node's
                    // parent.
                    Node itmpx=(Node)nodeSource.getParent();
                    model.removeNodeFromParent(nodeSource);
                    model.insertNodeInto(nodeSource, parent, idxChild);
                    // updateNode compares the node's new address with the one saved at the gesture
                    // and sends the move.
                    DragTree.getOutline(this.dragTree).updateNode(nodeSource,itmpx);

                    dropTargetDropEvent.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
                    dropTargetDropEvent.dropComplete(true);

                    return;
                }
                catch (UnsupportedFlavorException e)
                {
                    // Each failure, including one from a leaf root with no parent, clears dragging
                    // and completes the drop as failed.
                    this.dragTree.dragging = false;
                    dropTargetDropEvent.dropComplete(false);
                    return;
                }
                catch (java.io.IOException e)
                {
                    this.dragTree.dragging = false;
                    dropTargetDropEvent.dropComplete(false);
                    return;
                }
                catch (Exception e)
                {
                    this.dragTree.dragging = false;
                    dropTargetDropEvent.dropComplete(false);
                    return;
                }
            }
        }
    }
  /**
   * Runs on each pointer move during a drag. Repeated points are ignored; otherwise the old ghost
   * or cue line is repainted away, a new cue line is drawn under the nearest row, and steady
   * horizontal movement shows a left or right arrow.
   */
  public void dragOver(DropTargetDragEvent dropTargetDragEvent)
    {
        Point ptDragOrigin = dropTargetDragEvent.getLocation();

        if (ptDragOrigin.equals(this._ptLast))
        {
            return;
        }

        // Moving left or right?
        int nNewSpeed = ptDragOrigin.x - this._ptLast.x;

        // A product below zero means the new step goes the other way from the running total.
        if ((this._nLeftRight*nNewSpeed) < 0)
        {
            // User reversed direction, reset
            this._nLeftRight = 0;
        }

        // The total must pass 20 pixels either way to show an arrow: steps of 8, 7 and 9 reach 24
        // and show the right arrow; a following step of -3 first resets the total to 0, then makes
        // it -3.
        this._nLeftRight += nNewSpeed;
        this._ptLast = ptDragOrigin;

        // The tree's graphics are drawn on directly; what is drawn is rubbed out by repainting
        // that area at the next call.
        Graphics2D g2d = (Graphics2D) this.dragTree.getGraphics();

        // Manage ghost image for systems which don't automatically do
        if (! DragSource.isDragImageSupported())
        {
            // Get rid of last ghost
            this.dragTree.paintImmediately(this._raGhost.getBounds());

            // Show new ghost
            this._raGhost.setRect(ptDragOrigin.x-this.dragTree._ptOffset.x,
                           ptDragOrigin.y-this.dragTree._ptOffset.y,
                           this.dragTree._imgGhost.getWidth(),
                           this.dragTree._imgGhost.getHeight());
            g2d.drawImage(this.dragTree._imgGhost, AffineTransform.getTranslateInstance(this._raGhost
                                                                    .getX(),
                                                                    this._raGhost
                                                                    .getY()),
                          null);
        }
        else
        {
            // Just rub out last ghost imagery
            this.dragTree.paintImmediately(this._raCueLine.getBounds());
        }

        // Establish location of new cue line or ghost image
        TreePath pathTarget = this.dragTree.getClosestPathForLocation(ptDragOrigin.x,
            ptDragOrigin.y);

        // Reset left/right tracking on a new row
        if (pathTarget != this._pathLast)
        {
            this._nLeftRight = 0;
            this._pathLast = pathTarget;
        }

        Rectangle raPath = this.dragTree.getPathBounds(pathTarget);

        // The cue line is 2 pixels high across the full tree width, just below the target row.
        this._raCueLine.setRect(0,
                         raPath.y +(int) raPath.getHeight(),
                         this.dragTree.getWidth(),
                         2);

        // Show cue line
        g2d.setColor(this._colorCueLine);
        g2d.fill(this._raCueLine);

        // Show left or right arrow
        if (this._nLeftRight > 20)
        {
            // The arrow is drawn where the ghost starts, the pointer less the grab offset, and
            // _nShift records the direction; the ghost area is then widened to cover the cue line
            // so both are repainted next time.
            g2d.drawImage(this._imgRight,
                          AffineTransform.getTranslateInstance(ptDragOrigin.x-this.dragTree._ptOffset.x,
                                                               ptDragOrigin.y-this.dragTree._ptOffset.y),
                          null);
            this._nShift = 1;
        }
        else if (this._nLeftRight < -20)
        {
            g2d.drawImage(this._imgLeft,
                          AffineTransform.getTranslateInstance(ptDragOrigin.x-this.dragTree._ptOffset.x,
                                                               ptDragOrigin.y-this.dragTree._ptOffset.y),
                          null);
            this._nShift = -1;
        }
        else
        {
            this._nShift = 0;
        }

        // Grow rectangle to encompass ghost image
        this._raGhost = this._raGhost.createUnion(this._raCueLine);
    }

    public void dragEnter(DropTargetDragEvent dropTargetDragEvent)
    {
    }

    public void dragExit(DropTargetEvent dropTargetEvent)
    {
    }

    public void dropActionChanged(DropTargetDragEvent dropTargetDragEvent)
    {
    }

    /**
     * Same two tests as isDropAcceptable, applied to a drag event.
     */
    public boolean isDragAcceptable(DropTargetDragEvent dropTargetDragEvent)
    {
        if ((dropTargetDragEvent.getDropAction() &
             DnDConstants.ACTION_COPY_OR_MOVE) == 0)
        {
            return false;
        }

        if (!dropTargetDragEvent.isDataFlavorSupported(CTransferableTreePath.TREEPATH_FLAVOR))
        {
            return false;
        }

        return true;
    }

    /**
     * A drop must offer copy or move and must support the tree-path flavour.
     */
    public boolean isDropAcceptable(DropTargetDropEvent dropTargetDropEvent)
    {
        if ((dropTargetDropEvent.getDropAction() &
             DnDConstants.ACTION_COPY_OR_MOVE) == 0)
        {
            return false;
        }

        if (!dropTargetDropEvent.isDataFlavorSupported(CTransferableTreePath.TREEPATH_FLAVOR))
        {
            return false;
        }

        return true;
    }

    /**
     * Neither method touches the stream, so a deserialized listener has every field at its
     * default, dragTree included.
     */
    private void writeObject(ObjectOutputStream out)
    {
        // Nothing to do
    }

    private void readObject(ObjectInputStream in)
    {
        // Nothing to do
    }
	private final DragTree dragTree;
}
}


/**
 * A node of the outline. Its address is the dotted path of child indexes from the root ("0.2.1");
 * while it is edited or dragged it keeps its value from before, so the change can be sent.
 */
static class Node extends DefaultMutableTreeNode {
	private final Outline outline;
	protected ConstructableFont itemFont;
	protected Color itemLineColor;
	protected Color itemFillColor;
	protected boolean updating;
	protected String origValue;

	Node (Outline outline, Object userObject) {
		super (userObject);
		this.outline = outline;
		}

	/**
	 * Builds the address from each node's index in its parent along the root path: the root alone
	 * gives 0, and root, its child 2, then that node's child 1 gives 0.2.1. It reflects the node's
	 * current place, so it changes when nodes before or above it move.
	 */
	public String getAddress () {
		TreeNode[] path = getPath();
		StringBuffer sb = new StringBuffer ("0");
		for (int i = 1; i < path.length; i++)
			sb.append ('.').append (path[i-1].getIndex (path[i]));
		return sb.toString();
		}

	public ConstructableFont getItemFont () { return itemFont; }
	public void setItemFont (ConstructableFont font) { itemFont = font; }
	public Color getItemLineColor () { return itemLineColor; }
	public void setItemLineColor (Color c) { itemLineColor = c; }
	public Color getItemFillColor () { return itemFillColor; }
	public void setItemFillColor (Color c) { itemFillColor = c; }

	public boolean isUpdating () { return updating; }
	public void setUpdating (boolean u) { updating = u; }

	/** Keeps "address\ttext" from before the edit. */
	public void startUpdate () {
		// Set when an edit starts and by a drag gesture; cleared by updateNode, by an incoming
		// node operation, and by endUpdate.
		updating = true;
		origValue = getAddress() + '\t' + getUserObject();
		}

	public String getOrigValue () { return origValue; }

	/**
	 * Forgets the saved value once the change has been sent or the drop refused.
	 */
	public void endUpdate () {
		updating = false;
		origValue = null;
		}
	}

/**
 * The component of the outline: its tree in a scroll pane, with the multi-line renderer and
 * editor. Built without a tree, it makes the outline's new tree.
 */
static class POutline extends JPanel implements PartComponent {
	private final Outline outline;
	public JTree jtree;
	public JScrollPane sp;
	private boolean ready;

	/**
	 * Without a tree it makes a default DragTree and gives it to the outline as mytree. Row height
	 * 0 makes the tree ask the renderer for each row's height, and the JTextArea editor lets an
	 * edit hold line breaks.
	 */
	POutline (Outline outline, JTree tree) {
		super (new BorderLayout());
		this.outline = outline;
		if (tree == null) {
			tree = new DragTree (outline, "My Outline");
			outline.mytree = tree;
			}
		jtree = tree;
		jtree.setCellRenderer (new MultiLineCellRenderer());
		jtree.setRowHeight (0);
		XDefaultCellEditor editor = new XDefaultCellEditor (new JTextArea());
		jtree.setCellEditor (new XDefaultTreeCellEditor (jtree, null, editor));
		jtree.setEditable (true);
		// With this set, an edit interrupted by a selection change or similar is committed rather
		// than cancelled.
		jtree.setInvokesStopCellEditing (true);
		sp = new JScrollPane (jtree);
		add (sp, BorderLayout.CENTER);
		// ready is set last: the overridden setters below can run while JPanel's constructor
		// installs its look-and-feel defaults, before outline and jtree are assigned, and they
		// skip both until then.
		ready = true;
		}

	public Part getPart () { return outline; }

	public void setUpdateParameters (boolean update) { outline.updatingParameters = update; }

	public boolean shapeContains (int x, int y) { return true; }

	/**
	 * Once built, also reports the new bounds to the outline through defaultSetBounds.
	 */
	public void setBounds (int x, int y, int w, int h) {
		if (ready) outline.defaultSetBounds (x, y, w, h);
		super.setBounds (x, y, w, h);
		}

	/**
	 * Saves the previous tree font text as last_font before replacing treefont; a plain Font
	 * reaches the tree but leaves treefont as it was.
	 */
	public void setFont (Font f) {
		super.setFont (f);
		if (!ready) return;
		if (outline.treefont != null) outline.last_font = outline.treefont.toString();
		if (f instanceof ConstructableFont) outline.treefont = (ConstructableFont) f;
		jtree.setFont (f);
		}

	/**
	 * Colours go both to the outline's stored values and to the tree.
	 */
	public void setForeground (Color c) {
		super.setForeground (c);
		if (!ready) return;
		outline.defaultSetForeground (c);
		jtree.setForeground (c);
		}

	public void setBackground (Color c) {
		super.setBackground (c);
		if (!ready) return;
		outline.defaultSetBackground (c);
		jtree.setBackground (c);
		}
	}

/**
 * Renders a node's text on as many lines as it has, in the node's own font and colours.
 */
static class MultiLineCellRenderer extends JLabel implements TreeCellRenderer {
	protected OutlineBorder outlineBorder = new OutlineBorder (this);

	/**
	 * JLabel's constructor has already installed the look-and-feel UI through updateUI; this
	 * replaces it with XBasicLabelUI, and updateUI below then refuses to swap it back.
	 */
	MultiLineCellRenderer () {
		setUI (new XBasicLabelUI());
		}

	/**
	 * Returns early whenever the XBasicLabelUI is in place, so a look-and-feel refresh keeps it.
	 */
	public void updateUI () {
		if (getUI() instanceof XBasicLabelUI) return;
		super.updateUI();
		}

	/**
	 * Returns the same label for every row, restyled each time: text from the user object, the
	 * node's own font and line colour or else the tree's, opaque only when the node has a fill or
	 * the row is selected, and the bracket border only on the selected row. Unselected rows get 4
	 * pixels of left padding instead.
	 */
	public Component getTreeCellRendererComponent (JTree tree, Object value, boolean selected,
			boolean expanded, boolean leaf, int row, boolean hasFocus) {
		Object o = (value instanceof DefaultMutableTreeNode) ? ((DefaultMutableTreeNode) value).getUserObject() : value;
		setText (o == null ? "" : o.toString());
		Node node = (value instanceof Node) ? (Node) value : null;
		setFont (node != null && node.getItemFont() != null ? node.getItemFont() : tree.getFont());
		setForeground (node != null && node.getItemLineColor() != null ? node.getItemLineColor() : tree.getForeground());
		Color fill = node != null ? node.getItemFillColor() : null;
		setOpaque (fill != null || selected);
		setBackground (selected ? UIManager.getColor ("Tree.selectionBackground") : fill);
		setBorder (selected ? (Border) outlineBorder : BorderFactory.createEmptyBorder (0, 4, 0, 0));
		return this;
		}

	/**
	 * Draws a bracket down the left edge of the selected cell: a short diagonal in from the top, a
	 * vertical line, then a diagonal out at the bottom; the etched lines of the base class are not
	 * painted.
	 */
	static class OutlineBorder
	extends EtchedBorder
	{
	public void paintBorder(
	Component component,
	Graphics g,
	int x,
	int y,
	int w,
	int h)
	{
	// Drawing happens relative to x,y; translating back restores the graphics origin for whatever
	// paints next.
	g.translate(x,y);
	g.drawLine(3,0,0,3);
	g.drawLine(0,3,0,h-4);
	g.drawLine(0,h-4,3,h-1);
	
	g.translate(-x,-y);
	}
	
	OutlineBorder(MultiLineCellRenderer multilinecellrenderer)
	{
	    this.renderer = multilinecellrenderer;
	}
	
	 private final MultiLineCellRenderer renderer;
	}
	}

/**
 * Tree look of the outline: a right click opens the outline's popup on the clicked row, the
 * start of an edit keeps the node's old value, and the end of an edit sends the change.
 */
static class XBasicTreeUI extends BasicTreeUI {
	private final Outline outline;

	XBasicTreeUI (Outline outline) {
		this.outline = outline;
		}

	/**
	 * The right-click listener selects the row nearest the click before opening the popup, so the
	 * actions work on that row; a click below the last row selects the last one.
	 */
	protected void installListeners () {
		super.installListeners();
		tree.addMouseListener (new MouseAdapter() {
			public void mousePressed (MouseEvent e) {
				if (!SwingUtilities.isRightMouseButton (e)) return;
				TreePath p = tree.getClosestPathForLocation (e.getX(), e.getY());
				if (p != null) tree.setSelectionPath (p);
				outline.showLocalPopup (e);
				}
			});
		}

	/**
	 * Only an edit that actually started saves the node's old value and passes the node to
	 * resetRender.
	 */
	protected boolean startEditing (TreePath path, MouseEvent event) {
		boolean started = super.startEditing (path, event);
		if (started && path.getLastPathComponent() instanceof Node) {
			((Node) path.getLastPathComponent()).startUpdate();
			outline.resetRender ((DefaultMutableTreeNode) path.getLastPathComponent());
			}
		return started;
		}

	protected void completeEditing (boolean messageStop, boolean messageCancel, boolean messageTree) {
		// editingPath is read before super.completeEditing, which clears it. Stopped and cancelled
		// edits both reach updateNode while the node is still flagged; findParm sends nothing when
		// address and text are unchanged.
		TreePath path = editingPath;
		super.completeEditing (messageStop, messageCancel, messageTree);
		if (path == null || !(path.getLastPathComponent() instanceof Node)) return;
		Node node = (Node) path.getLastPathComponent();
		outline.resetRender (null);
		if (node.isUpdating()) outline.updateNode (node, null);
		}
	}

}
