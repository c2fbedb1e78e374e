/*
 * Toolbar for the board's colors: a CurrentColors preview beside a grid of color buttons.
 * setDirection rebuilds the contents whenever the orientation changes. addToPalette appends a
 * button for a newly chosen color. setBoard gives the board a black current parameter 5 when it
 * has none, so the front preview square starts filled.
 */
package pexit.board;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolBar;

public class PaletteBar extends DefaultBar {
  JPanel layoutPanel;
  JPanel pColors;
  /**
   * The preview gets this bar so that its clicks can reach the board and addToPalette.
   */
  CurrentColors currentColors = new CurrentColors(this);

  public PaletteBar() {
    super();
    setUI(new CustomToolBarUI());
  }

  public Bar newBar() {
    return new PaletteBar();
  }

  public String getPreferredPosition() {
    return "South";
  }

  /**
   * All contents are rebuilt, so colors added through addToPalette are not kept when the direction
   * changes.
   */
  public void setDirection(int direction) {
    this.removeAll();
    layoutPanel = new JPanel();
    setOpaque(false);
    layoutPanel.setOpaque(false);
    pColors = new JPanel();
    pColors.setOpaque(false);
    Color current = null;

    GridBagLayout layout = new GridBagLayout();
    GridBagConstraints constraints = new GridBagConstraints();
    layoutPanel.setLayout(layout);
    this.add(layoutPanel);

    GridLayout glayout;
    // Horizontal bars use two rows; vertical bars use four columns.
    if (direction == HORIZONTAL) {
      glayout = new GridLayout(2, 0);
    } else {
      glayout = new GridLayout(0, 4);
    }

    pColors.setLayout(glayout);
    // The grid starts with a null button, then white, then 26 colors from getColorN, 28 buttons
    // before any added ones.
    pColors.add(new PaletteButton(null, this));
    pColors.add(new PaletteButton(Color.white, this));
    for (int i = 0; i < 26; i++) {
      pColors.add(new PaletteButton(new Color(DefaultBoard.getColorN(i, 3)), this));
    }

    // Horizontally the preview and the grid share a row. Vertically the preview ends its row, so
    // the grid sits below it.
    if (direction == HORIZONTAL) {
      constraints.gridwidth = GridBagConstraints.RELATIVE;
      layout.setConstraints(currentColors, constraints);
      layoutPanel.add(currentColors);
      constraints.gridwidth = GridBagConstraints.REMAINDER;
      layout.setConstraints(pColors, constraints);
    } else {
      constraints.gridwidth = GridBagConstraints.REMAINDER;
      layout.setConstraints(currentColors, constraints);
      layoutPanel.add(currentColors);
      constraints.gridheight = GridBagConstraints.REMAINDER;
      layout.setConstraints(pColors, constraints);
    }
    layoutPanel.add(pColors);
  }

  public void addToPalette(Color color) {
    Component[] components = pColors.getComponents();
    for (int i = 0; i < components.length; i++) {
      // Colors are compared by reference, so an equal but separate Color object still gets a new
      // button.
      if (color == components[i].getBackground()) {
        return;
      }
    }
    pColors.add(new PaletteButton(color, this));
    // validate lays out the grid again so the new button appears.
    pColors.validate();
  }


  public String getTypes() {
    return "basic,Palette";
  }

  public String getTitle() {
    return "Palette";
  }

  public void showColors() {
    currentColors.repaint();
  }

  public void setBoard(Board board) {
    super.setBoard(board);
    if (this.board.getCurrentParameter(5) == null) {
      this.board.setCurrentParameter(5, Color.black);
    }
  }

  public int getVersion() {
    return 33554432;
  }

}
