package pexit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import java.io.ByteArrayOutputStream;

import garnono.provider.key.RawSecretKey;

import org.junit.Test;

public class DESTest {

    @Test
    public void storedPasswordDecryptsWithTheUserName() {
        String stored = new UserPassword("alice", "s3cret pass", false).getEncryptedPassword();
        assertFalse(stored.contains("s3cret"));
        assertEquals("s3cret pass", new UserPassword("alice", stored, true).password);
        assertNotEquals("s3cret pass", new UserPassword("bob", stored, true).password);
    }

    @Test
    public void tripleDesStreamInPiecesDecrypts() throws Exception {
        byte[] key = "0123456789abcdefghijklmn".getBytes();
        byte[] text = "a stream of text cut into pieces of odd sizes".getBytes();
        DES enc = new DES(true);
        enc.initEncrypt(new RawSecretKey("DES", key));
        ByteArrayOutputStream sealed = new ByteArrayOutputStream();
        sealed.write(enc.crypt(text, 0, 5, false));
        sealed.write(enc.crypt(text, 5, 20, false));
        sealed.write(enc.crypt(text, 25, text.length - 25, true));

        byte[] s = sealed.toByteArray();
        DES dec = new DES(true);
        dec.initDecrypt(new RawSecretKey("DES", key));
        ByteArrayOutputStream opened = new ByteArrayOutputStream();
        opened.write(dec.crypt(s, 0, 11, false));
        opened.write(dec.crypt(s, 11, s.length - 11, true));
        assertArrayEquals(text, opened.toByteArray());
    }
}
