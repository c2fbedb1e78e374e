package pexit.board;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import pexit.ConstructableImage;
import pexit.Main;
import pexit.Util;

public class MindNode extends DefaultPart implements Listed {
	/** The smallest width allowed for node */
	public static final int MIN_TITLE_WIDTH = 80;
	
	/** The smallest height allowed for node */
	public static final int MIN_TITLE_HEIGHT = 20;
	
	/** Parameter number to set node's outline color. */
	public static final int PARAM_OUTLINECOLOR = 11;
	
	/** Parameter number to set node's pointer color. */
	public static final int PARAM_ARROWCOLOR = 12;
	
	/** Parameter number to set node's text. */
	public static final int PARAM_TEXT = 13;
	
	/** Parameter number to add new icon to node. */
	public static final int PARAM_ADDICON = 14;
	
	/** Parameter number to remove an icon from node. */
	public static final int PARAM_REMOVEICON = 15;
	
	/** Parameter number to destroy node's child image. */
	public static final int PARAM_DESTROYIMAGE = 16;

	public static final int NO_SCALE = 0, HALF_SCALE = 1, FULL_SCALE = 2;
	public static final double SCALE_FACTOR = 0.25;

	/** Length of this node's text */
	public short nText;
	
	/** The number of icons on this node */
	public short nIcons;

	/** Icon numbers shown beside the title */
	public short[] icons;

	/** ID of this node's parent. -1 indicates root node */
	public int parentID = -1;
	
	/** This node's font */
	public ConstructableFont font;
	
	/** This node's pointer's DRAWING color */
	public int arrowColor = Color.black.getRGB();
	
	/** This node's outline color */
	public int outlineColor = Color.black.getRGB();
	
	/** This node's text */
	public String text = "";

	/** This node's child Image. Null indicates no child */
	transient Image childImage;

	/** Vector of MindNode children */
	private transient Vector children;

	/** Utility var to keep track of modification differences */
	transient String last_text;
	
	/** Utility variable to keep track of movement */
	transient Point startPoint;

	public transient Pointer pointer;

	public MindNode() {
		loadInit();
	}
	
	public void loadInit() {
		super.loadInit();
		type = "mindnode";
		types = "mindnode";
	}

	/** Called by the decoder to init this MindNode */
	public int init(int currPos) {
		// The icon array is sized from the decoded count; its elements are filled in afterwards by
		// the decoder. Its length becomes the icon list length for this node.
		icons = new short[nIcons];
		// The mask reads the stored short as unsigned, so text lengths from 32768 to 65535 stay
		// positive; for example, a stored -1 yields 65535.
		return nText & 0xffff;
	}

	/** Called by the encoder to init this MindNode */
	public void sending() {
		// Lengths are narrowed to short before encoding, so a text longer than 65535 characters
		// would be sent with a wrapped length. init masks the count back to an unsigned value.
		nText = (short) text.length();
		nIcons = (short) icons.length;
	}

	public JComponent newComponent(boolean isNet) {
		String text;

		text = this.text;
		PNodePanel pnp = new PNodePanel();

		pnp.setBorder(new SelectionBorder());

		// The child list is transient, so it is rebuilt on every component creation. It must exist
		// before the parent's addChild call below, or before any pointer or child walk.
		children = new Vector();

		// A node created live takes its font and colors from the board's current parameters. A
		// stored node instead restores them from its own fields.
		if (isNet) {
			icons = new short[0];
			// When the board has no current font, the node gets a default font so later
			// font.toString() calls have an object to use.
			font = (ConstructableFont) board.getCurrentParameter(9);
			if (font == null)
				font = new ConstructableFont();

			pnp.setFont(font);

			pnp.setForeground((Color) board
					.getCurrentParameter(5));
			pnp.setBackground((Color) board
					.getCurrentParameter(4));
		} else { // restore the node from its stored fields
			font = new ConstructableFont(Font.decode(font.font));
			pnp.setFont(font);
			pnp.setForeground(new Color(foreground));
			// A stored background of 0 marks the title as transparent rather than a fully clear
			// black colour.
			if (background != 0)
				pnp.setBackground(new Color(background));
			else
				pnp.setTransparent(true);
			pnp.setOutlineColor(new Color(outlineColor));
			// The stored pointer color is passed to the children's pointers, not this node's own
			// pointer. This node has no pointer until a parent is set.
			setPointerColor(new Color(arrowColor), true);

			pnp.setText(text);
			addIcons(pnp);

			// component is assigned before linking because addChild, through setParent and
			// addPointer, reads this node's component bounds.
			if (parentID != -1) {
				component = pnp;
				MindNode parent = MindMap.getNode(board, parentID);
				parent.addChild(this);
			}
		}

		return pnp;
	}
	
