/*
 * Maps Enter and Escape on two registered components to simulated left-button clicks. Escape
 * clicks the cancel component. Enter clicks the button the key came from, or otherwise the OK
 * component. The constructor registers the listener on both components.
 */
package pexit;

import java.awt.Button;
import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JButton;

public class OKCancel extends KeyAdapter
{
    private Component okComponent, cancelComponent;

    public OKCancel(Component ok, Component cancel)
    {
        this.okComponent = ok;
        this.cancelComponent = cancel;
        
        ok.addKeyListener(this);
        cancel.addKeyListener(this);
    }

    public void keyPressed(KeyEvent e)
    { 
        int key = e.getKeyCode();
        Object other = e.getSource();
        // This is checked before the plain Enter case, so Enter on the cancel button clicks
        // cancel, not OK.
        if (key == KeyEvent.VK_ENTER && isButton(other))
            act((Component)other);
        else if (key == KeyEvent.VK_ESCAPE)
            act(cancelComponent);
        else if (key == KeyEvent.VK_ENTER)
            act(okComponent);
    }
    
    // simulates a left mouse click on the component
    private void act(Component comp)
    { 
        // A press is dispatched and then a release, both with button 1 at position 0,0.
        comp.dispatchEvent(new MouseEvent(comp, MouseEvent.MOUSE_PRESSED,
            0, InputEvent.BUTTON1_MASK, 0, 0, 0, false));
        comp.dispatchEvent(new MouseEvent(comp, MouseEvent.MOUSE_RELEASED,
            0, InputEvent.BUTTON1_MASK, 0, 0, 0, false));
    }
    
    boolean isButton(Object other)
    {
        return other instanceof Button || other instanceof JButton;
    }
}
