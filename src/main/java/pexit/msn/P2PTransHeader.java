package pexit.msn;

public class P2PTransHeader
{
    public int len1;//length of whole p2p/tlp block
    public int len2;//len of msg below
    public MsnSlpHeader msh;
    public byte []foo;
    public P2PTransHeader(){}
    public int init(int size)
    {
        // The buffer is sized from len1, so len1 must be set before init.
        foo=new byte[len1];
        return foo.length;
    }
}