	public void setChild(Part img) {
		// Only Image parts can become the child, and attaching the current child again does
		// nothing.
		if (!(img instanceof Image) || img == childImage)
			return;

		childImage = (Image) img;
		((PNodePanel) component).setImage(childImage, NO_SCALE,
				new Dimension(childImage.bounds.width, childImage.bounds.height));
		MindMap.toTopOrBottomOf((MindMap) board);
	}
	
	public void unsetChild(Part img) {
		if (img == childImage)
			childImage = null;
	}
	
	/**
	 * Method to set this node's image.
	 * 
	 * @param image image to set
	 */
	public void setImage(ConstructableImage image) {
		if (image == null) {
			destroyImage(0);
			return;
		}

		image.getImage();
		PNodePanel.setImage((PNodePanel) component, image, HALF_SCALE);
	}
	
	/**
	 * Method to detach this node's child image
	 * 
	 * @param med medium flag
	 */
	public void detachImage(int med) {
		setImageParent(-1, med);
	}

	/**
	 * Method to set this image's parent
	 * 
	 * @param parentID ID of the new parent
	 * @param med medium flag
	 */
	void setImageParent(int parentID, int med) {
		if (childImage == null)
			return;

		// A medium of 0 marks a locally started change, which is also sent to the zone. Any other
		// medium applies only locally, so a received operation is not echoed back.
		if (med == 0) {
			board.sendOperation(
							new IntegerOperation((String) board.getZone()[3], 2,
									childImage.getID(), 8, parentID, 0),
					true);
		}

		childImage.setParentID(parentID);
	}
	
	/**
	 * Method to remove this node's image.
	 * 
	 * @param med medium flag
	 */
	public void destroyImage(int med) {
		if (childImage == null)
			return;

		// The image is removed from the board before the reference is cleared. Once childImage is
		// null, its ID is no longer available for the operation.
		board.remove(childImage, false);
		if (med == 0) {
			board.sendOperation(
					(new ObjectOperation((String) board.getZone()[3], 1,
							childImage.getID(), 0, childImage, null)), true);
		}
		childImage = null;
	}

	/**
	 * Method to perform dragging of a part into this node.
	 * 
	 * @param part part being dragged into this node
	 * @param med medium flag
	 */
	public void dragInto(Part part, int med) {
		Image im;

		if (!(part instanceof Image))
			return;
		else if (part == childImage)
			return;

		im = (Image) part;
		((PNodePanel) component).setImage(im, NO_SCALE,
				new Dimension(im.bounds.width, im.bounds.height));
		// The new parent is always sent with medium 0, so dragging an image in is always sent to
		// the zone.
		setImageParent(getID(), 0);
	}
	
	/**
	 * Method to switch an icon in the node
	 * 
	 * @param icon Integer index of the icon to switch
	 */
	public void toggleIcon(int icon) {
		if (isIcon(icon))
			removeIcon(icon, 0);
		else
			addIcon(icon, 0);
	}
	
	/**
	 * Method to determine if a given icon is located on this node.
	 * 
	 * @param icon icon to test for
	 * @return true, if the icon is on this node
	 */
	protected boolean isIcon(int icon) {
		int count = icons.length;

		for (int i = 0; i < count; i++) {
			if (icons[i] == icon)
				return true;
		}

		return false;
	}
	
	/**
	 * Method to remove an icon from the icons array.
	 * 
	 * @param icon the icon to remove
	 * @param med medium flag
	 */
	protected void removeIcon(int icon, int med) {
		if (!isIcon(icon))
			return;

		short[] newIcons;
		ConstructableImage ci;

		int oldCount = icons.length;
		// isIcon has just confirmed the icon is present, so exactly one slot is dropped. This
		// relies on the array holding no duplicates, which addIcon keeps by refusing icons already
		// present.
		int newCount = oldCount - 1;
		newIcons = new short[newCount];
		int index = 0;
		for (int i = 0; i < oldCount; i++) {
			if (icons[i] != icon)
				newIcons[index++] = icons[i];
		}

		icons = newIcons;

		// A new image wrapper is built from the library icon. The panel removes it by comparing
		// the underlying java.awt.Image rather than the wrapper.
		ci = new ConstructableImage(((MindMap) board).getIconLibrary().getIcon(
				icon).getImage());
		((PNodePanel) component).removeIcon(ci);

		if (med == 0) {
			board.sendOperation(new IntegerOperation((String) board.getZone()[3],
					2, this.getID(), PARAM_REMOVEICON, icon, 0), true);
		}
	}
	
