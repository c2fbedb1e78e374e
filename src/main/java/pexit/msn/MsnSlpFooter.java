/*
 * Holds one application id set through the constructor; SN and DP share the value 1.
 */
package pexit.msn;

public class MsnSlpFooter
{
    public static final int SN = 0x01;
    public static final int DP = 0x01;//DISPLAY PICTURE
    public static final int FT = 0x02;
    public int app_id;
    public MsnSlpFooter(){}
    public MsnSlpFooter(int app){app_id=app;}
}
