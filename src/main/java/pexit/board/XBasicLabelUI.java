/*
 * Paints a JLabel's text one line per newline, and computes a preferred size that fits the widest
 * line and all lines. When the label's whole text equals the string set with setCurrent, a line is
 * drawn under the last text line.
 */
package pexit.board;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.plaf.basic.BasicLabelUI;

import pexit.util.Str;

/**
 * Label look that paints every line of a multi-line text, and underlines the text of the row
 * being edited (setCurrent).
 */
public class XBasicLabelUI extends BasicLabelUI {
  protected String current;

  public void setCurrent(String text) {
    current = text;
  }

  protected String[] lines(JLabel label) {
    String text = label.getText();
    // A null text is painted and measured as empty.
    return Str.getTokens(text == null ? "" : text, "\n");
  }

  public void paint(Graphics g, JComponent c) {
    JLabel label = (JLabel) c;
    Insets in = label.getInsets();
    if (label.isOpaque()) {
      g.setColor(label.getBackground());
      g.fillRect(0, 0, label.getWidth(), label.getHeight());
    }
    g.setFont(label.getFont());
    g.setColor(label.getForeground());
    FontMetrics fm = g.getFontMetrics();
    String[] l = lines(label);
    // The first baseline sits one ascent below the top inset; each following line is one font
    // height lower.
    int y = in.top + fm.getAscent();
    for (int i = 0; i < l.length; i++) {
      g.drawString(l[i], in.left, y);
      y += fm.getHeight();
    }
    // After the loop y is one height past the last baseline, so y - height + descent lies just
    // under the last line. Example: ascent 12, height 16, descent 4, top inset 2, two lines: y
    // ends at 46, and the line is drawn at 34.
    if (current != null && current.equals(label.getText()))
      g.drawLine(in.left, y - fm.getHeight() + fm.getDescent(), label.getWidth() - in.right - 1, y - fm.getHeight() + fm.getDescent());
  }

  public Dimension getPreferredSize(JComponent c) {
    JLabel label = (JLabel) c;
    Insets in = label.getInsets();
    FontMetrics fm = label.getFontMetrics(label.getFont());
    String[] l = lines(label);
    int w = 0;
    for (int i = 0; i < l.length; i++)
      w = Math.max(w, fm.stringWidth(l[i]));
    // The height is at least one line, and 2 pixels are added to the width.
    return new Dimension(w + in.left + in.right + 2, Math.max(1, l.length) * fm.getHeight() + in.top + in.bottom);
  }
}
