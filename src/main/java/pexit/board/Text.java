package pexit.board;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import javax.swing.JComponent;

import pexit.Main;
import pexit.Util;
import pexit.util.Str;

/**
 * A Part of type text.  Shows multiple lines of word-wrapped text.
 */
public class Text extends DefaultPart implements MouseGrabber, Listed {

  public static final String COPYRIGHT = "Copyright (C) 2000-2002 Acme Software Ltd. All rights reserved.";

  /** parameters */
  public static final int PARAM_TEXT=11;

  /**
   * Text length at sending time; init reads it back unsigned.
   */
  public short len;
  /** The text of the Text Part */
  public String text = "";
  /** the font of the Text */
  public ConstructableFont font;

  /** the previous text or font, given as the original value of sent operations */
  protected transient String last_text;

  /** supported clipboard flavors */
  protected static DataFlavor[] supportedFlavors = { thisFlavor, DataFlavor.plainTextFlavor,
    DataFlavor.stringFlavor };

  public Text() {
    loadInit();
  }

  // load-specific code

  public void loadInit() {
    super.loadInit();
    type = "text";
    types = "basic,text";
  }

  public int init(int paramIndex) {
    // Reads the short as unsigned, 0 to 65535: a stored -1 gives 65535.
    return len & 0xFFFF;
  }

  public void sending() { len = (short)text.length(); }

  public boolean load() {
    return true;
  }

  public DefaultTool newPart() { return new Text(); }

  // end load-specific code



  /** creates the text area component of this part
   */
  public JComponent newComponent(boolean isNew) {

    PTextArea textArea = new PTextArea(this);
    textArea.setLineWrap(true);
    textArea.setWrapStyleWord(true);

    textArea.addFocusListener(new FocusListener() {
      public void focusGained(FocusEvent e) { }
      // Losing focus commits the edited text as an operation.
      public void focusLost(FocusEvent e) { updateText(); }
    });

    // set properties
    if (isNew) {
      // 5: foreground, 9: font
      textArea.setForeground((Color)board.getCurrentParameter(5));
      font = (ConstructableFont)board.getCurrentParameter(9);
      // Falls back to a default font when the board has none set.
      if (font == null) font = new ConstructableFont();
      textArea.setFont(font);
    }
    else { // isNew=false
      if (DefaultBoard.isOpaque(foreground)) 
        textArea.setForeground(new Color(foreground));
      if (DefaultBoard.isOpaque(background)) 
        textArea.setBackground(new Color(background));
      // connect the attributes given in the fields to the object and to the component
      font = new ConstructableFont(Font.decode(font.font));
      textArea.setFont(font);
      textArea.setText(text);
    }

    textArea.setBorder(new SelectionBorder());

    return textArea;
  }

  /** @return false if the line would fall below the bottom of the part; true otherwise */
  private boolean drawPreviewLine(Graphics2D g2, int lines, int i, int len) {
    int j=0;
    int y = bounds.y+i*lines;
    if (y + i > bounds.y+bounds.height) return false;
    // draw a line through the middle of the text line
    Line2D line = new Line2D.Float(
      bounds.x, y+i/2, 
      bounds.x+len, y+i/2
    );
    g2.draw(line);
    return true;
  }
 
  /**
   * draws a preview of the Text part (a line for each line of text)
   */
  public void preview(Graphics g) {
    Graphics2D g2 = (Graphics2D) g;
    
    FontMetrics fm = component.getFontMetrics(font);
    int lines = fm.getHeight();
    // draw background (if opaque)
    if (DefaultBoard.isOpaque(background)) {
      Rectangle2D.Float backrect = new Rectangle2D.Float(
        bounds.x, bounds.y, bounds.width, bounds.height
      );
      g2.setColor(new Color(background));
      g2.fill(backrect);
    }

    g2.setColor(new Color(foreground));
    g2.setStroke(new BasicStroke(1));

    String[] lines_array = Str.getTokens(text,"\n");
    Vector preview_lines_vector = new Vector();
    int i=0;
    for (int token=0; token<lines_array.length; ++token) {
      String[] tokens = Str.getTokens(lines_array[token]," ");
      // non-empty line
      if (!(tokens.length==1 && tokens[0].equals(""))) {
        int len = 0;
        for (int index=0; index<tokens.length; ++index) {
          int wid = fm.stringWidth(tokens[index]);
          // A word that would reach the width ends the current line, and the word starts the next
          // one. Word widths exclude the spaces.
          if (len+wid >= bounds.width) {
            // Stops at the first line that would fall below the part.
            if (!drawPreviewLine(g2, i, lines, len)) return;
            preview_lines_vector.addElement(new Integer(len));
            len = wid;
            ++i; 
          } else len += wid;
        }
        // last line
        if (len>0) {
          if (!drawPreviewLine(g2, i, lines, len)) return;
          ++i;
        }
      } else { // empty line
        preview_lines_vector.addElement(new Integer(0));
        ++i;
      }
    }
  }

  /**
   * the graphics are given at the component coordinates, so this paints
   * a background if the color is not transparent
   */
  public void paintShape(Graphics g) {
    // draw background ...
    Graphics2D g2 = (Graphics2D) g;
    // Opacity follows the background color on every paint.
    component.setOpaque(DefaultBoard.isOpaque(background));
    if (DefaultBoard.isOpaque(background)) {
      g2.setBackground(new Color(background));
    }
    if (DefaultBoard.isOpaque(foreground)) {
      g2.setColor(new Color(foreground));
    }
  }

  /** component-specific implementation of setUpdateParameters in PartComponent
   * redirects to PTextArea
   */
  public void setUpdateParameters(boolean set) {
    if (component == null)
      return;
    // Parameters are pushed before the flag is switched on the component.
    if (set) setParameters(0);
    ((PTextArea)component).setUpdateParameters(set);
  }

