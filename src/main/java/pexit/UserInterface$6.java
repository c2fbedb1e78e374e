/*
 * Applies one table change through the table editor, then notifies the table listeners for that
 * table. Listeners keyed to the zone name of the record's zone are notified first, then those
 * keyed to no zone. The listener that caused the change is skipped, including when it is one part
 * of a PexitEventMultiCaster. In that case only the other listener is called.
 */
package pexit;

import java.awt.event.ActionListener;

class UserInterface$6 implements Runnable {
//**********************************************************************
  UserInterface$6(final UserInterface ui, final Object[] peer, 
    final int tbl, final Object[] record, 
    final int action, final ActionListener source, 
    final int index) {
    super();
    this.ui = ui;
    this.peer = peer;
    this.tbl = tbl;
    this.record = record;
    this.action = action;
    this.source = source;
    this.index = index;
  }
//**********************************************************************
  public void run() {
    ActionListener al;
    Object[] peer = this.peer;
    String zoneName;
    // For table 7, the peer is looked up from record[3] instead of the one given. The whole change
    // is dropped if the zone in record[4] or that peer is not found.
    if (tbl == 7) {
      if (Main.db.getZone((Zone) record[4]) == null) 
          return;
      peer = Main.db.getPeer((String) record[3],
      true,false,false);
      if (peer == null) return;
    }
    // action: 1 add, 2 delete, 3 replace
    switch (action) {
      case 1:
        UserInterface.getTableEditor(ui).add(tbl,record,peer);
        break;
      case 2:
        UserInterface.getTableEditor(ui).delete(tbl,record,peer);
        break;
      case 3:
        UserInterface.getTableEditor(ui).replace(tbl,record,peer);
        break;
    }
    // Table 6 changes reach the editor but never any listener.
    if (tbl == 6) return;
    Object[] zone = Main.db.getZone((Zone)
    record[0]);
    zoneName = zone == null ? null : (String)zone[3];
    // notify the listeners for the zone type first, then those for all zones
    while (true) {
      UserInterface$TLKey key = new UserInterface$TLKey(ui, tbl,zoneName);
      al = (ActionListener) UserInterface.getListenerMap(ui).get(key);
      if (al instanceof UserInterface.PexitEventMultiCaster) {
        UserInterface.PexitEventMultiCaster pemc = (UserInterface.PexitEventMultiCaster)al;
        if (pemc.contains(source)) {
          al = (ActionListener) pemc.getOtherListener(source);
        }
      }
      if (al != null && al != source) {
        al.actionPerformed(new TableEvent(action,tbl,index, record, peer, 
        al instanceof UserInterface.PexitEventMultiCaster));
      }
      if (zoneName == null) return;
      zoneName = null;
    }
  }
  private final UserInterface ui;
  private final int tbl;
  private final Object[] record;
  private final int action;
  private final ActionListener source;
  private final int index;
  private final Object[] peer;
}

;//EOF
