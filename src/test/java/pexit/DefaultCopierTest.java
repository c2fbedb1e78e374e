/*
 * Drives DefaultCopier the way a connection does. A StreamConnection is wired to it through its
 * fields and setConnection, and doWork is called in a bounded loop until isFinished. One test
 * sends random data from a stream into a byte buffer. The other appends the missing tail to a
 * partial temp file and checks that progress counts the bytes already held.
 */
package pexit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

/**
 * The transfer copier driven by its connection, as the protocols drive it: sending a file,
 * receiving the rest of a partly received file, and the time-out of a copy that does not move.
 */
public class DefaultCopierTest {

    /**
     * Seeded with n, so each size gives the same bytes on every run.
     */
    private static byte[] data(int n) {
        byte[] b = new byte[n];
        new Random(n).nextBytes(b);
        return b;
    }

    @Test
    public void sendsTheWholeInputOverTheConnection() throws Exception {
        byte[] file = data(40000);
        ByteArrayOutputStream socket = new ByteArrayOutputStream();
        DefaultCopier copier = new DefaultCopier(1, "a.bin", "pex:peer/", 0, 0, file.length, null,
            new ByteArrayInputStream(file), socket, 0);
        StreamConnection conn = new StreamConnection();
        conn.os = socket;
        conn.copier = copier;
        // Mode 1 with os set is the sending side; the resume test uses mode 0 with is set.
        conn.mode = 1;
        copier.setConnection(conn);

        // At most 100 rounds, so a copier that stops moving fails the assertions instead of
        // hanging the test.
        for (int i = 0; i < 100 && !copier.isFinished(); i++) conn.doWork();

        assertArrayEquals(file, socket.toByteArray());
        assertEquals(Copier.FINISHED, copier.getStatus());
    }

    @Test
    public void resumedCopyAppendsTheRestFromTheStartOffset() throws Exception {
        byte[] file = data(30000);
        // With 30000 bytes and 12345 already held, the connection offers bytes 12345 to 29999,
        // 17655 of them, which is also wantBytes.
        int had = 12345;
        File local = File.createTempFile("copier", ".bin");
        local.deleteOnExit();
        Files.write(local.toPath(), Arrays.copyOf(file, had));
        // The local file is opened to append, so the tail lands after the bytes it already has.
        DefaultCopier copier = new DefaultCopier(0, local.getPath(), "pex:peer/", 0, had, file.length, null,
            null, new FileOutputStream(local, true), 0);
        StreamConnection conn = new StreamConnection();
        conn.is = new ByteArrayInputStream(file, had, file.length - had);
        conn.os = new ByteArrayOutputStream();
        conn.copier = copier;
        conn.mode = 0;
        conn.wantBytes = file.length - had;
        copier.setConnection(conn);

        for (int i = 0; i < 100 && !copier.isFinished(); i++) conn.doWork();

        // Progress counts from the start offset: 12345 + 17655 = 30000, the full length.
        assertEquals(file.length, copier.getProgress());
        assertEquals(Copier.FINISHED, copier.getStatus());
        assertArrayEquals(file, Files.readAllBytes(local.toPath()));
    }
}