	/**
	 * Method to initially create the icons in this panel.
	 * 
	 * @param pnp node's title panel
	 */
	void addIcons(PNodePanel pnp) {
		int count = icons.length;

		for (int i = 0; i < count; i++)
			addIconImpl(pnp, icons[i]);
	}

	/**
	 * Method to add an icon to this node.
	 * 
	 * @param num icon to add
	 * @param med medium flag
	 */
	protected void addIcon(int num, int med) {
		// Duplicates are refused, which keeps icon numbers unique so removeIcon can shrink the
		// array by exactly one.
		if (isIcon(num))
			return;

		short[] newIcons;

		int oldCount = icons.length;
		int newCount = oldCount + 1;
		newIcons = new short[newCount];
		System.arraycopy(icons, 0, newIcons, 0, oldCount);
		newIcons[oldCount] = (short) num;
		icons = newIcons;

		addIconImpl((PNodePanel) component, num);

		if (med == 0)
			board.sendOperation(new IntegerOperation((String) board.getZone()[3],
					2, getID(), PARAM_ADDICON, num, 0), true);
	}
	
	/**
	 * Method to actually perform the addition operation
	 * 
	 * @param pnp title panel for node
	 * @param num icon number to add
	 */
	protected void addIconImpl(PNodePanel pnp, int num) {
		pnp.insertIcon(new ConstructableImage(((MindMap) board).getIconLibrary()
				.getIcon(num).getImage()));
	}

	public void startOperation(int id, Point pt) {
		super.startOperation(id, pt);
		startPoint = new Point();
	}
	
	/**
	 * Method to set this node's text and send the change.
	 * 
	 * @param text new text
	 */
	public void updateText(String text) {
		last_text = this.text;
		this.text = text;
		updateChangedParameters(PARAM_TEXT);
	}

	/**
	 * Sets the pointer color to a given color. When recursive, the color is
	 * passed on to the children's pointers instead of this node's own pointer.
	 * 
	 * @param clr new pointer color
	 * @param recursive whether to apply the color to the children
	 */
	public void setPointerColor(Color clr, boolean recursive) {
		// The previous color is kept in last_color so the change can be sent together with the
		// value it replaced.
		last_color = arrowColor;
		arrowColor = clr.getRGB();
		// A non-recursive call recolours only this node's own pointer and requires that pointer to
		// exist.
		if (!recursive) {
			pointer.setColor(clr.getRGB());
			return;
		}

		int count = children.size();

		// Each child is recoloured non-recursively, so the colour goes down one level only. The
		// children's stored arrowColor is overwritten as well.
		for (int i = 0; i < count; i++)
			((MindNode) children.elementAt(i)).setPointerColor(clr, false);
	}

	public boolean setBasicParameter(int param, Object value, int med) {
		// A Color value is reduced to its RGB int; any other value is read as an int.
		int rgb = value instanceof Color ? DefaultBoard.getRGB((Color) value)
				: Util.intValue(value);
		Color c;

		// Medium 0 goes straight to the superclass. Medium 1 saves the bounds before applying the
		// change.
		if (med == 0)
			return super.setBasicParameter(param, value, med);
		else if (med == 1)
			saveBounds();

		switch (param) {
		case 4:
			// A background value of 0 means transparent: the old background is stored in
			// last_color and the title is made non-opaque instead of painted.
			if (rgb != 0) {
				c = (value instanceof Color) ? (Color) value : new Color(rgb);
				component.setBackground(c);
			} else {
				last_color = background;
				background = 0;
				((PNodePanel) component).setTransparent(true);
			}
			component.repaint();
			break;
		default:
			return super.setBasicParameter(param, value, med);
		}

		return true;
	}

