/*
 * Popup item listener that flips the input's multiLine state through setMode.
 */
package pexit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ChatTab$27 implements ActionListener {
  private final ChatTab$26 outer;
  ChatTab$27(ChatTab$26 paramAnonymous) {
     outer = paramAnonymous;
   }
  public void actionPerformed(ActionEvent e) { outer.input.setMode(!outer.input.multiLine); }
}
