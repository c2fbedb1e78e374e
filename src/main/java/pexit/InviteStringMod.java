/*
 * Modifier carrying a zone name and a level byte on top of StringMod.
 */
package pexit;

import java.awt.Font;

public class InviteStringMod extends StringMod implements Length {
	public final static int LENGTH = 3;

	public short stringLength;
	public byte level;
	public String znm;
	protected transient Font font;

	public InviteStringMod () {
		super();
	}

	public InviteStringMod (int party, int peer, String znm, int level) {
		super(party, peer);
		this.znm = znm;
		this.level = (byte)level;
	}

	/**
	 * Recomputes stringLength from znm before summing; for znm "abc" this gives super.length() + 3
	 * + 3. init returns this cached value, so it relies on length() running first.
	 */
	public int length () {
		stringLength = 0;
		if (znm != null)
			stringLength = (short) znm.length();
		return super.length() + LENGTH + (int) stringLength;	
	}

	public int init (int len) {
		return stringLength;
	}

	public void sending () {
	}	

	public Object getValue () {
		return znm;
	}

	public void setValue (Object value) {
		znm = value.toString();
	}
}
