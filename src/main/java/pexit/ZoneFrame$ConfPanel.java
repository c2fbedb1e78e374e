/*
 * Builds the preferences view: one tab for each titled Configurable plugin that passes the checks
 * below, each tab filled by the plugin itself through startConfiguration, above a Done button.
 * Done and close both end in the owning frame's cleanupPreferences. close first clears the frame's
 * preferences field, so that cleanup ends each plugin's configuration without asking the UI to
 * remove this panel.
 */
package pexit;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

class ZoneFrame$ConfPanel extends BaseTab {
  JTabbedPane tabs;

  public ZoneFrame$ConfPanel(final ZoneFrame thisFrame) {
    super(Main.ui.getTabCount(), null, null, null);
    this.frame = thisFrame;
    tabs = new JTabbedPane();
    add(tabs);
    JPanel jp = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    AbstractButton b = new JButton("Done");
    jp.add(b);
    add(jp, BorderLayout.SOUTH);
    b.addActionListener(new AbstractAction() {
      public void actionPerformed(ActionEvent ev) {
        thisFrame.cleanupPreferences();
      }
    });
    // Each tab gets the tabbed pane's size less its border insets, set before the plugin lays out
    // its controls.
    Dimension size = tabs.getSize();
    Insets ins = tabs.getInsets();
    size.width -= ins.left + ins.right;
    size.height -= ins.top + ins.bottom;
    Vector plugins = Main.db.getAll(9);
    for (int i = 0, count = plugins.size(); i < count; i++) {
      Object[] obj = (Object[]) plugins.elementAt(i);
      // No tab is made for records without a plugin object, for plugins with no title, or for
      // records with bit 4 set in flag 7.
      Plugin target = (Plugin) obj[10];
      if (target == null)
        continue;
      String name = target.getTitle();
      if (name == null)
        continue;
      if ((DB.getFlag(obj, 7) & 4) != 0)
        continue;
      if (target instanceof Configurable) {
        JPanel tab = new JPanel();
        tab.setSize(size);
        ((Configurable) target).startConfiguration(tab);
        tabs.addTab(name, tab);
      }
    }
  }
  public String getTitle() {
    return "Preferences";
  }
  public void close() {
    frame.preferences = null;
    frame.cleanupPreferences();
  }
  public void select(String tabName) {
    if (tabName != null) {
      // An unknown name selects the first tab.
      int tabNo = tabs.indexOfTab(tabName);
      tabs.setSelectedIndex(tabNo < 0? 0: tabNo);
    }
  }

  private final ZoneFrame frame;

}
