package pexit;

import static org.junit.Assert.assertTrue;
import static pexit.WindowBoot.*;

import org.junit.BeforeClass;
import org.junit.Test;

import pexit.pex.Other;

/**
 * Another's library browsed from the Community (needs a display; run after package). A class of its own: the tree
 * loads a peer's zones once, so his node must not have been loaded before his record with them comes.
 */
public class HotZoneIT {
    /**
     * Shared by every test of the class; the tree must not have shown carol's node before her
     * record with zones arrives.
     */
    static ZoneChooser zones;

    @BeforeClass
    public static void window() throws Exception {
        start();
        zones = Main.ui.getZoneChooser();
    }

    /**
     * carol (Other) adds a file to her library and calls on us again: the zone she shares in shows under her in Community, and
     * Open on it lists her file in the HotZone window.
     */
    @Test(timeout = 300000) // carol reads her control lines at her idle minutes
    public void peersSharedZoneOpensInHotZone() throws Exception {
        Other carol = new Other("carol");
        try {
            carol.meet();
            carol.control("add 1 /Search/File/Audio carolsong");
            // her record comes with the next connection she opens (as after a restart of either of us)
            carol.control("invoke pexit.pex.Other$Fetch\tget\t\t\t" + Main.getMyUser() + "\t/none");
            // her record (as my database holds it then) with the zone she shares in, within a minute
            java.util.function.BooleanSupplier sharing = () -> DB.getFlagBitSize(Main.db.getPeer(0, "carol", null, false, false, false), 8) > 0;
            // Up to six waits in a row, to cover the minute her record may take; the assert below
            // reads the flag once more.
            for (int i = 0; i < 6 && !await(sharing); i++);
            assertTrue(sharing.getAsBoolean());
            // met by the pexit.rc line, she has status Unknown: in the Community window (Open on Community in
            // the zones tree) pick the lowest in "Show Members that are at least"
            now(() -> { zones.tree.setSelectionPath(new javax.swing.tree.TreePath(zones.getNode("/Community").getPath())); zones.actions[0].actionPerformed(null); });
            CommunityTab community = (CommunityTab)shown(CommunityTab.class);
            // Index 0 is the lowest trust, so an Unknown member is listed.
            now(() -> community.minTrustCombo.setSelectedIndex(0));
            assertTrue(await(() -> zones.getNode("/Community/carol") != null));
            // her node in Community holds the zone she shares in (Search/File/Audio): Open on it
            now(() -> zones.setExpanded("/Community", true));
            ZoneChooser.Node audio = (ZoneChooser.Node)zones.getNode("/Community/carol").getChildAt(0).getChildAt(0).getChildAt(0);
            now(() -> { zones.tree.setSelectionPath(new javax.swing.tree.TreePath(audio.getPath())); zones.actions[0].actionPerformed(null); });
            EditList list = ((HotZoneTab)shown(HotZoneTab.class)).getEditList();
            assertTrue(await(() -> {
                for (int i = 0; i < list.getRows(); i++)
                    if ("carolsong".equals(list.getRecord(i)[3])) return true;
                return false;
            }));
        } finally {
            // In finally so carol's process ends even when an assert fails.
            carol.stop();
        }
    }
}
