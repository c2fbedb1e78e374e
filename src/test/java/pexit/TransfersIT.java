package pexit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static pexit.WindowBoot.*;

import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/** The Transfers tab's jobs on its download list (needs a display; run after package). */
public class TransfersIT {
    static TransfersTab tab;

    @BeforeClass
    public static void window() throws Exception {
        start();
        now(() -> Main.ui.newWindow(7, null, null));
        tab = (TransfersTab)Main.ui.getTab(7);
    }

    static DefaultCopier copier(String name, String status, Object[] record) throws Exception {
        DefaultCopier[] made = new DefaultCopier[1];
        now(() -> {
            made[0] = new DefaultCopier(0, new File(Main.home, name).getPath(), Main.getMyUser(), 0, 0, 1000, record,
                null, new ByteArrayOutputStream(), 1);
            made[0].setStatus(status);
        });
        return made[0];
    }

    static void run(int action, Copier copier) throws Exception {
        now(() -> {
            tab.downloadList.setSelectedRow(copier.getRow());
            tab.getActions()[action].actionPerformed(new ActionEvent(tab.downloadList, 0, ""));
        });
    }

    @Test(timeout = 60000)
    public void stopThenRemove() throws Exception {
        DefaultCopier copier = copier("stop.bin", Copier.RUNNING, null);
        int rows = tab.downloadList.getRows();
        run(2, copier);
        assertEquals(Copier.STOPPED, copier.getStatus());
        run(3, copier);
        assertEquals(rows - 1, tab.downloadList.getRows());
        assertTrue(DefaultProtocol.getCopier(0, copier.getRow()) != copier);
    }

    @Test(timeout = 60000)
    public void removeFinishedKeepsTheOthers() throws Exception {
        DefaultCopier done = copier("done.bin", Copier.FINISHED, null);
        DefaultCopier running = copier("running.bin", Copier.RUNNING, null);
        now(() -> tab.getActions()[4].actionPerformed(new ActionEvent(tab.downloadList, 0, "")));
        assertTrue(DefaultProtocol.getCopier(0, done.getRow()) != done);
        assertSame(running, DefaultProtocol.getCopier(0, running.getRow()));
        assertEquals(Copier.RUNNING, tab.downloadList.getValue(running.getRow(), 0));
    }

    @Test(timeout = 60000)
    public void removeFailed() throws Exception {
        DefaultCopier failed = copier("failed.bin", Copier.FAILED, null);
        now(() -> tab.getActions()[5].actionPerformed(new ActionEvent(tab.downloadList, 0, "")));
        assertTrue(DefaultProtocol.getCopier(0, failed.getRow()) != failed);
    }
}
