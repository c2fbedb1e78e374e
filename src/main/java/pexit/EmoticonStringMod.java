/*
 * A StringMod that also carries a value object; the field is transient, so serialization skips it.
 */
package pexit;

public class EmoticonStringMod extends StringMod implements Length {
	protected transient Object value;
	
	public EmoticonStringMod() {
		
	}
	
	/**
	 * Builds from an existing mod via super, then attaches value.
	 */
	public EmoticonStringMod(StringMod mod, Object value) {
		super(mod);
		this.value = value;
	}
	
	public EmoticonStringMod(int at, int len) {
		super(at, len);
	}
	
	//nothing to do when sending
	public void sending() { }; 
	public Object getValue() {
		return value;
	}
	public void setValue(Object value)

	{
		this.value = value;
	}
}
