package pexit.board;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.JTextArea;

/**
 * used by text tool; a PTextArea also sets the text, font and colors of its
 * associated Text Part
 */
class PTextArea extends JTextArea implements PartComponent {

  /* the associated text */
  private final Text text;

  public Part getPart() { return text; }

  public PTextArea(Text text) {
    super();
    this.text = text;
  }
  public void setUpdateParameters(boolean set) {
    text.updatingParameters = set;
  }
  public void setBounds(int x, int y, int w, int h) {
    // The part's bounds are updated before the component's.
    text.defaultSetBounds(x,y,w,h);
    super.setBounds(x,y,w,h);
  }
  // same as super.setForeground, plus, it calls text's setForeground
  public void setForeground(Color c) {
    // The superclass constructor runs before the final field is assigned, so text can be null
    // here.
    if (text != null) text.defaultSetForeground(c);
    super.setForeground(c);
  }
  // same as super.setBackground, plus, it calls text's setBackground 
  public void setBackground(Color c) {
    if (text != null) text.defaultSetBackground(c);
    super.setBackground(c);
  }
  public void setFont(Font f) {
    // try-catch because superclass calls setFont before text is constructed
    try {
      super.setFont(f);
      // The previous font string goes into last_text, the field the font StringOperation uses as
      // its original value.
      if (text.font != null) text.last_text = text.font.toString();
      // A plain Font fails this cast; the exception is swallowed after the component already took
      // the font.
      text.font = (ConstructableFont)f;
    } catch (Exception e) { }
  }
  public void setText(String s) {
    // errors while setting the text are ignored
    try { super.setText(s); text._setText(s); }
    catch (Exception e) { }
  }
  public void paintComponent(Graphics g) {
    super.paintComponent(g);
    // Part painting runs over the component's own painting.
    text.paintShape(g);
  }
  // hit the rectangular bounds
  public boolean shapeContains(int x, int y) { return true; }

}
