/*
 * Menu action named after one tree node; triggering it sets the chooser's zone name to the name
 * ZoneChooser.getNodeName derives for that node.
 */
package pexit;

import java.awt.event.ActionEvent;

class ZoneChooser$49 extends AnyAction {
    private final ZoneChooser$Node node;
    private final ZoneChooser chooser;

    ZoneChooser$49(ZoneChooser
            chooser, ZoneChooser$Node node, String name) {
        super(name);
        this.chooser = chooser;
        this.node = node;
    }

    public void actionPerformed(ActionEvent e) {
        chooser.setZoneName(ZoneChooser.getNodeName(chooser, node));
    }
}
