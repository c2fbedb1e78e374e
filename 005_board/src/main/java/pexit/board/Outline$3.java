package pexit.board;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JTree;

/**
 * Popup action that removes the selected node; it does nothing when the tree is missing.
 */
class Outline$3
    extends AbstractAction
{
    Outline$3(Outline outline, String s)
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
        this.outline.removeCurrentNode(jtree);
    }

    private final Outline outline;
}
