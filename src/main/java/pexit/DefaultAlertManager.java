package pexit;

import java.applet.Applet;
import java.awt.Container;
import java.io.File;
import java.util.Vector;

/**
 * Default alert manager. Alerts are sent for various events (online status
 * changes are also events). The default implementation plays sounds or shows
 * a messages in a window next to the system tray.
 */
public class DefaultAlertManager extends DefaultPlugin
    implements AlertManager, Configurable, SimpleParameters {

	public static final String COPYRIGHT =
  	  "Copyright (C) 2000-2003 Example Corp. All rights reserved.";
	
	protected String TITLE = "Alerts";
  public void loaded() {
  }

  /**
   * Indexed by alert type: 0-4 are status changes, 5 is a buddy message, 6 is a message from a
   * stranger.
   */
  private static final String[] prefixes = {
      "Offline: ",
      "Available: ",
      "Busy: ",
      "Idle: ",
      "Away: ",
      "Message: ",
      "Message: "
  };

  /**
   * Sound file names per alert type, or null if none.
   */
  private static String[] sounds = new String[7];

  /**
   * Bit n enables text alerts for type n.
   */
  private static int alertMask = -125;
  private static int displaySeconds = 20;
  
  private static final String[] descriptions = {
    "When a friend goes offline",
    "When a friend becomes available",
    "When a friend becomes busy",
    "When a friend becomes idle",
    "When a friend becomes away",
    "When a friend sends a message",
    "When a anyone else sends a message"
  };

  // --- INSTANCE

  /**
   * Alert user of an event.
   * Sound and text alerts are handled here.
   * @param text text description of event
   * @param rec associated user record
   * @param type type of event, index into the alert categories
   */
  public void alert(String text, Object[] rec, int type) {
    // A null rec or a flag value below 6 means the sender is not a buddy. Status changes from such
    // users are dropped, and a message (type 5) becomes type 6.
    if (rec==null || DB.getFlag(rec,15)<6) {
      if (type < 5)
        return;
      type++; // stranger message if not already in buddy list
    }

    String around=" @ ";

    if (text==null) {
      text="";
      around="";
    } // if

    String name="";

    if (rec!=null)
      name=UserInterface.userToDisplay(DefaultDB.toUser(rec));
    else
      around="";

    if (sounds[type]!=null) beep(sounds[type]);

    // Sounds play whatever the mask says; the mask only gates text and window alerts.
    if ((alertMask & (1 << type)) != 0) {
      String t=prefixes[type]+name+around+text;
      Main.status(3,t);
      Main.ui.addAlert(t,rec);
      if (Main.ui.getViewType()==0) {
        int n=Main.ui.getAlertCount();
        // The popup window appears only for view type 0.
        new DefaultAlertManager$AlertWindow(this,t,n+" new messages",displaySeconds);
      } // if
    } // if

  } // alert

  // --- UTIL

  /**
   * Parse user status message to detect a status.
   * @param old current status message (can be <code>null</code>)
   * @param newmsg new user status message
   * @return <code>-1</code> if no status should be guessed from this
   * new message, otherwise a guessed online status
   */
  public int parseStatus(String old, String newmsg) {
    // A null new message is read as status 1, and an unchanged message as no guess.
    if (newmsg == null) return 1;
    if (old == null) old = "";
    if (old.equals(newmsg)) return -1;

    String lcmsg = newmsg.toLowerCase();
    // "not" negates whichever keyword matches first; the checks run in order, so "busy" wins over
    // "away".
    boolean not=hasWord(lcmsg,"not");

    if (hasWord(lcmsg,"offline"))
      return not ? 1 : 0;
    if (hasWord(lcmsg,"busy"))
      return not ? 1 : 2;
    if (hasWord(lcmsg,"disturb"))
      return not ? 2 : 1;
    if (hasWord(lcmsg,"idle"))
      return not ? 1 : 3;
    if (hasWord(lcmsg,"available")||
        hasWord(lcmsg,"online")||hasWord(lcmsg,"ready")||
        hasWord(lcmsg,"office")||hasWord(lcmsg,"desk")||
        hasWord(lcmsg,"home")
        )
      return not ? 4 : 1;
    if (hasWord(lcmsg,"away")||hasWord(lcmsg,"back")||
        hasWord(lcmsg,"phone")||hasWord(lcmsg,"lunch")||
        hasWord(lcmsg,"occupied")||hasWord(lcmsg,"stepped")
        )
      return not ? 1 : 4;
    return -1;
  }

  private boolean hasWord(String s, String word) {
    int i = s.indexOf(word);
    if (i<0) return false;
    int l = s.length(),wl=word.length();
    // A match counts only when spaces or string ends bound it on both sides, so "phoneme" does not
    // match "phone", but "busy," does not match either.
    return (i==0 || s.charAt(i-1)==' ') &&
           (i+wl==l || i+wl<l && s.charAt(i+wl)==' ');
  }


  /**
   * Play a sound file.
   * @param path sound file to play
   */
  protected void beep(String path) {
    try {
      Applet.newAudioClip(new File(path).toURL()).play();
    } catch (Exception e) {}
  }
  // --- CONFIG

  /**
   * Configurator for the main alert options.
   */
  private Configurator configurator;

  public void startConfiguration(Container parent) {
    Vector v = new Vector();

    for (int i = 0;i<descriptions.length;i++) {
      Object[] rc= Main.db.newRecord(Integer.MIN_VALUE);
      rc[3] = TITLE;
      rc[6] = descriptions[i];
      rc[4] = new Byte((byte)i);
      rc[8] = new DefaultAlertManager$AlertConf(this,i);
      v.addElement(rc);
    }

    // --- seconds to display alerts
    Object[] rc= Main.db.newRecord(Integer.MIN_VALUE);
    rc[3] = TITLE;
    rc[6] = "Seconds to display alerts when Pexit is not showing";
    // Key 21 (0x15) maps to displaySeconds in setParameter and getParameter.
    rc[4] = new Byte((byte)21);
    rc[8] = new Integer(displaySeconds);
    v.addElement(rc);
    
    configurator = new Configurator(parent,v,this);
  }

  public boolean endConfiguration() {
    return configurator.applySimple();
  }

  public String setParameter(Object key, Object value) {
    // Only the low byte is used as the key: 0-6 select sounds, 0x14 the mask, 0x15 the seconds.
    int k = ((Number)key).intValue()&255;
    if (k >= 0 && k <= 6) {
      if (value==null)
        sounds[k]=null;
      else {
        sounds[k]=value.toString();
        // An empty path is stored as null, meaning no sound for that type.
        if (sounds[k].length()==0) sounds[k]=null;
      } // if
    } else {
    	if (k == 0x14)
    		 alertMask = Util.intValue(value);
    	if (k == 0x15)
    		displaySeconds = Util.intValue(value);
    } // if
    return null;
  }

  public Object getParameter(Object key) {
    int k = ((Number)key).intValue()&255;
    if (k >= 0 && k <= 6)
      return sounds[k];
    if (k == 0x14)
    	 return new Integer(alertMask);
    if (k == 0x15)
    	return new Integer(displaySeconds);
    return null;
  }

  public String[] getChoices(Object key) {
    return null;
  }

  // --- GENERAL DETAILS
  public String getTitle() {
    return TITLE;
  }
  public int getVersion() {
    return 0x02030000;
  }
  static int getAlertMask() {
  	return alertMask;
  }
  static String[] getSounds() {
  	return sounds;
  }
  static int orAlertMask(int type, boolean selected) {
  	// The cast keeps only the low 8 bits of the mask, sign-extended.
  	alertMask = (byte)alertMask | (selected? 1 << type : 0);
  	return alertMask;
  }
  static int andAlertMask(int type, boolean selected) {
  	alertMask = (byte)alertMask & (selected? -1 : ~(1 << type));
  	return alertMask;
  }
  
  static int getDisplaySeconds() {
	  return displaySeconds;
  }
}
