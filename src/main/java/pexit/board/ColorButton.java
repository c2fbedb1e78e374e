package pexit.board;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JColorChooser;

import pexit.ConfiguratorComponent;
import pexit.Util;

/**
 * Editor of a part's colour parameter: shows the colour and, on click, lets the user pick a new
 * one, which is set on the part and sent to the board.
 */
public class ColorButton extends JButton implements ConfiguratorComponent, ActionListener {
  protected Part part;
  protected int param;

  public ColorButton(Part part, int param) {
    this.part = part;
    this.param = param;
    // Shows the part's value before the listener is added.
    changedValue(part.getParameter(new Integer(param)));
    addActionListener(this);
  }

  public void changedValue(Object value) {
    // A Color is shown as it is, any other value is read as an RGB int, and null clears the
    // background.
    if (value instanceof Color)
      setBackground((Color) value);
    else if (value != null)
      setBackground(new Color(Util.intValue(value)));
    else
      setBackground(null);
    repaint();
  }

  public void apply() {
  }

  public void actionPerformed(ActionEvent e) {
    Color c = JColorChooser.showDialog(this, "Choose a Color", getBackground());
    // A cancelled dialog returns null, and nothing changes.
    if (c == null)
      return;
    ((DefaultPart) part).setParameter(param, c, Part.FROMOUTSIDE);
    part.updateChangedParameters(param);
    changedValue(c);
  }

  public void paintComponent(Graphics g) {
    super.paintComponent(g);
    // no colour: the hatching of a transparent colour
    if (part.getParameter(new Integer(param)) == null)
      DefaultBoard.paintHash(g, 8);
  }
}
