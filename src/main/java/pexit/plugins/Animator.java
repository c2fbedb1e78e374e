/*
 * Runs an advertisement animation in the main frame's ad panel on a background thread. Each time
 * an IDLE call arrives, it runs either a graphics cycle or a scrolling-text cycle, alternating
 * between the two. init builds two offscreen Buffers and a DBPanel that shows them, and starts the
 * single static Looper. The Looper polls the startLoop flag; doGraphics draws each Sequence step
 * into one buffer, flips currentBuffer and asks the panel to repaint. Movers give start and end
 * positions as fractions of the panel size plus pixel offsets; scaleBounds resolves these each
 * cycle and interpolate blends them.
 */
package pexit.plugins;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.util.Vector;

import javax.swing.JLabel;

import pexit.DefaultPlugin;
import pexit.Main;
import pexit.TextPlus;

public class Animator extends DefaultPlugin {
  String name;
  public static final String COPYRIGHT="Copyright (C) 2000-2002 Example Software Ltd. All rights reserved.";
  protected Color background = Color.white;
  
  /**
   * Static so one looper thread serves all instances; volatile because Looper.run compares it with
   * itself on its own thread to decide when to stop.
   */
  private static volatile Looper looper;
  private DBPanel panel;
  private Container adPanel;
  private JLabel textLabel = new JLabel();
  protected String text;    // gets scrolled across every 2nd cycle
  protected int textStepSize = 2;
  protected int textSleep = 8;
  protected int textLastSleep = 400;  // wait more between each message
  /**
   * Used alternately: doGraphics draws into buffers[currentBuffer] while DBPanel shows the other
   * one.
   */
  Buffer[] buffers = new Buffer[2];
  /**
   * Index of the buffer being drawn; DBPanel reads it on the paint thread and shows (currentBuffer
   * + 1) % 2.
   */
  int currentBuffer;
  protected Sequence[] sequences;

  /**
   * Set by call and cleared by Looper.run before each cycle, so a request made while a cycle runs
   * starts the next one.
   */
  public boolean startLoop;

  public boolean load() {
    return false;
  }
    
  public void init() {
    // Panel setup runs only once per instance; the buffers must exist before panel.setBounds,
    // because DBPanel.setBounds stores new images into each of them.
    if (panel == null) {
      adPanel = Main.getMainFrame().getAdPanel();
      adPanel.setBackground(background);
      adPanel.setLayout(new BorderLayout());
      for (int i = 0; i < buffers.length; i++) buffers[i] = new Buffer();
      panel = new DBPanel(this);
      Rectangle bounds = adPanel.getBounds();
      panel.setBounds(bounds.x, bounds.y, bounds.width, bounds.height);
      adPanel.add(panel);
      textLabel.setForeground(new Color(0x33, 0x66, 0xcc));
      textLabel.setBackground(background);
    }
    // The thread is created only if none exists, since looper is shared by all instances.
    if (looper == null) {
      looper = new Looper();
      looper.start();
    }
  }
    
  public void loaded() {
    super.loaded();
    Color foreground = Main.painter.getForeground();
    if (foreground != null) {
      textLabel.setForeground(foreground);
    }
    Font font = textLabel.getFont().deriveFont(32.0f);
    textLabel.setFont(font);
  }    
    
  public boolean isInited() {
    return looper != null;
  }

  public void setSequences(Sequence[] sequences) {
    this.sequences = sequences;
  }
  
  public Image getImage(String name) {
    return Main.getImage(name, this, false);
  }
    
  public int getWaitSecs() {
    return 10;
  }
  
  public void call(String msg, Object name) {
    if (msg != "IDLE") {
      return;
    }
    // Only records the request; the work runs later on the Looper thread, within about a second.
    startLoop = true;
  }
  
  public void shutdown() {
    // Nulling looper makes the loop condition in Looper.run false; the interrupt cuts short its
    // current sleep.
    if (looper != null) {
      looper.interrupt();
      looper = null;
    }
  }

  protected void starting(boolean isGraphics) {
  }

  protected void finished(boolean isGraphics) {
  }
  
