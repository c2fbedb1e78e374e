package pexit.util;

import java.awt.Color;
import java.awt.Container;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;

/**
 * <code>Plus</code> defines an interface for types which affect the
 * rendering of a component
 */
public interface Plus extends ImageObserver {

	/**An image style that means stretch the image to fill the available
		space*/
	public static final int IMAGESTRETCH= 0;

	/**An image style that means clip the image*/
	public static final int IMAGECLIP= 1;

	/**An image style that means tile the image*/
	public static final int IMAGETILE= 2;

	/**This method informs the class of the component value*/
	public void setValue(Object obj);

	/**This method gets the current value of this object, if it
		represents a value*/
	public Object getValue();

	/**This method can be called to set the image which
		is used by the object*/
	public void setImage(Image image);

	/**This method can be called to get the image used if any*/
	public Image getImage();

	/**This method can be called to set the image style (IMAGESTRETCH
		etc) <p>This is used only if there is an associated graphic*/
	public void setImageStyle(int imagestyle);

	/**This method can be called to get the image style used. It is only of
		use if there is actually an associated image
		@see Plus#setImageStyle*/
	public int getImageStyle();

	/**This method can be called to establish the horizontal alignment
		of the data. This is used only if there is no associated graphic
		@param horr the alignment */
	public void setAlignment(int horr);

	/**This method can be called to get the background colour which
		overrides the default*/
	public Color getBackground();

	/**This method can be called to set the background colour which
		overrides the default*/
	public void setBackground(Color c);

	/**Same as getBackground but for the foreground colour*/
	public Color getForeground();

	/**Same as setBackground but for the foreground colour*/
	public void setForeground(Color c);

	/**This method can be called to let the plus determine the
		real owner*/
	public void setParent(Container com);

	/**The method can be used to get text to display in addition
		to any text derived from the value*/
	public String getText();

	/**This method can be called to get the 'drawing' associated
		with this class to draw instead of the data*/
	public Drawing getDrawing();

	/**This method can be called to make the item a checkbox
		which is ticked and unticked*/
	public void setCheckbox(boolean cb);

	/**This method returns the ischeckbox state*/
	public boolean isCheckBox();

	/**This method (called only if there is an associated image)
		can be called to obtain the required size of the image given
		its source dimensions and the current style*/
	public Rectangle getImageBounds(int oldwidth, int oldheight);
}
