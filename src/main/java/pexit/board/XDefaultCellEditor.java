/*
 * A table cell editor that edits through a multi-line JTextArea instead of a text field.
 */
package pexit.board;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Cell editor over a multi-line text area; getComponent() returns the JTextArea.
 */
public class XDefaultCellEditor extends DefaultCellEditor {
  public XDefaultCellEditor(final JTextArea area) {
    // The superclass needs a JTextField; it is replaced at once by the area and a delegate that
    // reads and writes it.
    super(new JTextField());
    editorComponent = area;
    // Editing starts on a double click.
    clickCountToStart = 2;
    delegate = new EditorDelegate() {
      public void setValue(Object value) {
        area.setText(value != null ? value.toString() : "");
      }

      public Object getCellEditorValue() {
        return area.getText();
      }
    };
  }
}