  /**
   * Requires setSequences to have been called first. Mover bounds are resolved again on every
   * cycle, so a resized panel gets bounds for its current size.
   */
  protected void doGraphics() {
    Dimension size = adPanel.getSize();
    // resolve the mover offsets for this window size
    for (int i = 0; i < sequences.length; i++) {
      for (int j = 0; j < sequences[i].movers.length; j++) {
        sequences[i].movers[j].startBounds = scaleBounds(
            sequences[i].movers[j].startFactor, sequences[i].movers[j].startOffset, size);
        sequences[i].movers[j].endBounds = scaleBounds(
            sequences[i].movers[j].endFactor, sequences[i].movers[j].endOffset, size);
      }
    }

    // clear both buffers
    currentBuffer = 0;
    while (currentBuffer < buffers.length) {
      Graphics g = buffers[currentBuffer].buf.getGraphics();
      g.setColor(background);
      g.setClip(0, 0, size.width, size.height);
      g.fillRect(0, 0, size.width, size.height);
      currentBuffer++;
    }
    currentBuffer = 0;

    // paint the offscreen buffer
    for (int i = 0; i < sequences.length; i++) {
      for (int j = 0; j < sequences[i].steps; j++) {
        synchronized (buffers[currentBuffer]) {
          Graphics g = buffers[currentBuffer].buf.getGraphics();
          g.setColor(background);
  
          // clear each component's last place
          int size2 = buffers[currentBuffer].clips.size();
          for (int k = 0; k < size2; k++) {
            g.setClip((Rectangle) buffers[currentBuffer].clips.elementAt(k));
            g.fillRect(0, 0, size.width, size.height);
          }
          buffers[currentBuffer].clips.removeAllElements();
  
          // paint each component in new place, remember clip for
          // clearing next time.
          for (int k = 0; k < sequences[i].movers.length; k++) {
            // Components cycle per step: with three components, step 4 shows components[1].
            Component comp = sequences[i].movers[k].components[
                j % sequences[i].movers[k].components.length];
            Rectangle r = interpolate(sequences[i].movers[k], j, sequences[i].steps);
            g.setClip(r);
            comp.setBounds(r);
            comp.paint(g);
            buffers[currentBuffer].clips.addElement(r);
          }
        }
  
        // With two buffers the index goes 0, 1, 0, ...; after the flip DBPanel's (currentBuffer +
        // 1) % 2 points at the buffer just finished.
        currentBuffer = (currentBuffer + 1) % buffers.length;  
        // offscreen buffer is now ready
        panel.repaint();
        try {
          Thread.sleep(sequences[i].delay);
        } catch(Exception e) {}
      }
    }
  }

  /**
   * Linear blend from startBounds at step 0 to endBounds at step steps - 1; for steps = 5, step =
   * 2, start x 0 and end x 100, x = (0 * 2 + 100 * 2) / 4 = 50. The endpoints return the mover's
   * own Rectangle objects. For the steps doGraphics passes, the division is reached only when 0 <
   * step < steps - 1, so steps - 1 is at least 2.
   */
  private Rectangle interpolate(Mover mover, int step, int steps){
    if (step < 0) {
      return new Rectangle();
    }
    if (step == 0) {
      return mover.startBounds;
    }
    if (step == steps - 1) {
      return mover.endBounds;
    }

    Rectangle r = new Rectangle();
    r.x = (mover.startBounds.x * (steps - step - 1) + mover.endBounds.x * step) / (steps - 1);
    r.y = (mover.startBounds.y * (steps - step - 1) + mover.endBounds.y * step) / (steps - 1);
    r.width = (mover.startBounds.width * (steps - step - 1) + mover.endBounds.width * step )/ (steps - 1);
    r.height = (mover.startBounds.height * (steps - step - 1) + mover.endBounds.height * step) / (steps - 1);
    return r;
  }

  /**
   * Factors are in units of 1/100000 of the panel size and offsets are in pixels: factor.x 50000
   * on a 400-pixel-wide panel adds 200 to offset.x. The offset Rectangle is copied, so it is left
   * unchanged.
   */
  private Rectangle scaleBounds(Rectangle factor, Rectangle offset, Dimension size) {
    Rectangle r = new Rectangle(offset);

    r.x += ((factor.x * size.width) / 100000);
    r.y += ((factor.y * size.height) / 100000);
    r.width += ((factor.width * size.width) / 100000);
    r.height += ((factor.height * size.height) / 100000);

    return r;
  }

