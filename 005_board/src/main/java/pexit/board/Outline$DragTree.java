package pexit.board;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * JTree that lets nodes be dragged and dropped elsewhere in the same tree, with a half-transparent
 * ghost of the dragged row.
 */
class Outline$DragTree
    extends JTree
    implements DragGestureListener, DragSourceListener
{
	protected transient TreePath _pathSource;
	protected transient Point _ptOffset;
	protected transient BufferedImage _imgGhost;
	protected transient TreeNode root;
	protected transient boolean dragging;
    /**
     * This constructor sets no UI, drag recognizer or drop target, so trees built with it cannot
     * drag.
     */
    public Outline$DragTree(Outline outline, TreeNode root)
    {super(root);
    this.outline=outline;
    this._ptOffset = new Point();}
    public Outline$DragTree(Outline outline, String strRoot)
    {
    	this.outline=outline;
        this._ptOffset = new Point();

        // Provide drag-initiating recognizer
       this.setUI(new  Outline$XBasicTreeUI(outline));
        DragSource dragSource = DragSource.getDefaultDragSource();

        dragSource.createDefaultDragGestureRecognizer(this,
            DnDConstants.ACTION_COPY_OR_MOVE, (DragGestureListener)this);

        // Provide Drop Target to signal Drop operations
        DropTarget dropTarget =
            new DropTarget(this, new Outline$DragTree$CDropTargetListener(this));
        dropTarget.setDefaultActions(DnDConstants.ACTION_COPY_OR_MOVE);

        // Provide a default model
        DefaultTreeModel model = createModel(strRoot);
        this.setModel(model);

        // Select first node in tree
        this.setSelectionRow(0);
    }
    /**
     * Shares the given tree's model instead of building a new one, so changes show in both trees.
     */
    public Outline$DragTree(Outline outline, JTree jtree)
    {
    	this.outline=outline;
        this._ptOffset = new Point();

        // Provide drag-initiating recognizer
       this.setUI(new  Outline$XBasicTreeUI(outline));
        DragSource dragSource = DragSource.getDefaultDragSource();

        dragSource.createDefaultDragGestureRecognizer(this,
            DnDConstants.ACTION_COPY_OR_MOVE, (DragGestureListener)this);

        // Provide Drop Target to signal Drop operations
        DropTarget dropTarget =
            new DropTarget(this, new Outline$DragTree$CDropTargetListener(this));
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
        if (dragSourceDropEvent.getDropSuccess() == false)
        {
            return;
        }

        int action = dragSourceDropEvent.getDropAction();

        // After a successful move the source node is removed from this model; a copy leaves it in
        // place.
        if (action == DnDConstants.ACTION_MOVE)
        {
            // modify the JTree if a move was made (as opposed to copied)
            DefaultMutableTreeNode node =
                (DefaultMutableTreeNode) this._pathSource.getLastPathComponent();
            DefaultTreeModel model = (DefaultTreeModel) this.getModel();
            model.removeNodeFromParent(node);
           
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
       // The visible root row cannot be dragged.
       if(isRootRow(path)) return;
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
        // The renderer is cast to JLabel to read its icon and text gap; a renderer of another type
        // would throw here.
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
        // Example: with a 16 pixel icon and a 4 pixel gap the gradient starts at x = 20.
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
        // The node enters update mode only after the drag starts; the drop handler ends it when it
        // refuses a drop into the node's own subtree.
        dragGestureEvent.startDrag(null, this._imgGhost,
                                   new Point(5, 5),
                                   transferable,
                                   (DragSourceListener)this);
                                   ((Outline$Node)(path.getLastPathComponent())).startUpdate();

    }
   private DefaultTreeModel createModel(String str)
    {
        // Create first visible tree row/node
    	if ((str == null) || (str.length() <= 0))
        str =  "My Outline";
        
        Outline$Node root = new Outline$Node(outline,str);

        // Create Tree Model object using default node
        DefaultTreeModel model = new DefaultTreeModel(root);
        
       this.setRoot(root);
        return model;
    }

    private boolean isRootRow(TreePath path)
    {
        // Is the path the visible root row?
        if (this.isRootVisible())
        {
            // Only row 0 counts, and only while the root is visible.
            if (this.getRowForPath(path) == 0)
            {
                return true;
            }
        }

        return false;
    }
    
	static Outline getOutline(Outline$DragTree tree) {
		return tree.outline;
	}
	
private final Outline outline;
}
