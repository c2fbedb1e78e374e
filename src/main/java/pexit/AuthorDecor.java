package pexit;

import java.awt.event.ActionEvent;

/**
 * Sets the nickname shown for the author named by an event.
 */
public class AuthorDecor {
    public static void setNickname(ActionEvent event) {
        String user = ChatTab.getName(event, false);
        // An event that names no user leaves every nickname as it is.
        if (user == null) return;
        // A peer not found leaves the nickname unchanged.
        Object[] peer = Main.db.getPeer(user, false, false, false);
        if (peer != null) Main.ui.changeNick(peer);
    }
}
