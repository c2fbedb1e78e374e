/*
 * Button listener that ends its MessageBox by calling done with the index, or IDESCAPE, fixed when
 * the listener was built.
 */
package pexit.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AnswerCommand implements ActionListener {
	int result;
	private final MessageBox box;

	public AnswerCommand(MessageBox parent, int result) {
		this.box = parent;
		this.result = result;
	}//constructor

	public void actionPerformed(ActionEvent event) {
		box.done(result);
	}//actionPerformed

}//class AnswerCommand