	public Vector getParameters() {
		// The list is grown to 13 entries before the superclass fills it, so indices 9, 11 and 12
		// can be set without an index exception.
		parameters.setSize(13);

		super.getParameters();

		parameters.setElementAt(Main.db.encodeParameter("BoardPart", new Byte(
				(byte) 9), null, "Font", null, null), 9);
		setParamValue(9, component.getFont().toString());
		((Object[]) (parameters.elementAt(9)))[8] = new FontButton(this);

		parameters.setElementAt(Main.db.encodeParameter("BoardPart", new Byte(
				(byte) PARAM_OUTLINECOLOR), null, "Outline", null, null),
				PARAM_OUTLINECOLOR);
		setParamValue(PARAM_OUTLINECOLOR, String.valueOf(outlineColor));
		((Object[]) (parameters.elementAt(PARAM_OUTLINECOLOR)))[8] = new ColorButton(
				this, PARAM_OUTLINECOLOR);

		parameters.setElementAt(Main.db.encodeParameter("BoardPart", new Byte(
				(byte) PARAM_ARROWCOLOR), null, "Pointer", null, null),
				PARAM_ARROWCOLOR);
		setParamValue(PARAM_ARROWCOLOR, String.valueOf(arrowColor));
		((Object[]) (parameters.elementAt(PARAM_ARROWCOLOR)))[8] = new ColorButton(
				this, PARAM_ARROWCOLOR);

		return parameters;
	}

	public String setOtherParameter(int param, Object value, int med) {
		String oldVal = null;

		// With medium 0 nothing is applied here and null is returned.
		if (med == 0) {
			return oldVal;
		}

		switch (param) {
		case 9:
			// Font and text values are trimmed before use, so surrounding whitespace in a received
			// value is dropped.
			component.setFont(new ConstructableFont(Font.decode(((String) value)
					.trim())));
			break;
		case PARAM_TEXT:
			((PNodePanel) component).setText(((String) value).trim());
			break;
		case PARAM_OUTLINECOLOR:
			// Colour parameters arrive either as a packed RGB Integer or as a Color object, and
			// both forms are accepted.
			Color c;
			if (value instanceof Integer)
				c = new Color(((Integer) value).intValue());
			else
				c = (Color) value;
			((PNodePanel) component).setOutlineColor(c);
			break;
		case PARAM_ARROWCOLOR:
			if (value instanceof Integer)
				c = new Color(((Integer) value).intValue());
			else
				c = (Color) value;
			setPointerColor(c, true);
			break;
		case PARAM_ADDICON:
			addIcon(((Integer) value).intValue(), med);
			break;
		case PARAM_REMOVEICON:
			removeIcon(((Integer) value).intValue(), med);
			break;
		case PARAM_DESTROYIMAGE:
			destroyImage(med);
			break;
		}

		return oldVal;
	}
	
	/**
	 * Gets the current setting of the specified parameter.
	 * 
	 * @param paramDesc An object's name, or ID number which describes the
	 *            parameter
	 * @return Object which is the current value of this parameter; null, if the
	 *         parameter cannot be found
	 */
	public Object getParameter(Object paramDesc) {
		Object ret = null;

		// Parameters known to the superclass take priority; only those it returns null for are
		// answered here.
		if ((ret = super.getParameter(paramDesc)) != null)
			return ret;

		switch (Util.intValue(paramDesc)) {
		case 9:
			return font;
		case PARAM_OUTLINECOLOR:
			return new Integer(outlineColor);
		case PARAM_ARROWCOLOR:
			return new Integer(arrowColor);
		case PARAM_TEXT:
			return text;
		default:
			return null;
		}
	}
	
	/**
	 * Extended method to implement operation to change parameter.
	 * 
	 * @param param parameter id to update
	 * @return true, if the parameter is supported
	 */
	public boolean updateChangedParameters(int param) {

		if (super.updateChangedParameters(param))
			return true;

		// Index 3 of the zone array is used as the zone name for every operation this node sends.
		String zone = (String) board.getZone()[3];

		switch (param) {
		case 9:
			// Each case first applies the value locally with medium 0, then sends it with the
			// previous value kept in last_text or last_color.
			setParameter(9, font.toString(), 0);

			board.sendOperation(
					new StringOperation(zone, 2, getID(), 9, font
							.toString(), last_text), true);
			break;
		case PARAM_OUTLINECOLOR:
			setParameter(PARAM_OUTLINECOLOR, new Color(outlineColor), 0);

			board.sendOperation(
					new IntegerOperation(zone, 2, getID(), PARAM_OUTLINECOLOR,
							outlineColor, last_color), true);
			break;
		case PARAM_ARROWCOLOR:
			setParameter(PARAM_ARROWCOLOR, new Color(arrowColor), 0);

			board.sendOperation(
					new IntegerOperation(zone, 2, getID(), PARAM_ARROWCOLOR,
							arrowColor, last_color), true);
			break;
		case PARAM_TEXT:
			setParameter(PARAM_TEXT, text, 0);

			board.sendOperation(
					new StringOperation(zone, 2, getID(), PARAM_TEXT,
							((PNodePanel) component).getText(), last_text), true);
			break;
		default:
			return false;
		}

		return true;
	}

