package pexit.board;

import static org.junit.Assert.assertEquals;

import java.awt.Font;

import org.junit.Test;

/**
 * A font travels as its string: what sending() writes, Font.decode reads back.
 */
public class ConstructableFontTest {
  @Test
  public void theWireFormDecodesToTheSameFont() {
    ConstructableFont cf = new ConstructableFont("Serif", Font.BOLD | Font.ITALIC, 14);
    // sending() fills the string form and its length.
    cf.sending();
    assertEquals(cf.font.length(), cf.len);
    Font f = Font.decode(cf.font);
    assertEquals(cf.getName(), f.getName());
    assertEquals(Font.BOLD | Font.ITALIC, f.getStyle());
    assertEquals(14, f.getSize());
  }
}
