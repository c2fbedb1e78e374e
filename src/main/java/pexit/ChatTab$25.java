/*
 * Focus listener that forwards any focus the tab gains to its input field; losing focus does
 * nothing.
 */
package pexit;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

class ChatTab$25 implements FocusListener {
  private final ChatTab tab;
  ChatTab$25(ChatTab paramChatTab) {
     tab = paramChatTab;
   }
  public void focusGained(FocusEvent paramFocusEvent) { tab.input.requestFocus(); } 

  public void focusLost(FocusEvent paramFocusEvent) {}
}
