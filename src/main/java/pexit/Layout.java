package pexit;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

/**  A record layout for listing interactively.  A Layout is a Descriptor that
 *  holds the ordered array of user index numbers and field definitions that
 *  will be associated with a browser.
 */

public class Layout extends Descriptor {
    public static final long serialVersionUID = -3626153315470160014L;
    
    /**
     * When set, writeObject and readObject transfer nothing for any Layout.
     */
    public static boolean serializeNone = false;

    /**  The index on user's disk.  This number is used on disk to associate
     *  records in the browser with the set of disk records referenced by the
     *  browser.
     */

    public int index;
    
    /**  Field definitions.  This array gives the fields in their order of
     *  presentation in the browser.  Since the record number and marks are
     *  always first, operations on fields should be performed with an offset
     *  of +3.  For example, field 0 in this array corresponds to field 3 in a
     *  Browser.
     */
    
    public transient Field[] values;
    
    /**  Field display widths.  This array gives the display width of each
     *  field.  The value is specified in characters (integer part) and parts
     *  of 1/16 character (fraction part).
     */
    
    public transient short[] widths;
    
    /**  Miscellaneous bit flags.  These bits are defined:
     *
     *  ** | ******** |        D
     *  |   |       |         | Reserved
     *  |   |       |         |
     *  |   |       +-------- | Reserved
     *  |   |                 |
     *  +---+---------------- | Row height (0 - 3)
     */
    
    public short flags;

    /**
     * Row height is the value of (flags >> ROWHEIGHTSHIFT) & ROWHEIGHTMASK, giving 0 to 3.
     */
    public static final int ROWHEIGHTMASK = 3,
                            ROWHEIGHTSHIFT = 0;

    /**  Constructs an empty layout with no name.
     */
    
    public Layout() {}

    /**  Constructs an empty layout with the given name.
     *  
     *  @param name     A name string to be used for the layout.
     */
    
    public Layout(String name) { this.name = name; }

    /**  Determines whether the seventh real field is named like FileName.
     *
     *  @return  <b>true</b> if the layout contains the FileName, otherwise
     *           <b>false</b>.
     */
    
    public boolean isFileOriented() {
        // The position checks below depend on the field order of known layouts, and the length
        // guard avoids an index error on short layouts.
        return values.length > 6 && values[6].name.startsWith("File");
    }
    
    /**  Determines whether the second real field is named like AddressIndex
     *  in a layout of at least 18 fields.
     *
     *  @return  <b>true</b> if the layout contains AddressIndex, otherwise
     *           <b>false</b>.
     */
    
    public boolean isPeerOriented() {
        return values.length >= 18 && values[1].name.startsWith("Address");
    }
    
    /**  Determines whether the second real field is named like Zone.
     *
     *  @return  <b>true</b> if the layout contains Zone, otherwise <b>false</b>.
     */
    
    public boolean isMemberOriented() {
        return values.length >= 6 && values[1].name.startsWith("Zone");
    }
    
    /**  Determines whether the fifth real field is named like UserRecord.
     *
     *  @return  <b>true</b> if the layout contains UserRecord, otherwise <b>false</b>.
     */
    
    public boolean isUserOriented() {
        return values.length > 4 && values[4].name.indexOf("User") >= 0;
    }
    
    /**  Determines whether the eighth real field is named like ZoneLayout.
     *
     *  @return  <b>true</b> if the layout contains ZoneLayout, otherwise <b>false</b>.
     */
    
    public boolean isZoneOriented() {
        return values.length > 7 && values[7].name.indexOf("Layout") >= 0;
    }
    
    /**  Determines whether the second real field is named like Timeout.
     *
     *  @return  <b>true</b> if the layout contains Timeout, otherwise <b>false</b>.
     */
    
    public boolean isPlaylistOriented() {
        return values.length > 1 && values[1].name.indexOf("Timeout") >= 0;
    }
    
