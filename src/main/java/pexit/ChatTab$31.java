/*
 * Cancel button listener: it sets canceled before closing the dialog, so the flag is already in
 * place when the dialog returns.
 */
package pexit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ChatTab$31 implements ActionListener {
  private final ChatTab.URLDialog dialog;
  ChatTab$31(ChatTab.URLDialog paramURLDialog) {
     dialog = paramURLDialog;
   }
  public void actionPerformed(ActionEvent paramActionEvent) { dialog.canceled = true; dialog.close(); } 
}