  /**
   * Does nothing when text is null. Otherwise it swaps the animation panel for the label, with no
   * layout manager so that setLocation positions the label by hand.
   */
  protected void doText() {
    if (text == null) {
      return;
    }
    // put the text thing into the ui and scroll it across
    LayoutManager mgr = adPanel.getLayout();
    adPanel.remove(panel);
    adPanel.setLayout(null);
    textLabel.setLocation(adPanel.getWidth(), 0);
    textLabel.setText(text);
    adPanel.add(textLabel);
    Dimension size = textLabel.getPreferredSize();
    textLabel.setSize(size);
    int y = (adPanel.getHeight() - size.height) / 2;
    // Moves one pixel per iteration, starting at textStepSize. With a 400-pixel panel and a
    // 150-pixel label, x runs from 398 down to 251, ending with the label's right edge at about
    // the panel's right edge.
    for (int i = textStepSize; i < size.width; i++) {
      textLabel.setLocation(adPanel.getWidth() - i, y);
      adPanel.repaint();
      try {
        Thread.sleep(textSleep);
      } catch (Exception e) {}
    }
    try {
      Thread.sleep(textLastSleep);
    } catch (Exception e) {}
    adPanel.remove(textLabel);
    // The saved layout is restored before the panel is added back, so the panel is placed by that
    // layout again.
    adPanel.setLayout(mgr);
    adPanel.add(panel);
  }

  public int getVersion(){ 
    return 33751040;
  }

  protected class Txt extends TextPlus {
    Graphics lastGraphics;
    
    public Txt() {
      super();
    }
    
    /**
     * Keeps the Graphics so imageUpdate can redraw into it when image data arrives later.
     */
    public void paint(Graphics g) {
      lastGraphics = g;
      Rectangle r = getBounds();
      drawCell(g, 0, r.x, r.y, r.width, r.height, 0);
    }
    
    /**
     * Keeps receiving updates while an image loads. On abort it returns false; once a full image
     * or frame is ready it redraws through the last Graphics if visible and returns false.
     */
    public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
      if((infoflags & ABORT) != 0) {
        return false;
      }
      if((infoflags & ALLBITS) != 0 || (infoflags & FRAMEBITS) != 0) {
        if (isVisible()) {
          paint(lastGraphics);
        }
        return false;
      }
      return true;
    }
  };
  
  protected class Sequence {
    Mover[] movers;
    int steps;
    int delay; // ms between steps
    
    public Sequence(Mover[] movers, int steps, int delay) {
      this.movers = movers;
      this.steps = steps;
      this.delay = delay;
    }
  };
  
  protected class Mover {
    Component[] components;
    Rectangle startFactor, startOffset,  // factors in relative 0-100000 scale, offsets in pixels
              endFactor, endOffset,
              startBounds, endBounds;    // resolved bounds when running

    public Mover(Component[] components, Rectangle startFactor, Rectangle startOffset,
                 Rectangle endFactor, Rectangle endOffset) {
      this.components = components;
      this.startFactor = startFactor;
      this.startOffset = startOffset;
      this.endFactor = endFactor;
      this.endOffset = endOffset;
    }
  }
  
  protected class Buffer {
    Image buf;
    /**
     * Rectangles painted into this buffer during its latest step, erased before its next step.
     */
    Vector clips = new Vector();
  };
  
  public class Looper extends Thread {
    public Looper() {
      super();
    }
    
    /**
     * Runs at minimum priority. An IDLE request that arrives while the main frame is missing or
     * hidden is consumed without a cycle and without switching between graphics and text.
     */
    public void run() {
      setPriority(Thread.MIN_PRIORITY);
      boolean graphics = true;
      while (looper == this) {
        if (!startLoop) {
          try {
            Thread.sleep(1000);
          } catch (Exception e) {}
          continue;
        }
        startLoop = false;
        Component parent = Main.getFrame();
        if (parent == null || !parent.isVisible()) {
          continue;
        }
        starting(graphics);
        if (graphics) {
          doGraphics();
        } else {
          doText();
        }
        finished(graphics);
        graphics = !graphics;
      }
    }
  };
}
