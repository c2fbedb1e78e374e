package pexit.board;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;

import javax.swing.JComponent;

import pexit.ConstructableImage;

/**
 *  MindNodeIcon implements Part for an icon image used in mind node
 *
 */
public class MindNodeIcon extends DefaultPart {
  /**
   * Marked transient, so it is skipped by Java serialization and must be rebuilt after
   * deserializing; paintShape and newComponent check it for null for that reason.
   */
  transient public ConstructableImage image = new ConstructableImage();

  /**
   *  default constructor
   */
  public MindNodeIcon() {
    loadInit();
  }


  public void loadInit() {
    super.loadInit();
    type = "mindicon";
    types = "mindicon";
  }


  /**
   *  implementation of Part interface
   *
   * @return    true
   */
  public boolean load() {
    // Slot 1 is filled once and shared by every instance, because supportedFlavors is static; slot
    // 0 always holds thisFlavor.
    if (supportedFlavors[1] == null) {
      try {
        // Looks up DataFlavor.imageFlavor by reflection and caches the Class in dataFlavorClass,
        // so later lookups skip Class.forName.
        Field f = (dataFlavorClass == null ? (dataFlavorClass = classForName("java.awt.datatransfer.DataFlavor")) : dataFlavorClass).getField("imageFlavor");
        supportedFlavors[1] = (DataFlavor) f.get(null);
      }
      catch (Exception e) {
        // If the reflective lookup fails, a flavor built from the ConstructableImage class takes
        // its place, so slot 1 is never left null after load.
        supportedFlavors[1] = new DataFlavor(image.getClass(), image.getClass().getName());
      }
    }
    return true;
  }


  /**
   *  create a new part
   *
   * @return    the new part
   */
  public DefaultTool newPart() {
    return new MindNodeIcon();
  }


  /**
   *  create a new component for this Part
   *
   * @param  toolbar  true if created as part of toolbar
   * @return          new JComoponent
   */
  public JComponent newComponent(boolean toolbar) {
    ImagePanel ptc = new ImagePanel(this, toolbar);
    ptc.setOpaque(false);
    ((JComponent) ptc).setForeground((Color) board.getCurrentParameter(5));
    if (!toolbar) {

      // Re-setting the image with its own value; done only for board components, not toolbar ones.
      if (image != null) {
        java.awt.Image i = image.getImage();
        image.setImage(i);
      }
    }

    // The border is added last, after foreground and image are set up.
    ptc.setBorder(new SelectionBorder());

    return ptc;
  }


  /**
   *  draw the preview
   *
   * @param  g  graphics to draw in
   */
  public void preview(Graphics g) {
    paintShape(g, bounds.x, bounds.y);
  }


  public void paintShape(Graphics g, int x, int y) {
    java.awt.Dimension dim = component.getSize();
    java.awt.Color bgnd = component.getBackground();

    if (image != null) {
      try {
        java.awt.Image img = image.getImage();
        // With an opaque board background, transparent pixels are filled with the component
        // background; otherwise they are left see-through. The image fills the component less
        // inset on every side, e.g. 100x60 with inset 4 draws at 92x52.
        if (DefaultBoard.isOpaque(background))
          g.drawImage(img, inset + x, inset + y, dim.width - inset * 2, dim.height - inset * 2, bgnd, component);
        else
          g.drawImage(img, inset + x, inset + y, dim.width - inset * 2, dim.height - inset * 2, component);
      }
      catch (Exception e) {
      }
    }
  }


  public void mouseReleased(MouseEvent ev) {
  }


  /**
   *  get an icon from URL
   *
   * @param  s  URL
   * @return    Image
   */
  protected java.awt.Image getImage(String s) {
    ConstructableImage i = new ConstructableImage(s);
    return i.getImage();
  }


  public ConstructableImage getImage() {
    return image;
  }


  static Class dataFlavorClass;
  /**
   * Shared by all MindNodeIcon instances; the second entry stays null until load runs.
   */
  protected static DataFlavor supportedFlavors[] = {thisFlavor, null};


  static Class classForName(String name) {
    try {
      return Class.forName(name);
    }
    catch (ClassNotFoundException ex) {
      // A missing class is rethrown as an Error, so it is not caught by the Exception handler in
      // load.
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

}// MindNodeIcon
