/*
 * Contract for objects that hold an image through getter and setter.
 */
package pexit;

import java.awt.Image;

public interface Imageable {
	public void setImage (Image img);
	public Image getImage ();	
}
