package pexit;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

class UserInterface$PopupActor extends JPopupMenu {
//**********************************************************************
  public UserInterface$PopupActor(UserInterface ui, Action[] acts, 
    Tabable t) {
    super();
    this.ui = ui; 
    int sc;
    int sts;
    JMenuItem m;
    sc = t.getSelectionCount();
    sts = t.getSelectionTabTypes();
    for (int i = 0; i < acts.length; ++i) {
      m = new JMenuItem(acts[i]);
      if (acts[i] instanceof AnyAction)
          ((AnyAction) acts[i]).checkEnabled(t, sc, sts);
      add(m);
    }
  }
  private final UserInterface ui;
}
;
