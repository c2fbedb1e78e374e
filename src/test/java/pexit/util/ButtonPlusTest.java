package pexit.util;

import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import org.junit.Test;

/** The drawing of a cell's label, image or drawing that buttons and list cells share. */
public class ButtonPlusTest {

    /** A label of two lines aligned to the bottom has its last line on the cell's last line. */
    @Test
    public void bottomAlignedLinesEndAtTheBottom() {
        BufferedImage cell = new BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB);
        Graphics g = cell.getGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 60, 60);
        ButtonPlus button = new ButtonPlus("a\nb");
        button.setForeground(Color.BLACK);
        ButtonPlus.drawcell(g, ButtonPlus.BOTTOM, 0, 0, 60, 60, 0, button, 2);
        int lowest = 0;
        for (int y = 0; y < 60; y++)
            for (int x = 0; x < 60; x++)
                if (cell.getRGB(x, y) != Color.WHITE.getRGB()) lowest = y;
        assertTrue(lowest > 60 - 3 * g.getFontMetrics().getHeight() / 2);
    }

    /** A press on a button drawn as a list's cell tells the button's action listeners. */
    @Test
    public void pressAsACellFiresTheAction() {
        ButtonPlus button = new ButtonPlus("go");
        boolean[] fired = {false};
        button.addActionListener(e -> fired[0] = true);
        button.mouseOp(new MouseEvent(button, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false), 0);
        assertTrue(fired[0]);
    }
}
