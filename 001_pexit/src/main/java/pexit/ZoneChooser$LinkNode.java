package pexit;

import java.awt.Color;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

/**
 * A node which is a link to another node.
 */
class ZoneChooser$LinkNode extends ZoneChooser$Node {
    private final ZoneChooser chooser;

    public ZoneChooser$LinkNode(ZoneChooser
            chooser, Object[] record) {
        super(chooser, record);
        this.chooser = chooser;
        setUserObject(ZoneChooser
                .getNodeName(chooser, (ZoneChooser$Node) record[0]));
    }

    void draw() {
        target().draw();
    }

    void open() {
        target().open();
    }

    void edit() {
        target().edit();
    }

    void refresh() {
        target().refresh();
    }

    /**
     * Forwards to refresh, not updateLevel, on the target.
     */
    void updateLevel() {
        target().refresh();
    }

    void search() {
        target().search();
    }

    void newZone(Object param, boolean flag) {
        throw new Error();
    }

    void addItem(Object param) {
        throw new Error();
    }

    /**
     * Operation 9 is always allowed; 4, 6, 7, 8 and 11 never; the rest follow the target.
     */
    boolean allows(int operation) {
        if (operation == 9)
            return true;
        if (operation == 4 || operation == 6 || operation == 7 ||
            operation == 8 || operation == 11)
            return false;
        return target().allows(operation);
    }

    void action() {
        chooser.setZoneName(ZoneChooser.getNodeName(chooser, target()));
    }

    int getType() {
        return target().getType();
    }

    int getKind() {
        return target().getKind();
    }

    /**
     * Calls that do not apply to a link throw an Error instead of acting.
     */
    boolean didFind() {throw new Error(); }

    void reload() {throw new Error(); }

    Object[][] getChildren() {
        return null;
    }

    /**
     * Deleting removes only the link, not its target.
     */
    void delete() {
        ZoneChooser.deleteLink(chooser, this);
    }

    void setRecordValue(Object newRecord) {
        target().setRecordValue(newRecord);
    }

    public Color getColor() {
        Color c = target().getColor();
        return c;
    }

    /**
     * Delegates the transfer data to the linked node.
     */
    public Object getTransferData(DataFlavor f) throws
            UnsupportedFlavorException, IOException {
            return target().getTransferData(f);
    }

    ZoneChooser$Node target() {
        return (ZoneChooser$Node) rec[0];
    }

    /**
     * Return the node tool-tip.
     */
    public String getToolTipText() {
        return target().getToolTipText();
    }
}
