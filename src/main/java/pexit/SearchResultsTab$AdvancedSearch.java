/*
 * A modal dialog that edits one cell of the search list as a condition: an operator chosen from a
 * combo box plus a value, either typed or picked from the column's predefined values. The
 * constructor locates the cell from the click position, picks the operator set, pre-fills both
 * controls from the cell's current text and builds the layout. OK writes the operator symbol
 * followed by the value back into the same cell. Every field must be set before the final show
 * call, because that call blocks until the dialog is hidden.
 */
package pexit;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTextField;

import pexit.util.Str;

class SearchResultsTab$AdvancedSearch extends JDialog {
    JComboBox operatorBox, valueBox;

    JTextField valueField;

    int operatorMode;

    EditList list;

    int row, col;
    private final SearchResultsTab tab;

    public SearchResultsTab$AdvancedSearch(SearchResultsTab tab, Object c, EditList list, int xpos, int y) {
        super(Main.ui.getBestFrame(c), true);
        this.tab = tab;
        this.list = list;
        Container content = getContentPane();
        // Row and column come from the tab's search list, not from the list parameter, so both
        // must refer to the same list for the OK write-back to land in the clicked cell.
        row = this.tab.searchList.getRowNo(y);
        col = this.tab.searchList.getColumnNo(xpos);
        setTitle("Search Condition for " + this.list.getHeading(col));
        setSize(340, 200);
        Main.ui.bestLocation(this, c);
        content.setLayout(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.weightx = 2;
        constraints.weighty = 4;
        constraints.fill = GridBagConstraints.BOTH;
        Label title = new Label("Please enter a value and a condition for matching.");
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.insets = new Insets(8, 8, 8, 8);
        content.add(title, constraints);

        Label cl = new Label("Condition");
        constraints.gridwidth = GridBagConstraints.RELATIVE;
        constraints.insets = new Insets(8, 8, 0, 8);
        constraints.weightx = 1;
        constraints.weighty = 1;
        content.add(cl, constraints);
        Label vl = new Label("Value");
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.insets = new Insets(8, 0, 0, 8);
        content.add(vl, constraints);
        operatorBox = new FixedChoice(80, 26);
        constraints.gridwidth = GridBagConstraints.RELATIVE;
        constraints.insets = new Insets(0, 8, 0, 8);
        content.add(operatorBox, constraints);
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.insets = new Insets(0, 0, 0, 8);
        Formatter formatter = this.list.getTextEdit(col).getFormatter();
        String[] values;
        values = this.list.getValues(col);
        // Mode 1 gives the four comparison operators and is used for long-formatted columns or
        // columns with fixed values; mode 0 adds "contains" and "does not contain". The mode
        // indexes both OPERATOR_NAMES and OPERATOR_SYMBOLS, so those two arrays must stay
        // parallel.
        operatorMode = formatter instanceof FormatterLong || values != null ? 1 : 0;
        // Fill the displayed condition box with the operators for this column.
        String[] names = SearchResultsTab.OPERATOR_NAMES[operatorMode];
        for (int n = 0; n < names.length; n++)
            operatorBox.addItem(names[n]);
        // See if there are predefined values.
        if (values != null) {
            valueBox = new JComboBox(values);
            String which = this.list.getCellText(row, col);
            // The raw cell text is selected as it is, and the operator box stays at its first
            // entry on this branch.
            valueBox.setSelectedItem(which);
            content.add(valueBox, constraints);
        } else {
            String which = this.list.getCellText(row, col);
            String val = stripOperators(which);
            valueField = new JTextField(val);
            if (which != null) {
                // The prefix is the text before the stripped value. For example, "!=abc" gives
                // "!=", which is index 5 in mode 0 ("does not equal"). A plain "abc" gives an
                // empty prefix, which matches index 0 ("contains") in mode 0.
                int i = getOperationIndex(which.substring(0, which.indexOf(val)));
                if (i >= 0)
                    operatorBox.setSelectedIndex(i);
            }
            content.add(valueField, constraints);
        }

        // This writes to the row and column fixed at construction, even if the list changed while
        // the dialog was open.
        JButton b0 = new JButton(new AnyAction("OK") {
            public void actionPerformed(ActionEvent ev) {
                SearchResultsTab$AdvancedSearch.this.list.setValue(row, col, SearchResultsTab$AdvancedSearch.this.getValue());
                SearchResultsTab$AdvancedSearch.this.setVisible(false);
            }
        });
        constraints.gridwidth = GridBagConstraints.RELATIVE;
        constraints.weighty = 1;
        constraints.insets = new Insets(8, 8, 8, 8);
        content.add(b0, constraints);
        JButton b1 = new JButton(new AnyAction("Cancel") {
            public void actionPerformed(ActionEvent ev) {
                SearchResultsTab$AdvancedSearch.this.setVisible(false);
            }
        });
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.insets = new Insets(8, 0, 8, 8);
        content.add(b1, constraints);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                setVisible(false);

            }
        });

        // One listener serves the operator box and whichever value control exists, since only one
        // of valueBox and valueField is created.
        OKCancel ok = new OKCancel(b0, b1);
        operatorBox.addKeyListener(ok);
        if (valueBox != null)
            valueBox.addKeyListener(ok);
        else
            valueField.addKeyListener(ok);

        show();
    }

    public String getValue() {
        // For example, mode 1 with index 1 selected and value "42" gives "<42".
        return (SearchResultsTab.OPERATOR_SYMBOLS[operatorMode][operatorBox.getSelectedIndex()] + (valueBox != null ? (String) valueBox
                .getSelectedItem() : valueField.getText()));
    }

    public String stripOperators(String s) {
        if (s == null)
            return (null);
        // This drops the leading operator characters, the same set applyZone gives the search
        // list's editors as prefix characters.
        return s.substring(Str.indexOfNot(s, "!=<>~", 0), s.length());
    }

    public int getOperationIndex(String s) {
        String[] ops = SearchResultsTab.OPERATOR_SYMBOLS[operatorMode];
        for (int i = 0; i < ops.length; i++)
            if (ops[i].equals(s))
                return (i);
        // It returns -1 for a prefix that is not a symbol of the current mode, such as "~", or ""
        // in mode 1. The caller then keeps the default selection.
        return (-1);
    }
}
