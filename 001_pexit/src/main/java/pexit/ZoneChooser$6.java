package pexit;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ZoneChooser$6 implements ItemListener {
    private final ZoneChooser chooser;

    ZoneChooser$6(ZoneChooser
            chooser) {
        this.chooser = chooser;
    }

    /**
     * Only reacts for zone nodes, and only when the chosen level differs from flag 8 of the stored
     * zone, so re-selecting the same level does nothing.
     */
    public void itemStateChanged(ItemEvent e) {
        ZoneChooser$Node node = ZoneChooser.getSelectedNode(chooser);
        if (!(node instanceof ZoneChooser$ZoneNode))
            return;
        Object[] zone = (Main.db.getZone(chooser.getZoneName()));
        if (zone == null)
            return;
        if (chooser.levelCombo.getSelectedIndex()==DB.getFlag(zone, 8))
            return;
        ((ZoneChooser$ZoneNode) node).updateLevel();
    }
}
