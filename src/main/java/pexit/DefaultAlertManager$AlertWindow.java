/*
 * Borderless alert popup placed at the bottom-right of the screen. It shows a title bar, a button
 * labelled with the alert text and a detail line below. Pressing the button wakes the main program
 * and runs the alert, while clicking the window hides it. A background thread hides it after the
 * given number of seconds.
 */
package pexit;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JWindow;

class DefaultAlertManager$AlertWindow  extends JWindow implements MouseListener {
    private final DefaultAlertManager manager;
    
	public DefaultAlertManager$AlertWindow(DefaultAlertManager mgr,String s, String d, int seconds) {
      super(Main.getFrame());
      this.manager = mgr;
      // A final copy lets the timer thread below read the display time.
      final int seconds0 = seconds;
      setBackground(Main.ui.getBackground());

      Container c = getContentPane();

      setVisible(false);

      JLabel l = new JLabel("  Pexit");
      l.setBackground(Main.ui.getForeground());
      l.setForeground(Main.ui.getBackground());
      l.setOpaque(true);

      c.add(l,"North");
      c.add(new JLabel("  "),"East");
      c.add(new JLabel("  "),"West");

      final JButton button = new JButton(s);
      button.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          Main.gotWakeup();
          Main.ui.doAlert(button.getText());
          setVisible(false);
        }
      });

      c.add(button);

      c.add(new JLabel("  "+d),"South");

      addMouseListener(this);

      // hide the window after the display time
      Thread t=new Thread() {
        public void run() {
          // The sleep is seconds0*1000 ms, so 20 seconds gives 20000 ms. An interrupt ends the
          // sleep early and still hides the window.
          try { Thread.sleep(seconds0*1000); } catch (Exception e) {}
          setVisible(false);
        }
      };
      t.start();

      // Padding of 6 pixels is added to leave room for the border. For example, a 200x80 preferred
      // size on a 1920x1080 screen becomes 206x86 at (1714,966), 28 pixels above the bottom edge.
      Dimension b1=getPreferredSize();
      b1.width+=6;
      b1.height+=6;
      setSize(b1);
      Dimension screen=getToolkit().getScreenSize();
      setBounds(screen.width-b1.width,screen.height-b1.height-28,
                b1.width,b1.height);

      setVisible(true);
    }
    public void paint(Graphics g) {
      super.paint(g);
      Dimension s=getSize();
      g.drawRect(0,0,s.width,s.height);
    }
    public synchronized void mousePressed(MouseEvent e) { }
    public synchronized void mouseReleased(MouseEvent e) { }
    public synchronized void mouseEntered(MouseEvent e) { }
    public synchronized void mouseExited(MouseEvent e) { }
    /**
     * A click anywhere on the window dismisses it before the timer runs out.
     */
    public synchronized void mouseClicked(MouseEvent e) {
      setVisible(false);
    }
}
