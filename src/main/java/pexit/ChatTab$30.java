/*
 * OK button listener for the URL dialog: it closes the dialog and leaves canceled untouched, so
 * the entered URL is used.
 */
package pexit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ChatTab$30 implements ActionListener {
  private final ChatTab.URLDialog dialog;
  ChatTab$30(ChatTab.URLDialog paramURLDialog) {
     dialog = paramURLDialog;
   }
  public void actionPerformed(ActionEvent paramActionEvent) { dialog.close(); } 
}
