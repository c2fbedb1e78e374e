package pexit;

/**
 * Node for a file entry.
 */
class ZoneChooser$FileNode extends ZoneChooser$Node {
    private final ZoneChooser chooser;

    public ZoneChooser$FileNode(ZoneChooser
            chooser, Object[] record) {
        super(chooser, record);
        this.chooser = chooser;
    }

    void addItem(Object param) {
        recent();
        insertItem((ZoneChooser$Node) getParent(), param);
    }

    /**
     * Operations 0, 1, 3, 6 and 11 are refused for files; all others are allowed.
     */
    boolean allows(int operation) {
        if (operation == 0 || operation == 1 ||
            operation == 11 || operation == 6 ||
            operation == 3)
            return false;
        return true;
    }

    /**
     * Activating a file opens it for editing when editing (operation 2) is allowed.
     */
    void action() {
        if (allows(2))
            edit();
    }

    int getType() {
        return getKind();
    }

    int getKind() {
        return 1;
    }

    /**
     * Return the node tool-tip.
     */
    public String getToolTipText() {
        // Tooltip is column 4 of the record, cast as a String.
        return (String) rec[4];
    }
}
