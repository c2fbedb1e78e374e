/*
 * Wraps one TreePath for drag and drop, offers it under a single flavor, and returns that same
 * path object when asked.
 */
package pexit.board;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

import javax.swing.tree.TreePath;

/**
 * A tree path dragged inside the same program, as a JVM-local object reference.
 */
public class CTransferableTreePath implements Transferable {
  public static final DataFlavor TREEPATH_FLAVOR =
    new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=javax.swing.tree.TreePath", "TreePath");

  protected TreePath path;

  public CTransferableTreePath(TreePath path) {
    this.path = path;
  }

  public DataFlavor[] getTransferDataFlavors() {
    return new DataFlavor[] { TREEPATH_FLAVOR };
  }

  /**
   * Only a flavor equal to TREEPATH_FLAVOR is accepted.
   */
  public boolean isDataFlavorSupported(DataFlavor flavor) {
    return TREEPATH_FLAVOR.equals(flavor);
  }

  /**
   * Any other flavor throws UnsupportedFlavorException; the stored path itself is returned, not a
   * copy.
   */
  public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
    if (!isDataFlavorSupported(flavor))
      throw new UnsupportedFlavorException(flavor);
    return path;
  }
}
