/*
 * Pairs a header with its payload and a four-byte record length stored low byte first in f0
 * through f3. The length covers the 48-byte header plus the payload, and init turns it back into a
 * payload buffer.
 */
package pexit.msn;

public class P2PTransRecord
{
    public static final int LENGTH = 4;
    public byte f0, f1, f2, f3;
    public MsnSlpHeader msh;
    public byte [] data;
    public P2PTransRecord(){}
    public P2PTransRecord(MsnSlpHeader msh, byte []dt)
    {
        // A 100-byte payload gives 148, so f0 is 0x94 and f1 to f3 are 0; init then allocates 148
        // - 48 = 100 bytes.
        int len = MsnSlpHeader.LENGTH+dt.length;
        f3 = (byte)(len>>24);
        f2 = (byte)(len>>16);
        f1 = (byte)(len>>8);
        f0 = (byte)(len);
        this.msh = msh;
        this.data = dt;
    }
    public int init(int size)
    {
        // little-endian record length minus the slp header
        data = new byte[((f0 & 0xFF)
               | ((f1 & 0xFF)<<8)
               |((f2 & 0xFF)<<16)
               |((f3 & 0xFF)<<24)) - MsnSlpHeader.LENGTH];
        return data.length;
    }

}
