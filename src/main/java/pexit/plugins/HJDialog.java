/*
 * Modal dialog that lists the .jar files in a folder and lets the user pick one to run. The
 * constructor builds the window with fixed pixel bounds and then calls show(), which blocks until
 * the dialog is hidden. After that, path holds the folder plus separator plus the chosen name, or
 * null when the user cancels or closes the window. addNotify widens the window and shifts its
 * children by the frame insets, and does this only once.
 */
package pexit.plugins;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;

import pexit.Main;
import pexit.OKCancel;

public class HJDialog extends JDialog {
  /**
   * The caller reads this after the constructor returns; null means no application was chosen.
   */
  String path;

  private String directory;
  boolean laidOut = false;
  //create controls
  JLabel label = new JLabel();
  JButton runButton = new JButton();
  JButton cancelButton = new JButton();
  JComboBox applications = new JComboBox();
  
  public HJDialog (Object source, String directory) {
    super(Main.ui.getBestFrame(source), true);
    this.directory = directory;
    Container content = getContentPane();
    // list() returns null for a missing or unreadable folder, which is treated as an empty folder.
    String[]files = new File(directory).list();
    if (files == null) files = new String[0];
    Vector jarFiles = new Vector();
    for (int i = 0; i < files.length; i++) {
      // The match ignores case, so "App.JAR" is listed; only bare names are stored, not full
      // paths.
      if (files[i].toLowerCase().endsWith(".jar")) jarFiles.addElement(files[i]);
    }
    applications = new JComboBox(jarFiles);
    setTitle("Select a HotJazz Application");
    // With a null layout the bounds below are exact pixel positions, which addNotify later offsets
    // by the window insets.
    content.setLayout(null);
    setSize(350, 140);
    setVisible(false);
    label.setText("Application Name:");
    content.add(label);
    label.setBounds(12, 24, 100, 26);
    content.add(applications);
    applications.setBounds(132, 24, 200, 25);
    runButton.setLabel ("Run");
    content.add(runButton);
    runButton.setBounds(156, 96, 80, 26);
    cancelButton.setLabel ("Cancel");
    content.add(cancelButton);
    cancelButton.setBounds(252, 96, 80, 26);
    
    addWindowListener(new java.awt.event.WindowAdapter() {
      public void windowClosing(java.awt.event.WindowEvent e) {
        if (e.getSource() == HJDialog.this)
          dismiss(e);
      }});
    
    Main.ui.bestLocation(this, source);
    
    OKCancel okCancel = new OKCancel(runButton, cancelButton);
    applications.addKeyListener (okCancel);
    
    runButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent e) {
        // A blank selection after trimming is treated as a cancel.
        path = ((String) applications.getSelectedItem()).trim();
        if (path.length() == 0)
          dismiss(null);
        else
          path = HJDialog.this.directory + File.separator + path;
        // Hiding the dialog ends the modal show() call, so the constructor returns with path set.
        setVisible(false);
      }});
  
    // add listener for cancel
    cancelButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent e) {
        dismiss(null);
      }
    });
    show();
  }
  

  public void addNotify() {
    // Record the size of the window prior to calling parents addNotify.
    Dimension size = getSize();
    super.addNotify();
    // addNotify can run again, and without this guard the insets would be added to the size and
    // positions a second time.
    if (laidOut) return;
    // Adjust size of frame according to the insets
    Insets insets = getInsets();
    setSize(insets.left + insets.right + size.width,
            insets.top + insets.bottom + size.height);
    // Adjust components according to the insets
    Component components[] = getComponents();
    for (int i = 0; i < components.length; i++) {
      Point p = components[i].getLocation();
      p.translate(insets.left, insets.top);
      components[i].setLocation(p);
    }
    laidOut = true;
  }

  void dismiss(WindowEvent e) {
    // path is cleared before hiding so the caller sees null after a cancel or close.
    path = null;
    setVisible(false);
  }
}
