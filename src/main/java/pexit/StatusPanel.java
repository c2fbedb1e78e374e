package pexit;

import java.awt.Component;
import java.awt.Image;

import javax.swing.SwingUtilities;
import pexit.util.MessageBox;

/**
 * A panel containing one or more status bars.
 */
public class StatusPanel extends FixedPanel implements Status {

  /**
   * Each bar is cleared through its negated index; index 0 goes through the general path with
   * prefix 0.
   */
  public StatusPanel(int count) {
    super(-100, 28);
    setOpaque(false);
    bars = new StatusBar[count];
    float x = .6f;
    for (int i = 0; i < bars.length; ++i) {
      // The first bar gets factor .6 and the rest .1.
      bars[i] = new StatusBar(28, x);
      bars[i].setOpaque(false);
      add(bars[i]);
      x = .1f;
      setStatus(-i, "");
    }

    // Bars 1 and 2 show an icon.
    bars[1].setIcon(null, false);
    bars[2].setIcon(null, false);
  }

  /**
   * Expects at least four bars. With 2 icons the last bar is 36 wide and bars 1 and 2 sit 44 and
   * 88 pixels to its left.
   */
  public void doLayout() {
    int width = getWidth();
    // The last bar grows with the number of icons in it.
    int xIcon = 8 + 14 * bars[3].getComponentCount();

    bars[3].setBounds(width - xIcon - 1, 0, xIcon + 1, 28);
    bars[1].setBounds(width - (xIcon + 44) - 1, 0, 45, 28);
    bars[2].setBounds(width - (xIcon + 88) - 1, 0, 45, 28);
    bars[0].setBounds(0, 0, width - (xIcon + 88), 28);
  }

  /**
   * Non-negative i is a severity for bar 0 and indexes the prefixes; negative i picks bar -i, and
   * numbers out of range are ignored.
   */
  public void setStatus(int i, String s) {
    if (i < 0) {
      // Non-general status bar.
      i = -i;
      if (i < bars.length) bars[i].setText(s);
      return;
    }
    // General status.
    bars[0].setText(Main.logPrefixes[i] + s);

    // Log the more severe messages.
    if (i <= 2) Main.log(i, s);

    // Show a message box for the most severe messages, from the event thread (the reporting
    // thread may hold a lock, such as the zone tree's, that the event thread waits for).
    if (i <= 1 && isShowing() && Main.isInterfaced())
      SwingUtilities.invokeLater(new Runnable() {
        public void run() { MessageBox.error(StatusPanel.this, s); }
      });
  }

  public String getStatus(int i) {
    try {
      // Any non-negative number reads the general bar; a bad index is caught and gives "".
      if (i < 0) i = -i; else i = 0;
      return bars[i].getText();
    } catch (Exception e) {}
    return "";
  }

  public void setTip(int i, String s) {
    if (i < 0) {
      // Non-general status bar.
      i = -i;
      if (i < bars.length) bars[i].setToolTipText(s);
      return;
    }
    // General status.
    bars[0].setToolTipText(s);
  }

  public String getTip(int i) {
    try {
      if (i < 0) i = -i; else i = 0;
      return bars[i].getToolTipText();
    } catch (Exception e) {}
    return "";
  }

  public void setIconic(int i, String prefix, String key, String protocol, boolean on) {
    // No range check here, so i must be a valid negated bar number.
    bars[-i].setIconic(prefix, key, protocol, on);
  }

  public void setIcon(int i, Image image, boolean align) {
    bars[-i].setIcon(image, align);
  }

  /**
   * Removes the icons and returns them, so setIcons can restore them on this bar or another.
   */
  public Component[] getIcons(int i) {
    // Get negated status number.
    i = -i;
    final Component[] icons = bars[i].getComponents();
    bars[i].removeAll();
    return icons;
  }

  public void setIcons(int i, Component[] icons) {
    bars[-i].setComponents(icons);
  }

  // The status bars.
  private StatusBar[] bars;

}
