/*
 * Builds the byte payload of an outgoing chat message. The message holds a random 8-letter cookie,
 * a 2-byte channel of 3, and four TLVs. Three of them are empty (0x1, 0x6, 0x7), and 0x5 nests the
 * charset, the language and the HTML form of the text. getData concatenates these into one array
 * sized from getTLVsLen.
 */
package pexit.aim;

import pexit.Util;

public class ChatMessage
{
    /**
     * Eight random letters from 'a' to 'z', one byte each, which fills the 8 bytes that getData
     * copies.
     */
    public byte[] cookie = Util.randomString(8,'a','z').getBytes();//8 byte message cookie
    public short channelid = 0x0003;
    public TLV[] tlvs = new TLV[4];

    public ChatMessage(){
    }

    public ChatMessage(String msg, Object[] attribs){
        tlvs[0] = new TLV((short)0x0001,new byte[0]);
        tlvs[1] = new TLV((short)0x0006,new byte[0]);
        tlvs[2] = new TLV((short)0x0007,new byte[0]);

        TLV[] data = new TLV[3];
        data[0] = new TLV((short)0x0002,Info.charset.getBytes());

        data[1] = new TLV((short)0x0003,Info.lang.getBytes());
        data[2] = new TLV((short)0x0001,
                          AimLib.getHtmlMsg(msg,attribs,false).getBytes());
        // The nested TLVs go inside TLV 0x5, so the message text sits in its sub-TLV 0x1.
        tlvs[3] = new TLV((short)0x0005, data);
    }
    public byte[] getData()
    {
        int count = 0;
        // Sized to fit: 8-byte cookie, 2-byte channel, then the TLVs.
        byte[] buffer = new byte[10 + AimLib.getTLVsLen(tlvs)];
        System.arraycopy(cookie,0,buffer,count, 8);
        count+=8;
        // The channel is encoded as a 16-bit value, and only its first 2 bytes are copied after
        // the cookie.
        System.arraycopy(AimLib.getBytes(channelid,16),0,buffer,count,2);
        count+=2;
        byte[] data = null;
        for(int i = 0; i < tlvs.length; ++i){
            data = tlvs[i].getData();
            if(data!=null){
                System.arraycopy(data,0,buffer,count,data.length);
                count+=data.length;
            }
        }
        return buffer;
    }
}
