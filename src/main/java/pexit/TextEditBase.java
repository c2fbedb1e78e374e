/*
 * Edits one cell of a ShowBox as a panel holding one active editor in my: a text field, a combo
 * box or a check box. When text and choice share the space, a hidden partner sits in other.
 * setValue records old and shows it as text; getValue returns old until an edit sets changed or
 * changedEver, and then parses the text instead. An EditCell owner shows the cell while it is not
 * being edited: gainedFocus hides the owner and lays the panel over it, and lostFocus pushes the
 * value and text back and shows it again. The static current field keeps a single cell editing at
 * a time.
 */
package pexit;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TextComponent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import pexit.util.Cell;
import pexit.util.Str;

public class TextEditBase extends JPanel implements Cell, FocusListener, MouseListener, KeyListener, TextListener, ItemListener {
  public ShowBox db; // the database containing us
  public int row,col; // our position in the dbs
  
  /**
   * getText, setText and the key handling all act on this component. swapComponents, setChoice and
   * setCheckbox replace it.
   */
  protected JComponent my; // our text component
  protected JComponent other; // if both text and choice - swap with our
  protected boolean rightJustified; 
  protected boolean addedAction; 
  protected boolean undidAction; 
  
  protected Button searchButton;// for drill down
  protected Button choiceButton;
    
  public int rows, cols; // we store this to re-set column
  
  protected Object old; // the previous object value - set if text not, or choiced of possible values
  protected boolean changed; // user changed saved value
  protected boolean changedEver; // user changed saved value
  protected boolean mouseGone;// in case of choice and mouse up
  protected boolean useredited;
  protected boolean hideButtons=true;
  
  protected Formatter formatter;
  protected boolean blankable;
  protected boolean addable,showbuttons=false;
  protected Object values; // store in case re-choiced
  protected int popModifiers;
  protected Popable popup;
  protected String prefixChars; // characters to expect in beginning of num
  protected EditCell owner;
  protected short ignoreSet;// don't set changed flag for that many setText calls
  String prefix = "";
  
  private boolean both;// if both combo and ttext are on in same space
  boolean choicePressed; // if pressed popup - so release not deal with..
  protected boolean areVisible;
  protected int selStart;
  private int typeIndex; // while user is typing a letter for choice

  
  
  static private TextEditBase current; // the object w/ focus
  protected static FontMetrics fm;
  /**
   * fw is the width of 'm' and fh the font height once initFontMetrics has run. Until then these
   * defaults size the buttons: 4*7/3 gives 9 pixels.
   */
  protected static int fw = 7;
  protected static int fh = 10;
  
  /**
   * readSelected and fixChoice read this combo entry as an empty string.
   */
  protected static final String ADDITEM = "<add item>";

  public TextEditBase(ShowBox db, int row, int col, int width, int height, EditCell o) {
    setVisible(false); // use this invisibility to test for focus or not..
    setLayout(null);
    // This runs before my is created. The setValue reached through handlePref therefore has no
    // component to write into and only sets old and the flags.
    setOwner(o);
    cols = width;
    rows = height;
    this.db = db;
    this.row=row;
    this.col=col;
    my = (JComponent) newCleanText();
    addStuff(my);
    if (db != null)
      db.add(this); // we love our database
  }
  
  protected CleanText newCleanText() {
	  return new TextField("",cols);
  }
  
  protected JComboBox newComboBox() {
	  return new XJComboBox();
  }
  protected XJCheckBox newCheckBox() {
	  return new XJCheckBox();
  }
  /**
   * Every child gets this panel's focus and key handlers. Combo boxes get a ChoiceMouseListener
   * instead of this panel's mouse handlers, and only AWT TextComponents get the text listener.
   */
  protected void addStuff(Component c) {
    add(c);
    c.addFocusListener(this);    
    c.addKeyListener(this);
    if (c instanceof JComboBox) {
      ((JComboBox)c).addItemListener(this);
       c.addMouseListener(new ChoiceMouseListener(this));
    } else if (c instanceof Textual) {
      c.addMouseListener(this);
      if (c instanceof TextComponent)
        ((TextComponent)c).addTextListener(this);
    }
  }

  public void setRow(int row) {
    this.row = row;
  }
  public void setRowNumber(int n) {
	  setRow(n);
  }
  
  /**
   * With r=3, a cell at row 5 becomes row 4, while a cell at row 2 stays.
   */
  public void deleteRow(int r) {
    if (row >= r) row--;// used in multilist
  }


  public void setFormat(String delegate, int decimals) {
	    // decimals not used
    if (delegate == null || delegate.length() == 0 || delegate.equals("?"))
    	formatter = null;
    else {
    	// A delegate of "number" gives the pattern "{0,number}". A null, empty or "?" delegate
    	// removes formatting instead.
    	formatter = new Formatter(col+3,"{0," + delegate + "}");
       clearText();
    }
  }
  private void clearText() {
  	if(my instanceof Textual) {
  		String s = "";
  		// Each programmatic setText raises ignoreSet first, so that textValueChanged swallows the
  		// event instead of flagging a user change.
  		ignoreSet++;
  		((Textual)my).setText(s);
  		if(owner !=null)
  			owner.setText(s);
  		formattedSetBounds();
  	}
  }
  
