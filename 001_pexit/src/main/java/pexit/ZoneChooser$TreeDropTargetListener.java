package pexit;

import java.awt.Insets;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Iterator;
import java.util.List;

import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/*
** Drop-target code
*/
class ZoneChooser$TreeDropTargetListener implements DropTargetListener
{
	private final ZoneChooser this$0;

	private ZoneChooser$TreeDropTargetListener(ZoneChooser chooser)
	{
		this$0 = chooser;
	}

	public void dragEnter(DropTargetDragEvent event)
	{
		// Records the visible band of the scroll area as pixel bounds and the rows nearest them,
		// used for drop insets with a 10 pixel margin each side.
		ZoneChooser.setTop(this$0, Math.abs(this$0.getLocation().y));
		ZoneChooser.setBottom(this$0, ZoneChooser.getTop(this$0) + this$0.getParent().getHeight());
		ZoneChooser.setTopRow(this$0, this$0.tree.getClosestRowForLocation(0, ZoneChooser.getTop(this$0)));
		ZoneChooser.setBottomRow(this$0, this$0.tree.getClosestRowForLocation(0, ZoneChooser.getBottom(this$0)));
		ZoneChooser$DnDTree.setDropInsets((ZoneChooser$DnDTree)this$0.tree,
			new Insets(ZoneChooser.getTop(this$0) + 10, 0, ZoneChooser.getBottom(this$0) - 10,
			this$0.getWidth()));
	}

	public void dragExit(DropTargetEvent event)
	{
	}

	public void dragOver(DropTargetDragEvent event)
	{
	}

	public void dropActionChanged(DropTargetDragEvent event)
	{
	}

	/**
	 * Synchronized so two drops on the same listener are handled one at a time.
	 */
	public synchronized void drop(DropTargetDropEvent event)
	{
		// Get drop location info.
		Point loc = event.getLocation();
		TreePath path = this$0.tree.getPathForLocation(loc.x, loc.y);

		Object obj = path == null ? null : path.getLastPathComponent();
		// Tree paths always end in TreeNodes, so in practice this only catches drops outside any
		// row.
		if (obj == null || !(obj instanceof TreeNode)) {
			Main.status(2, "Can't drop on a leaf");
			event.rejectDrop();
			return;
		}
		TreeNode node = (TreeNode)obj;
		if (node.isLeaf()) {
			Main.status(2, "Can't drop on a leaf");
			event.rejectDrop();
			return;
		}
		// ok so at this point we know we're not dropping on a leaf
		// we must determine whether we're dropping a list of records or
		// file data if the former, then the value will be passed over unchanged

		try {
			Transferable transferable = event.getTransferable();

			// our own transferrables
			if (transferable.isDataFlavorSupported(DB.RECORD_FLAVOR)) {
				addElement(path, (Object [])transferable.getTransferData(DB.RECORD_FLAVOR));
				event.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
				event.dropComplete(true);
				return;
			}

			// either a string
			if (transferable.isDataFlavorSupported(DataFlavor.stringFlavor)) {
				addElement(path, (String)transferable.getTransferData(DataFlavor.stringFlavor));
				event.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
				event.dropComplete(true);
				return;
			}

			// or a plain text stream or reader
			if (transferable.isDataFlavorSupported(DataFlavor.plainTextFlavor)) {
				Object data = transferable.getTransferData(DataFlavor.plainTextFlavor);

				if (data instanceof java.io.InputStream) {
					InputStreamReader reader = new InputStreamReader((InputStream)data);
					BufferedReader buf = new BufferedReader(reader);
					String input;
					// Each text line is added as its own entry.
					while ((input = buf.readLine()) != null)
						addElement(path, input);
					event.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
					event.dropComplete(true);
					return;
				} else if (data instanceof java.io.Reader) {
					BufferedReader buf = new BufferedReader((Reader)data);
					String input;
					while ((input = buf.readLine()) != null)
						addElement(path, input);
					event.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
					event.dropComplete(true);
					return;
				}
				else throw new IOException();
			}

			// Or a file
			if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				List filelist = (List)transferable.getTransferData(DataFlavor.javaFileListFlavor);
				Iterator it = filelist.iterator();
				while (it.hasNext()) {
					File file = (File)it.next();
					addElement(path, file.getAbsolutePath());
				}
				event.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
				event.dropComplete(true);
				return;
			}
		} catch (IOException io) {
		} catch (UnsupportedFlavorException ufe) {
		}
		Main.status(2, "Can't drop");
		event.rejectDrop();
	}

	/* Associate a copy of the object with a zone context path */
	private void addElement(TreePath path, Object [] obj) throws IOException
	{
		ZoneChooser$Node node = (ZoneChooser$Node)path.getLastPathComponent();

		if(!(node instanceof ZoneChooser$ZoneNode))
			throw new IOException();

		Object [] zone = node.rec;
		// The node kind indexes the type-to-table array, so every zone node kind must lie within
		// that array.
		int type = ZoneChooser.typeToTable()[node.getKind()];

		// A null result means success; any other value is the message shown to the user.
		String err = Main.db.copyTo(obj, type, zone);
		if(err==null)
			Main.status(3, "Added");
		else
			Main.status(2, err);
	}

	/* Associate a typed item with a zone context path,
		if an appropriate type can be found for the path */
	private void addElement(TreePath path, String obj) throws IOException
	{
		ZoneChooser$Node node = (ZoneChooser$Node)path.getLastPathComponent();

		if(!(node instanceof ZoneChooser$ZoneNode))
			throw new IOException();

		Object [] zone = node.rec;
		int type = ZoneChooser.typeToTable()[node.getKind()];

		String err = Main.db.copyTo(obj, type, zone);
		if(err==null)
			Main.status(3, "Added");
		else
			Main.status(2, err);
	}

	ZoneChooser$TreeDropTargetListener(ZoneChooser chooser, ZoneChooser$1 marker)
	{
		this(chooser);
	}
}
