/*
 * Wraps board creation as a toolbar action: firing it passes the event's source to
 * DefaultManager.create, which runs the creation dialog. checkVisible hides the action whenever a
 * parent is given, whatever the table or type.
 */
package pexit.board;

import java.awt.event.ActionEvent;

import pexit.AnyAction;
import pexit.Tabable;

class CreateBoardAction extends AnyAction {
    private final DefaultManager manager;

    CreateBoardAction(DefaultManager manager, String name,
            String tag, int group, boolean moretop, int bitfield) {
        super(name, tag, group, moretop, bitfield);
        this.manager = manager;
    }

    public void actionPerformed(ActionEvent ev) {
        manager.create(ev.getSource());
    }

    public boolean checkVisible(Tabable table, String type, String parent) {
        //only visible when at top level.
        if (parent != null) {
            return false;
        }
        return true;
    }
}