  public void setFormatter(Formatter format) {
    formatter = format;
    if (formatter != null) {
    	clearText();
    }
  }
  public Formatter getFormatter() {
	  return formatter;
  }
  public void setAlignment(int alignment) {
    // Only alignment 2 sets rightJustified; no value here turns it off.
    if(alignment == 2)
      rightJustified = true;
    if(owner != null)
      owner.setAlignment(alignment);
    formattedSetBounds();
  }
  
  public Object clone() {
    // Formatter and values are copied before setBoth, setValue and setText, so that filling the
    // choices and formatting the value both use them.
    TextEditBase c = new TextEdit(db,row,col,cols,1,owner);
    c.setFormatter(getFormatter());
    c.values = values;
    if (isBoth()) c.setBoth(true);
    if (isCheckbox()) c.setCheckbox(true);
    c.setValue(getValue());
    c.setText(getText());
    return c;
  }
  
  public void mouseOp(MouseEvent ev, int op) {
	  int x = ev.getX();
	  // Replays a press and a release (AWT ids 501 and 502) on my at the event's x, with y 0.
	  my.dispatchEvent(new MouseEvent(my,501,0,0,x,0,0,false));
	  my.dispatchEvent(new MouseEvent(my,502,0,0,x,0,0,false));
  }

  public void setFormat(String format) {
	    setFormat(format, format.length());
  }
  

  public void setTip(String s) {
    setToolTipText(s);
  }
  public String getTip() {
	  return getToolTipText();
  }
  
  public void setHideButtons(boolean v) {
    hideButtons = v;
  }
    
  public void setText(String t) {
	  // Restarts the type-ahead match that typeChoice keeps.
	  typeIndex = 0;
    if (prefixChars != null && t != null) {
      // Leading characters up to the index Str.indexOfNot returns move into prefix and are shown
      // in front of the rest. An index of 0 or less clears prefix.
      int n = Str.indexOfNot(t,prefixChars,0);
      if (n > 0) {
        prefix = t.substring(0,n);
        t = t.substring(n);
      } else
        prefix = "";
    }
    // For a choice cell, the shown text becomes the combo's selected item, which can differ from
    // t.
    String shownText = fixChoice(t);
    if(shownText == null)
    	shownText = "";
    shownText = shownText.trim(); // remove surrounding white space
    if (my instanceof JComboBox || my instanceof Textual) {
    	if(my instanceof Textual) {
    		ignoreSet++;
    		((Textual) my).setText(prefix+shownText);
    	}
    	if (owner != null)
    		owner.setText(prefix+shownText);
    	formattedSetBounds();
    } else if (my instanceof JCheckBox) {
    	((JCheckBox) my).setSelected(Util.booleanValue(shownText));
    	if (owner != null)
    		owner.setText(shownText);
    	formattedSetBounds();
    }
  }
  /**
   * A null or unparsable string gives 0.
   */
  int toInt(String t) {
    try {
      return Integer.parseInt(t);
    } catch (Exception ex) {}
    return 0;
  }
      
  public String getText() {
	  // A check box reads as "1" or "0". A combo reads as prefix plus the selected item.
	  return (my instanceof CleanText) ? ((CleanText)my).getCleanText()
           : (my instanceof Textual) ? ((Textual)my).getText() 
          : (my instanceof JComboBox) ? prefix + ((JComboBox) my).getSelectedItem()
          : ( ((JCheckBox) my).isSelected() ? "1" : "0" );
  }
  
  public void setValue(Object object) {
    changed = false;
    changedEver = false;
    useredited = false;
    old = object;
    String s;
    // Without a combo, old stays null. A filled combo is moved to item 0, so old becomes null. An
    // empty combo gives index -1, so old becomes the "" that fixChoice returns.
    if (old == null) {
      // Handle when nothing is set, but still could be combo-box
      s = fixChoice(null);
      int index = getIndex(); 
      if (index >= 0) {
      	old = index == 0 ? null : new Byte((byte)index);
      } else {
        old = s;
      }
    } else {
      s = toString(formatter,values,object);
    }
    setText(s);
    // Selecting a combo item in setText fires itemStateChanged, which sets changed and useredited.
    // They are cleared again so that loading a value does not count as an edit.
    changed = false;
    useredited = false;
  }
  /**
   * A formatter takes precedence. Otherwise a Byte is an index into values as a String array: Byte
   * 2 with {"a","b","c"} gives "c". Any exception, such as an index out of range, falls back to
   * object.toString().
   */
  static public String toString(Formatter format,Object values,Object object) {
    if (object == null)
      return "";
    try {
      if (format != null)
         return format.format(object);
      else if (object instanceof Byte && values != null)
        return ((String[])values)[((Byte) object).intValue()];
    } catch (Exception ex) {
    }
    return object.toString();
  }


  public Object getValue() {
	  // Empty text gives null. A formatter's parse failure also gives null. Without a formatter, a
	  // combo index comes back as a Byte; otherwise the text is returned with its prefix still on.
	  if (changed || changedEver) {
	      String newText = getText();
	      String newString = newText;
	      if (newText.length()==0)
	        return null;
	      if (prefixChars != null) {
	        int n = Str.indexOfNot(newText,prefixChars,0);
	        if (n > 0) {
	          newString = newText.substring(n);
	        } 
	      }
	      if (formatter != null) {
	    	  try {
	    		  return formatter.parseObject(newString);
	    	  } catch (Exception ex) { // no valid number - make it blank
	    		  return null;
	    	  }
	      }
	      int index = getIndex();
	      if (index >= 0)
	        return new Byte((byte) index);
	      return newText;
	    } 
	    return old;
  }
  
