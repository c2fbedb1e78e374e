/*
 * A callback that receives a name and a how code, one of the constants from PREVIOUS (-1) to
 * REPEAT (3).
 */
package pexit;

public interface HandlerCallback {
    public static final int STOP = 0;
    public static final int NEXT = 1;
    public static final int PREVIOUS = -1;
    public static final int FIRST = 2;
    public static final int REPEAT = 3;

    public void handled(String name, int how);
}
