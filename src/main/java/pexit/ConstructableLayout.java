/*
 * Sendable form of a Layout: name, index, flags and its fields as ConstructableField. sending()
 * records the field count in len, init allocates that many slots on receipt, and toLayout rebuilds
 * the Layout.
 */
package pexit;

import java.io.Serializable;

public class ConstructableLayout implements Constructable, Serializable 
{
    public ConstructableString name;
    public int                 index;
    public short               len;
 
    public ConstructableField[] values;
    public short               flags;

    public ConstructableLayout()
    {
    }

    public ConstructableLayout(Layout layout)
    {
        name  = new ConstructableString(layout.name);
        index = layout.index;
        flags = layout.flags;
        if (layout.values == null) return;
        
        values = new ConstructableField[layout.values.length];
        for (int i = 0; i < layout.values.length; i++)
            values[i] = new ConstructableField(layout.values[i]);
    }
    
    public void sending() { len = values == null ? (short) 0 : (short) values.length; }

    public int init(int recordVersion)
    {
        values = new ConstructableField[len];
        return 0x1400ffff;
    }

    public Layout toLayout()
    {
        Layout layout = new Layout(name.toString());
        layout.index = index;
        layout.flags = flags;
        
        // A null values array stays null, but an empty one still yields an empty Field array.
        if (values == null) return layout;        

        layout.values = new Field[values.length];
        for (int i = 0; i < values.length; i++) layout.values[i] = values[i].toField();
        
        return layout;
    }
}
