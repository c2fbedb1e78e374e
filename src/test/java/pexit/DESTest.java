package pexit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class DESTest {

    @Test
    public void storedPasswordDecryptsWithTheUserName() {
        String stored = new UserPassword("alice", "s3cret pass", false).getEncryptedPassword();
        assertFalse(stored.contains("s3cret"));
        assertEquals("s3cret pass", new UserPassword("alice", stored, true).password);
        assertNotEquals("s3cret pass", new UserPassword("bob", stored, true).password);
    }
}
