package pexit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.zip.Inflater;

import org.junit.Test;

/** The image kept in the database and sent to peers (an avatar, a custom emoticon). */
public class ConstructableImageTest {

    /** A small picture, whose compressed pixels take more bytes than the pixels, is kept whole. */
    @Test
    public void smallPictureKeptWhole() throws Exception {
        BufferedImage picture = new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB);
        picture.setRGB(1, 1, 0xff123456);
        ConstructableImage image = new ConstructableImage(picture);
        image.sending();
        Inflater inflater = new Inflater();
        inflater.setInput(image.bytes);
        // Three bytes for each of the 2 x 2 pixels, plus one byte of transparency bits.
        byte[] pixels = new byte[2 * 2 * 3 + 1];
        // Filling exactly 13 bytes and finishing shows the data is these pixel bytes and nothing
        // more.
        assertEquals(pixels.length, inflater.inflate(pixels));
        assertTrue(inflater.finished());
        // the last pixel, blue first, and the transparency bits of the other three
        assertEquals(0x56, pixels[9] & 0xff);
        // The last pixel starts at 3 * 3 = 9; 0x56 and 0x12 are the ends of 0xff123456.
        assertEquals(0x12, pixels[11] & 0xff);
        assertEquals(0x07, pixels[12] & 0xff);
    }
}
