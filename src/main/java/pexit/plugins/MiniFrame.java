package pexit.plugins;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.KeyStroke;

import pexit.Action;
import pexit.Actionable;
import pexit.AnyAction;
import pexit.DefaultPlugin;
import pexit.Idleable;
import pexit.KeyboardBindings;
import pexit.Main;

/**
 * <p>Title: MiniFrame</p>
 * <p>Description: Puts a compact monitoring window on screen.  This
 * monitor functions while the main window is hidden.  This plugin is not
 * any kind of visual component, but serves as a parent for the MiniWindow
 * (which is a JWindow).</p>
 */

public class MiniFrame extends DefaultPlugin implements Idleable, Actionable {

  /**
   * Also the key under which the window size is stored in Main.db, so renaming it loses saved
   * sizes.
   */
  public static final String TITLE = "Mini View";

  MiniWindow miniWindow = null;

  Action[] actions = {
    new AnyAction(
      TITLE, "View", 1, false, -1,
      KeyStroke.getKeyStroke( KeyEvent.VK_M, InputEvent.CTRL_MASK, true)
    ) {
      // Creates the window lazily on first use, then toggles it: visible hides and saves size,
      // hidden shows it in place of the main windows.
      public void actionPerformed(ActionEvent e) {
        if (miniWindow == null) {
          miniWindow = new MiniWindow(MiniFrame.this);
        }
        if (miniWindow.isVisible()) {
          // Toggle off
          miniWindow.saveAndHide();
        } else {
          // Counts are refreshed before showing so the window never appears with empty labels.
          miniWindow.updateStatus();
          Main.ui.closeAllWindows( true);
          Main.ui.setViewType( 2);
          // Copies the application's key bindings onto the mini window, so shortcuts such as
          // Ctrl+M still work while the main window is hidden.
          new KeyboardBindings(
            (JComponent)miniWindow.getContentPane(),
            Main.ui.getKeyboardBindings()
          );
          miniWindow.setLocation( Main.getBestFrame().getLocation());
          miniWindow.setVisible( true);
          Main.setStatus( miniWindow.status);
          // Asks for idle calls every second while shown; getWaitSecs reports 0 once hidden.
          Main.db.setWaitSecs( MiniFrame.this, 1);
        }
      }
    }
  };

  /**
   * Widest layout that still shows icons; MainPanel switches to text labels above this width.
   */
  public static final int dscMax = 330;
  static final Dimension DEFAULT_SIZE = new Dimension( dscMax+1, 70);

  public MiniFrame() {}

  public void loaded() {
  }

  /**
   * One second while the window is open, otherwise 0 so no idle polling is requested.
   */
  public int getWaitSecs() {
    return (miniWindow != null && miniWindow.isVisible() ? 1 : 0);
  }

  public String getTitle() {
    return TITLE;
  }

  public Action[] getActions() {
    return actions;
  }

  /**
   * Assumes IDLE only arrives after the window exists, since miniWindow is dereferenced without a
   * null check.
   */
  public void call(String methodname, Object value) {
    if (methodname.equals( "IDLE")) {
      if (miniWindow.isVisible()) {
        miniWindow.updateStatus();
      }
    }
  }

  public int getVersion() {
    return 0x02030000;
  }

} // MiniFrame class
