package pexit.board;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Drop handler for the drag tree: it moves a node inside the same tree and draws the cue line,
 * ghost image and direction arrows.
 */
class Outline$DragTree$CDropTargetListener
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

    public Outline$DragTree$CDropTargetListener(Outline$DragTree dragtree)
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
        // Shadow color at alpha 64 of 255, so the cue line shows faintly over the rows.
        this._colorCueLine = new Color(
                                       SystemColor.controlShadow.getRed(),
                                       SystemColor.controlShadow.getGreen(),
                                       SystemColor.controlShadow.getBlue(),
                                       64);
    }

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

            // Only a JVM-local object reference is handled, so the dragged TreePath comes from
            // this same JVM.
            if (df.isMimeTypeEqual("application/x-java-jvm-local-objectref"))
            {
                try
                {
                    // A drop with no drag started from this tree is refused.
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

                    // On a leaf the node goes in at the leaf's own index under the leaf's parent;
                    // on a branch it becomes child 0 of that branch.
                    if (nodeTarget.isLeaf())
                    {
                        idxChild = parent.getIndex(nodeTarget);
                    }
                    else
                    {
                        parent = nodeTarget;
                    }

                    Outline$Node nodeSource =
                        (Outline$Node) this.dragTree._pathSource.getLastPathComponent();

                    // Dropping a node onto itself or into its own subtree would make a cycle, so
                    // the drop is refused and the update begun at drag start is ended.
                    if (! nodeSource.isLeaf()&&nodeSource.equals(parent)||parent.isNodeAncestor(nodeSource))
                    {
                    	nodeSource.endUpdate();
                    	((DropTarget) dropTargetDropEvent.getSource()).getComponent().repaint(); 
                    	dropTargetDropEvent.rejectDrop();
                    	return;
                    }
                    this.dragTree.dragging = false;
                    
                    // The old parent is kept before removal so updateNode receives both the new
                    // and the former parent.
                    Outline$Node itmpx=(Outline$Node)nodeSource.getParent();
                    model.removeNodeFromParent(nodeSource);
                    model.insertNodeInto(nodeSource, parent, idxChild);
                    Outline$DragTree.getOutline(this.dragTree).updateNode(nodeSource,(Outline$Node)itmpx);

                    dropTargetDropEvent.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
                    dropTargetDropEvent.dropComplete(true);

                    return;
                }
                catch (UnsupportedFlavorException e)
                {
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
  public void dragOver(DropTargetDragEvent dropTargetDragEvent)
    {
        Point ptDragOrigin = dropTargetDragEvent.getLocation();

        // An unchanged point means nothing to redraw, which avoids flicker on repeated events.
        if (ptDragOrigin.equals(this._ptLast))
        {
            return;
        }

        // Moving left or right?
        int nNewSpeed = ptDragOrigin.x - this._ptLast.x;

        // Opposite signs mean the direction reversed, so the horizontal total starts again from
        // zero.
        if ((this._nLeftRight*nNewSpeed) < 0)
        {
            // User reversed direction, reset
            this._nLeftRight = 0;
        }

        this._nLeftRight += nNewSpeed;
        this._ptLast = ptDragOrigin;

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

        // The cue line is 2 pixels high, spans the whole tree width and sits at the bottom edge of
        // the target row.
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
     * A drag is accepted only for copy or move carrying the tree path flavor.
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
     * The listener keeps no serialized state; its fields are rebuilt by the constructor.
     */
    private void writeObject(ObjectOutputStream out)
    {
        // Nothing to do
    }

    private void readObject(ObjectInputStream in)
    {
        // Nothing to do
    }
	private final Outline$DragTree dragTree;
}
