/*
 * Mutable wrapper for an int that callers can share and update.
 */
package pexit.aim;

public class ExInteger {
    public ExInteger() {
    }

    public ExInteger(int value) {
	this.value = value;
    }

    public int value;
}
