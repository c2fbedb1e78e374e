/*
 * Action that records a video message for the current chat. It finds the viewer's video/x- chat
 * handler, prepares an output MessageData for the viewer's zone and user, and opens a CamDialog
 * limited to ChatMediaPreferences.maxVideoRecordSeconds.
 */
package pexit;

import java.awt.event.ActionEvent;

class ChatTab$21 extends AnyAction {
  ChatTab$21(String paramString) { super(paramString); }

  /**
   * Shown only for a chat-enabled ChatTab when a video/x- handler is registered; the two string
   * arguments are not consulted.
   */
  public boolean checkVisible(Tabable paramTabable, String paramString1, String paramString2) { boolean bool1 = paramTabable instanceof ChatTab ? ((ChatTab)paramTabable).isChatEnabled() : false; boolean bool2 = ChatTab.getChatHandler("video/x-") != null; ChatTab.getChatHandler("video/x-"); return (bool1) && (bool2); }

  /**
   * The handler must also implement MediaListener for the dialog to open, and the dialog also
   * receives true as its last argument. Once a viewer exists, the input is refocused whether or
   * not the dialog opened.
   */
  public void actionPerformed(ActionEvent paramActionEvent) { ChatViewer localChatViewer = Main.ui.getChatViewer(); if (localChatViewer == null) return; ChatHandler localChatHandler = ChatTab.getChatHandler(localChatViewer, "video/x-"); if ((localChatHandler != null) && ((localChatHandler instanceof MediaListener))) { MessageData localMessageData = localChatHandler.newMessageDataOutput(); localMessageData.initialize(localChatViewer.getZone(), localChatViewer.getUser()); Main.ui.getWindow(localChatViewer, false); new CamDialog(localChatViewer.getZone(), localChatViewer.getUser(), paramActionEvent.getSource(), (MediaListener)localChatHandler, localMessageData, ChatMediaPreferences.maxVideoRecordSeconds, true); } ChatTab localChatTab = ChatTab.getChatTab(localChatViewer); if (localChatTab != null) localChatTab.setInputFocus();
  }
}
