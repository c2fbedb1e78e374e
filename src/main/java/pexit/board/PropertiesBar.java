package pexit.board;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;

import pexit.Configurator;

/**
 * Shows the parameters of the selected part (position, size, colours, thickness, font, and the
 * part's own ones such as a polygon's Closed) with their editors; a change is applied to the
 * part at once and sent like any other edit.
 */
public class PropertiesBar extends DefaultBar {
  protected JPanel holder;
  protected transient Part shown;

  public PropertiesBar() {
    setUI(new CustomToolBarUI());
  }

  /**
   * Only this constructor builds the holder, and the public one does not, so a bar that shows
   * parts comes from newBar; the int just tells the two constructors apart.
   */
  private PropertiesBar(int dummy) {
    this();
    holder = new JPanel();
    holder.setPreferredSize(new Dimension(200, 260));
    add(holder);
    showPart(null);
  }

  public Bar newBar() {
    return new PropertiesBar(0);
  }

  public String getTypes() {
    return "basic,Properties";
  }

  public String getTitle() {
    return "Properties";
  }

  public String getPreferredPosition() {
    return BorderLayout.EAST;
  }

  /** Shows the part's parameters, or nothing for null. */
  public void showPart(Part part) {
    shown = part;
    holder.removeAll();
    // A part whose component is not made yet is shown like null, with the placeholder label.
    Vector records = (part == null || part.getComponent() == null) ? null : part.getParameters();
    if (records != null) {
      new Configurator(holder, records, part);
    } else {
      holder.setLayout(new BorderLayout());
      holder.add(new JLabel("No part selected"), BorderLayout.NORTH);
    }
    // The children change after the bar is on screen, so layout and painting have to be redone.
    holder.revalidate();
    holder.repaint();
  }

  public Part getShownPart() {
    return shown;
  }
}