  /**
   * Returns the selected index of whichever component is a combo, or -1 when neither is.
   */
  public int getIndex() { // may be from choice
	  if (my instanceof JComboBox) {
      return ((JComboBox)my).getSelectedIndex();
	  } else if (other instanceof JComboBox) {
      return ((JComboBox)other).getSelectedIndex();
	  } else {
		  return -1;
	  }
  }
  public int getIndexes() { // may be from choice
  	if (my instanceof JComboBox) {
      return ((JComboBox)my).getItemCount();
  	} else if (other instanceof JComboBox) {
      return ((JComboBox)other).getItemCount();
  	} else {
  		return 0;
  	}
  }
  public EditCell getOwner() {
    return owner;
  }
  public void setOwner(EditCell o) {
    // The previous owner first receives this cell's current value and text. Listeners are removed
    // before they are added, so connecting to the same owner again does not register them twice.
    if (owner == o)
      return;
    if(owner != null) {
      owner.setOwner(false); // let phantom know not needed
      owner.setValue(getValue());
      owner.setText(getText());
    }
    changingOwner(owner,o); // let owner of owner know who's next
    owner = o;
    owner.removeFocusListener(this);
    owner.removeMouseListener(this);
    owner.addFocusListener(this);
    owner.addMouseListener(this);
    handlePref();
    owner.setOwner(true); // let phantom know of connection
  }
  protected void changingOwner(EditCell ownerOwner, EditCell newOwner) {
	  // do nothing here
  }

  protected void handlePref() { // only called by setOwner
  	try {
  		String s = owner.toString();
  		// Any exception here leaves prefix empty.
  		prefix = s.substring(0, Str.indexOfNot(s, prefixChars, 0));
  	} catch(Exception e) {
  		prefix = "";
  	}
  	Object value = owner.getValue();
  	if (value instanceof Number) { // new owner may have value to keep
  		// setValue goes through setText, which clears prefix when the formatted number has no
  		// leading prefix characters. The saved prefix is restored and shown again in front of the
  		// text.
  		String save = prefix;
  		setValue(value);
  		prefix = save;
  		setText(prefix + getText());
  	} else
  		setValue(value);
  }
  private void swapComponents() {
    JComponent temp = my;
    my = other;
    other = temp;
    // The incoming component takes the outgoing one's visibility, and the outgoing one is hidden.
    my.setVisible(other.isVisible());
    other.setVisible(false);
  }
  
  
  protected void setChoiceNow(boolean now) {
    setChoiceNow(now,false);
  }
  /**
   * force, used by fillChoices, leaves the choice button and the owner alone and allows switching
   * to an empty combo. In combined mode the switch is a swap. Otherwise the combo is only shown.
   * When the mode actually changes, readSelected copies the selected item into the text and the
   * owner.
   */
  private void setChoiceNow(boolean now, boolean force) {
    if(!force){
      if (choiceButton != null) {
        choiceButton.setVisible(!now);
      }
      if (owner != null)
        owner.setVisible(!now);
    }
    JComboBox choice = (JComboBox) (my instanceof JComboBox ? my : other);
    if (choice == null)
      return;
    if (now && !force && choice.getItemCount()==0)
    	return; // don't make empty dropdown
    if (isBoth()) {
      if (now == isChoice())
        return; // already set
      swapComponents();
    } else {
      if (now)
        choice.setVisible(now);
      if (owner != null && !force)
        owner.setVisible(!now);
      if (now == isChoice())
        return;// dup
    }
    readSelected(choice);
    refreshButtons();
  }
  /**
   * With nothing selected, this returns null and writes nothing.
   */
  private String readSelected(JComboBox choice) { // returns selection
	  String s = null;
	  if (choice.getSelectedIndex() >= 0) {
      s = (String) choice.getSelectedItem();
      if (s.equals(ADDITEM)) 
        s = "";
      if (my instanceof Textual) {
      	ignoreSet++;
        ((Textual) my).setText(s);
      }
      if (owner != null)
        owner.setText(s);
    }
    return s;
  }

  // make sure the choice is the selected
  protected String fixChoice(String text) {
    JComboBox choice = (JComboBox) (my instanceof JComboBox ? my : (other instanceof JComboBox ? other : null));
    return fixChoice(choice,text);
  }
  /**
   * A null text selects the first item. Otherwise the combo is asked to select text. Either way
   * the returned string is what the combo now holds, or "" when that is nothing, the add-item
   * entry or not a String. Without a combo, text comes back unchanged.
   */
  private String fixChoice(JComboBox choice, String text) {
    String str = text; // null means we just get first item
    if (choice != null) {
      if(str == null) {
        if(choice.getItemCount() > 0)
      	  choice.setSelectedIndex(0);
      } else
        choice.setSelectedItem(str);
      try {
        str = (String) choice.getSelectedItem();
        if (str == null || str.equals(ADDITEM))
          str = "";
      } catch(Exception ex) {
        str ="";
      }
    }
    return str;
  }
  
