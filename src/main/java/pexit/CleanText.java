package pexit;

import java.awt.Rectangle;

/**
 * A generic text with no frills.
 * It can be edited and its text selected.
 */
public interface CleanText extends Textual {

/**
 * Returns the text as a String.
 */
public String getCleanText();

/**
 * Text supporting editing, selection and caret placement; selection offsets are character
 * positions.
 */
public boolean isEditable();

public void setEditable(boolean b);

public int getSelectionStart();

public void setSelectionStart(int value);

public int getSelectionEnd();

public void setSelectionEnd(int value);

public void select(int start, int end);

public int getCaretPosition();

public void setCaretPosition(int value);

public Rectangle getBounds();

public void setBounds(Rectangle r);
}
