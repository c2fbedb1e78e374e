/*
 * Checks two encryption helpers. The first test checks that UserPassword's stored password
 * decrypts only under the same user name. The second checks that an EncryptorOStream written a
 * byte at a time reads back through a DecryptorIStream with the same key, and that a truncated
 * stream fails.
 */
package pexit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

import pexit.plugins.DecryptorIStream;
import pexit.plugins.EncryptorOStream;

public class DESTest {

    @Test
    public void storedPasswordDecryptsWithTheUserName() {
        // With false the second argument is the plain password; with true it is the stored form,
        // decrypted under the user name.
        String stored = new UserPassword("alice", "s3cret pass", false).getEncryptedPassword();
        assertFalse(stored.contains("s3cret"));
        assertEquals("s3cret pass", new UserPassword("alice", stored, true).password);
        // The same stored text under another name gives a different password, so the name takes
        // part in decryption.
        assertNotEquals("s3cret pass", new UserPassword("bob", stored, true).password);
    }

    /** A stream written a byte at a time reads back decrypted; a stream cut short fails the read. */
    @Test
    public void encryptedStreamReadsBack() throws Exception {
        byte[] key = "k3y".getBytes();
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        EncryptorOStream out = new EncryptorOStream(sent, 1, key);
        out.setEncoded(true, null);
        for (byte c : "hello stream".getBytes())
            out.write(c);
        out.close();
        assertEquals("hello stream", new String(decrypt(sent.toByteArray(), key)));
        try {
            // One byte short of what was written, the read must throw IOException; fail() marks
            // the case where it does not.
            decrypt(Arrays.copyOf(sent.toByteArray(), sent.size() - 1), key);
            fail();
        } catch (IOException e) {
        }
    }

    static byte[] decrypt(byte[] data, byte[] key) throws IOException {
        DecryptorIStream in = new DecryptorIStream(new ByteArrayInputStream(data), 1, key);
        in.setEncoded(true, new Bytes());
        byte[] b = new byte[64];
        // A single read of up to 64 bytes, enough for the 12 of "hello stream"; the copy is cut to
        // the count read.
        return Arrays.copyOf(b, in.read(b, 0, b.length));
    }
}