  // force choice on - toggle
  public void setChoice(boolean choice) {
    if (choice == isChoice())
      return;
    if (isBoth())
      return; // can't be both choice and text
    Component temp = my;
    // The new component keeps the old one's bounds. A new combo is filled from values before it is
    // added.
    my = (choice ? newComboBox() : (JComponent)newCleanText());
    if (choice)
      fillChoices();
    my.setBounds(temp.getBounds());
    remove(temp);
    addStuff(my);
  }
  public boolean isChoice() {
    return (my instanceof JComboBox);
  }
    
  // make this a checkbox
  public void setCheckbox(boolean cb) {
    if (cb == isCheckbox())
      return;
    Component temp = my;
    if (cb) {
      my =  newCheckBox();
      ((JCheckBox) my).addItemListener(this);
      setKludge(false);
    } else {
      my = (JComponent)newCleanText();
      setKludge(true);
    }
    if(owner != null)
      owner._setCheckbox(cb);
    my.setBounds(temp.getBounds());
    remove(temp);
    addStuff(my);
  }
  protected void setKludge(boolean v) {
    
  }
    
  public boolean isCheckbox() {
    return (my instanceof JCheckBox);
  }
      
  // make this a choice/text
  public void setBoth(boolean b) {
    if (b == both)
      return;
    both = b;
    if (b) {
      // In both directions the cell ends with the text field in my and the combo in other. For a
      // text cell, fillChoices swaps the combo in so that it can be filled, and the swap below
      // brings the text field back.
      other = (my instanceof Textual) ? (JComponent) newComboBox() : (JComponent) newCleanText();
      other.setVisible(false);
      other.setBounds(my.getBounds());
      addStuff(other);
      if (my instanceof Textual)
      	fillChoices();
      swapComponents();
    } else {
      remove(other);
      other = null;
    }
    // Re-applies the current text so that the new partner and the owner match it.
    setText(getText());
    refreshButtons();
  }
  public boolean isBoth() {
    return both;
  }
  
  public void setChanged(boolean c) {
    changed = c;
  }
  
  public void run(Object o) {
    setValue(o);
  }
  
  public void setVisible(boolean ok) {
    // With an owner, the owner receives the requested visibility and the panel itself is hidden.
    if (owner != null) {
      owner.setVisible(ok);
      ok = false;
    }
    super.setVisible(ok);
  }

  public void setPopup(int mask, Popable p) {
    popModifiers = mask;  
    popup = p;
  }
  public void setPrefixChars(String str) {
    prefixChars = str;
  }
  
  protected void notIdle() {
  }
  protected void _mouseOp(MouseEvent ev) {
    ev.getID();
    // Re-sends the event to my as a press at the same point, keeping its time, modifiers and
    // popup-trigger flag.
    my.dispatchEvent(new MouseEvent(my,MouseEvent.MOUSE_PRESSED,ev.getWhen(),ev.getModifiers(),ev.getX(),ev.getY(),0,ev.isPopupTrigger()));
  }
  public void mouseClicked(MouseEvent ev) {
    if (owner != null && owner.isVisible()) {
      gainedFocus(ev);
      _mouseOp(ev);
    } else {
      _mouseOp(ev);
      mouseGone = false;
    }
  }
  public void mousePressed(MouseEvent ev) {
    if (owner != null && owner.isVisible()) {
      gainedFocus(ev);
    }
    // When the modifiers match popModifiers, popup opens at the press point in the parent's
    // coordinates: the panel location plus the event offset. popup must be set whenever the mask
    // is nonzero.
    if ((ev.getModifiers() & popModifiers) != 0) {
      ev.consume();
      Point p = getLocation();
      popup.popup(getParent(),p.x + ev.getX(), p.y + ev.getY(),null);
    }
    notIdle();
  }
  public void mouseReleased(MouseEvent ev) {
  }
  public void mouseExited(MouseEvent ev) {
    mouseGone = true;
  }
  public void mouseEntered(MouseEvent ev) {
    mouseGone = false;
  }
  protected void choiceReleased() { // OBSOLETE
  }
  
  
  public void focusLost(FocusEvent ev) {
    lostFocus();
  }
  public void focusGained(FocusEvent ev) {
    gainedFocus(null);
  }
  public void lostFocus() {
    // Only the current cell acts. current is cleared first, so a nested call returns at once.
    if (TextEditBase.current != this)   
      return; // don't lose anything
    TextEditBase.current = null;
    String newText = getText();
    // The value is read before the text is reformatted below, because getValue parses the text as
    // the user typed it.
    Object newValue = getValue();
    if (newText != null && my instanceof Textual) {
      String newString = newText;
      if (prefixChars != null) {
        int n = Str.indexOfNot(newText,prefixChars,0);
        if (n > 0) {
          newString = newText.substring(n);
        } else 
        	prefix = "";
      }
      // Empty text is not reformatted. A format failure blanks the field but keeps the prefix.
      if (formatter != null && newString.length() != 0) {
    	  try {
    		  newString = formatter.format(newValue);
    	  } catch (Exception ex) { // no valid number - make it blank
    		  newString = "";
    	  }
    	  ignoreSet++;
    	  ((Textual) my).setText(prefix+newString); // reformat the typed input
      }
    }
    if (owner != null) {
      owner._setValue(newValue);
      // The owner receives the text as typed, not the reformatted string.
      owner.setText(newText);
      owner.setVisible(true);
      // This calls super.setVisible because this class's setVisible would send the request to the
      // owner.
      super.setVisible(false);
    }
    if (changed)
      userEdited();
    setKludge(true);
    buttonsVisible(false);
    
    if(owner != null)
      owner.drawRow();
  }
  protected void userEdited() {
    // Marks the row as changed in an EditList.
    if (db instanceof EditList)
      ((EditList) db).changedRow(row);
    if (!useredited)
      useredited = true;
  }
  
