package pexit.board;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellEditor;

/**
 * Tree editor that hands the node text to an XDefaultCellEditor.
 */
public class XDefaultTreeCellEditor extends DefaultTreeCellEditor {
  public XDefaultTreeCellEditor(JTree tree, DefaultTreeCellRenderer renderer, TreeCellEditor editor) {
    super(tree, renderer, editor);
  }

  /**
   * realEditor is the editor given to the constructor, or the default one Swing makes when null is
   * given.
   */
  public TreeCellEditor getEditor() {
    return realEditor;
  }
}
