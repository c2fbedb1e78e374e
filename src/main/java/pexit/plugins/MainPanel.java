/*
 * Places the mini window's content each time its bounds change: the title bar and close box along
 * the top, one of three counter arrangements chosen from width and height, and the status strip at
 * the bottom. Every child is a field of the shared MiniWindow, and counters are placed only after
 * it has set ready.
 */
package pexit.plugins;

import java.awt.Color;
import java.awt.Component;

// ----------------------------------------------------------------------------

class MainPanel extends BarPanel {
  private final MiniWindow window;

  public MainPanel( MiniWindow window, Color fillColor) {
    super( window, fillColor);
    this.window = window;
  }

  public void reshape( int x, int y, int w, int h) {
    super.reshape( x, y, w, h);
    boolean covers, shrink, tooBig, tooSmall, noIcon, noValue;
    int spread, midX, hunk, topY;

    int dd = 8;
    // These run before the ready check: the close box takes the 8x8 top-right corner, one pixel
    // in, and the title bar spans the rest.
    window.titleBar.setBounds( 0, 0, w - dd, dd+1);
    window.closeBox.setBounds( w - dd - 1, 1, dd, dd);

    // Counters are laid out only once the window is fully built
    if (!window.ready)
      return;

    // At 331x70 the height exceeds 60 and the width exceeds dscMax, so captioned labels show; at
    // 250x70, icons with numbers; under 200 wide, only numbers. At least 200 wide and at most 60
    // tall, no counter shows.
    shrink = h > 60;
    tooBig = w > MiniFrame.dscMax;
    tooSmall = w < 200;
    covers = shrink && !tooBig && !tooSmall;
    noIcon = shrink && tooBig;
    noValue = tooSmall;

    // Set Visibility
    window.downloadsValue.setVisible( noValue || covers);
    window.failedValue.setVisible( noValue || covers);
    window.doneValue.setVisible( noValue || covers);
    window.downloadsIcon.setVisible( covers);
    window.failedIcon.setVisible( covers);
    window.doneIcon.setVisible( covers);
    window.downloadsLabel.setVisible( noIcon);
    window.failedLabel.setVisible( noIcon);
    window.doneLabel.setVisible( noIcon);

    midX = 10;
    hunk = 30;
    // Centres a 30-pixel row above a 28-pixel allowance; for h=70, topY=(70-28-30)/2=6.
    topY = (h - 28 - hunk) / 2;

    if (covers) {
      spread = w / 4;
      window.downloadsIcon.setBounds( midX       , topY + 4, 20, 27);
      window.downloadsValue.setBounds( midX + hunk, topY + 0, hunk, hunk);
      window.failedIcon.setBounds( midX + spread       , topY + 7, hunk, 20);
      window.failedValue.setBounds( midX + spread + hunk, topY + 0, hunk, hunk);
      window.doneIcon.setBounds( midX + (spread * 2)       , topY + 6, hunk, 25);
      window.doneValue.setBounds( midX + (spread * 2) + hunk, topY + 0, hunk, hunk);
    } else if (noIcon) {
      // For w=400, spread is 40 and labels start at x=10, 130 and 210.
      spread = w / 10;
      hunk = 90;
      layoutLabel( window.downloadsLabel, midX, topY, hunk);
      hunk = 60;
      layoutLabel( window.failedLabel, midX + (spread * 3), topY, hunk);
      hunk = 90;
      layoutLabel( window.doneLabel, midX + (spread * 5), topY, hunk);
    } else if (noValue) {
      spread = w / 4;
      window.downloadsValue.setBounds( midX, topY + 0, spread, hunk);
      window.failedValue.setBounds( midX + spread, topY + 0, spread, hunk);
      window.doneValue.setBounds( midX + (spread * 2), topY + 0, spread, hunk);
    }

    // The bottom 31 pixels go to the status strip in every arrangement.
    window.status.setBounds( 0, h - 31, w, 31);
  } // reshape()

  static private void layoutLabel( Component label, int x, int y, int labelW) {
    final int labelH = 20;
    label.setBounds( x, y + 10, labelW, labelH);
  } // layoutLabel

} // MainPanel class
