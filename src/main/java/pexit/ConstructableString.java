/*
 * Wraps a String for sending; sending() and length() set len to its character count, which init
 * returns, and a null string counts as 0.
 */
package pexit;

import java.io.Serializable;

public class ConstructableString implements Constructable, Serializable
{
    public short  len;
    public String s; 

    public ConstructableString() { }
    public ConstructableString(String s) { this.s = s; }
    public void sending() { len = s == null ? (short) 0 : (short) s.length(); }
    public int length() { sending(); return len; }
    
    public int init(int recordVersion)   { return len; }
    public String toString()             { return s; }
}
