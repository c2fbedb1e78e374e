/*
 * Send action that passes the last active chat tab to ChatTab.sendText. It is enabled only for a
 * ChatTab whose chat is enabled.
 */
package pexit;

import java.awt.event.ActionEvent;

class ChatTab$18 extends AnyAction {
  ChatTab$18(String paramString) { super(paramString); } 
  public void checkEnabled(Tabable paramTabable, int pos, int id) { 
    boolean bool = paramTabable instanceof ChatTab ? ((ChatTab)paramTabable).isChatEnabled() : false; 
    setEnabled(bool); 
  } 
  public void actionPerformed(ActionEvent paramActionEvent) { 
    ChatTab.sendText((ChatTab)Main.ui.getLastActiveTab(1)); 
  }
}
