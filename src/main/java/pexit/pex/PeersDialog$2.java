/*
 * Start-button handler that reads the dialog's inputs and encodes the peer record into a query
 * byte array. It then hides the modal dialog, so the code that opened it can read selectedFrom,
 * max and peerQuery.
 */
package pexit.pex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import pexit.Main;
import pexit.QueryField;
import pexit.Util;

class PeersDialog$2 implements ActionListener {

  private final PeersDialog dialog;

  PeersDialog$2(PeersDialog dialog1) {
    dialog = dialog1;
  }

  public void actionPerformed(ActionEvent event) {
     dialog.selectedFrom = (String)dialog.fromCombo.getSelectedItem();
    dialog.max = Util.intValue(dialog.maxField.getText());
    Object t[][] = {dialog.editPeer.getRecord(0)};
    // Field 12 is left out of the first encoding. If it was set, a second encoding is made with
    // field 12 restored and fields 9, 11 and 13 cleared, and that encoding is appended after the
    // first.
    Object pwd = t[0][12];
    t[0][12] = null;
    byte b[] = QueryField.toBytes(Main.db.getLayout(-2147483646), null, t,
				  8, false, false);
    if (pwd != null) {
      t[0][12] = pwd;
      t[0][9] =
        t[0][11] =
        t[0][13] = null;
      byte b2[] =
	QueryField.toBytes(Main.db.getLayout(-2147483646), null, t,
			   16, false, false);
      byte b3[] = new byte[b.length + b2.length];
      System.arraycopy(b, 0, b3, 0, b.length);
      System.arraycopy(b2, 0, b3, b.length, b2.length);
      b = b3;
    }

    String s = (String)dialog.typeCombo.getSelectedItem();
    int sl = s.length();
    // Bytes 0 and 1 are 14 and 24 and byte 2 is the type name's length, followed by the name and
    // then the encoded record. For example, a 3-character name puts the data at offset 6.
    dialog.peerQuery = new byte[3 + b.length + sl];

    // <db> <field> <len> <string> <data>
    System.arraycopy(b, 0, dialog.peerQuery, 3 + sl, b.length); // translated data
    dialog.peerQuery[0] = 14;
    dialog.peerQuery[1] = 24;
    dialog.peerQuery[2] = (byte)sl;
    s.getBytes(0, sl, dialog.peerQuery, 3);
    dialog.setVisible(false);
  }
}
