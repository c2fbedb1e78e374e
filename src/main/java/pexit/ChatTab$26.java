/*
 * Mouse listener on a chat input. On a right-button click it shows a one-item popup that offers to
 * switch the input between single-line and multi-line mode.
 */
package pexit;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

class ChatTab$26 extends MouseAdapter {
  final ChatTab.TextAreaChatInput input;
  ChatTab$26(ChatTab.TextAreaChatInput paramTextAreaChatInput) {
     input = paramTextAreaChatInput;
   }
  /**
   * 0x4 is InputEvent.BUTTON3_MASK, the right mouse button; every other click returns at once.
   */
  public void mouseClicked(MouseEvent paramMouseEvent) { if ((paramMouseEvent.getModifiers() & 0x4) == 0) return; 
    JPopupMenu localJPopupMenu = new JPopupMenu();
    input.add(localJPopupMenu);
    // The label names the mode the input is not in, so a multi-line input offers single-line mode.
    String str = "Switch to " + (input.multiLine ? "single line" : 
      "multi line") + " mode";
    JMenuItem localJMenuItem = new JMenuItem(str);
    // The item's listener flips the mode through this listener's input field.
    localJMenuItem.addActionListener(new ChatTab$27(this)); 
    localJPopupMenu.add(localJMenuItem);
    localJPopupMenu.show(input, paramMouseEvent.getX(), paramMouseEvent.getY());
  }
}
