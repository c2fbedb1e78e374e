/*
 * A TextPlus built from a string, which is passed unchanged to the TextPlus constructor.
 */
package pexit;

public class ChatText extends TextPlus {

	public ChatText(String in) {

		super(in);
	}
}
