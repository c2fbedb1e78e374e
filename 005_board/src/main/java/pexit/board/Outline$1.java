package pexit.board;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Popup action that adds an empty sibling after the selected node and opens it for editing.
 */
class Outline$1
    extends AbstractAction
{
    Outline$1(Outline outline, String s)
    {
        super(s);
        this.outline=outline;
    }

    public void actionPerformed(ActionEvent actionevent)
    {

        // Hides the popup and raises the board's popup flag before any tree work, so both happen
        // even when the tree is missing.
        this.outline.mPopup.setVisible(false);
    ((DefaultBoard) ((DefaultTool) outline).board).popup=true;
        JTree jtree = this.outline.getTree();
        if (jtree == null)
        {
            return;
        }
        try
        {
            DefaultMutableTreeNode defaultmutabletreenode = new Outline$Node(this.outline, " ");
            defaultmutabletreenode.setUserObject("");
           // The new node goes under the parent of the selection, so it becomes a sibling; with no
           // selection this throws and the empty catch drops the action.
           DefaultMutableTreeNode defaultmutabletreenode1=(DefaultMutableTreeNode)(((DefaultMutableTreeNode)jtree.getSelectionPath().getLastPathComponent()).getParent());       

                this.outline.addObject(jtree, defaultmutabletreenode1, defaultmutabletreenode, true);

            this.outline.resetRender(null);
            jtree.startEditingAtPath(jtree.getSelectionPath());
        }
        catch (Exception exception)
        {
        }
    }

    private final Outline outline;
}
