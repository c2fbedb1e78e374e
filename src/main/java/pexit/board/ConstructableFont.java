package pexit.board;

import java.awt.Font;

import pexit.Constructable;

/**
 * A Font that can be sent and stored: its wire form is the string in <tt>font</tt>, which
 * <tt>Font.decode</tt> turns back into the font.
 */
public class ConstructableFont extends Font implements Constructable {
  public short len;
  public String font;

  public ConstructableFont() {
    super("Dialog", Font.PLAIN, 12);
  }

  public ConstructableFont(Font f) {
    super(f);
  }

  public ConstructableFont(String family, int style, int size) {
    super(family, style, size);
  }

  public int init(int offset) {
    // The length set by sending(), the character count of font.
    return len;
  }

  public void sending() {
    font = toString();
    // Refreshed on each send, so the string follows the font's current name, style and size.
    len = (short) font.length();
  }

  /** Stored as it is sent, so that a part read back from the board table decodes its font. */
  private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
    sending();
    out.defaultWriteObject();
  }

  /** "name-STYLE-size", the form Font.decode reads. */
  public String toString() {
    String style;
    switch (getStyle()) {
      case Font.BOLD: style = "BOLD"; break;
      case Font.ITALIC: style = "ITALIC"; break;
      case Font.BOLD | Font.ITALIC: style = "BOLDITALIC"; break;
      // Style 0 is PLAIN; the cases cover all four combinations of BOLD and ITALIC.
      default: style = "PLAIN";
    }
    // A bold 12-point Dialog gives "Dialog-BOLD-12".
    return getName() + "-" + style + "-" + getSize();
  }
}
