/*
 * Carries a single token, so its length is a fixed 4 bytes.
 */
package pexit.slsk;

public class PierceFW 
{
public PierceFW ()
 {
 }

PierceFW (int token)
 {
this.token = token;
}

public int length ()
 {
return 4;
}

public int token;
}
