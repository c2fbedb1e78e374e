/*
 * Data transfer flavor for records whose representation class is Object[], created once as the
 * shared flavor.
 */
package pexit;

import java.awt.datatransfer.DataFlavor;

class RecordFlavor extends DataFlavor {
    static Class objectArrayClass;
    public RecordFlavor() {
	super(objectArrayClass == null ? 
		    (objectArrayClass = classForName("[Ljava.lang.Object;")) : objectArrayClass, 
		    "Record Flavor");
    }
    /**
     * Marks the representation class as not serializable.
     */
    public boolean isRepresentationClassSerializable() {
	return false;
    }

    static Class classForName(String className) {
	try {
	    return Class.forName(className);
	} catch (ClassNotFoundException e) {
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }
}
