/*
 * Non-modal dialog for finding a row in a MultiList: the user picks a column and types text, and
 * Next, Previous or Enter in the text field steps through the rows, wrapping at both ends. The
 * match is a case-insensitive substring test, and the first matching row is selected. curRow keeps
 * its value between clicks, so each search carries on from the last match, and "No matches"
 * appears after a full cycle with no hit. Components are placed at fixed positions, and addNotify
 * shifts them by the window insets once.
 */
package pexit;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComboBox;
import javax.swing.JDialog;

public class StartFind extends JDialog {     
  /**
   * -1 means no search has run yet; the first click picks a start point.
   */
  int curRow = -1;
  MultiList list;

  /**
   * Makes sure the inset adjustment in addNotify happens only once, even if addNotify is called
   * again.
   */
  boolean insetsAdjusted = false;
  
  JComboBox columnBox = new JComboBox();
  javax.swing.JTextField matchesField = new javax.swing.JTextField();
  javax.swing.JLabel columnLabel = new javax.swing.JLabel();
  javax.swing.JLabel matchesLabel = new javax.swing.JLabel();
  javax.swing.JButton nextButton = new javax.swing.JButton();
  javax.swing.JButton previousButton = new javax.swing.JButton();
  javax.swing.JLabel statusLabel = new javax.swing.JLabel();
  javax.swing.JButton cancelButton = new javax.swing.JButton();

  public void status(String s) {
    statusLabel.setText(s);
  }

  private class SymWindow extends WindowAdapter {
    public void windowClosed(WindowEvent e) {
      if (e.getSource() == StartFind.this)
        onWindowClosed(e);
    }
    
    public void windowClosing(WindowEvent e) {
      if (e.getSource() == StartFind.this)
        onWindowClosing(e);
    }
  }

  public StartFind(Object c, MultiList list) {
    super(Main.ui.getBestFrame(c), false);

    this.list = list;
    
    Container container = getContentPane();
    container.setLayout(null);
    // This size is the content area; addNotify later enlarges the window by the insets.
    setSize(353,197);
    setVisible(false);
    container.add(columnBox);
    columnBox.setBounds(96,24,120,25);
    container.add(matchesField);
    matchesField.setBounds(96,72,120,26);
    columnLabel.setText("Column:");
    container.add(columnLabel);
    columnLabel.setBounds(12,24,80,24);
    matchesLabel.setText("Matches:");
    container.add(matchesLabel);
    matchesLabel.setBounds(12,72,80,24);
    nextButton.setLabel("Next");
    container.add(nextButton);
    nextButton.setBounds(252,24,80,26);
    previousButton.setLabel("Previous");
    container.add(previousButton);
    previousButton.setBounds(252,72,80,26);
    container.add(statusLabel);
    statusLabel.setBounds(12,168,336,24);
    cancelButton.setLabel("Cancel");
    container.add(cancelButton);
    cancelButton.setBounds(252,120,80,26);
    setTitle("Find Record");
    SymWindow symWindow = new SymWindow();
    this.addWindowListener(symWindow);
    Main.ui.bestLocation(this, c);
    
    // The headings array is used only for its length; adding items in index order keeps combo
    // index equal to the column number.
    String[] s = this.list.getHeadings();
    for (int i = 0; i < s.length; ++i)
      columnBox.addItem(this.list.getHeading(i));

    OKCancel okCancel = new OKCancel(nextButton, cancelButton);
    previousButton.addKeyListener(okCancel);
    columnBox.addKeyListener(okCancel);
    matchesField.addKeyListener(okCancel);

    ActionListener nextListener = new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent e) {
        // Previous steps backward; Next and Enter in the text field step forward.
        int increment = (e.getSource() == previousButton ? -1 : 1),
            numResults = StartFind.this.list.getNumberOfRows();

        if (numResults <= 0) {
          StartFind.this.status("No matches");
          return;
        }

        // Next starts at the last row and Previous at row 0, so the first step wraps to the other
        // end; with 5 rows, Next moves from 4 to 5, which wraps to 0. The >= test also resets
        // curRow when the list has shrunk.
        if (StartFind.this.curRow == -1 || StartFind.this.curRow >= numResults)
          StartFind.this.curRow = (increment > 0) ? (numResults - 1) : 0; // set start point on first click

        // Remembered so the loop can stop after one full cycle.
        int startRow = StartFind.this.curRow;

        int column = StartFind.this.columnBox.getSelectedIndex();
        // Both sides are lowercased; an empty search text matches every row.
        String s = StartFind.this.matchesField.getText().toLowerCase();
        do {
          StartFind.this.curRow += increment;

          // wrap at end and beginning
          if (StartFind.this.curRow < 0)
            StartFind.this.curRow = numResults - 1;
          if (StartFind.this.curRow >= numResults)
            StartFind.this.curRow = 0;

          // An exception while reading a cell counts as no match for that row.
          try {
            if (StartFind.this.list.getCellText(StartFind.this.curRow, column).toLowerCase().indexOf(s) >= 0) {
              StartFind.this.list.setSelectedRow(StartFind.this.curRow);
              StartFind.this.status("");
              break;
            }
          } catch (Exception ex) {}

          // The start row is tested last; from row 2 of 5, Next checks rows 3, 4, 0, 1 and then 2.
          if (StartFind.this.curRow == startRow) {
            StartFind.this.status("No matches");
            break;
          }
        } while (true);
      }
    };

    cancelButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent e) {
        StartFind.this.setVisible(false);
      }
    });
    nextButton.addActionListener(nextListener);
    previousButton.addActionListener(nextListener);
    matchesField.addActionListener(nextListener);

    show();
  }
  
  public void addNotify() {
    // The size is read before super.addNotify and treated as content size; the insets are then
    // added to it.
    Dimension size = getSize();
  
    super.addNotify();

    if (insetsAdjusted)
      return;
    
    // Adjust components according to the insets
    Insets insets = getInsets();
    setSize(insets.left + insets.right + size.width, insets.top + insets.bottom + size.height);
    Component components[] = getComponents();
    for (int i = 0; i < components.length; i++) {
      Point location = components[i].getLocation();
      // Each direct child is moved right and down by the insets so the fixed layout stays clear of
      // the window border.
      location.translate(insets.left, insets.top);
      components[i].setLocation(location);
    }
    insetsAdjusted = true;
  }
  
  void onWindowClosing(WindowEvent e) {
    // Hiding instead of disposing keeps curRow and the chosen column for later use.
    setVisible(false);
  }
  
  void onWindowClosed(WindowEvent e) {}
}
