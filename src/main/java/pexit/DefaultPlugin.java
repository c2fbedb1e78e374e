/*
 * Base for plugins: gives a title from the class name, a default version, empty lifecycle and
 * configuration hooks, and reads and writes name/value settings for plugins that implement
 * SimpleParameters.
 */
package pexit;

import java.awt.Component;
import java.awt.Container;
import java.util.Vector;

import javax.swing.JLabel;

  /**
   * Plugin base with default title, version and configuration handling
   **/
  public abstract class DefaultPlugin implements Plugin {

  public static final String COPYRIGHT =
  "Copyright (C) 2000-2002 Sample Software Inc. All rights reserved.";

  public boolean load() {
    if (this instanceof SimpleParameters)
      return load((SimpleParameters)this);
    return true;
  }

  public void loaded() {}

  public static boolean load(SimpleParameters plugin) {
    // Each stored configuration record for the plugin's title gives a parameter name in slot 4 and
    // its value in slot 5.
    Vector rtn=Main.db.getConfiguration(plugin.getTitle());

    for (int x=0, count=rtn.size(); x<count; x++) {
      Object[] rec=(Object[])rtn.elementAt(x);
      plugin.setParameter(rec[4],rec[5]);
    }
    return true;
  }

  public void save() {
    // FlexParameters plugins are excluded, even though they also pass the SimpleParameters test.
    if (this instanceof SimpleParameters && !(this instanceof FlexParameters) )
      save((SimpleParameters)this);
  }


  public static void save(SimpleParameters plugin) {
    Vector rtn=Main.db.getConfiguration(plugin.getTitle());

    // Only parameters already in the stored configuration are written back: each record's value is
    // replaced by the plugin's current one, and then the whole list is stored again.
    for (int x=0,count=rtn.size(); x<count; x++) {
      Object[] rec=(Object[])rtn.elementAt(x);
      rec[5]=plugin.getParameter(rec[4]);
    }
    Main.db.setConfiguration(plugin.getTitle(), rtn);
  }


  /**
   * Clamps value to the range min to max and reports the bound on the status line, so inRange(12,
   * 1, 10) returns 10 and shows "Maximum value is 10".
   */
  public static int inRange(int value, int min, int max) {
    if (value < min) {
      Main.status(1, "Minimum value is "+min);
      return min;
    }
    if (value > max) {
      Main.status(1, "Maximum value is "+max);
      return max;
    }
    return value;
  }

  public void shutdown() {}

  public String getTitle() {
    String cn=getClass().getName();
    // For "pexit.DefaultStacker" the title is "DefaultStacker"; a class name without a package is
    // used whole.
    int period=cn.lastIndexOf('.');
    return period < 0 ? cn : cn.substring(period+1);
  }

  public int getVersion() { return 0x01000000; }

  public String getMenu() {return "";}

  public void call(String path, Object arg) {}

  public boolean isConfigurable() { return false; }

  public void startConfiguration(Container pane) {}

  public boolean endConfiguration() { return true; }

  public Component getAbout() { return getAbout(this); }

  public static Component getAbout(Plugin plugin) {
    return new JLabel(plugin.toString());
  }

  public boolean stack(Plugin plugin) {
    return false; //not stacking see DefaultStacker
  }

  public String toString() { return toString(this); }

  public static String toString(Plugin plugin) {
    String title=plugin.getTitle();
    if (title==null) title="Plugin";
    return title+ '-'+Main.versionString(plugin.getVersion());
  }

}
