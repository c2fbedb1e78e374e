/*
 * Shows a combo box of line-thickness icons; choosing one stores the selected index as board
 * parameter 7 and applies it to the selected parts. Only bars made through newBar get the combo
 * box, since the public constructor sets just the toolbar UI.
 */
package pexit.board;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;

import pexit.Main;

public class ThicknessBar extends DefaultBar implements ActionListener {

  Icon[] icons;
  DefaultComboBoxModel cl;
  JComboBox jb;
  
  public int linewidth;

  public ThicknessBar() {
    setUI(new CustomToolBarUI());
  }

  public Bar newBar() { return new ThicknessBar(0); }

  /**
   * Builds twelve entries drawn 0–5, 6, 8, 10, 12, 16 and 20 pixels thick, and preselects index 1.
   */
  private ThicknessBar(int dummy) {
    this();
    icons = new Icon[5];
    cl = new DefaultComboBoxModel();
    jb = new JComboBox(cl);
    int i;
    for (i=0; i<=5; ++i) {
      cl.addElement(createIcon(i));
    }
    for (i=6; i<=12; i+=2) {
      cl.addElement(createIcon(i));
    }
    for (i=16; i<=20; i+=4) {
      cl.addElement(createIcon(i));
    }
    jb.setSelectedIndex(1);
    jb.addActionListener(this);
    add(jb);
  }

  public void setBoard(Board board) {
    super.setBoard(board);
    // 7: thickness parameter
    if (super.board.getCurrentParameter(7)==null) {
      super.board.setCurrentParameter(7,new Integer(1));
    }
  }

  /** returns the index of the selected line width */
  public int getLinewidth() {
    return jb.getSelectedIndex();
  }

  public void actionPerformed(ActionEvent e) {
    // The stored value is the list index, not the drawn width: picking the 16-pixel entry stores
    // 10.
    Integer val = new Integer(jb.getSelectedIndex());
    super.board.setCurrentParameter(7,val);

    // apply to the selected parts
    super.board.setSelectedParameter(7, val, 3);
  }

  private ImageIcon createIcon(int i) {
    Image im = Main.getFrame().createImage(40,26);
    Graphics g = im.getGraphics();
    g.setColor(Color.white);
    g.fillRect(0,0,40,26);
    g.setColor(Color.blue);
    // Centres a bar i pixels high in a 26-pixel-high image; for i=6 it starts at y=10.
    g.fillRect(4,(26-i)/2,32,i);
    ImageIcon out = new ImageIcon(im);
    return out;
  }

  public String getTypes() { return "basic,Thickness"; }

  public String getTitle() { return "Thickness"; }

}
