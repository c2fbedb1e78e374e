package pexit;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;

/** The class loader of a folder of classes and resources. */
public class LoaderTest {

    /** A resource lying in the loader's folder is found there and reads back, by its address and as a stream. */
    @Test
    public void resourceInTheFolderReadsBack() throws Exception {
        File dir = Files.createTempDirectory("loader").toFile();
        Files.write(new File(dir, "note.txt").toPath(), "hello".getBytes());
        Loader loader = Loader.newLoader(dir.getPath() + File.separator);
        try (InputStream in = loader.getResource("note.txt").openStream()) {
            assertEquals("hello", new String(in.readAllBytes()));
        }
        try (InputStream in = loader.getResourceAsStream("note.txt")) {
            assertEquals("hello", new String(in.readAllBytes()));
        }
    }
}