  protected String badValue(Exception ex) {
    return "";
  }
  
  public void gainedFocus(InputEvent ev) {
    // A pending change moves into changedEver, so getValue still treats the value as edited after
    // changed is reset.
    if (TextEditBase.current == this)
      return;
    if (changed)
      changedEver = true;// had
    changed = false;
    addedAction = false;
    undidAction = false;
    if (owner != null) {
      owner.setVisible(false);
      Rectangle r = owner.getBounds();
      setBounds(r.x,r.y,r.width,r.height);
    }
    setKludge(false);
    areVisible = false;
    buttonsVisible(true);
    
    _gainedFocus(ev);
    // The previous cell loses focus only after _gainedFocus and before current changes, so its
    // guard (current is itself) still passes.
    if (TextEditBase.current != null)
      TextEditBase.current.lostFocus();
    TextEditBase.current = this;
  }

  protected void _gainedFocus(InputEvent ev) {
   
  }
  
  
  public void undo() {
  
  }
  public void redo() {

  }
      
  // used to set focus to another comp
  public void requestFocus() {
    my.requestFocus();
  }
  
  public void refreshButtons() {
    // Shows the buttons again only if they were showing, by clearing areVisible first.
    if (areVisible) {
      areVisible = false;
      buttonsVisible(true);
    }
  }
  public void buttonsVisible(boolean visible) {
  }
  
  /**
   * This also fires for check box toggles and for selections made in code. A combo selection
   * returns a combined cell to text mode.
   */
  public void itemStateChanged(ItemEvent ev) { 
    // this is how combo listens for choice made - note mouse gets more info on drop/pick
    if (my instanceof JComboBox) {
      JComboBox combo = (JComboBox) my;
      setChoiceNow(false);
    }
    changed = true;
    useredited = true;
  }

  public void setFont(Font font){
  }
  public void setEditable(boolean on){
    if (my instanceof CleanText)
      ((CleanText)my).setEditable(on);
    if (my instanceof JComboBox)
      ((JComboBox)my).setEnabled(on);
    if (other instanceof CleanText)
      ((CleanText)other).setEditable(on);
    if (other instanceof JComboBox)
      ((JComboBox)other).setEnabled(on);
  }
  public boolean isEditable() {
	  if (my instanceof CleanText)
		  return ((CleanText)my).isEditable();
	  return true;
  } 
  public boolean isChanged() {
    return changed || changedEver;
  }
  
  public void setBlankable(boolean v) { // display "" choice
    blankable = v;
  }
  public boolean isBlankable() {
    return blankable;
  }
  
  public void setAddable(boolean v) { // display new item
    addable = v;
  }
  public boolean isAddable() {
    return addable;
  }
  
  /**
   * A true result makes keyTyped consume the key. TAB ends editing except in a text area, and the
   * Enter codes pass through.
   */
  public boolean processChar(char key){ // used for selecting text elements
	  CleanText cleantext = null;
	  if (my instanceof CleanText) {
		  cleantext = (CleanText)my;
		  selStart = cleantext.getSelectionStart();
	  }
    switch(key) {
      case 9: // TAB
    		if(!(my instanceof JTextArea)) {
    			lostFocus();
    			return false;
    		}
    		return false;
      case 10: // ENTER
      case 12:
      case 13:
    	  return false;
      case 26: // CTRL-Z;
        undo();
        return true;
      case 25: // CTRL-Y
        redo();
        return true;
    }

    
    boolean bs = key == 8;
    boolean control = Character.isISOControl(key);
    useredited = false;
    
    // printable keys and backspace may select a matching list item
    if (!control || bs) {
			// Type-ahead runs for printable keys and backspace. A match consumes the key and marks
			// the cell changed.
			if(isBoth()) { 
	      	if(typeText(key)) {
	        	changed = true;
	        	return true; 
	      	}
			} else if(isChoice()) { 
	      	if(typeChoice(key)) {
	        	changed = true;
	        	return true; 
	      	}
			}
	  }
    // Choice and check box cells consume any key that was not matched.
    if(!(my instanceof CleanText))
      return true;  // let others deal: choice, check
      
    if (formatter == null) {
      changed = true;
      return false;
    }
    // A key the formatter rejects is consumed, so it never reaches the text.
    if (formatter == null || control || formatter.OKChar(key)) { // if this fails, might still pass or fix skip literal, below
      changed = true;
    } else {
      return true; 
    }

    if (!formatter.skipLiterals(key)) {
      return false; // character is literal in merge field, let them type it!
    }
    // 127 is DEL.
    boolean bsChar = key == 127;

    boolean perChar = key == '%';// substitute placeholder
    boolean asPos = key == '\'';

    if ( control && !bs && !bsChar && !perChar && !asPos ) {
      return false;
    }


    int selEnd = cleantext.getSelectionEnd();      // First, is there a selection?

    int increment = (bs || bsChar || perChar ? -1 : 1); // What way do we go on the caret after the replace?
    // Traces. Key 'a' at caret 2 gives cc 2, and fixCaret makes it 3, just past the inserted
    // character. Backspace at caret 3 gives 3-1=2, which fixCaret leaves, because backspace is a
    // control key. '%' gives selStart-1+1, so the caret stays put. An apostrophe gives selEnd+2.
    int cc = (asPos ? selEnd : selStart) + (selStart == selEnd && (bs || perChar || asPos)? increment : 0);

    
    cc = fixCaret(cc, selStart, selEnd, increment, control);
    String newText;

    // '%' and the apostrophe only move the caret; the text is unchanged.
    if ( !perChar && !asPos ) {
      String keyString = (control) ? "" : String.valueOf(key);

      newText = replace(cleantext.getCleanText(), selStart, selEnd, keyString, bs, bsChar);
      cleantext.setText(newText);
    }

    cleantext.select(cc,cc);
    return true;
  }
  /**
   * Printable keys step one further; subclasses can adjust the caret.
   */
  protected int fixCaret(int cc, int selStart, int selEnd, int increment, boolean control) {
	  if (!control)
		  cc++;
	  return cc;
  }
  
