package pexit;

import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

/*
** Drag-source code
*/

class ZoneChooser$TreeDragGestureListener implements DragGestureListener
{
	private ZoneChooser$TreeDragGestureListener()
	{
	}

	public void dragGestureRecognized(DragGestureEvent event)
	{
		JTree tree = (JTree)event.getComponent();
		TreePath path = tree.getSelectionPath();
		if (path == null) return;

		ZoneChooser$Node selection = (ZoneChooser$Node)path.getLastPathComponent();
		// Zone nodes and peer files cannot be dragged; the user sees a status message and no drag
		// starts.
		if(selection instanceof ZoneChooser$ZoneNode || selection instanceof ZoneChooser$PeerFileNode) {
			Main.status(2, "Cannot drag");
			return;
		}
		// The node itself is the Transferable, so its getTransferData decides what the drop target
		// receives.
		event.startDrag(DragSource.DefaultCopyDrop, selection,
									new ZoneChooser$MyDragSourceListener(null));
	}

	ZoneChooser$TreeDragGestureListener(ZoneChooser$1 marker)
	{
		this();
	}
}