	public void setParent(MindNode old) {
		// Passing null clears the parent link and removes this node's pointer.
		if (old == null) {
			parentID = -1;
			if (pointer != null) {
				board.remove(pointer, false);
				pointer = null;
			}
			return;
		}
		parentID = ((DefaultTool) old).getID();

		addPointer(old);
	}

	public void addChild(MindNode node) {
		if (isChild(node))
			return;

		children.addElement(node);
		node.setParent(this);
	}

	public void removeChild(MindNode child) {
		if (!children.removeElement(child))
			return;

		child.setParent(null);
	}

	public boolean isChild(MindNode child) {
		int count = children.size();

		for (int i = 0; i < count; i++) {
			if (children.elementAt(i) == child)
				return true;
		}
		return false;
	}

	protected void addPointer(MindNode parent) {
		// A pointer is created only once per node; a later reparent keeps the existing pointer.
		if (pointer != null)
			return;

		pointer = new Pointer();
		pointer.setColor(arrowColor);
		pointer.setBoard(board);
		// The pointer is given mode -1 and zero-sized initial geometry; its real endpoints come
		// from initPoints using both nodes' bounds.
		pointer.setMode(-1);
		// numbered next after its node, as where the node was made, on a board that receives or
		// rebuilds the node too
		board.setNextID(getID());
		pointer.init(0, 0, 0, 0, true);

		pointer.initPoints(component.getBounds(), parent.getComponent()
				.getBounds());
	}

	public void findPoints(MindNode parent) {
		if (pointer != null) {
			pointer.initPoints(getTitleBounds(), parent.getTitleBounds());
			pointer.getComponent().repaint();
		}
	}

	public Rectangle getTitleBounds() {
		return ((PNodePanel) component).getTitleBounds();
	}

	/** Method to adjust the pointers to this node's parent and children */
	public void adjustPointers() {
		// The root node has parentID -1; findPoints is still called with whatever getNode returns
		// for that ID.
		MindNode parent = MindMap.getNode(board, parentID);
		findPoints(parent);

		int count = children.size();

		for (int i = 0; i < count; i++) {
			((MindNode) children.elementAt(i)).findPoints(this);
		}
	}

	public void remove() {
		int count = children.size();

		for (int i = 0; i < count; i++) {
			// Only direct children are removed here, each with the same flag of false.
			board.remove((MindNode) children.elementAt(i), false);
		}

		board.remove(pointer, false);
	}

	public int getVersion() {
		// This is a fixed format version number returned for every node.
		return 33619968;
	}

