/*
 * Modal dialog that collects a source name, a maximum count, a user type and minimum peer
 * requirements. Its constructor blocks until Start or Cancel hides it. Components sit at fixed
 * positions, the source combo is filled from a database query, and separate listener classes
 * handle keys, buttons and window events. The Start handler fills selectedFrom, max and peerQuery,
 * which the caller reads once construction returns. Cancel and window closing only hide the
 * dialog, so peerQuery stays null.
 */
package pexit.pex;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

import pexit.DB;
import pexit.DefaultProtocol;
import pexit.EditPeer;
import pexit.Main;
import pexit.OKCancel;
import pexit.QueryField;

/**
 * Collects the settings for a peer query that adds users to the community list.
 */
public class PeersDialog extends JDialog {

  /**
   * Source name chosen in the combo, assigned only when Start is pressed.
   */
  String selectedFrom;

  /**
   * Encoded query built by the Start handler; null if the dialog was cancelled or closed.
   */
  byte[] peerQuery;

  /**
   * Starts as the value passed in and shown in the field, and is replaced by the parsed field text
   * on Start.
   */
  int max;

  /**
   * Makes addNotify adjust for insets only once.
   */
  boolean laidOut = false;

  JButton startButton = new JButton();

  JButton cancelButton = new JButton();

  JComboBox fromCombo = new JComboBox();

  JLabel maxLabel = new JLabel();

  JTextField maxField = new JTextField();

  JLabel fromLabel = new JLabel();

  JLabel typeLabel = new JLabel();

  JComboBox typeCombo;

  JLabel minLabel = new JLabel();

  EditPeer editPeer = new EditPeer();

  public PeersDialog(Object parent, int max1) {
    // The true flag makes the dialog modal, so show() at the end of the constructor blocks until a
    // handler hides the dialog.
    super(Main.ui.getBestFrame(parent), true);
    max = max1;
    typeCombo = new JComboBox(DefaultProtocol
			      .getSubprotocolNames(3));
    
    // With a null layout, every component keeps the bounds set below.
    getContentPane().setLayout(null);
    setSize(492, 345);
    setVisible(false);
    startButton.setLabel("Start");
    getContentPane().add(startButton);
    startButton.setBounds(300, 300, 80, 26);
    cancelButton.setLabel("Cancel");
    getContentPane().add(cancelButton);
    cancelButton.setBounds(396, 300, 80, 26);
    getContentPane().add(fromCombo);
    fromCombo.setBounds(216, 24, 252, 26);
    maxLabel.setText("Maximum Number:");
    getContentPane().add(maxLabel);
    maxLabel.setBounds(36, 72, 140, 26);
    getContentPane().add(maxField);
    maxField.setBounds(216, 72, 60, 26);
    fromLabel.setText("Add to Community From:");
    getContentPane().add(fromLabel);
    fromLabel.setBounds(36, 24, 140, 26);
    typeLabel.setText("Type of User:");
    getContentPane().add(typeLabel);
    typeLabel.setBounds(36, 120, 140, 26);
    getContentPane().add(typeCombo);
    typeCombo.setBounds(216, 120, 60, 26);
    minLabel.setText("Minimum Requirements:");
    getContentPane().add(minLabel);
    minLabel.setBounds(36, 168, 140, 26);
    getContentPane().add(editPeer);
    editPeer.setBounds(36, 216, 432, 60);

    addWindowListener(new PeersDialog$SymWindow(this));

    Main.ui.bestLocation(this, parent);
    setTitle("Add to Community List");
    maxField.setText(Integer.toString(max));
    editPeer.setZone(Main.db.getZone(DB
				     .getTableZone(2)));
    editPeer.setEditable(true);
    // Hides the columns that don't apply and makes columns 6, 8, 9 and 10 editable. The single row
    // added afterwards is the record the Start handler reads as row 0.
    editPeer.setVisible(1, false);
    editPeer.setVisible(0, false);
    editPeer.setVisible(7, false);
    editPeer.setVisible(4, false);
    editPeer.setVisible(5, false);
    editPeer.setVisible(11, false);
    editPeer.setVisible(14, false);
    editPeer.setVisible(13, false);
    editPeer.setVisible(15, false);
    editPeer.setEditable(6, true);
    editPeer.setEditable(8, true);
    editPeer.setEditable(9, true);
    editPeer.setEditable(10, true);
    editPeer.newWidths();
    editPeer.addRow();

    // set default from field
    QueryField sortBy[] = {new QueryField(14, 25,
					  new Byte((byte)0))};
    // Each row of table 2 with a non-null field 3 becomes a choice. A row whose flag 15 is 8 or
    // more is selected, so when several rows qualify the last one wins.
    Vector data = Main.db.query(2, sortBy, -1, 0);
    for (int i = 0, n = data.size(); i < n; i++) {
      Object row[] = (Object[]) data.elementAt(i);
      if (row[3] != null) {
        fromCombo.addItem((String)row[3]);
        if (DB.getFlag(row, 15) >= 8) {
          fromCombo.setSelectedItem((String)row[3]);
        }
      }
    }
    
    // One OKCancel listener, tied to the Start and Cancel buttons, is shared by all three inputs.
    OKCancel cb = new OKCancel(startButton, cancelButton);
    maxField.addKeyListener(cb);
    fromCombo.addKeyListener(cb);
    typeCombo.addKeyListener(cb);

    maxField.addKeyListener(new PeersDialog$1(this));
    
    startButton.addActionListener(new PeersDialog$2(this));
    cancelButton.addActionListener(new PeersDialog$3(this));
    // Because the dialog is modal, this call returns only after Start, Cancel or closing hides it.
    show();
  }

  /**
   * Once the native peer exists, the window grows by its insets and the top-level components shift
   * by the same amount, so the 492x345 design stays the usable area.
   */
  public void addNotify() 	{
    // Record the size of the window prior to calling parents addNotify.
    Dimension d = getSize();

    super.addNotify();

    // On later calls the size already includes the insets, so repeating the adjustment would grow
    // the window again.
    if (laidOut)
      return;

    Insets insets = getInsets();
    setSize(insets.left + insets.right + d.width,
        insets.top + insets.bottom + d.height);

    Component components[] = getComponents();
    for (int i = 0; i < components.length; i++) {
	  Point p = components[i].getLocation();
	  p.translate(insets.left,insets.top);
	  components[i].setLocation(p);
	}
    laidOut = true;
  }

  void hideDialog(java.awt.event.WindowEvent event) {
    setVisible(false);
  }

  /**
   * By default, do nothing
   */
  void onClosed(java.awt.event.WindowEvent event) {
  }
}
