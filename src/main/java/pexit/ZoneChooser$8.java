/*
 * Selection listener that calls beforeSelectionChange on every change, shows the zone view when
 * the new lead node is a zone node, then calls afterSelectionChange.
 */
package pexit;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

class ZoneChooser$8 implements TreeSelectionListener {
    private final ZoneChooser chooser;

    ZoneChooser$8(ZoneChooser
            chooser) {
        this.chooser = chooser;
    }

    public void valueChanged(TreeSelectionEvent e) {
        ZoneChooser.beforeSelectionChange(chooser);
        // When the event's first path was removed, it returns early and afterSelectionChange is
        // skipped.
        if (!e.isAddedPath())
            return;
        // The cast assumes every tree node is a ZoneChooser$Node.
        ZoneChooser$Node selectedNode = (ZoneChooser$Node) e
                .getNewLeadSelectionPath().getLastPathComponent();
        if(selectedNode instanceof ZoneChooser$ZoneNode){
            chooser.showZoneNode();
        }

        ZoneChooser.afterSelectionChange(chooser);
    }
}
