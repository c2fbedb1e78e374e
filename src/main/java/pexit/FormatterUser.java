/*
 * Shows a user field through DefaultProtocol.userToDisplay. Parsing returns the text unchanged.
 */
package pexit;

public class FormatterUser
	extends FormatterString {

	public FormatterUser(int f) { super(f); }

	public String format(Object o) {
		if (o == null)
			return "";
		return DefaultProtocol.userToDisplay(o.toString());
	}
	public Object parseObject(String s) {
		return s;
	}
}
