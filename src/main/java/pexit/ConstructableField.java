/*
 * Carries a Field in sendable form, with the name and each value wrapped as ConstructableString.
 * sending() must set len before transmission so that a receiver's init can size the values array,
 * and toField turns the result back into a Field.
 */
package pexit;

import java.io.Serializable;

public class ConstructableField implements Constructable, Serializable
{
    public ConstructableString   name;
    public short                 len;
    public ConstructableString[] values;
    public byte                  type;
 
    public ConstructableField() {}

    public ConstructableField(Field field)
    {
        name = new ConstructableString(field.name);
        type = field.type;
        if (field.values == null) return;

        values = new ConstructableString[field.values.length];
        for (int i = 0; i < field.values.length; i++)
            values[i] = new ConstructableString(field.values[i]);
    }
    
    public void sending() 
    {
        // len mirrors the values count on the wire; absent values go as 0.
        if (values != null) len = (short) values.length;
        else    	    len = 0;
    }
    
    public int init(int version)
    {
	values = new ConstructableString[len];
        return -1;
    }
    
    public Field toField()
    {
        Field field = new Field(name.toString());
        field.type = type;
        // Both null and empty values yield a Field whose values are left unset.
        if (values == null || values.length <= 0) return field;

        field.values = new String[this.values.length];
        for (int i = 0; i < values.length; i++) field.values[i] = values[i].toString();
        
        return field;
    }
}
