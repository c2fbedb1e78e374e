package pexit;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;

/**
 * Interface for drawing in a grid cell.
 */
public interface ShowBox extends ImageObserver {

	/**
	 * Add a child component to this ShowBox.
	 */
	public Component add(Component c);

	/**
	 * Returns this box as a Component.
	 */
	public Component getComponent();

	public void setBounds(int x, int y, int width, int height);

	public Rectangle getBounds();

	public Graphics getGraphics();

	public Color getBackground();

	public Color getForeground();

	public Font getFont();

    /**
     * Lets the box be given the container it is drawn in.
     */
    public void setParent(Container parent);

 	public Dimension getSize();

	/**
	 * Check widget visiblity.
	 * Not necessary the same as "isShowing()"
	 * @return true if widget is visible
	 * @see isShowing
	 */
	public boolean isVisible();

	/**
	 * Check if widget is showing on screen.
	 * @return true if widget is visible and parents are showing
	 */
	public boolean isShowing();

    public boolean isEnabled();

    public void repaint();

    /**
     * Called when the column widths change so the box can lay itself out again.
     */
    public void newWidths();

    public void print(Graphics g);

	public void setForeground(Color c);

	public void setBackground(Color c);

	public void setFont(Font f);

	public void setSize(int width, int height);

	/**
	 * Sets the width of one column of the grid row.
	 */
	public void setWidth(int col, int width);

	/**
	 * Show or hide the widget.
	 * @param toShow if true make visible
	 */
	public void setVisible(boolean toShow);

	/**
	 * Enable or disable the widget.
	 * @param toEnable if true make active
	 */
	public void setEnabled(boolean toEnable);

    /**
     * Marks which grid row is selected.
     */
    public void setSelectedRow(int row);
}
