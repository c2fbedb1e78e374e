/*
 * Closing the URL dialog window counts as cancel: as with the Cancel button, the flag is set
 * before close.
 */
package pexit;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class ChatTab$32 extends WindowAdapter {
  private final ChatTab.URLDialog dialog;
  ChatTab$32(ChatTab.URLDialog paramURLDialog) {
     dialog = paramURLDialog;
   }
  public void windowClosing(WindowEvent paramWindowEvent) { dialog.canceled = true; dialog.close(); }
}
