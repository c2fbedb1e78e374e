package pexit;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static pexit.WindowBoot.*;

import java.awt.event.ActionEvent;

import org.junit.BeforeClass;
import org.junit.Test;

/** The Search tab's own jobs over the local library (needs a display; run after package). */
public class SearchIT {
    static SearchResultsTab search;

    @BeforeClass
    public static void window() throws Exception {
        start();
        now(() -> Main.ui.newWindow(4, Main.db.getZone("/Search/File/Text"), null));
        await(() -> Main.ui.getLastActiveTab(4) != null);
        search = (SearchResultsTab)Main.ui.getLastActiveTab(4);
    }

    @Test(timeout = 60000)
    public void localSearchFindsALibraryRecord() throws Exception {
        Object[] r = Main.db.newRecord("/Search/File/Text");
        r[3] = "zebra notes";
        r[8] = "/nowhere/zebra.txt";
        Main.db.addRecord(1, r);
        now(() -> { search.searchField.setText("zebra"); SearchResultsTab.actions[2].actionPerformed(null); });
        assertTrue(await(() -> search.resultsList.getRows() == 1));
        now(() -> { search.searchField.setText("yak"); SearchResultsTab.actions[2].actionPerformed(null); });
        assertTrue(await(() -> search.resultsList.getRows() == 0));
    }

    @Test(timeout = 60000)
    public void optionsAndAdvancedSearch() throws Exception {
        later(() -> SearchResultsTab.actions[3].actionPerformed(new ActionEvent(search, 0, "")));
        java.awt.Window[] options = new java.awt.Window[1];
        assertTrue(await(() -> {
            for (java.awt.Window w : java.awt.Window.getWindows())
                if (w.isShowing() && (w instanceof SearchOptions || find(w, k -> k instanceof SearchOptions) != null)) options[0] = w;
            return options[0] != null;
        }));
        now(() -> options[0].setVisible(false));
        now(() -> SearchResultsTab.actions[0].actionPerformed(null));
        assertTrue(search.getSearchMode());
        now(() -> SearchResultsTab.actions[0].actionPerformed(null));
    }
}
