/*
 * Decodes the value of a type 5 TLV for two message channels. Channel 2 yields a parsed TLV list
 * in objects; channel 4 yields subtype and a text String.
 */
package pexit.aim;

class Type5 {
	public int subtype;
	public Object objects;
	private final IM owner;
	
	/**
	 * Channel 2 skips 8 bytes, a short and 16 bytes, then parses TLVs; a failure leaves objects
	 * null. Other channels leave objects null and subtype 0.
	 */
	public Type5 (IM owner, byte[] data, int channel) {
		this.owner 		= owner;
		
		if (channel == 0x02) {
			try {
				int i		= 0;
				byte[] cap	= new byte[8];
				System.arraycopy(data, i, cap, 0, cap.length);
				i			+= 8;
				short tlvz	= (short) AimLib.getShort(data, i);
				i			+= 2;
				byte[] cookie= new byte [16];
				System.arraycopy(data, i, cookie, 0, cookie.length);
				i			+= 16;
				byte[] out	= new byte[data.length - i];
				System.arraycopy(data, i, out, 0, out.length);
				objects		= AimLib.parseTLVs(out, 0, false);
			} catch (Exception e) {
			}
		}
		
		if (channel == 0x04) {
			int i		= 0;
			int rv		= AimLib.getInt(data, i);				//4
			i			+= 4;
			subtype		= AimLib.getShort(AimLib.verse(AimLib.getBytes(data, i, 2)), 0);			//2
			i			+= 2;
			int dataLen	= AimLib.getShort(AimLib.verse(AimLib.getBytes(data, i, 2)), 0);			//2
			i			+= 2;
			// dataLen counts one trailing byte that is left out of the string.
			objects		= new String(data, i, dataLen - 1);
		}
	}
}
