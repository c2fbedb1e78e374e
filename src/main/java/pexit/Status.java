package pexit;

import java.awt.Component;
import java.awt.Image;

/**
 * A class implementing Status can show status.
 */
public interface Status {

  /**
   * Set the selected status.  If i < 0 then one of the other status items is
   * selected.
   * @param i the status number.
   * @param s the status.
   */
  public void setStatus(int i, String s);

  /**
   * Get the current status.
   * @param i the status number.
   * @return the status string.
   */
  public String getStatus(int i);

  /**
   * Set the tool tip.
   * @param i the status number.
   * @param s the status.
   */
  public void setTip(int i, String s);

  /**
   * Get the tool tip.
   * @param i the status number.
   * @return the status string.
   */
  public String getTip(int i);

  /**
   * Shows or hides the icon for one protocol in status bar -i, tracking the protocol list in its
   * tool tip.
   */
  public void setIconic(int i, String prefix, String key, String protocol, boolean on);

  /**
   * Puts one image in status bar -i; align picks right or left placement of the image.
   */
  public void setIcon(int i, Image image, boolean align);

  /**
   * Get the icons only.
   * @param i the status number.
   */
  public Component[] getIcons(int i);

  /**
   * Set the icons.
   * @param i the status number.
   * @param icons the icons.
   */
  public void setIcons(int i, Component[] icons);

  /**
   * Number of status fields.
   */
  static final int NSTATUS = 4;

  /** Network status. */
  static final int STATUSNET = -1;

  /** Message status. */
  static final int STATUSMSG = -2;

  /** Status showing which protocols are online. */
  static final int STATUSONLINE = -3;

}
