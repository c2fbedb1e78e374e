package pexit;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;

/** The class loader of a folder of classes and resources. */
public class LoaderTest {

    /** A resource lying in the loader's folder is found there and reads back. */
    @Test
    public void resourceInTheFolderReadsBack() throws Exception {
        File dir = Files.createTempDirectory("loader").toFile();
        Files.write(new File(dir, "note.txt").toPath(), "hello".getBytes());
        try (InputStream in = Loader.newLoader(dir.getPath() + File.separator).getResource("note.txt").openStream()) {
            assertEquals("hello", new String(in.readAllBytes()));
        }
    }
}
