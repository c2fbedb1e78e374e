/*
 * Treats closing a MessageBox window as Escape, so done stores IDESCAPE and leaves the answer
 * null.
 */
package pexit.util;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

 class MessageBoxListener extends WindowAdapter  {
	private final MessageBox box;
	MessageBoxListener(MessageBox parent) {
		this.box=parent;
	}//constructor

	public void windowClosing(WindowEvent event) {
		this.box.done(MessageBox.IDESCAPE);
	}//windowClosing

}//class MessageBoxListener
