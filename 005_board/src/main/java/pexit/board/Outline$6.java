package pexit.board;

import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import pexit.util.AskFont;

/**
 * Popup action that sets the selected node's font, refreshes the row and sends the change as a
 * board operation.
 */
class Outline$6
    extends AbstractAction
{
    Outline$6(Outline outline, String s)
    {
        super(s);
        this.outline=outline;
    }

    public void actionPerformed(ActionEvent actionevent)
    {
        this.outline.mPopup.setVisible(false);
    ((DefaultBoard) ((DefaultTool) outline).board).popup=true;
        JTree jtree = this.outline.getTree();
        if (jtree == null)
        {
            return;
        }
        Outline$Node defaultmutabletreenode = (Outline$Node)jtree.getSelectionPath().getLastPathComponent();
        ConstructableFont constructablefont = defaultmutabletreenode.getItemFont();
        if (constructablefont == null)
        {
            // The old value sent in the operation falls back to the outline's tree font when the
            // node has none.
            constructablefont = this.outline.treefont;
        }
        // The dialog starts from the tree's own font, not from the node's font; the 4 and 80 are
        // passed as given.
        Font font = AskFont.askFont(null, "Choose font", jtree.getFont(), 4, 80);
        if (font == null)
        {
            return;
        }
        ConstructableFont constructablefont1 = new ConstructableFont(font);
        // A row height of -1 makes each row size itself from its renderer, so rows can grow or
        // shrink with the new font.
        jtree.setRowHeight(  -1);
        defaultmutabletreenode.setItemFont(constructablefont1);
        ((JLabel)jtree.getCellRenderer()).setFont(constructablefont1);
        TreePath treepath = new TreePath(defaultmutabletreenode.getPath());
        jtree.scrollPathToVisible(treepath);
        jtree.setSelectionPath(treepath);
        jtree.setRowHeight(  -1);
        this.outline.resetRender(null);
        // Starting and then stopping an edit at once pushes the row through the editor so it is
        // laid out again with the new font.
        jtree.startEditingAtPath(treepath);
        jtree.stopEditing();
        String s = (String) ((DefaultTool) this.outline).board.getZone()[3];
        NodeRecord noderecord = new NodeRecord(defaultmutabletreenode.getAddress()
                                               + "\t" +
                                               constructablefont.toString());
        NodeRecord noderecord1 = new NodeRecord(defaultmutabletreenode.
                                                getAddress() + "\t" +
                                                constructablefont1.toString());
        // Code 18 marks a font change; each record holds the node address, a tab and the font's
        // toString text.
        NodeOperation nodeoperation = new NodeOperation(s, 2,
            ((DefaultTool) this.outline).getID(), 18, noderecord,
            noderecord1, null, null);
        ((DefaultTool) this.outline).board.sendOperation(nodeoperation, true);
    }

    private final Outline outline;
}
