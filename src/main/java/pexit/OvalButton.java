/*
 * Button drawn as an oval: it fills an ellipse with its background color, clips the action's small
 * icon to that ellipse, draws no border and accepts hits only inside the ellipse.
 */
package pexit;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.image.ImageObserver;

import javax.swing.ImageIcon;

public class OvalButton extends FixedButton implements ImageObserver
{
    public OvalButton(Action action)
    {
        super(action);

        try
        {
            // The preferred size is read from the action value named SIze. Any exception leaves
            // the default size in place.
            dim = (Dimension) getAction().getValue("SIze");
            setPreferredSize(dim);
        }
        catch (Exception e)
        { 
        }

        // The content area is not filled, so only the oval is painted.
        setContentAreaFilled(false);
    }

    protected void paintComponent(Graphics g)
    {
        // fill the oval with the background color
        
        g.setColor(getBackground());
        g.fillOval(0,0,getSize().width-1,getSize().height-1);
        
        try
        {
            ImageIcon icon = (ImageIcon)getAction().getValue("SmallIcon");
         
            if (icon != null)
            {
                initShape();
                g.setClip(shape);
                // When an icon exists, default painting is skipped. The image is drawn at the
                // origin, with the background color behind transparent pixels.
                g.drawImage(icon.getImage(), 0, 0, getBackground(), this);
                return;
            }
        }
        catch (Exception e)
        {
        }
        
        super.paintComponent(g);
    }
    
    protected void paintBorder(Graphics g)
    {
    }
    
    protected Shape shape;

    protected void initShape()
    {
        // Rebuilt when there is no shape yet or when its bounds differ from the component's.
        if (shape == null || !shape.getBounds().equals(getBounds())) 
            shape = new Ellipse2D.Float(0, 0, getWidth(), getHeight());
    }
    
    public boolean contains(int x, int y)
    {
        initShape();
        // Presses outside the ellipse do not count as hits on this button.
        return shape.contains(x, y); 
    }
}