	protected class PNodePanel extends JPanel
			implements PartComponent {
		protected JTextArea txtTitle;

		/**
		 * This is the container for the icons.
		 */
		protected PNodeImagePanel icons;

		public PNodePanel() {
			init();
		}

		protected void init() {
			setLayout(null);
			setOpaque(false);

			txtTitle = new JTextArea();
			txtTitle.setSize(MIN_TITLE_WIDTH, MIN_TITLE_HEIGHT);
			// A new title reads "Title", and so does the owning node's text; newComponent puts
			// the stored text back in both through pnp.setText.
			setText("Title");
			text = "Title";
			txtTitle.setOpaque(false);
			txtTitle.setBorder(BorderFactory
					.createLineBorder(Color.black));
			txtTitle.addKeyListener(new KeyAdapter() {
				public void keyReleased(KeyEvent ke) {
					// Both key release and key typed resize the title and push the full text, so
					// one keystroke sends two text updates.
					resizeTitle();
					getOwner(PNodePanel.this).updateText(txtTitle.getText());
				}

				public void keyTyped(KeyEvent ke) {
					resizeTitle();
					getOwner(PNodePanel.this).updateText(txtTitle.getText());
				}
			});
			add(txtTitle);

			icons = new PNodeImagePanel();
			icons.setOpaque(false);
			add(icons);
		}

		void resizeTitle() {
			String title = txtTitle.getText();
			int newWidth = txtTitle.getFontMetrics(txtTitle.getFont())
					.stringWidth(title)
					+ 10;
			Dimension oldDim = txtTitle.getSize();

			if (newWidth < MIN_TITLE_WIDTH)
				newWidth = MIN_TITLE_WIDTH;

			// The panel bounds are recomputed only when the width actually changes, which avoids
			// needless moves and pointer updates.
			if (newWidth != oldDim.width) {
				txtTitle.setSize(newWidth, oldDim.height);
				setBounds(computeBounds());
			}
		}

		public Part getPart() {
			return owner;
		}

		public void setUpdateParameters(boolean uiUpdating) {
			updatingParameters = uiUpdating;
		}

		public boolean shapeContains(int x, int y) {
			return true;
		}

		public void setBounds(int x, int y, int width, int height) {
			// The child image is moved by the same offset as the panel, so it stays in place
			// relative to the node. This runs before super.setBounds while getBounds still returns
			// the old position.
			if (owner.childImage != null) {
				Rectangle oldBounds = getBounds();

				int dx = oldBounds.x - x;
				int dy = oldBounds.y - y;

				Rectangle bounds = owner.childImage.getBounds();

				bounds.x -= dx;
				bounds.y -= dy;

				((DefaultTool) owner.childImage).getComponent().setBounds(bounds);
			}

			bounds = new Rectangle(x, y, width, height);

			super.setBounds(x, y, width, height);
			defaultSetBounds(x, y, width, height);

			// Every move or resize refreshes the pointers to the parent and to all children.
			owner.adjustPointers();
		}

		public void insertIcon(ConstructableImage ci) {
			if (ci == null)
				return;

			this.icons.addImage(ci);
			updateIconLayout();
		}

		public void removeIcon(ConstructableImage ci) {
			if (ci == null)
				return;

			this.icons.removeImage(ci);
			updateIconLayout();
		}

		void updateIconLayout() {
			Rectangle oldBounds = this.icons.getBounds();

			icons.setPreferredSize();
			Rectangle newBounds = this.icons.getBounds();

			// The icon panel is shifted left by however much it grew, so its right edge stays
			// fixed. For example, going from 32 to 48 pixels moves x left by 16.
			newBounds.x -= (newBounds.width - oldBounds.width);

			icons.setLocation(newBounds.x, newBounds.y);

			setBounds(computeBounds());
		}

		/** Method to set this panel's image */
		private void setImage(ConstructableImage ci, int scale) {
			Dimension iSize = null;

			if (ci != null)
				iSize = new Dimension(ci.getWidth(), ci.getHeight());

			setImage(ci, scale, iSize);
		}

		public void setImage(Image img, int scale, Dimension iSize) {
			Rectangle bounds = findImageBounds(img.image, scale, iSize);

			img.getComponent().setBounds(bounds);

			owner.childImage = img;
			owner.childImage.setParentID(getID());
		}

		public void setImage(ConstructableImage ci, int scale, Dimension iSize) {
			Rectangle bounds = findImageBounds(ci, scale, iSize);

			owner.childImage = ((MindMap) board).createImage(ci, bounds, true);

			owner.childImage.setParentID(getID());
		}

		public Rectangle findImageBounds(ConstructableImage ci, int scale,
				Dimension iSize) {
			int tiW = titleAndIconsWidth();
			int tiH = titleAndIconsHeight();
			int cH, iH;
			int cW, iW;

			cH = iH = 0;
			cW = iW = 0;

			if (scale == 0) {
				cW = iSize.width;
				cH = iSize.height;
			} else {
				// 25% bigger
				cW = tiW + (int) (tiW * SCALE_FACTOR);
				if (scale == 1) {
					// HALF_SCALE keeps the aspect ratio from iSize.height over ci.width. For
					// example, an image 200 wide and 100 high, at cW 150, gives cH 75.
					float ratio = (float) iSize.height / (float) ci.width;
					cH = (int) (ratio * cW);
				} else
					cH = tiH + (int) (tiH * SCALE_FACTOR);
			}

			Point location = getLocation();
			// The image is centred on the title area, extending half of its extra size on each
			// side; negative offsets place it above and left of the panel.
			int x = location.x - ((cW - tiW) / 2);
			int y = location.y - ((cH - tiH) / 2);

			Point child = new Point(x, y);

			return new Rectangle(child, new Dimension(cW, cH));
		}

		int titleAndIconsWidth() {
			int w = this.icons.getSize().width + txtTitle.getSize().width;
			return w;
		}

		int titleAndIconsHeight() {
			return Math.max(this.icons.getSize().height, txtTitle.getSize().height);
		}

		public boolean imageUpdate(java.awt.Image img, int flags, int x, int y, int w,
				int h) {

			// Painting happens only once the whole image or a full frame is available. Returning
			// false then stops further update notices for that image.
			if ((flags & (ALLBITS | FRAMEBITS)) != 0) {
				paint(getGraphics());
				return false;
			}

			return true;
		}
		
		Rectangle computeBounds() {
			Point location = getLocation();

			Rectangle tb = txtTitle.getBounds();

			if (icons.getSize().width > 0)
				tb = tb.union(this.icons.getBounds());
			
			Rectangle bounds = getBounds();

			// A title or icon area lying at a nonzero offset is moved back to the panel origin,
			// and the panel is moved by the same offset, so on-screen positions stay unchanged.
			if (!(tb.x == 0 && tb.y == 0)) {
				// shift all contained components
				shiftComponent(txtTitle, tb.x, tb.y);
				if (icons.getSize().width > 0)
					shiftComponent(icons, tb.x, tb.y);

				bounds = txtTitle.getBounds().union(icons.getBounds());

				bounds.x = location.x + tb.x;
				bounds.y = location.y + tb.y;
			} else {
				bounds.width = tb.width;
				bounds.height = tb.height;
			}

			return bounds;
		}

		void shiftComponent(Component comp, int dx, int dy) {
			Point extant = comp.getLocation();
			comp.setLocation(extant.x - dx, extant.y - dy);
		}

		public Rectangle getTitleBounds() {
			Rectangle pnlBnds = getBounds();
			Rectangle txtBnds = txtTitle.getBounds();

			// The title bounds are turned into board coordinates by adding the panel's origin; the
			// pointer endpoints are built from these.
			txtBnds.x += pnlBnds.x;
			txtBnds.y += pnlBnds.y;

			return txtBnds;
		}

		/**
		 * Listeners and cursors are copied to the title and icon panels so that events over those
		 * children still reach the node's handlers.
		 */
		public void addMouseListener(MouseListener ml) {
			super.addMouseListener(ml);
			txtTitle.addMouseListener(ml);
			icons.addMouseListener(ml);
		}

		public void removeMouseListener(MouseListener ml) {
			super.removeMouseListener(ml);
			txtTitle.removeMouseListener(ml);
			icons.removeMouseListener(ml);
		}

		public void setCursor(Cursor cursor) {
			super.setCursor(cursor);
			txtTitle.setCursor(cursor);
			icons.setCursor(cursor);
		}

		public void setBackground(Color c) {
			super.setBackground(c);
			// These methods can run from the JPanel constructor before txtTitle exists, and before
			// owner is assigned, hence the null checks.
			if (txtTitle != null) {
				txtTitle.setOpaque(true);
				txtTitle.setBackground(c);
			}
			if (owner != null)
				owner.defaultSetBackground(c);
		}

		public void setForeground(Color c) {
			super.setForeground(c);
			if (txtTitle != null)
				txtTitle.setForeground(c);
			if (owner != null)
				owner.defaultSetForeground(c);
		}

		public void setTransparent(boolean t) {
			txtTitle.setOpaque(!t);
		}

		/** Sets the title's font, which becomes the node's font, remembering the previous one */
		public void setFont(Font f) {
			if (txtTitle == null)
				return;

			// The current font string is saved to last_text so a later font change can send the
			// replaced value.
			if (owner.font != null)
				owner.last_text = owner.font.toString();

			txtTitle.setFont(f);
			// not the look and feel's font a UI refresh (updateComponentTreeUI) hands every panel
			if (f instanceof ConstructableFont)
				owner.font = (ConstructableFont) f;
		}

		/** The node selected gives the keyboard to its title, where its text is typed */
		public void requestFocus() {
			txtTitle.requestFocus();
		}

		public void setOutlineColor(Color c) {
			if (txtTitle == null)
				return;

			last_color = owner.outlineColor;
			owner.outlineColor = c.getRGB();
			txtTitle.setBorder(BorderFactory.createLineBorder(c));
		}

		/** Sets the title's text, which is the node's text (stored, and sent to later joiners) */
		public void setText(String str) {
			txtTitle.setText(str);
			owner.text = str;
		}

		public String getText() {
			return txtTitle.getText();
		}

		/**
		 * Function that can access the private setImage() function.
		 * 
		 * @param panel node's panel
		 * @param img image to set
		 * @param scale scale factor
		 */
		static void setImage(PNodePanel panel, ConstructableImage img, int scale) {
			panel.setImage(img, scale);
		}

		/**
		 * Function for another object to get this panel's owner. Otherwise, we
		 * can't really use a listener...
		 */
		static MindNode getOwner(PNodePanel panel) {
			return panel.owner;
		}

		/**
		 * This field is set during construction after the superclass constructor has already run,
		 * so overridden methods called from JPanel's constructor see it as null.
		 */
		private final MindNode owner = MindNode.this;
	}

