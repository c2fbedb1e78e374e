/*
 * Pairs a header with a payload and serializes the two together.
 */
package pexit.aim;

import pexit.Bytes;

public class FlapOut implements HaveData { 
    public Header header;
    public Object out;

    public FlapOut() {
    }

    public FlapOut(Header header, Object out) {
	this.header = header;
	this.out = out;
    }

    public String toString() {
	return super.toString();
    }

    /**
     * Appends the payload bytes after the header bytes. SNAC, TLV and Bytes payloads are
     * supported, the last taken as its whole buffer; any other or null payload yields the header
     * alone.
     */
    public byte[] getData() {
	byte[] data = header.getData();
	byte[] b = null;
	if (out instanceof SNAC)
	    b = ((SNAC)out).getData();
	if (out instanceof Bytes)
	    b = ((Bytes)out).buf;
	if (out instanceof TLV)
	    b = ((TLV)out).getData();
	if (b == null)
	    return data;
	byte[] send=new byte[data.length+b.length];
	System.arraycopy(data,0,send,0,data.length);
	System.arraycopy(b,0,send,data.length,b.length);
	return send;
    }
}
