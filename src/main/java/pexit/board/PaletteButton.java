/*
 * A colour swatch for a palette toolbar: pressing it sets the board's current and selected colour,
 * and a hashed swatch stands for no colour (null).
 */
package pexit.board;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JToolBar;

public class PaletteButton extends JButton {
	private boolean hashed;
	private PaletteBar bar;

	public PaletteButton(Color color, PaletteBar bar) {
		this.bar=bar;
		// A null colour leaves the background unset and marks the swatch hashed, so a press sends
		// null.
		if (color==null) hashed=true;
		else setBackground(color);
		addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent e)  {
					int m=e.getModifiers();
					Color color =
						(PaletteButton.isHashed(PaletteButton.this))? null:
						PaletteButton.this.getBackground();
					// A press without the left button sets the background colour; a left press
					// sets the foreground colour.
					if ((m & e.BUTTON1_MASK)==0) {
						((DefaultBar)bar).getBoard().setCurrentParameter(Part.BACKGROUND,color);
						((DefaultBar)bar).getBoard().setSelectedParameter(Part.BACKGROUND,color,Part.FROMOUTSIDE);
					}
					else {
						((DefaultBar)bar).getBoard().setCurrentParameter(Part.FOREGROUND,color);
						((DefaultBar)bar).getBoard().setSelectedParameter(Part.FOREGROUND,color,Part.FROMOUTSIDE);
					}
				}
		});
		setSize(getPreferredSize());
	}
	public Dimension getPreferredSize() {
		// The long side follows the toolbar's direction: 28x14 when horizontal, 14x28 when
		// vertical.
		if (((JToolBar)bar).getOrientation()==JToolBar.HORIZONTAL) return new Dimension(28,14);
		else return new Dimension(14,28);
	}
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (hashed) DefaultBoard.paintHash(g,8);
	}
	static boolean isHashed(PaletteButton b) {
		return b.hashed;
	}
}