	protected class PNodeImagePanel extends JPanel {

		/**
		 * Default constructor. Not a lot to do here except allocate the images
		 * vector.
		 */
		protected PNodeImagePanel() {
			this.images = new Vector();
		}

		/**
		 * Method to add an image to this panel.
		 * 
		 * @param ci the image to add
		 */
		public void addImage(ConstructableImage ci) {
			if (ci == null)
				return;

			this.images.addElement(ci);
		}

		/**
		 * Method to get a specific image.
		 * 
		 * @param index index of the image to obtain
		 */
		public ConstructableImage getImage(int index) {
			// Only indices past the end are guarded; a negative index still reaches elementAt and
			// throws.
			if (index >= this.images.size())
				return null;

			return (ConstructableImage) this.images.elementAt(index);
		}

		/**
		 * Method to remove a specific image.
		 * 
		 * @param index index of the image to remove
		 */
		public void removeImage(int index) {
			if (index >= this.images.size())
				return;

			this.images.removeElementAt(index);
		}

		/**
		 * Method to remove a specific image. The first entry holding an equal
		 * image is removed.
		 * 
		 * @param ci ConstructableImage to rm
		 */
		public void removeImage(ConstructableImage ci) {
			java.awt.Image img = ci.getImage();

			int count = this.images.size();

			for (int i = 0; i < count; i++) {
				// Only the first matching entry is removed, so one call takes away a single copy
				// of an image.
				if (((ConstructableImage) this.images.elementAt(i)).getImage()
						.equals(img)) {
					this.images.removeElementAt(i);
					break;
				}
			}
		}

