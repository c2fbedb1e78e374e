/*
 * Formatter for plain string fields, built with a field index and no Format.
 */
package pexit;

public class FormatterString extends Formatter {

    public FormatterString(int f) {
        super(f);
        }
}