  /**
   * With no selection, backspace turns caret 2 into the range 1 to 2, and a caret at 0 returns the
   * text as is. DEL (bsC) turns caret 2 into the range 2 to 3.
   */
  public String replace( String text, int selp1, int selp2, String str, boolean bs, boolean bsC ) {
    if (selp1 == selp2) {

      if (bs) {
        selp1 = selp1 - 1;
        selp2 = selp1 + 1;
        if (selp1 < 0) {
          return text;
        }
      } else if (bsC) {
        selp2 = selp1 + 1;
      }
    }

    text = Str.replace( text, selp1, selp2, str );

    return text;
  }


  public void select(int s1, int s2) {
    if (my instanceof CleanText)
      ((CleanText)my).select(s1, s2);
  }

  public void keyReleased(KeyEvent ev) {
  }
      
  public void keyPressed(KeyEvent ev) {
    notIdle();
    switch (ev.getKeyCode()) {
      case KeyEvent.VK_ENTER:
        // The action runs before lostFocus pushes the value to the owner.
        doAction();
        lostFocus();
        return;
      case KeyEvent.VK_TAB:
        mouseGone = true;
        // let the list decide if it's going anywhere...
        if (db instanceof MultiList) {
          ev.consume();
          // The value is committed before the list moves focus. The step is +1, or -1 with Shift
          // held.
          lostFocus();
          ((MultiList) db).tab(row, col,(ev.getModifiers() & InputEvent.SHIFT_MASK) == 0 ? 1 : -1);
        }
        return;
      case KeyEvent.VK_DELETE: {
        changed = true;
        return;
      }
      default:
        return;
    }
  }


  protected void doAction() {
    
  }
      
  public void setChars(int min, int max) {
  }
  
  protected boolean handleKey(int code, int modifiers) { // return if consumed
    return false;
  }
  
  
  public void keyTyped(KeyEvent ev) {
    char c;

    notIdle();
    
    if (handleKey(ev.getKeyCode(),ev.getModifiers())) {
      ev.consume();
      return;// handled...
    }
      
    c=ev.getKeyChar();
    // 65535 is KeyEvent.CHAR_UNDEFINED.
    if (c!=65535 && processChar(c)) {
    	ev.consume();
    }
  }

  public void textValueChanged(TextEvent ev) {
    // Swallows one event for each programmatic setText that raised ignoreSet.
    if (ignoreSet > 0)
      ignoreSet--;
    else
      changed = true;
  }
  
 
  /**
   * Builds what the text would be after the key and looks up the first combo item that starts with
   * it. With items "apple" and "apricot", text "a" and caret 1, the key 'p' gives "ap", so "apple"
   * is shown with the caret and the selection start at 2.
   */
  boolean typeText(char key) { // return if item found - change object value
	  CleanText text = (CleanText)my;
    String s = text.getCleanText();
    String newText; // what to return
    int start = text.getSelectionStart();
    int end = text.getSelectionEnd();
    int pos = text.getCaretPosition();
    if (key == '\b') {
      if (s.length() == 0)
        return false;
      if (end > start) {
				// A selection reaching the end is the typed-ahead tail, so one more character
				// goes. "apple" selected from 2 to 5 becomes "a".
				if (end == s.length()) {
					if (pos > 0)
						pos--;
					if (start > 0)
						start--;
				}
				newText = s.substring(0, start) + s.substring(end);
	    } else {
        if (pos > 0)
          pos--;
        newText = s.substring(0, pos) + s.substring(pos + 1);
      } 
    } else {
      if (end > start) 
        newText = s.substring(0, start) + key + s.substring(end);
      else
        newText = s.substring(0, pos) + key + s.substring(pos);
      pos+=1;
    }
    String item = findItem(newText.trim());
    if (item == null)
      return false;
    text.setText(item);
    text.setCaretPosition(pos);
    // The selection end comes from Str.lastIndexOfNot on spaces, or the item length when that is
    // negative.
    int i = Str.lastIndexOfNot(item," ",item.length()-1);
    text.setSelectionEnd(i >= 0 ? i+1 : item.length());
    text.setSelectionStart(pos);

    return true;
  }
  /**
   * Selects and returns the first item that starts with find; an empty find matches item 0. The
   * items must be Strings, and one of my or other must be a combo.
   */
  private String findItem(String find) { // return item
  	JComboBox choice = (my instanceof JComboBox) ? (JComboBox) my : (JComboBox) other;
    int items = choice.getItemCount();
    for (int i = 0; i < items; i++) {
      String s;
      if ((s = (String) choice.getItemAt(i)).startsWith(find)) {
      	choice.setSelectedIndex(i);
        return s;
      }
    }
    return null;
  }