  public void setParameters(int forBoard) {
    super.setParameters(forBoard);
    setParameter(9, component.getFont().toString(), forBoard);
  }

  public void mouseReleased(MouseEvent e) {
    // Only releases of the first button finish creation.
    if ((e.getModifiers() & InputEvent.BUTTON1_MASK) == 0) return;
    // The current part is taken before moved(e) runs.
    Part part = board.getCurrent();
    moved(e);
    if (part == null) return;
    if (cancelCreate(part)) return;
    board.setSelected(part);
    ((PartComponent)part.getComponent()).setUpdateParameters(true);
    sendOperations(part, getMode());
    part.setMode(-1);
  }

  protected static void initParameters() { DefaultPart.initParameters(); }

  
  /** returns the parameters of the part, including the font (9) */
  public Vector getParameters() {

    // add new parameters
    parameters.setSize(11);
    super.getParameters();
    parameters.setElementAt(Main.db.encodeParameter("BoardPart",new Byte((byte)9),null,"Font",null,null),9);

    setParamValue(9, component.getFont().toString());

    // the font is edited with a FontButton
    ((Object[])parameters.elementAt(9))[8] = new FontButton(this);

    return parameters;
  }

  public String setOtherParameter(int id, Object val, int op) {
    // Op 0 changes nothing here.
    if (op == 0) return null;
    switch (id) {
      case 9:
        component.setFont(new ConstructableFont(Font.decode(((String)val).trim())));
        break;
      case PARAM_TEXT:
        ((PTextArea)component).setText(((String)val).trim());
        break;
    }
    return null;
  }
  
  public Object getParameter(Object type) {
    Object out=null;
    if ((out = super.getParameter(type)) != null) return out;
    switch (Util.intValue(type)) {
      case 9: return font;
      case PARAM_TEXT: return text;
      default: return null;
    }
  }

  public boolean updateChangedParameters(int type) {
    if (super.updateChangedParameters(type)) return true;
    // Element 3 of the zone record is the zone name the operation is addressed to.
    String znm = (String)board.getZone()[3];
    switch (type) {
      case PARAM_TEXT:
        setParameter(PARAM_TEXT, text, 0);
        board.sendOperation(new StringOperation(znm, 2,
          getID(), PARAM_TEXT, ((PTextArea)component).getText(), last_text), true
        );
        break;
      case 9:
        setParameter(9, font.toString(), 0);
        board.sendOperation(new StringOperation(znm, 2,
          getID(), 9, font.toString(), last_text), true
        );
        break;
      default: return false;
    }
    return true;
  }

  protected void updateText() {
    String newText = ((PTextArea)component).getText();
    // Unchanged text sends no operation.
    if (!text.equals(newText)) {
      _setText(newText);
      updateChangedParameters(PARAM_TEXT);
    }
  }

  /**
   * Creates a copy of this part, taking the current text from the component.
   */
  public Object clone() {
    Text output = new Text();
    // Pulls the on-screen text into the part first, which also updates last_text.
    if (component!=null) _setText(((PTextArea)component).getText());
    copyTo(output);
    return output;
  }

  /** copies the contents of this part into another */
  protected void copyTo(Text output) {
    super.copyTo(output);
    output.text = new String(text);
    output.font = new ConstructableFont(font);
  }

  public void _setText(String text) {
    // The previous text is kept as the original value for the next operation.
    last_text = this.text;
    this.text = text;
  }

  // supported transfer methods

  public synchronized DataFlavor[] getTransferDataFlavors() { 
    return supportedFlavors;
  }

  public boolean isDataFlavorSupported(DataFlavor flavor) {
    for (int i=0; i<supportedFlavors.length; ++i) {
      if (flavor.equals(supportedFlavors[i])) return true;
    }
    return false;
  }

  public Part pasteFromClipboard(Board board, Transferable src) {
    String plain_text = "";
    // The own flavor is preferred, then stringFlavor, then plainTextFlavor. A failed read pastes
    // empty text.
    if (src.isDataFlavorSupported(thisFlavor)) {
      return super.pasteFromClipboard(board, src);
    }
    else if (src.isDataFlavorSupported(DataFlavor.stringFlavor)) {
      try {
        plain_text = (String)src.getTransferData(DataFlavor.stringFlavor);
      } catch (Exception e) { }
    }
    else if (src.isDataFlavorSupported(DataFlavor.plainTextFlavor)) {
      try {
        plain_text = (String)src.getTransferData(DataFlavor.plainTextFlavor);
      } catch (Exception e) { }
    }
    else return null;

    Text text = new Text();
    text.text = plain_text;
    text.font = (ConstructableFont)board.getCurrentParameter(9);
    // Pasted text goes at the origin, 200 by 200, with the board's current font, foreground (5)
    // and background (4).
    text.bounds.x = 0;
    text.bounds.y = 0;
    text.bounds.width = 200;
    text.bounds.height = 200;
    text.depth = 0;
    text.foreground = DefaultBoard.getRGB((Color)board.getCurrentParameter(5));
    text.background = DefaultBoard.getRGB((Color)board.getCurrentParameter(4));
    paste(board,text);
    return text;
  }

  /**
   * sets whether or not this text is currently selected
   */
  public void setSelected(boolean selected) {
    super.setSelected(selected);
    // Key bindings are turned off only while this text is the current part, and turned back on
    // when it is deselected or removed.
    if (!selected) {
      board.getKeyboardBindings().enableBindings();
    }
    else if (board.getCurrent() == this) {
      board.getKeyboardBindings().disableBindings();
    }
  }

  // ** Removing a Part **

  public void remove() { board.getKeyboardBindings().enableBindings(); }
  
}
