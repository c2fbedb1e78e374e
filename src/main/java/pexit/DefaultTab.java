package pexit;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

  public class DefaultTab
    extends BaseTab
    implements Tabable, ActionListener {

  protected Object[] rec;
  protected EditList list=new BaseTabEditList(this);

  public DefaultTab() {}

  public DefaultTab(int tbl, JPanel top, JPanel middle, JPanel bottom) {
    super(tbl, top, middle, bottom);
  }

  protected void init(int tbl, GridBagLayout gridbag, ActionListener listener) {
    super.init(tbl,gridbag,listener);
  }

  public void setRecord(Object[] r) {
    rec=r;
  }

  /**
   * Matches when the zone name is this tab's zone and the record
   * is the current record.
   **/
  public boolean match(Object[] zone, Object[] record) {
    // Zone slot 3 holds the zone name; a null record matches only when no current record is set.
    return this.zone.equals(zone[3])&&
    (
      record==null ? rec==null : record.equals(rec)
      );
  }

  public void setFont(Font f) {
    if (list!=null) list.setFont(f);
    super.setFont(f);
  }

  public void refresh() {
    // First refresh loads the zone, column widths and table listener; later ones just reload rows.
    if (list.isInited())
      list.refresh(false);
    else {
      String zi=getZoneName();
      Object[] z =Main.db.getZone(zi);
      list.setZone(z,Main.ui.isSuperZones(),Main.ui.isSubZones());

      Layout l=(Layout)z[10];
      list.setWidths(l.widths);
      activateZone(z);

      Main.ui.addTableListener(tbl, this.zone,this);
    }

    Main.status(4,list.getNumberOfRows()+" records");
  }

  /** The zone opened again in its kept window is entered again, as on its first opening. */
  public void reactivated() {
    activateZone(Main.db.getZone(getZoneName()));
  }

  public EditList getEditList() { return list; }

  public void popup(Component src, int x, int y, Action[] actions) {
    if (Main.ui.isParent(src,list))
      Main.ui.popup(src,x,y,actions);
  }

  public void close() {
    Main.ui.removeTableListener(tbl, this.zone,this);
    saveWidths();
  }

  private void saveWidths() {
    Layout l=list.getZoneLayout();
    if (l!=null) Main.ui.saveWidths(list, l);
  }

  public boolean add(int tableNo, Object[] zone, Object[] record) {
    // Slot 1 of the list's zone is compared with slot 0 of the incoming zone; a mismatch means
    // another tab owns it.
    if (!list.getZone()[1].equals(zone[0])) return false;
    // a record the list has already read (a refresh before this notice) is not shown twice
    if (list.orig != null && list.orig.indexOf(zone) >= 0) return true;
    list.setRecord(-1,zone,record);
    return true;
  }

  public boolean delete(int tableNo,Object[] record) {
    if (!list.getZone()[1].equals(record[0])) return false;

    list.deleteRecord(record);
    return true;
  }

  public void setZone(Object[] zone) {
    // The listener is removed from the old zone before the zone changes and added after, so
    // repeated calls neither register it twice nor leave it on the old zone.
    Main.ui.removeTableListener(getTableNo(), this.zone ,this);
    this.zone=(String)zone[3];

    // Pending edits and widths are saved for the old zone before the list switches.
    if (list.isInited()) {
      list.saveEdits();
      saveWidths();
    }
    list.setZone(zone,Main.ui.isSuperZones(),Main.ui.isSubZones());
    list.setWidths(((Layout)zone[10]).widths);
    activateZone(zone);
    Main.status(4,list.getRows()+" records");

    Main.ui.addTableListener(getTableNo(), (String)zone[3] ,this);
  }

  public void updateComponentTreeUI() {
    if (list==null) return;
    UserInterface.updateComponentTreeUI(list);
  }

  /**
   * EditList that keeps the record's second slot in a hidden last column.
   **/
  class BaseTabEditList
    extends EditList {
    private final DefaultTab tab;
    
    
    BaseTabEditList(DefaultTab tab){
      super();
      this.tab = tab;
    }

    public synchronized void setZone(Object[] zone, boolean b, boolean b2) {
      Cursor init=getCursor();

      boolean init2=super.setZone(zone, 1, b, b2);
      // Last column holds rec[1] and is hidden from view.
      super.setVisible(getColumns()-1,false);

      // Clears the list when the zone was initialised but refresh failed.
      if (!super.refresh(init2) && init2) super.clear();

      setCursor(init);
    }

    protected boolean _setRecord(
        int selrow,
        Object[] rec,
        Object[] data,
        boolean grow) {
      boolean rtn=super._setRecord(selrow,rec,data,grow);
      // A negative row means append, so the hidden value goes to the last row.
      if (selrow<0) selrow=curRows-1;
      super.setValue(selrow,getColumns()-1,rec[1]);
      return rtn;
    }

    public Object[] getRecord(int row, int col, int cols, boolean edits) {
      Object[] res=super.getRecord(row, col, cols, edits);
      res[1]=super.getValue(row,super.getColumns()-1);
      return res;
    }
  }

}
