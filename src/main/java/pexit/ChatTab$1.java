/*
 * Background thread that waits 20 ms and then asks the tab's input field for keyboard focus.
 */
package pexit;

class ChatTab$1 extends Thread {
  private final ChatTab tab;
  ChatTab$1(ChatTab paramChatTab) {
     tab = paramChatTab;
   }
   public void run() { 
     try { Thread.sleep(20); } catch (Exception e) { }
     tab.input.requestFocus(); 
   } 
}
