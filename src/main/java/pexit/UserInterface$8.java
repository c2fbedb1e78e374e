/*
 * A Runnable that, when run, stores the given record at the given row of an EditRows through
 * setRecord.
 */
package pexit;

class UserInterface$8 implements Runnable {
//**********************************************************************
  UserInterface$8(final EditRows editRows, 
    final int row, final Object[] record) {
    super();
    this.editRows = editRows;
    this.row = row;
    this.record = record;
  }
//**********************************************************************
  public void run() {
    editRows.setRecord(row, record);
  }
  private final EditRows editRows;
  private final int row;
  private final Object[] record;
}

;//EOF
