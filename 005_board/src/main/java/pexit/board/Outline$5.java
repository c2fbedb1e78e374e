package pexit.board;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JColorChooser;
import javax.swing.JTree;

/**
 * Popup action that changes the line color of the selected node and sends the change as a board
 * operation.
 */
class Outline$5
    extends AbstractAction
{
    Outline$5(Outline outline, String s)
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
        Color color = defaultmutabletreenode.getItemLineColor();
        if (color == null)
        {
            // With no line color of its own, the node starts the chooser from the part's
            // foreground.
            color = new Color(((DefaultPart) outline).foreground);
        }
        Color color1 = JColorChooser.showDialog(jtree, "Choose a Color", color);
        if (color1 == null)
        {
            return;
        }
        defaultmutabletreenode.setItemLineColor(color1);
        String s = (String) ((DefaultTool) this.outline).board.getZone()[3];
        NodeRecord noderecord = new NodeRecord(defaultmutabletreenode
                                               .getAddress() + "\t" +
                                               DefaultBoard.getRGB(color));
        NodeRecord noderecord1 = new NodeRecord(defaultmutabletreenode
                                                .getAddress() + "\t" +
                                                DefaultBoard.getRGB(color1));
        // Code 16 marks a line color change, with records of the same address-tab-RGB form as the
        // fill action.
        NodeOperation nodeoperation = new NodeOperation(s, 2,
            ((DefaultTool) this.outline).getID(), 16, noderecord,
            noderecord1, null, null);
        ((DefaultTool) this.outline).board.sendOperation(nodeoperation, true);
    }

    private final Outline outline;
}
