package pexit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.util.Vector;

import org.junit.Test;

/** The chat parser turning a message into the pieces a chat view shows. */
public class DefaultChatParserTest {

    /** What each piece shows, a link as [text>url]. */
    static String shown(String text) {
        Vector v = new Vector();
        new DefaultChatParser().parseMessage(null, text, 0, text.length(), 0, v, 0x50); // HTML, plain text
        StringBuilder b = new StringBuilder();
        for (Object o : v) {
            Object value = ((StringMod)o).getValue();
            b.append(value instanceof Hyperlink ? "[" + value + ">" + ((Hyperlink)value).getURL() + "]" : value).append('|');
        }
        return b.toString();
    }

    /** An anchor becomes a link to its address, and the text around it stays. */
    @Test
    public void anchorBecomesLink() {
        assertEquals("see |[the Docs>http://example.org/Docs]| now|",
            shown("see <a href=\"http://example.org/Docs\">the Docs</a> now"));
    }

    /** A font tag naming its colour, as other programs send it, colours the text. */
    @Test
    public void namedFontColourColoursTheText() {
        assertTrue(shown("<font color=\"red\">hi</font>").contains(Color.RED.toString()));
    }
}
