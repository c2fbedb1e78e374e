/*
 * Swing image icon that also satisfies this package's Icon type.
 */
package pexit;

import java.awt.Image;
import java.net.URL;

public class ImageIcon extends javax.swing.ImageIcon implements Icon {
	public ImageIcon (URL url) {
		super(url);
	}

	public ImageIcon (Image img) {
		super(img);
	}
}