    /**  Determines whether the sixth real field is named like Picture.
     *
     *  @return  <b>true</b> if the layout contains Picture, otherwise <b>false</b>.
     */
    
    public boolean isPersonalOriented() {
        return values.length > 5 && values[5].name.indexOf("Picture") >= 0;
    }
    
    //  Gets the field types
    
    public byte[] getTypes() {
        // Slots 0 to 2 are the record number and the two mark columns, with fixed types 4, 2 and
        // 2. For example, 5 values give an array of 8 types.
        byte[] types = new byte[values.length+3];
        types[0] = 4;
        types[1] = 2;
        types[2] = 2;
        for (int i = 3; i < types.length; i++) try {
            types[i] = values[i-3].type;
        } catch (Exception e) {
            // A null entry in values gives type 0 instead of failing.
            types[i] = 0;
        }
        return types;
    }
    
    //  Gets the field definitions

    public Field getField(int index) {
        switch (index) {
        case 0: return new Field(null, 4);
        case 1: return new Field(null, 2);
        case 2: return new Field(null, 2);
        default: return values[index-3];
        }
    }
    
    //  Gets the number of fields
    
    public int getFieldCount() { return values.length+3; }
    
    //  Returns an array of key fields described in this Layout, including
    //  special keys.  Fields are ordered from most significant to least.

    public int[] getKeys() {
        Vector pks = new Vector();
        int npk = 0;
        // Level-1 keys go to the front, so a later level-1 key comes before an earlier one.
        // Level-2 keys go right after all level-1 keys. Level-3 keys are appended. For levels
        // 1,3,2,1 at fields 0 to 3, the order is 3,0,2,1, and after adding 3 the result is
        // 6,3,5,4.
        for (int i = 0; i < values.length; i++) switch (values[i].getKeyLevel()) {
        case 1: pks.insertElementAt(new Integer(i),   0);   ++npk; break;
        case 2: pks.insertElementAt(new Integer(i), npk);           break;
        case 3: pks.addElement(new Integer(i));
        }
        if (pks.size() == 0) return null;
        int[] pk = new int[pks.size()];
        for (int i = 0; i < pk.length; i++)
            pk[i] = ((Integer)pks.elementAt(i)).intValue()+3;
        return pk;
    }
    
    //  Checks for equality with a given object.  The names of the field
    //  definitions must match.
    
    public boolean equals(Object obj) {
        if (!(obj instanceof Layout)) return false;
        Layout l = (Layout)obj;
        // Field names are compared without regard to case. Widths, flags and index are ignored, so
        // hashCode is not consistent with this method.
        if (values == null) return l.values == null;
        if (l.values == null) return false;
        if (values.length != l.values.length) return false;
        for (int i = 0; i < values.length; i++) {
            if (!values[i].name.equalsIgnoreCase(l.values[i].name))
                return false;
        }
        return true;
    }
    
    //  Writes the object to the given stream
    
    private void writeObject(ObjectOutputStream out) throws IOException {
        if (serializeNone) return;
        out.writeInt(index);
        out.writeShort(flags);
        // By default only field names are written. Reading rebuilds each field from Main.db by
        // name and layout name, so name must be set before readObject runs.
        if (!Descriptor.serializeAll) {
            out.writeInt(values.length);
            for (int i = 0; i < values.length; i++)
                out.writeObject(values[i].name);
        } else out.writeObject(values);
        out.writeObject(widths);
    }
    
    //  Reads the object from the given stream
    
    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException {
        if (serializeNone) return;
        index = in.readInt();
        flags = in.readShort();
        if (!Descriptor.serializeAll) {
            values = new Field[in.readInt()];
            for (int i = 0; i < values.length; i++) {
                values[i] = Main.db.getField((String)in.readObject(), name);
            }
        } else values = (Field[])in.readObject();
        // The read order must match the write order: index, flags, fields, widths.
        widths = (short[])in.readObject();
    }
}
