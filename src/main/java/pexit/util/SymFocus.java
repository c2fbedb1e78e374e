/*
 * Passes focus gained by the MessageBox itself, not by its children, to its onFocus method.
 */
package pexit.util;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class SymFocus extends FocusAdapter
{
	private final MessageBox box;
	SymFocus(MessageBox parent) {
		this.box=parent;
	}//constructor

	public void focusGained(FocusEvent event) {
		if (event.getSource() == this.box)
		    this.box.onFocus(event);
	}//focusGained
}//class SymFocus
