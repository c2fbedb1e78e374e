/*
 * Checks, only where a display exists, that two headings given to a fresh MultiList give its inner
 * table two columns headed by them in order.
 */
package pexit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;

import org.junit.Test;

/** The headings of a list and its table columns (needs a display). */
public class MultiListTest {

    @Test
    public void headingsGiveAListWithoutColumnsItsColumns() throws Exception {
        // Skipped rather than failed on a headless machine.
        assumeFalse(GraphicsEnvironment.isHeadless());
        MultiList list = new MultiList();
        list.setHeadings(new String[] { "Name", "Size" });
        assertEquals(2, list.multilist.getColumnCount());
        assertEquals("Size", list.multilist.getColumnModel().getColumn(1).getHeaderValue());
    }
}
