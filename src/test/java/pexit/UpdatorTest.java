package pexit;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The change log of an edited list, as EditList.saveEdits reads it after cleanup.
 */
public class UpdatorTest {

    @Test
    public void aRowAddedAfterADeletedNewRowIsStillSavedAsAdded() {
        Updator updator = new Updator();
        updator.setRecording(true);
        // Two rows added at the end of a list of five, then the first of them deleted.
        updator.changes.addElement(new EditOperation(Updator.ADDREC, 5, -1, null));
        updator.changes.addElement(new EditOperation(Updator.ADDREC, 6, -1, null));
        updator.changes.addElement(new EditOperation(Updator.DELREC, 5, -1, null));

        updator.cleanup();

        // Once row 5 is deleted, the row added as 6 sits at 5 and still counts as added. Row 6 is
        // then left with no change (-1).
        assertEquals(Updator.ADDREC, updator.rowFlag(5));
        assertEquals(-1, updator.rowFlag(6));
    }
}
