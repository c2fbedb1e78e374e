/*
 * Acts as a horizontal slider for one integer parameter of a part, ranging from 0 to maxValue.
 * Pressing, dragging and releasing the mouse each turn the pointer's x position into a value. That
 * value is stored with setParameter and passed on through updateChangedParameters, followed by a
 * repaint. paintComponent draws the stored value as a filled bar with the number centred over it.
 */
package pexit.board;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JButton;

import pexit.Main;
import pexit.SimpleParameters;
import pexit.Util;

public class IntegerButton extends JButton
{
    Part part;
    int param, maxValue;

    boolean dragging;

    public IntegerButton(Part part, int param, int maxValue)
    {
        this.part = part;
        this.param = param;
        this.maxValue = maxValue;

        addMouseListener(new MouseAdapter()
            {
                public void mousePressed(MouseEvent e)
                {
                    dragging = true;
                    setValueFromX(e.getX());

                }

                public void mouseReleased(MouseEvent e)
                {
                    dragging = false;
                    setValueFromX(e.getX());
                }
            });
        addMouseMotionListener(new MouseMotionAdapter()
            {
                public void mouseDragged(MouseEvent e)
                {
                    if (dragging)
                    {
                        setValueFromX(e.getX());
                    }
                }
            });
    }

    /**
     * Parses the button text as an integer.
     */
    public int getValue()
    {
        return Util.intValue(getText());
    }

    private void setValueFromX(int x)
    {
        Rectangle bounds = getBounds();
        int value;

        // A 4-pixel margin maps to 0 on the left and to maxValue on the right. Widths under 8
        // force 0, so the last branch runs only with a positive divisor.
        if (x < 4 || bounds.width < 8)
        {
            value = 0;
        }
        else if (x >= bounds.width - 4)
        {
            value = maxValue;
        }
        else
        {
            // Example: width 108, maxValue 100 and x 54 give (54-4)*100/100 = 50.
            value = (x - 4) * maxValue / (bounds.width - 8);
        }

        ((DefaultPart)part).setParameter(
            param,
            new Integer(value),
            3);
        part.updateChangedParameters(param);
        repaint();
    }

    public void paintComponent(Graphics g)
    {
        super.paintComponent(g);

        // Reads the stored parameter rather than the button text, so the bar shows the part's
        // current value.
        int value =
        	Util.intValue(((SimpleParameters)part).getParameter(new Integer(param)));

        Rectangle r = getBounds();
        r.x = 0;
        r.y = 0;
        // The text anchor starts at the horizontal centre, 4 pixels above the bottom.
        Point p =
            new Point(r.x + r.width / 2, r.y + r.height - 4);
        r.x++;
        r.y++;
        r.width -= 2;
        r.height -= 2;

        int width = r.width;
        // The filled width is proportional to the value and clamped to the inner width. With inner
        // width 100, value 30 and maxValue 100, 30 pixels are filled and 70 get the second colour.
        r.width = r.width * value / maxValue;
        if (r.width > width)
        {
            r.width = width;
        }
        // When Main.onOS("mac") is true, the inactive caption colours replace the active ones.
        boolean special = Main.onOS("mac");
        g.setColor(special ? SystemColor.inactiveCaptionText : SystemColor.activeCaption);
        g.fillRect(r.x, r.y, r.width, r.height);
        r.x += r.width;
        r.width = width - r.width;
        g.setColor(special ? SystemColor.inactiveCaption : SystemColor.activeCaptionText);
        g.fillRect(r.x, r.y, r.width, r.height);

        g.setColor(Color.black);
        // XOR against white keeps the number readable over both bar colours; setPaintMode restores
        // normal drawing afterwards.
        g.setXORMode(Color.white);
        String text = value+"";
        try
        {
            FontMetrics fm = g.getFontMetrics(g.getFont());
            p.x -= fm.stringWidth(text) / 2;
            // The baseline centres the text vertically in the bar; if the font metrics fail, the
            // earlier anchor is used.
            p.y =
                r.y
                    - 1
                    + (r.height + 2 + fm.getAscent() - fm.getDescent()) / 2;
        }
        catch (Exception e)
        {
        }
        g.drawString(text, p.x, p.y);
        g.setPaintMode();
    }
}
