package pexit.util;

import java.awt.Image;
import java.net.URL;

/**
* Interface for an applet-like object,
* for loading images.
*/

public interface FakeApplet
{
  /**
   * Loads an image by name relative to a base URL, as an applet would.
   */
  public Image getImage (URL u, String filename);

  public Image getImage (URL u);

  public URL getCodeBase ();
}