  /**
   * typeIndex counts the matched leading characters. With "Blue" selected and typeIndex 0, the key
   * 'B' matches "Blue" and typeIndex becomes 1. A miss leaves both unchanged.
   */
  boolean typeChoice(char key) { // return if item found - change object value
    String text = (String) ((JComboBox) my).getSelectedItem();
    int len = text.length();
    if(typeIndex > len) typeIndex = len;
    String newText; // what to return
    if (key == '\b') {
      if(typeIndex > 0)
        typeIndex--;
      newText = text.substring(0, typeIndex);
    } else {
      newText = text.substring(0, typeIndex) + key;
    }
    String item = findItem(newText);
    if (item == null)
      return false;
    if (key != '\b')
    	typeIndex++;
    return true;
  }
  

  
  public Dimension getPreferredSize() {
    if (fm == null) initFontMetrics();
    // Width is "ABCDE" plus 4, and height is fh plus 4. Without a font, 30 by 15 is used.
    if(fm != null)
      return new Dimension(fm.stringWidth("ABCDE") + 4,
                           fh + 4);
    else
      return new Dimension(30,15);
  }
  
  public Dimension getMinimumSize() {
      return getPreferredSize();
  }

  
  public void setCols(int n) { // set textfield width
    cols = n;
  }
  
  public int getLines() {// number of us lines on screen
    return 1; 
  }
  
  public void add(String s) {
    if (s == null)
      return;
    if (my instanceof JComboBox)
      ((JComboBox) my).addItem(s);
    else if (other instanceof JComboBox)
      ((JComboBox) other).addItem(s);
  }
  
  public Object getValues() {
    return values;
  }
  public void removeAll() {
    if (my instanceof JComboBox)
      ((JComboBox) my).removeAllItems();
    else if (other instanceof JComboBox)
      ((JComboBox) other).removeAllItems();
  }

  
  protected void reBounds() {
    Rectangle r = getBounds();
    setBounds(r.x,r.y,r.width,r.height);
  }

  private void initFontMetrics() {
    Font f = getFont();
    if (f == null)
      return;
    if ((fm = getFontMetrics(f)) != null) {
      fw = fm.charWidth('m');
      fh = fm.getHeight();
    }
  }
  
  
  // text fields get a height based on the font size, never smaller than requested
 public void setBounds(int x, int y, int w, int h) {
   if (fm == null) // no initFontMetrics
     initFontMetrics();
   Font f = my.getFont();
   int requested = h;
   // For this class's own TextField, a 12-point font gives a height of 18 (onOS is false here),
   // but never less than requested: a request of 25 stays 25.
   if(my instanceof TextField && f != null)
   	h = onOS("lin") ? my.getFont().getSize()+18 : my.getFont().getSize()+6;
   if (requested > h)
     h = requested;
   
   super.setBounds(x, y, w, h);
   try {
     int workX = 0;
     int workY = 0;
     int workLength = w;
     int workHeight = h;
     // Each visible button takes this width from the right edge. With fw 7, that is 9 pixels, so
     // w=100 with both buttons leaves my 82.
     int search = (4*fw/3);
     
     if (searchButton != null) {
       workLength -= search; // take off edge
       searchButton.setBounds(workX+workLength,workY+2, search,workHeight - 4);
     }
     if (choiceButton != null && choiceButton.isVisible()) {
       workLength -= search; // take off edge
       choiceButton.setBounds(workX+workLength,workY+2, search,workHeight - 4);
     }

     my.setBounds(workX,workY,workLength,workHeight);
     formattedSetBounds();
     setKludgeBounds(workX,workY,workLength,workHeight);
     if (other != null) {
       if (other instanceof JComboBox) {
         // A combo partner gets one button width back.
         workLength += search;
     	}
       other.setBounds(workX,workY, workLength,workHeight);
     }
   } catch(Throwable ex) {
     
   }
 }
	protected boolean onOS(String s) {
		return false;
	}
 protected void setKludgeBounds(int workX, int workY, int workLength, int workHeight) {
   
 }
 
