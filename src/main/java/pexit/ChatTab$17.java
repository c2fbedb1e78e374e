/*
 * Action that inserts a hyperlink into the current chat. It asks for a URL and link text through
 * ChatTab.URLDialog, builds an HTML anchor from them and sends it as an x-text/html message to the
 * chat viewer's zone and user.
 */
package pexit;

import java.awt.event.ActionEvent;

class ChatTab$17 extends AnyAction {
  ChatTab$17(String paramString) { super(paramString); } 
  /**
   * Enabled only when the tab is a ChatTab whose chat is enabled; any other tab disables it.
   */
  public void checkEnabled(Tabable paramTabable, int pos, int id) { 
    boolean bool = paramTabable instanceof ChatTab ? ((ChatTab)paramTabable).isChatEnabled() : false; 
    setEnabled(bool); 
  } 
  public void actionPerformed(ActionEvent paramActionEvent) { 
    ChatTab localChatTab = (ChatTab)Main.ui.getLastActiveTab(1); 
    ChatTab.URLDialog localURLDialog = new ChatTab.URLDialog(paramActionEvent.getSource()); 
    // A cancelled dialog or an empty URL sends nothing, but focus still returns to the input
    // below.
    if (!localURLDialog.isCanceled()) { 
      String str1 = localURLDialog.getURL(); 
      if ((str1 != null) && (str1.length() != 0)) { 
        String str2 = localURLDialog.getText(); 
        

        // When no link text is given, the URL itself becomes the visible label.
        if ((str2 == null) || (str2.length() == 0)) str2 = str1; 
        
        String str3 = new StringBuffer().append("<a href=\"").append(str1).append("\">").append(str2).append("</a>").toString(); 
        ChatViewer localChatViewer = ChatTab.getChatViewer(localChatTab); 
        // The message goes to the zone and user of the tab's own chat viewer, with the tab's
        // current chat options.
        ChatTab.sendMessage(localChatTab, localChatViewer.getZone(), localChatViewer.getUser(), "x-text/html", str3, localChatTab.getChatOptions(), false); 

      } 
    } 
    localChatTab.setInputFocus(); 
  }
}
