package pexit.board;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Popup action that adds an empty node through the two-argument addObject and opens the selection
 * for editing.
 */
class Outline$2
    extends AbstractAction
{
    Outline$2(Outline outline, String s)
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
        DefaultMutableTreeNode defaultmutabletreenode = new Outline$Node(this.outline, "");
        defaultmutabletreenode.setUserObject("");
        // Unlike the sibling action there is no catch here, so an exception from addObject or from
        // editing reaches the caller.
        this.outline.addObject(jtree, defaultmutabletreenode);
        this.outline.resetRender(null);
        jtree.startEditingAtPath(jtree.getSelectionPath());
    }

    private final Outline outline;
}