 /**
  * Places the owner over my in the parent's coordinates, widened by the buttons, so that it covers
  * the area the editor and the buttons use.
  */
 protected void formattedSetBounds() {
   if (db instanceof MultiList)
     return; // leave owner alone
   if (owner == null)
     return; // do later
   Rectangle r = my.getBounds();
   Point p = getLocation();
   r.x += p.x;
   r.y += p.y;
   int search = (4*fw/3);
   if (searchButton != null) {
     r.width += search;
   }
   if (choiceButton != null && choiceButton.isVisible()) {
     r.width += search;
   }
   owner.setBounds(r.x, r.y, r.width, r.height);
 }
 public void setParent(Container parent){
   parent.add(this);
 }
 
 public  JComponent getComponent() {
   return this;
 }
  
 
  public void setValues(Object values) {
    removeAll();
    this.values = values;
    fillChoices();
    // Combined cells return to text mode after filling.
    if(isBoth()) {
      setChoiceNow(false); // put in text mode...
    }
  }
  private void fillChoices() {
    setChoiceNow(true, true);
    if (my instanceof JComboBox) {
      // Order matters: the blank entry, then ADDITEM, then the values, which ChoiceMouseListener's
      // index check relies on. Any other kind of values object is added as one item using its
      // string form.
      if (blankable)
        add("");
      if (addable)
        add(ADDITEM);
      if (!_initChoice() && values != null)
        add(values.toString());
      if (values != null) {
      	if (((JComboBox) my).getItemCount() != 0)
      		 ((JComboBox) my).setSelectedIndex(0);
        // old becomes the first item's text, so "" when the blank entry leads.
        old = readSelected((JComboBox)my);
      }
      areVisible = false;
      buttonsVisible(true);
    }
  }
  protected boolean _initChoice() {
    if (values instanceof String[]) {
      String[] list = (String[]) values;
      for (String item : list)
        add(item);
      return true;
    } else if (values instanceof Vector) {
      Vector list = (Vector) values;
      int size = list.size();
      for (int t = 0; t < size; t++)
        add((list.elementAt(t)==null ? "" : list.elementAt(t).toString()));
      return true;
    }
    return false;
  }
    
        
  public void drawCell(Graphics g0, int attr,int x, int y,int w,int h,int baseline) {
	  
    if (!isVisible())
      return;// hidden by edit in list editor
    String text = getText();
    if (text == null)
    	text = "";
    setBounds(x,y,w,h); // modifies my bounds

    Color back = db.getBackground();
    Color fore = db.getForeground();
    g0.setColor(back);
    g0.fillRect(x,y,w,h);
    // The colours are compared by reference. Inverting white 0xFFFFFFFF gives 0, and new
    // Color(int) ignores alpha, so the text is drawn in black.
    if (g0.getColor() == fore) {
      // foreground would not show - use the inverse colour
      int mask = ~g0.getColor().getRGB();
        fore = new Color(mask);
    }

    g0.setColor(fore);
    g0.drawString(text, x, y + baseline);
  }
  
  public static void lostAllFocus() {
  	if(current != null)
  		current.lostFocus();
  }
  public JComponent getMy() {
  	return my;
  }
  static TextEditBase getCurrent() {
  	return current;
  }
  
  protected class TextField extends JTextField implements CleanText {
  	public TextField(String text, int cols) {
  		super(text, cols);
  	}
		@Override
		public String getCleanText() {
			return super.getText();
		}
		/**
		 * Returning true inside a MultiList makes Swing deliver Tab to the component instead of
		 * using it for focus traversal, so keyPressed can handle it.
		 */
		@Override
		public boolean isManagingFocus() { // manages focus inside a MultiList
			try {
				if(db != null && 
								db instanceof MultiList)
					return true;
			} catch (NullPointerException e) {
			}
			return false;
		}

		public void setImage(String search, Image image) {
		}
  }
  protected class XJComboBox extends JComboBox {
  	@Override
		public boolean isManagingFocus() {
			try {
				if(db != null && 
								db instanceof MultiList)
					return true;
			} catch (NullPointerException e) {
			}
			return false;
		}
  }
  protected class XJCheckBox extends JCheckBox {
  	@Override
		public boolean isManagingFocus() {
			try {
				if(db != null && 
								db instanceof MultiList)
					return true;
			} catch (NullPointerException e) {
			}
			return false;
		}
  }
  protected class NFButton extends Button {
	  public NFButton(String string) {
		  super(string);
	  }

		@Override
		public boolean isFocusTraversable() { // keep out of focus traversal
			return false;
		}
  }
  
  /**
   * A release opens the choice unless the combo is empty, then replays the event as a press on the
   * combo now in my. A press opens the choice only when there is no partner component.
   */
  public class ChoiceBMouseListener extends MouseAdapter {
    public void mouseReleased(MouseEvent ev) {
      if(other instanceof JComboBox && ((JComboBox)other).getItemCount() < 1)
        return;// don't make them empty list
      setChoiceNow(true);
      mouseGone = false;
      _mouseOp(ev);
    }
    public void mousePressed(MouseEvent ev) {
      notIdle();
      if(other instanceof JComboBox && ((JComboBox)other).getItemCount() < 1)
        return;// don't make them empty list
      if(other != null)
      	return;
      setChoiceNow(true);
      mouseGone = false;
    }
    public void mouseExited(MouseEvent ev) {
      mouseGone = true;
    }
    public void mouseEntered(MouseEvent ev) {
      mouseGone = false;
    }
  }
}
