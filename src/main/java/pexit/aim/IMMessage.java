/*
 * Builds the byte body of an outgoing instant message. A header with a random cookie, channel and
 * screen name is followed by TLV 2, which holds the converted text. ICQ names also get an empty
 * TLV 6.
 */
package pexit.aim;

import pexit.Util;

public class IMMessage {
    /**
     * Initialized per instance, so each message gets a fresh eight-letter lowercase cookie.
     */
    public byte[] cookie = Util.randomString(8,'a','z').getBytes();
    public short channelid = 1;
    public String screenname;
    public byte namel;
    public byte[] deffeatures = new byte[] {1, 1,  0x0002};
    public byte[] imdata;

    public IMMessage() {
    }

    /**
     * The name length must fit in one byte. The no-argument constructor leaves imdata null.
     */
    public IMMessage(String screenname, String msg, Object[] o) {
	boolean isICQ = AimLib.isICQ(screenname);
	String out = AimLib.getHtmlMsg(msg, o, isICQ);
	this.screenname = screenname;
	this.namel = (byte) screenname.length();
	byte[] body = new byte[8+2+1+screenname.length()];
	int pos=0;
	System.arraycopy(cookie, 0, body, pos, cookie.length);
	pos+=8;
	System.arraycopy(AimLib.getBytes(channelid,16), 0, body, pos, 2);
	pos+=2;
	body[pos] = namel;
	pos++;
	System.arraycopy(screenname.getBytes(), 0, body, pos, screenname.length());
	pos+=screenname.length();
	// The fixed part is 15 bytes with three feature bytes, so converted text of 20 characters
	// gives 35 bytes.
	byte[] msgdata = new byte[1+1+2+deffeatures.length+2+2+4+out.length()];
	pos = 0;
	msgdata[pos] = (byte) 0x05;
	pos++;
	msgdata[pos] = (byte) 0x01;
	pos++;
	System.arraycopy(AimLib.getBytes(deffeatures.length,16), 0, msgdata, pos, 2);
	pos+=2;
	System.arraycopy(deffeatures, 0, msgdata, pos, deffeatures.length);
	pos+=deffeatures.length;
	System.arraycopy(AimLib.getBytes(0x0101,16), 0, msgdata, pos, 2);
	pos+=2;
	// This length covers the four zero bytes plus the text.
	System.arraycopy(AimLib.getBytes(4+out.length(),16), 0, msgdata, pos, 2);
	pos+=2;
	System.arraycopy(AimLib.getBytes(0,32), 0, msgdata, pos, 4);
	pos+=4;
	System.arraycopy(out.getBytes(), 0, msgdata, pos, out.length());
	TLV dat = new TLV((short)0x0002, msgdata);
	byte[] b = body;
	body = new byte[b.length+dat.getData().length];
	System.arraycopy(b, 0, body, 0, b.length);
	System.arraycopy(dat.getData(), 0, body, b.length, dat.getData().length);
	imdata = body;

	TLV hmm = null;
	if (isICQ)
	    hmm = new TLV((short)0x06, new byte[] {});
	// Only ICQ names reach this branch; the empty TLV goes after the message TLV.
	if (hmm != null) {
	    body = new byte[imdata.length+hmm.getLength()];
	    System.arraycopy(imdata,0,body, 0, imdata.length);
	    System.arraycopy(hmm.getData(),0, body, imdata.length, hmm.getLength());
	    imdata = body;
	}
    }

    public byte[] getData() {
	return imdata;
    }

}
