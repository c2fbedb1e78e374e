/*
 * Action behind each zone's show button: firing it casts the event source to ShowButton and calls
 * showBoard.
 */
package pexit.board;

import java.awt.event.ActionEvent;

import pexit.AnyAction;
import pexit.Icon;

class ShowBoardAction extends AnyAction {

    ShowBoardAction(String name, Icon small) {
        super(name, small);
    }

    public void actionPerformed(ActionEvent ev) {
        ((ShowButton) ev.getSource()).showBoard();
    }
}