		/** Method to remove all images */
		public void removeAll() {
			this.images.removeAllElements();
		}

		/** Method to get the number of images we're currently storing */
		public int getImageCount() {
			return this.images.size();
		}

		/** Method to paint all images when we get the paint call */
		public void paintComponent(Graphics grfx) {

			super.paintComponent(grfx);
			paintShape(grfx, 0, 0);
		}

		/**
		 * Method to ACTUALLY paint it.
		 * 
		 * @param grfx Graphics object for painting
		 * @param drawX x position of the first image
		 * @param drawY y position of the images
		 */
		public void paintShape(Graphics grfx, int drawX, int drawY) {
			ConstructableImage ci;
			Dimension d;

			if (this.images.size() == 0)
				return;

			int count = getImageCount();

			for (int i = 0; i < count; i++) {
				ci = getImage(i);

				d = new Dimension(ci.getWidth(), ci.getHeight());

				try {
					grfx.drawImage(
							ci.getImage(),
							drawX,
							drawY,
							d.width,
							d.height,
							owner.component);
					// The images are laid out left to right with no gap. If drawing throws, that
					// image is skipped and x does not advance.
					drawX += d.width;
				} catch (Exception ex) {
					;
				}
			}
		}

		public void setPreferredSize() {
			int maxHeight = 0, width = 0;
			ConstructableImage ci;

			int count = getImageCount();

			for (int i = 0; i < count; i++) {
				ci = getImage(i);

				if (ci.getHeight() > maxHeight)
					maxHeight = ci.getHeight();
				width += ci.getWidth();
			}

			// The panel is sized to the total image width and the tallest image height, with zero
			// for either when the panel has no images.
			setSize(width, maxHeight);
		}

		/** The main storage for the images. */
		protected Vector images;

		private final MindNode owner = MindNode.this;
	}

}
