/*
 * Shows and edits one record of a zone as a form of right-aligned labels beside value cells, with
 * optional Set File, OK and Cancel buttons. setZone reads the Layout held in zone[10], builds one
 * cell per field, and picks formatters, visibility and editability from the database's type bytes.
 * It must run before setRecord, which fills those cells from record slots shifted by three.
 * doLayout spreads the visible label and cell pairs over as many grid columns as fit. OK calls
 * save, which writes the cells back into rec and then hands it to the owning EditList or to
 * Main.db. The row-indexed editing methods treat the panel as a single row and ignore the row
 * argument.
 */
package pexit;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import pexit.util.Cell;

public class EditPanel extends JPanel implements ShowBox, Paintable,
        EditRows {
    /**
     * Zone row being edited: element 1 is copied into slot 0 of records built by getRecord, and
     * element 10 must hold the Layout that setZone casts.
     */
    Object[] zone;
    /**
     * One FormatInfo per cell; its otherOptions string carries 'i' for a hidden column and 'E' for
     * a read-only one.
     */
    FormatInfo[] columns;
    /**
     * Indexed by list column, so cell i shows table column i + 3.
     */
    Cell[] cells;
    JLabel[] labels;
    /**
     * setZone sets the width to the widest visible label times 2.2 and the height to the sum of
     * the visible label heights; doLayout compares the panel's size with it to choose a column
     * count.
     */
    Dimension cellSize = new Dimension(20, 1);
    /**
     * Number of grid columns currently built; it stays 0 until the first doLayout, which sizeFor
     * relies on to avoid dividing by zero.
     */
    int cols;
    int table;
    /**
     * The record save writes into in place; slots 0 to 2 are left as they are.
     */
    Object[] rec;
    /**
     * Set when setRecord got null and made a fresh record, so save adds a record instead of
     * updating one.
     */
    boolean newRec;

    boolean showButtons = true;
    JPanel grid = new JPanel(new GridLayout(1, 1, 4, 0));
    JButton setFileButton = new JButton("Set File");
    JButton okButton = new JButton("OK");
    JButton cancelButton = new JButton("Cancel");
    boolean removable = true;

    /**
     * Index of this record in editList; save uses it only when editList is set.
     */
    int row;
    EditList editList = null;

    public EditPanel() {
        super(new BorderLayout());
        // The scroll pane and its viewport are made non-opaque so the panel's own background shows
        // through the grid.
        JScrollPane jsp = new JScrollPane(grid);
        jsp.setOpaque(false);
        jsp.getViewport().setOpaque(false);
        grid.setOpaque(false);
        add(jsp);

        setFileButton.addActionListener(getFileActionListener());

        // OK saves before dismissing so that the edits reach the record before the panel goes
        // away.
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                save();
                dismiss();
            }
        });

        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dismiss();
            }
        });
    }

    public EditPanel(int table, Object[] zone, Object[] rec,
            boolean showButtons, boolean removable, int row, EditList el) {
        // row and editList are set only after the other constructor has already called setZone and
        // setRecord.
        this(table, zone, rec, showButtons, removable);
        this.row = row;
        editList = el;
    }

    public EditPanel(int table, Object[] zone, Object[] rec,
            boolean showButtons, boolean removable) {
        // this() runs first so the grid and buttons exist before setZone. rec is stored before
        // setRecord so that a non-null record is kept; a null one is replaced by a new record.
        this();

        this.table = table;
        this.showButtons = showButtons;
        this.removable = removable;
        this.rec = rec;

        setZone(zone);
        setRecord(rec);
    }

    protected ActionListener getFileActionListener() {
        return new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                UserInterface.insertFile(EditPanel.this);
            }
        };
    }

    /**
     * With null, clears every cell and asks Main.db for an empty record for this zone, marking it
     * new. Otherwise rec is adopted only if none is held, and cell i takes rec[i + 3]; for example
     * cell 0 shows rec[3]. cells must already exist, so setZone comes first.
     */
    public synchronized void setRecord(Object[] rec) {
        if (rec == null) {
            clear();
            this.rec = Main.db.newRecord(zone);
            newRec = true;
            return;
        }
        if (this.rec == null) {
            this.rec = rec;
        }
        for (int i = 0; i < cells.length; i++) {
            setValue(i, rec[toTableCol(i)]);
        }
    }

    public void setValue(int i, Object val) {
        // Image and Imageable values swap the cell for a TextPlus image cell, and validate lays
        // out again because a component was replaced.
        if (val instanceof Image) {
            textPlus(i).setValue(val);
            validate();
        } else if (val instanceof Imageable) {
            textPlus(i).setValue(((Imageable) val).getImage());
            validate();
        } else {
            cells[i].setValue(val);
        }
    }

    public Object getValue(int i) {
        return cells[i].getValue();
    }

    public Object getCellText(int i) {
        return cells[i].getText();
    }

    public Object[] getRecord() {
        return getRecord(false);
    }

    public Object[] getEditedRecord() {
        return getRecord(false);
    }

    /**
     * Builds a new array of columns + 3 slots. Slot 0 takes zone[1] when a zone is set, slots 1
     * and 2 stay null, and cell i fills slot i + 3. With text true the cells' displayed text is
     * read instead of their values, and Image values are wrapped in ConstructableImage.
     */
    public synchronized Object[] getRecord(boolean text) {
        Object[] rec = new Object[getColumns() + 3];
        if (zone != null) {
            rec[0] = zone[1];
        }
        for (int i = 0; i < getColumns(); i++) {
            Object o = text ? getCellText(i) : getValue(i);
            if (o instanceof Image) {
                ConstructableImage ci = new ConstructableImage();
                ci.setImage((Image) o);
                o = ci;
            }
            rec[toTableCol(i)] = o;
        }
        return rec;
    }

    private void insertFile() {
    }


    public synchronized void setZone(Object[] ct) {
        zone = ct;
        Layout layout = (Layout) ct[10];
        // setColumns keeps the existing cells when the field count is unchanged, so a zone with
        // the same number of fields reuses them.
        setColumns(layout.values.length);

        for (int i = 0; i < layout.values.length; i++) {
            Field f = layout.values[i];
            if (f != null && f.values != null) {
                setChoice(i, f.values);
            } else if (cells[i] instanceof TextEdit) {
                ((TextEdit) cells[i]).setChoice(false);
            }
        }

        // Reset before measuring; the height is rebuilt from the visible label heights only.
        cellSize.width = 20;
        cellSize.height = 0;
        // Creates the label for each field; a null field gets an empty label.
        for (int i = 0; i < layout.values.length; i++) {
            Field f = layout.values[i];
            String s = f == null ? "" : f.getFieldName();
            labels[i] = new JLabel(s, JLabel.RIGHT);
            if (f != null && f.values != null) {
                setChoice(i, f.values);
            } else if (cells[i] instanceof TextEdit) {
                ((TextEdit) cells[i]).setChoice(false);
            }
        }
        // types is indexed by table column, so the loop below starts at 3; for example types[5]
        // configures cell 2.
        byte[] types = Main.db.getTypes(layout);
        int count = types.length;

        // File-oriented layouts format table column 7, which is cell 4, with a FormatterUser.
        if (Main.db.isFileOriented(layout)) {
            FormatterUser fu = new FormatterUser(7);
            columns[toListCol(7)].formatter = fu;
            textEdit(toListCol(7)).setFormatter(fu);
        }

        for (int i = 3; i < count; i++) {
            int col = toListCol(i);
            FormatterLong f = null;
            // the low three bits of the type byte select the formatter
            switch (types[i] & 7) {
            case 2:
                f = new FormatterLong(i, "number,integer");
                break;
            case 3:
                f = new FormatterLong(i, "number");
                break;
            case 5:
                f = new FormatterTime(i, "date,MMM d, yyyy h:mm a");
                break;
            case 6:
                f = new FormatterTime(i, "time,HH:mm:ss");
                break;
            default:
                f = null;
            }
            if (f != null) {
                columns[col].formatter = f;
                textEdit(col).setFormatter(f);
            }

            // Hidden columns add nothing to cellSize. Each visible label widens cellSize to its
            // own width if it is larger and adds its height.
            if (!Field.isVisible(types[i])) {
                setVisible(col, false);
            } else {
                setVisible(col, true);
                Dimension d = labels[col].getPreferredSize();
                if (d.width > cellSize.width) {
                    cellSize.width = d.width;
                }
                cellSize.height += d.height;
            }
            // Hides the cell component itself, besides the 'i' flag that doLayout checks.
            textEdit(col).setVisible(Field.isVisible(types[i]));

            // Runs after setVisible, which overwrites otherOptions and so would drop an 'E' set
            // earlier.
            setEditable(col, Field.isEditable(types[i]));
        }

        // The Set File button is relabeled by layout kind and disabled when the layout is neither
        // file nor personal oriented.
        if (Main.db.isFileOriented(layout)) {
            setFileButton.setText("Set File");
            setFileButton.setEnabled(true);
        } else if (Main.db.isPersonalOriented(layout)) {
            setFileButton.setText("Set Picture");
            setFileButton.setEnabled(true);
        } else {
            setFileButton.setEnabled(false);
        }

        // Integer scaling by 2.2: a widest label of 60 pixels gives a cell width of 132.
        cellSize.width = cellSize.width * 220 / 100;
    }

    public Dimension getMinimumSize() {
        return sizeFor(26);
    }

    public Dimension getPreferredSize() {
        return sizeFor(30);
    }

    /**
     * Width is cellSize.width * 2 * cols, widened to fit the button row plus one cell and 24
     * pixels of gaps when buttons show. Height is rowHeight times (cells / cols + 1) plus 12. For
     * example 10 cells in 2 columns at rowHeight 30 give 30 * 6 + 12 = 192.
     */
    private Dimension sizeFor(int rowHeight) {
        if (cols == 0) {
            doLayout();
        }
        int w = cellSize.width * 2 * cols;

        if (showButtons) {
            int w2 = cellSize.width + setFileButton.getMinimumSize().width
                    + okButton.getMinimumSize().width
                    + cancelButton.getMinimumSize().width + 4 * 6;
            if (w2 > w) {
                w = w2;
            }
        }

        return new Dimension(w + 8, rowHeight * (cells.length / cols + 1) + 4
                + 4 + 4);
    }

    /**
     * An equal count returns early and keeps the cells, formatters and labels already set.
     * Otherwise every cell starts as a TextEdit whose db is this panel.
     */
    public void setColumns(int cols) {
        if (cols == getColumns()) {
            return;
        }
        cells = new Cell[cols];
        columns = new FormatInfo[cols];
        labels = new JLabel[cols];
        for (int i = 0; i < cols; i++) {
            columns[i] = new FormatInfo();
            TextEditBase t;
            cells[i] = t = new TextEdit(null, 0, i, 10, 1, null);
            t.db = this;
        }
    }

    public int getColumns() {
        return cells == null ? 0 : cells.length;
    }

    /**
     * Uses one column when the panel is at least cellSize.height tall, and otherwise as many as
     * width / cellSize.width, but at least 1. For example a height of 200 against 300, with a
     * width of 700 against 200, gives 3 columns. The grid is rebuilt only when the count changes.
     */
    public void doLayout() {
        Dimension size = getSize();
        int c = 1;
        if (size.height < cellSize.height) {
            c = size.width / cellSize.width;
            if (c == 0) {
                c = 1;
            }
        }

        if (c != cols) {
            cols = c;
            ((GridLayout) grid.getLayout()).setColumns(cols);

            GridBagLayout gb = new GridBagLayout();
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.weighty = 1.0;
            gbc.fill = GridBagConstraints.HORIZONTAL;

            int count = getColumns();

            JPanel panel = null;
            // Ceiling of count / cols. With 10 cells in 3 columns each column takes 4 and the last
            // gets 2. Hidden cells still count toward this split.
            int per = (count + cols - 1) / cols;
            int i = 0;

            grid.removeAll();
            // i carries over from one panel to the next, so each cell lands in exactly one column
            // panel.
            for (int col = 0; col < cols; col++) {
                panel = new JPanel(gb);
                panel.setOpaque(false);
                grid.add(panel);

                for (; i < count && i < per * (col + 1); i++) {
                    if (!isVisible(i)) {
                        continue;
                    }

                    setLabelStyle(gbc, true);
                    panel.add(labels[i], gbc);

                    setLabelStyle(gbc, false);
                    // Every column but the last gets an 8-pixel right gap after its cells;
                    // setLabelStyle(true) puts the inset back to 4 for the next label.
                    if (cols > 1 && col < cols - 1) {
                        gbc.insets.right = 8;
                    }
                    panel.add((Component) cells[i], gbc);
                }
            }
            // panel is the last column panel built, so the buttons go below its cells.
            setLabelStyle(gbc, true);
            if (showButtons) {
                initButtons(panel, gbc);
            }
        }

        super.doLayout();
    }

    protected void initButtons(JPanel panel, GridBagConstraints c) {
        // An empty label fills the label slot so the button row lines up under the cells.
        panel.add(new JLabel(), c);
        JPanel pl = new JPanel();
        pl.setOpaque(false);

        pl.add(setFileButton);
        pl.add(okButton);
        pl.add(cancelButton);

        setLabelStyle(c, false);
        panel.add(pl, c);
    }

    protected void setLabelStyle(GridBagConstraints gbc, boolean label) {
        // A label anchors east and takes RELATIVE width so its cell follows on the same row; a
        // cell takes REMAINDER and ends the row.
        if (label) {
            gbc.weightx = .5;
            gbc.anchor = GridBagConstraints.EAST;
            gbc.gridwidth = GridBagConstraints.RELATIVE;
            gbc.insets.right = 4;
        } else {
            gbc.weightx = 1;
            gbc.anchor = GridBagConstraints.WEST;
            gbc.gridwidth = GridBagConstraints.REMAINDER;
        }
    }

    public void setValues(int col, String[] vals) {
        setChoice(col, vals);
    }

    /**
     * Puts the cell into choice mode, replacing a non-TextEdit cell first; null vals keeps
     * whatever choices it already had.
     */
    protected void setChoice(int col, String[] vals) {
        TextEditBase te = textEdit(col);

        te.setChoice(true);
        if (vals != null) {
            te.setValues(vals);
        }
    }

    public void setVisible(int col, boolean visible) {
        // Replaces the whole options string, so hiding a column also clears its 'E' flag.
        columns[col].otherOptions = visible ? "" : "i";
    }

    public boolean isVisible(int col) {
        return columns[col].otherOptions.indexOf('i') < 0;
    }

    public void setEditable(int col, boolean edit) {
        if (edit) {
            // Enabling removes the first 'E'; disabling appends one.
            int i = columns[col].otherOptions.indexOf('E');
            if (i >= 0) {
                columns[col].otherOptions = columns[col].otherOptions
                        .substring(0, i)
                        + columns[col].otherOptions.substring(i + 1);
            }
        } else {
            columns[col].otherOptions += "E";
        }
        // A cell that is not a TextEdit, such as an image cell, is turned into a TextEdit only
        // when it is being made editable.
        if (cells[col] instanceof TextEdit) {
            ((TextEdit) cells[col]).setEditable(edit);
        } else if (edit && cells[col] != null) {
            textEdit(col).setEditable(edit);
        }
    }

    public boolean isEditable(int col) {
        // A hidden column never counts as editable, whatever its 'E' flag.
        return isVisible(col) && columns[col].otherOptions.indexOf('E') < 0;
    }

    /**
     * Returns the cell as a TextEdit, replacing any other kind of cell in both its parent and
     * cells; an image cell loses its picture this way.
     */
    private TextEdit textEdit(int col) {
        if (cells[col] instanceof TextEdit) {
            return (TextEdit) cells[col];
        }
        TextEdit te = new TextEdit(null, 0, col, 10, 1, null);
        replace((Component) cells[col], te);
        cells[col] = te;
        return te;
    }

    /**
     * Same as textEdit but for an image cell with image style 1.
     */
    private TextPlus textPlus(int col) {
        if (cells[col] instanceof TextPlus) {
            return (TextPlus) cells[col];
        }
        TextPlus te = new TextPlus();
        te.setImageStyle(1);
        replace((Component) cells[col], te);
        cells[col] = te;
        return te;
    }

    /**
     * Before the first layout the cell has no parent, so only the cells array changes. Otherwise
     * the new component takes the old one's index with normal cell constraints and an 8-pixel
     * right gap.
     */
    private void replace(Component source, Component dest) {
        Container p = source.getParent();
        if (p == null) {
            return;
        }
        int at = indexOf(p, source);
        GridBagConstraints c = new GridBagConstraints();
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets.right = 8;
        setLabelStyle(c, false);
        p.remove(at);
        p.add(dest, c, at);
    }

    private int indexOf(Container c, Component to) {
        int count = c.getComponentCount();
        for (int i = 0; i < count; i++) {
            if (to == c.getComponent(i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The panel itself is the component shown, and setParent adds it to the given container.
     */
    public Component getComponent() {
        return this;
    }
    public void setParent(Container parent) {
    	parent.add(this);
    }
    public void newWidths() {
    }
    public void setWidth(int col, int width) {
    }
    public void setSelectedRow(int row) {
    }
    /**
     * With an owning EditList, a new record is appended at index getRows() and that index becomes
     * row, then the list gets the record and a change notice. Without one, startUpdate runs on the
     * unchanged record before the cells are copied in; a new record is then added and also passed
     * to Main.ui, while an existing one is saved with saveUpdate. newRec is cleared so a second OK
     * updates rather than adds again.
     */
    public void save() {
        if (editList != null) {
            copyCellsToRecord();
            if (newRec) {
                row = editList.getRows();
                editList.addRow();
                newRec = false;
            }
            editList.setRecord(row, rec);
            editList.changedRow(row);
        } else {
            if (!newRec) {
                Main.db.startUpdate(table, rec);
            }
            copyCellsToRecord();

            if (newRec) {
                Main.db.addRecord(table, rec, false);
                Main.ui.add(table, rec, null, Main.ui.getActionListener(this));
                newRec = false;
            } else {
                Main.db.saveUpdate(table, rec);
            }
        }
    }

    /**
     * Writes each cell into rec at i + 3 in place and wraps Image values as getRecord does.
     */
    private void copyCellsToRecord() {
        for (int i = 0; i < cells.length; i++) {
            Object o = cells[i].getValue();
            if (o instanceof Image) {
                ConstructableImage ci = new ConstructableImage();
                ci.setImage((Image) o);
                rec[toTableCol(i)] = ci;
            } else {
                rec[toTableCol(i)] = o;
            }
        }
    }
    void dismiss() {
        // A panel that is not removable is only hidden; any other is removed through Main.ui.
        if (!removable) {
            setVisible(false);
            return;
        }
        Main.ui.remove(this);
    }

    public void close() {
    }

    public boolean okToClose() {
        // Asks once, at the first changed TextEdit: YES saves and allows closing, NO discards, and
        // any other answer keeps the panel open. Image cells are not checked.
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] instanceof TextEdit && ((TextEdit) cells[i]).isChanged()) {
                switch (Main.okChanges()) {
                case JOptionPane.YES_OPTION:
                    save();
                    return true;
                case JOptionPane.NO_OPTION:
                    return true;
                default:
                    return false;
                }
            }
        }
        return true;
    }

    public void clear() {
        for (int i = 0; i < cells.length; i++) {
            cells[i].setValue(null);
        }
    }

    /**
     * Table columns 0 to 2 have no cell; table column 7 is list column 4 and the reverse.
     */
    protected int toListCol(int tableCol) {
        return tableCol - 3;
    }

    protected int toTableCol(int listCol) {
        return listCol + 3;
    }

    public String getTitle() {
        return Main.db.recordName(rec, true, false) + " - Properties";
    }

    public static String getTitle(Object[] rec) {
        return Main.db.recordName(rec, true, false) + " - Properties";
    }

    public Action[] getActions() {
        return null;
    }

    /**
     * As a row source the panel holds exactly one row, and row indexes are ignored throughout.
     */
    public int getRows() {
        return 1;
    }
    public void setRows(int rows) {
    }
    public Object[] getRecord(int index) {
        return getRecord();
    }
    public void setRecord(int index, Object[] rec) {
        setRecord(rec);
    }
    public void changedRow(int index) {
    }
    public void addRow() {
    }
    public int getSelectedRow() {
        return 0;
    }
    public int getEditingColumn() {
        // Returns the first focused cell, or -1 when no cell has focus.
        for (int i = 0; i < cells.length; i++) {
            if (((JComponent) cells[i]).hasFocus()) {
                return i;
            }
        }
        return -1;
    }
    public Object getValue(int row, int col) {
        return getValue(col);
    }
    public void setValue(int row, int col, Object o) {
        setValue(col, o);
    }
    /**
	 * @return Returns the zone.
	 */
    public final Object[] getZone() {
        return zone;
    }
    /**
	 * @return the rec
	 */
    public Object[] getLibraryRecord() {
        return rec;
    }
    /**
	 * @param rec the rec to set
	 */
    public void setLibraryRecord(Object[] rec) {
        this.rec = rec;
    }
    /**
     * @param newRec The newRec to set.
     */
    public void setNewRec(boolean newRec) {
        this.newRec = newRec;
    }
}
