/*
 * A modal dialog whose constructor does all the work. It builds a form with a board-type list and
 * width and height fields, and blocks while the form is shown. If the user confirms, it sets the
 * new board type on DefaultManager.current and runs a ZoneChanger, through which the user creates
 * the zone. Callers then read isCancelled, getZone, getType_2 and getBoardSize once the
 * constructor returns.
 */
package pexit.board;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import pexit.Main;
import pexit.Util;
import pexit.ZoneChanger;

/**
 * Asks for the type and size of a new board, then has the user create the child zone that will
 * hold it; that zone is marked as a board zone (zone option 18 "board=type").
 */
public class CreateDialog extends JDialog implements ActionListener {
  protected JComboBox typeCombo;
  protected JTextField widthField = new JTextField("800", 5);
  protected JTextField heightField = new JTextField("600", 5);
  protected JButton ok = new JButton("OK");
  protected JButton cancel = new JButton("Cancel");
  /**
   * Starts true, so Cancel, closing the window, or any failure after the form leaves the dialog
   * cancelled.
   */
  protected boolean cancelled = true;
  protected Object[] zone;
  protected String type;
  protected Dimension size;

  public CreateDialog(Object source, String[] sortedTypes) {
    super(Main.ui.getBestFrame(source), "Create a PexBoard", true);
    typeCombo = new JComboBox(sortedTypes);
    JPanel fields = new JPanel(new GridLayout(0, 2, 4, 4));
    fields.add(new JLabel("Board type:"));
    fields.add(typeCombo);
    fields.add(new JLabel("Width:"));
    fields.add(widthField);
    fields.add(new JLabel("Height:"));
    fields.add(heightField);
    JPanel buttons = new JPanel();
    buttons.add(ok);
    buttons.add(cancel);
    ok.addActionListener(this);
    cancel.addActionListener(this);
    getContentPane().add(fields, BorderLayout.CENTER);
    getContentPane().add(buttons, BorderLayout.SOUTH);
    pack();
    setLocationRelativeTo(getOwner());
    // The dialog is modal, so this call blocks until actionPerformed hides it; type and size are
    // set before the lines below run.
    setVisible(true);
    if (cancelled)
      return;
    // the zone that holds the board; DefaultManager.saveOption marks it with the board type
    DefaultManager.current.newBoardType = type;
    ZoneChanger changer = new ZoneChanger(source, null, "/", null);
    // Cleared once the ZoneChanger constructor returns, so the type applies only to this zone
    // change.
    DefaultManager.current.newBoardType = null;
    // If the user did not join the new zone, the dialog counts as cancelled and zone stays null.
    if (!changer.didJoin()) {
      cancelled = true;
      return;
    }
    zone = Main.db.getZone(changer.getZone());
    if (zone == null)
      cancelled = true;
  }

  public void actionPerformed(ActionEvent e) {
    if (e.getSource() == ok) {
      type = (String) typeCombo.getSelectedItem();
      int w = Util.intValue(widthField.getText().trim());
      int h = Util.intValue(heightField.getText().trim());
      // A width or height that parses to 0 or less falls back to its default; for example "0" by
      // "480" gives 800 by 480.
      size = new Dimension(w > 0 ? w : 800, h > 0 ? h : 600);
      // An empty type list gives a null type, which keeps the dialog cancelled.
      cancelled = type == null;
    }
    setVisible(false);
  }

  public boolean isCancelled() {
    return cancelled;
  }

  public Object[] getZone() {
    return zone;
  }

  public String getType_2() {
    return type;
  }

  public Dimension getBoardSize() {
    return size;
  }
}
