package pexit.board;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

import javax.swing.JComponent;

import pexit.BoardPart;
import pexit.InstantParameters;
import pexit.Plugin;

/*
 * A <tt>Part</tt> is Pexit2's Board extension mechanism. Every
 * <tt>Part</tt> describes what something in a <tt>Board</tt>
 * looks like, what it does, and how it works.
 * Parts may be independent objects, or may be
 * parts of other <tt>Part</tt>s.
 * <p>
 * When loaded by the system, the <tt>Part</tt>s
 * will be listed grouped by their types
 * </p>
 *
 * @see		BoardPart
 * @see		BoardParameters
 * @see		InstantParameters
 * @see		MouseListener
 * @see		Plugin
 * @see		DefaultPart
 */
public interface Part extends Plugin,BoardPart,InstantParameters,MouseListener,MouseMotionListener,Cloneable {
	/*
	 * Parameter indices
	 */
	final static String[] params=
	{"X","Y","WIDTH","HEIGHT","BACKG","FOREG","DEPTH","THICK","FONT","?9","?10","?11","?12","?13"};
	/**
	 * NPARAMETERS counts indices 0 to 9. Part types add their own indices from 10 upward, as
	 * Polygon does with CLOSED=10 and ROUNDED=11.
	 */
	final static int X=0,Y=1,WIDTH=2,HEIGHT=3,BACKGROUND=4,FOREGROUND=5,DEPTH=6,THICKNESS=7,PARENTID=8,FONT=9,NPARAMETERS=10;
	/*
	 * parameter set origin identifiers
	 */
	final static int FROMCOMPONENT=0,FROMPARAMETERS=1,FROMPEER=2,FROMOUTSIDE=3,FROMGOD=4;

	/**
	 * Comma-separated groups the part is listed under, such as "basic,polygon"; the string may be
	 * empty.
	 */
	String getTypes();

	/**Creates a new instance of a
	 * Part without any intial setup.
	 *
	 * @return		The newly created <tt>Part</tt>
	 */
	Part newPart(int x,int y,int width,int height);

	/**
	 * Initializes the <tt>Part</tt>, loading
	 * all necessary resources. The <tt>Part</tt>
	 * should create and initialize itself. The
	 * <tt>Part</tt> MUST call all initialization
	 * methods required by its supertypes, and
	 * is responsible for properly setting its
	 * instance members.
	 *
	 */
	void initialize(Board board);
	void setSelected(boolean tf);
	boolean isSelected();

	/*
	 * Getting other information about the Part.
	 */

	JComponent getComponent();
	/*
	 * temporary setting of component
	 */
	void setComponent(JComponent c);
	void setActive(boolean tf);
	Vector getParameters();
	Part getParentPart();
	String getType();
	int getID();
	void setID(int id);
	Rectangle getBounds();
	void setBounds(Rectangle r);
	Rectangle endReshapeOperation();
	void setUpdateParameters(boolean tf);
	boolean updateChangedParameters(int all);
	boolean updateChangedParameters(int op, Vector p);
	Board getBoard();

	/**
	 *
	 * Sets the defining <tt>Board</tt> of this <tt>Part</tt>.
	 *
	 * @see Part
	 */

	void setBoard(Board board);
	int getMode();
	/**
	 * In Polygon, mode 0 means the part is still being drawn point by point.
	 */
	void setMode(int tool);
	/**
	 * o is one of the FROM origin identifiers. Polygon does not re-send a change whose origin is
	 * FROMPEER, so peer updates do not echo back.
	 */
	String setParameter(Object p, Object v, int o);
	void initialize(boolean current);
	Object clone();
	void remove();
	void loadInit();
	Part pasteFromClipboard(Board parent,Transferable tr);
	void preview(Graphics g);
	boolean isOperationLegal(Operation op);
	void startOperation(int tool,Point pp);
	void setParentID(int parentid);
	int getParentID();
	void setChild(Part c);
	void unsetChild(Part c);
}
