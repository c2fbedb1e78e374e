/*
 * Modal dialog for choosing, from SubChat.statusNames, the status other users see. The constructor
 * lays out the controls, preselects the stored status option, wires the buttons and shows itself.
 * Because the dialog is modal, construction returns only after a button hides it. Set For All
 * Protocols passes the chosen index to DefaultProtocol, and Set For pex Only passes it to
 * Main.pex.
 */
package pexit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;

class ZoneFrame$SetMyStatus extends JDialog {
  JLabel label;
  JComboBox statusBox;
  JButton setAllButton;
  JButton cancelButton;
  JButton setPexButton;
  JButton helpButton;
  public ZoneFrame$SetMyStatus(ZoneFrame frame, Object src) {
    super(frame, true);
    label = new JLabel();
    setAllButton = new JButton();
    cancelButton = new JButton();
    setPexButton = new JButton();
    helpButton = new JButton();
    setTitle("Set My Status");
    statusBox = new JComboBox(SubChat.statusNames);
    // With no layout manager, each setBounds call below places its component in absolute pixels
    // inside the 750 by 150 window.
    getContentPane().setLayout(null);
    setSize(750, 150);
    label.setText("Select the current activity or status that other users should see:");
    getContentPane().add(label);
    label.setBounds(24, 24, 520, 26);
    getContentPane().add(statusBox);
    statusBox.setBounds(564, 24, 160, 26);
    setAllButton.setText("Set For All Protocols");
    getContentPane().add(setAllButton);
    setAllButton.setBounds(24, 72, 160, 26);
    cancelButton.setText("Cancel");
    getContentPane().add(cancelButton);
    cancelButton.setBounds(384, 72, 160, 26);
    setPexButton.setText("Set For pex Only");
    getContentPane().add(setPexButton);
    setPexButton.setBounds(204, 72, 160, 26);
    helpButton.setText("Help");
    getContentPane().add(helpButton);
    helpButton.setBounds(564, 72, 160, 26);
    Main.ui.bestLocation(this, src);
    // Set the combo box if possible
    String status = DB.getOption(Main.myself, 20,
        "doing");
    int index = status == null? -1: pexit.util.Util.indexOf(SubChat.statusNames, status);
    // Index 0 is already the combo box's initial choice and a null status gives -1, so only a
    // positive match changes the selection.
    if (index > 0)
      statusBox.setSelectedIndex(index);
    setAllButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ev) {
        // The status is passed as its index into SubChat.statusNames, not as text.
        DefaultProtocol.setDisplayedStatus(statusBox.getSelectedIndex());
        setVisible(false);
      }
    });
    setPexButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ev) {
        Main.pex.setDisplayedStatus(statusBox.getSelectedIndex());
        setVisible(false);
      }
    });
    cancelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ev) {
        setVisible(false);
      }
    });
    helpButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ev) {
        Main.help("SetMyStatus.html");
      }
    });
    // Key events on the combo box go to OKCancel, which is given setAllButton and cancelButton.
    OKCancel okCancel = new OKCancel(setAllButton, cancelButton);
    statusBox.addKeyListener(okCancel);
    this.show();
  }

}
