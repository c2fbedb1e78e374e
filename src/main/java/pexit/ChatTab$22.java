/*
 * Action that cycles between the views of the current chat viewer.
 */
package pexit;

import java.awt.event.ActionEvent;

class ChatTab$22 extends AnyAction {
  ChatTab$22(String paramString) { super(paramString); } 
  public void checkEnabled(Tabable paramTabable, int pos, int id) { 
    boolean bool = false; 
    // Enabled only for a ChatTab whose viewer has more than one view.
    if ((paramTabable instanceof ChatTab)) bool = ((ChatTab)paramTabable).getChatViewer().getViewCount() > 1; 
    setEnabled(bool); 
  } 
  public void actionPerformed(ActionEvent paramActionEvent) { 
    Main.ui.getChatViewer().cycleView(); 
  } 

  /**
   * The viewer is looked up by the two strings with false as the third argument. If none is found
   * the item stays visible; otherwise it shows only when there is more than one view.
   */
  public boolean checkVisible(Tabable paramTabable, String paramString1, String paramString2) { ChatViewer localChatViewer = ChatTab.getChatViewer(paramString1, paramString2, false); if (localChatViewer == null) return true; return localChatViewer.getViewCount() > 1;
  }
}
