/*
 * A filled panel with a border in its foreground colour and no layout manager, so children keep
 * the bounds their owner sets.
 */
package pexit.plugins;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.border.LineBorder;

// ----------------------------------------------------------------------------

class BarPanel extends JPanel
{
  private final MiniWindow window;
  
  public BarPanel(MiniWindow window, Color fillColor) {
    this.window = window;
    setBackground( fillColor);
    setBorder(new LineBorder( getForeground()));
    setLayout( null);
  }

  /**
   * Width and height are maximised separately, so children of 10x40 and 30x5 give 30x40; with no
   * children the result is 0x0.
   */
  public synchronized Dimension getPreferredSize() {
    int i;

    Component[] c = getComponents();
    Dimension d = new Dimension(0, 0);
    Dimension cD;

    for (i = 0; i < c.length; i++) {
      cD = c[i].getPreferredSize();
      if (d.width < cD.width) d.width = cD.width;
      if (d.height < cD.height) d.height = cD.height;
    }

    return d;
  }

} // BarPanel class
