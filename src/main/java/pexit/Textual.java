/*
 * Lets a component set and read its text and keyed images.
 */
package pexit;

import java.awt.Image;

public interface Textual {

    public void setText(String txt);
    public String getText();
    public void setImage(String key, Image image);
}
