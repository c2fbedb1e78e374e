/*
 * A popup-menu separator that holds an Action, which getAAction returns.
 */
package pexit;

import javax.swing.JPopupMenu;

class UserInterface$ASeparator extends JPopupMenu.Separator {
    public UserInterface$ASeparator(Action act) {
      super();
      action = act;
    }
    public Action getAAction() {
      return action;
    }
    private Action action;
  }
;
