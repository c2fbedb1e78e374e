/*
 * Mouse handler for the zone tree: shows popups on press and release, runs link nodes while
 * keeping the clicked spot under the pointer, selects the node on a plain right click, and sends
 * double clicks to chooser.action.
 */
package pexit;

import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JScrollBar;
import javax.swing.tree.TreePath;

class ZoneChooser$9 extends MouseAdapter {
    private int pressY;
    private final ZoneChooser chooser;

    ZoneChooser$9(ZoneChooser
            chooser) {
        this.chooser = chooser;
    }

    public void mousePressed(MouseEvent e) {
        chooser.popup(e);
        ZoneChooser$Node clickedNode = ZoneChooser.nodeAt(chooser, e.getX(), e
                .getY());
        if (clickedNode instanceof ZoneChooser$LinkNode) {
            JScrollBar bar = ZoneChooser.scrollPane(chooser).getVerticalScrollBar();
            // Offset of the click from the top of the visible area.
            int pos = e.getY()-bar.getValue();
            clickedNode.action(); // will change position
            int row = chooser.tree.getRowHeight();
            // Scrolls so the newly selected row's center sits at the same offset; with row height
            // 20, selected row 10 and pos 50 this gives 200 - 50 + 10 = 160.
            int newpos = chooser.getSelectedRow() * row - pos + row / 2;
            int max = bar.getMaximum();
            // Clamped to the range zero to the bar's maximum.
            if (newpos < 0)
                newpos = 0;
            else if (newpos > max)
                newpos = max;
            bar.setValue(newpos);
            return;
        }

        // right button without shift, ctrl or alt
        if ((e.getModifiers() & 0xf) == InputEvent.BUTTON3_MASK) {
            if (clickedNode != null) {
                TreePath path = new TreePath(clickedNode.getPath());
                // An existing multi-selection that already holds the node is kept.
                if (!chooser.tree.isPathSelected(path)) {
                    chooser.tree.setSelectionPath(path);
                }
            }
        }
        Main.ui.setLastActive(Main.ui.getTab(0));
    }

    public void mouseReleased(MouseEvent e) {
        chooser.popup(e);
    }

    public void mouseClicked(MouseEvent e) {
        // The first click's height is kept for a following double click.
        if (e.getClickCount() == 1)
            pressY = e.getY();
        if (e.getClickCount() == 2) {
            MouseEvent event = e;
            // If the pointer moved between the clicks, the action gets a button-1 double click
            // rebuilt at the first click's height, so it targets that row.
            if (pressY != e.getY())
                event = new MouseEvent(e.getComponent(),
                        MouseEvent.MOUSE_CLICKED,
                        System.currentTimeMillis(), InputEvent.BUTTON1_MASK,
                        e.getX(), pressY, 2, false);
            chooser.action(event);
        }
    }
}
