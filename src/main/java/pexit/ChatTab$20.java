/*
 * Action that records an audio message for the current chat. It finds the audio/x- chat handler
 * for the viewer, prepares an output MessageData for the viewer's zone and user, and opens an
 * AudioDialog limited to ChatMediaPreferences.maxAudioRecordSeconds.
 */
package pexit;

import java.awt.event.ActionEvent;

class ChatTab$20 extends AnyAction {
  ChatTab$20(String paramString) { super(paramString); }

  /**
   * Shown only for a chat-enabled ChatTab when some audio/x- handler is registered; the two string
   * arguments are not consulted.
   */
  public boolean checkVisible(Tabable paramTabable, String paramString1, String paramString2) { boolean bool1 = paramTabable instanceof ChatTab ? ((ChatTab)paramTabable).isChatEnabled() : false; boolean bool2 = ChatTab.getChatHandler("audio/x-") != null; return (bool1) && (bool2); }

  /**
   * The dialog opens only if the handler also implements MediaListener, and getWindow runs before
   * it is built. Once a viewer exists, focus goes back to the input either way.
   */
  public void actionPerformed(ActionEvent paramActionEvent) { ChatViewer localChatViewer = Main.ui.getChatViewer(); if (localChatViewer == null) return; ChatHandler localChatHandler = ChatTab.getChatHandler(localChatViewer, "audio/x-"); if ((localChatHandler != null) && ((localChatHandler instanceof MediaListener))) { MessageData localMessageData = localChatHandler.newMessageDataOutput(); localMessageData.initialize(localChatViewer.getZone(), localChatViewer.getUser()); Main.ui.getWindow(localChatViewer, false); new AudioDialog(localChatViewer.getZone(), localChatViewer.getUser(), paramActionEvent.getSource(), (MediaListener)localChatHandler, localMessageData, ChatMediaPreferences.maxAudioRecordSeconds); } ChatTab localChatTab = ChatTab.getChatTab(localChatViewer); if (localChatTab != null) localChatTab.setInputFocus();
  }
}
