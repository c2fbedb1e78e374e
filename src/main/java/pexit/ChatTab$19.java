/*
 * Action that starts an instant message with the user of the current chat viewer through
 * ChatTab.startAction, then focuses that chat's input.
 */
package pexit;

import java.awt.event.ActionEvent;

class ChatTab$19 extends AnyAction {
  ChatTab$19(String paramString) { super(paramString); } 

  public void actionPerformed(ActionEvent paramActionEvent) { 
    ChatViewer localChatViewer = Main.ui.getChatViewer(); 
    // Without a current chat viewer the action does nothing.
    if (localChatViewer == null) return; 
    ChatTab.startAction(localChatViewer.getZone(), localChatViewer.getUser(), "Instant Message"); 
    ChatTab localChatTab = ChatTab.getChatTab(localChatViewer); 
    if (localChatTab != null) localChatTab.setInputFocus(); 
  } 

  public void checkEnabled(Tabable paramTabable, int pos, int id) { 
    boolean bool1 = paramTabable instanceof ChatTab ? ((ChatTab)paramTabable).isChatEnabled() : false; 
    // Enabled only when chat is enabled on the tab and a chat handler is registered for the
    // text/x- prefix.
    boolean bool2 = ChatTab.getChatHandler("text/x-") != null; 
    setEnabled(bool1 && bool2); 
  }
}
