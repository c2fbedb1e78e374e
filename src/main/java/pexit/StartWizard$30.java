/*
 * Starts a chat over the protocol selected in subprotocolBox. It looks up the protocol's number
 * and SubChat object and stores the SubChat on the wizard. If the protocol reports itself
 * configured, the chat opens at once. Otherwise the pChatOConf card is shown with help text, and
 * the protocol's preferences open in a window 640 wide and as tall as the main frame.
 */
package pexit;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class StartWizard$30 implements ActionListener {

    private final StartWizard this$0;

    StartWizard$30(StartWizard wizard) {
        this.this$0 = wizard;
    }

    public void actionPerformed(ActionEvent event) {
        Object item = this.this$0.subprotocolBox.getSelectedItem();
        int subprotocolNo = DefaultProtocol.getSubprotocolNo(3, (String)item);
        StartWizard.setSubChat(this.this$0, (SubChat)DefaultProtocol.getSubprotocol(1, (String)item));
        if (!StartWizard.getSubChat(this.this$0).isConfigured(subprotocolNo)) {
            StartWizard.wordWrap(Main.getProperty("StartWizard.chatOConf"), 90, this.this$0.chatOConfArea, false);
            this.this$0.gotoCard("pChatOConf");
            int height = Main.getFrame().getHeight();
            // Place the preferences window beside the wizard, or at the left screen edge if it does not fit.
            Rectangle bounds = StartWizard.getWindowBounds(this.this$0);
            // For example, a wizard at x=800 puts the window at x=160. A wizard at x=100 with
            // width 400 puts it at x=500, or at 0 when 500+640 exceeds the screen width.
            if (bounds.x > 640) {
                bounds.x -= 640;
            } else {
                bounds.x += bounds.width;
                if (bounds.x + 640 > this.this$0.getToolkit().getScreenSize().width) {
                    bounds.x = 0;
                }
            }
            // Centres the window vertically on the wizard: a wizard at y=100 with height 500 and a
            // frame height of 700 gives y=0.
            bounds.y += (bounds.height - height) / 2;
            bounds.width = 640;
            bounds.height = height;
            Main.ui.doPreferences(StartWizard.getSubChat(this.this$0).getTitle(), bounds);
        } else {
            StartWizard.openChat(this.this$0, (String)item);
        }
    }
}
