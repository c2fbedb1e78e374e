package pexit;

import static org.junit.Assert.assertNotNull;
import static pexit.WindowBoot.*;

import org.junit.Test;

/** "Chat" on a group zone of an IM part (a buddy group) in the zones tree (needs a display). */
public class GroupChatIT {
    @Test
    public void chatOnAGroupOpensItsWindow() throws Exception {
        start();
        // Called for its effect: the Buddies group must be in place before /Chat/Buddies is
        // chosen.
        GroupManager.getGroup("Buddies");
        ZoneChooser zones = Main.ui.getZoneChooser();
        now(() -> { Main.ui.getZone(); zones.setZoneName("/Chat/Buddies"); zones.actions[1].actionPerformed(null); });
        assertNotNull(ChatTab.getChatViewer("/Chat/Buddies", null, false));
    }
}
