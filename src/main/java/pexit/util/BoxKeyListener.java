/*
 * Ends a MessageBox from the keyboard: Escape reports IDESCAPE, Enter reports the stored result,
 * and other keys leave the box open.
 */
package pexit.util;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class BoxKeyListener extends KeyAdapter {
	int result;
	private final MessageBox box;

	public BoxKeyListener(MessageBox parent, int result) {
		this.box=parent;
		this.result=result;
	}//constructor

	/**
	 * Without a given result, Enter reports IDOK.
	 */
	public BoxKeyListener(MessageBox parent) {
		this.box=parent;
		result=MessageBox.IDOK;
	}//constructor

	public void keyPressed(KeyEvent event) {
		int keyCode = event.getKeyCode();
		if (keyCode == KeyEvent.VK_ESCAPE) {
			this.box.done(MessageBox.IDESCAPE);
		} else if (keyCode == KeyEvent.VK_ENTER) {
			this.box.done(this.result);
		} else {
			// Any other key only records its character in the shared magic field.
			MessageBox.magic = event.getKeyChar();
		}
	}//keyPressed

}//class BoxKeyListener
