package pexit;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Image;

import javax.swing.border.LineBorder;

/**
 * A status bar. 
 */
public class StatusBar extends FixedLabel {

  /**
   * A width of -100 goes to the fixed label together with the horizontal factor x.
   */
  public StatusBar(int height, float x) {
    super(-100, height, x);
    setOpaque(false);
  }

  public StatusBar(int width, int height) {
    super(width, height);
    setOpaque(false);
  }

  /**
   * The border takes the foreground colour, which is only settled once the bar is in a hierarchy.
   */
  public void addNotify() {
    super.addNotify();
    setBorder(new LineBorder(getForeground()));
  }

  @Override
  public void setText(final String text) {
    // Once an icon label has been added, text goes to that first child rather than to the bar.
    if (getComponentCount() > 0)
      ((TextPlus)getComponent(0)).setText(text);
    else
      super.setText(text);
    setToolTipText(text);
  }

  public void setComponents(Component[] components) {
    removeAll();
    for (int i = 0; i < components.length; ++i)
      add(components[i]);
    // Needs a parent already, as the bar's size depends on its children.
    getParent().validate();
  }

  /**
   * Show/hide the icon for a protocol.
   * @param prefix put before the protocol list in the tool tip.
   * @param key the start of the image name.
   * @param protocol to show or not.
   * @param on set to show or not show a protocol.
   */
  public void setIconic(String prefix, String key, String protocol, boolean on) {
    // This gets the current protocol list or an empty string if none.
    final String text0 = getToolTipText();
    int prefix1 = prefix.length();
    // Tips shorter than 8 characters count as no list; longer ones are cut after the prefix, so
    // the prefix must match the one used when adding.
    String protocols = text0.length() < 8? "": text0.substring(prefix1);
    // A plain substring match, so a protocol name that is part of another listed name counts as
    // present.
    int i = protocols.indexOf(protocol);
    String text;

    if (on) {
      if (i >= 0) return;
      text = protocols.length() == 0? protocol: protocols + ", " + protocol;
    } else {
      if (i < 0) return;
      int protocol1 = protocol.length();

      // A last entry drops its leading ", "; any other drops its trailing ", ". For "A, B, C"
      // removing B gives "A, C".
      if (i + protocol1 == protocols.length())
        text = i == 0? "": protocols.substring(0, i - 2);
      else
        text = protocols.substring(0, i) + protocols.substring(i + protocol1 + 2);
    }
    setToolTipText(text.length() == 0? "": prefix + text);

    // Falls back to the wildcard image, so several protocols can share one image; removal then
    // takes the first label with it.
    Image icon = Main.getPainter().getWindowImage(key + "." + protocol);
    if (icon == null)
      icon = Main.getPainter().getWindowImage(key + ".*");

    // Set the layout if not yet set.
    if (!inited) {
      setLayout(FLOW_LAYOUT);
      inited = true;
    }

    if (!on) {
      // Get rid of the icon.
      for (int j = 0, n = getComponentCount(); j < n; j++) {
        // Assumes every child is a TextPlus, which holds while only this method and setComponents
        // add children.
        final TextPlus textPlus = (TextPlus)getComponent(j);
        if (textPlus.getImage() == icon) {
          remove(j);
          break;
        }
      }
    } else {
      // Add the icon.
      add(new TextPlus(icon));
    }
    getParent().validate();
  }

  public void setIcon(Image image, boolean align) {
    TextPlus label;

    // The first call builds a single label under a border layout; later calls swap only its image.
    if (getComponentCount() == 0) {
      if (borderLayout == null)
        borderLayout = new BorderLayout();
      setLayout(borderLayout);

      label = new TextPlus(image);
      label.setImageStyle(1);
      add(label);
    } else
      (label = (TextPlus)getComponent(0)).setImage(image);
    label.setAlignment(align? 2: 0);
    getParent().validate();
  }

  private boolean inited;
  private static final FlowLayout FLOW_LAYOUT = new FlowLayout(FlowLayout.LEFT,
      2, 6);
  private BorderLayout borderLayout;
}
