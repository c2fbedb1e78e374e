package pexit.board;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JColorChooser;
import javax.swing.JTree;

/**
 * Popup action that changes the fill color of the selected node and sends the change as a board
 * operation.
 */
class Outline$4
    extends AbstractAction
{
    Outline$4(Outline outline, String s)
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
        // Assumes a selection exists and that it is an Outline$Node; otherwise this throws.
        Outline$Node defaultmutabletreenode = (Outline$Node)jtree.getSelectionPath().getLastPathComponent();
        Color color = defaultmutabletreenode.getItemFillColor();
        if (color == null)
        {
            // With no color of its own, the node starts the chooser from the part's background.
            color = new Color(((DefaultPart) outline).background);
        }
        Color color1 = JColorChooser.showDialog(jtree, "Choose a Color", color);
        // A cancelled chooser returns null, so nothing changes and nothing is sent.
        if (color1 == null)
        {
            return;
        }
        defaultmutabletreenode.setItemFillColor(color1);
        String s = (String) ((DefaultTool) this.outline).board.getZone()[3];
        // The old and new records both hold the node address, a tab and the RGB text, so the
        // operation carries the value before and after the change.
        NodeRecord noderecord = new NodeRecord(defaultmutabletreenode
                                               .getAddress() + "\t" +
                                               DefaultBoard.getRGB(color));
        NodeRecord noderecord1 = new NodeRecord(defaultmutabletreenode
                                                .getAddress() + "\t" +
                                                DefaultBoard.getRGB(color1));
        // Code 17 marks a fill color change; the line color action sends 16 and the font action
        // 18.
        NodeOperation nodeoperation = new NodeOperation(s, 2,
            ((DefaultTool) this.outline).getID(), 17, noderecord,
            noderecord1, null, null);
        ((DefaultTool) this.outline).board.sendOperation(nodeoperation, true);
    }

    private final Outline outline;
}
