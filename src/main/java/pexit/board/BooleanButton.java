package pexit.board;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JToggleButton;

import pexit.ConfiguratorComponent;
import pexit.Util;

/**
 * Editor of a part's on/off parameter (for example a polygon's CLOSED): a click toggles it on
 * the part and on the board.
 */
public class BooleanButton extends JToggleButton implements ConfiguratorComponent, ActionListener {
  protected Part part;
  protected int param;

  public BooleanButton(Part part, int param) {
    this.part = part;
    this.param = param;
    // Shows the part's value before the listener is added, so setting it here sends nothing.
    changedValue(part.getParameter(new Integer(param)));
    addActionListener(this);
  }

  public void changedValue(Object value) {
    boolean on = Util.booleanValue(value);
    setSelected(on);
    setText(on ? "Yes" : "No");
  }

  public void apply() {
  }

  public void actionPerformed(ActionEvent e) {
    // The click has already flipped isSelected, so this is the new value.
    Boolean v = new Boolean(isSelected());
    ((DefaultPart) part).setParameter(param, v, Part.FROMOUTSIDE);
    part.updateChangedParameters(param);
    changedValue(v);
  }
}
