package pexit;

class UserInterface$TLKey {
//**********************************************************************
  public UserInterface$TLKey(UserInterface ui, int tbl, String zone) {
    super();
    this.ui = ui;
    this.tbl = tbl;
    this.zone = zone;
  }
//**********************************************************************
  public int hashCode() {
      return tbl + (zone == null ? 0 : zone.hashCode());
  }
  public boolean equals(Object o) {
    if (!(o instanceof UserInterface$TLKey)) return false;
    UserInterface$TLKey key = (UserInterface$TLKey) o;
    return key.tbl == tbl && (key.zone == null ? 
                             zone == null : key.zone.equals(zone));
  }
  int tbl;
  String zone;
  private final UserInterface ui;
}

;//EOF
