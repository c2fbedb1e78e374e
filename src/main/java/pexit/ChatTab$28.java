/*
 * Key listener that, in single-line mode, makes Enter send the typed text and then empty the
 * input.
 */
package pexit;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class ChatTab$28 extends KeyAdapter {
  private final ChatTab.TextAreaChatInput input;
  ChatTab$28(ChatTab.TextAreaChatInput paramTextAreaChatInput) {
     input = paramTextAreaChatInput;
   }
  public void keyPressed(KeyEvent paramKeyEvent) { int i = paramKeyEvent.getKeyCode();
    String str = input.getText();
    // Key code 10 is Enter. Nothing is sent when the text is empty or starts with a newline, and
    // multi-line mode never sends from here.
    if ((!input.multiLine) && (i == 10) && (str.length() > 0) && (str.charAt(0) != '\n'))
    {
      ChatTab.sendText(ChatTab.TextAreaChatInput.getChatTab(input));
    }
  } 
  public void keyReleased(KeyEvent paramKeyEvent) { int i = paramKeyEvent.getKeyCode();
    // Clearing happens on release, after the press handler has already sent the text, and it also
    // resets the caret to the start.
    if ((!input.multiLine) && (i == 10))
    {
      input.setCaretPosition(0);
      input.setText("");
    }
  }
}
