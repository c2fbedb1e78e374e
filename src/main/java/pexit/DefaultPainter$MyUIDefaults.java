/*
 * Stores pairs from a flat key/value array, where a null value removes its key, and fires one
 * property change after the whole array. A value is swapped only while
 * DefaultPainter.lookAndFeelClass is set, and only for a String key whose value is a LazyValue but
 * not a ProxyLazyValue. For Motif the swap applies to keys ending in Icon.icon or starting with
 * Tree.op or Tree.cl; for any other class it applies to keys ending in Icon.
 */
package pexit;

import javax.swing.LookAndFeel;
import javax.swing.UIDefaults;

/*
 * UIDefaults for the Motif and Windows look and feels: lazily created
 * icons are replaced by icons loaded relative to the look and feel
 * class whose defaults are being initialized.
 */

class DefaultPainter$MyUIDefaults extends UIDefaults {

    DefaultPainter$MyUIDefaults(DefaultPainter outer) {
	this.outer = outer;
    }
    public void putDefaults(Object[] I) {
	// Keys and values alternate, so the array length must be even for I[i + 1] to exist.
	for (int i = 0; i < I.length; i += 2) {
	    Object value = I[i + 1];
	    if (value == null) {
		super.remove(I[i]);
	    } else {
		if (DefaultPainter.lookAndFeelClass != null) {
		    if (I[i] instanceof String && value instanceof LazyValue
			&& !(value instanceof ProxyLazyValue)) {
			String key = (String)I[i];
			String path;
			if (DefaultPainter.lookAndFeelClass
			    == (motifClass == null ? (motifClass = loadClass(
			    "com.sun.java.swing.plaf.motif.MotifLookAndFeel")) :
			    motifClass)) {
			    // "X.yIcon.icon" gives the path "icons/X.gif".
			    if (key.endsWith("Icon.icon")) {
			      int index = key.indexOf(".");
			      path = "icons/" + key.substring(0, index) +
				".gif";
			      value = LookAndFeel.makeIcon(
				  DefaultPainter.lookAndFeelClass, path);
			    } else if (key.startsWith("Tree.op") ||
				key.startsWith("Tree.cl")) {
				path = iconPath(key, true);
				value = LookAndFeel.makeIcon(
				    DefaultPainter.lookAndFeelClass, path);
			    }
			 } else {
			    if (key.endsWith("Icon")) {
				path = iconPath(key,
				    I[i].toString().startsWith("Tree"));
				value = LookAndFeel.makeIcon(
				    DefaultPainter.lookAndFeelClass, path);
			    }
			}
		    }
		}
		super.put(I[i], value);
	    }
	}
	firePropertyChange("UIDefaults", null, null);
    }

    /**
     * Drops the text through the first dot and the last four characters, then capitalizes what is
     * left. With isTree, "Tree.openIcon" gives "icons/TreeOpen.gif"; a key without a dot keeps its
     * whole text.
     */
    private String iconPath(String key, boolean isTree) {
	int index = key.indexOf('.');
	if (index >= 0) {
	    key = key.substring(index + 1, key.length() - 4);
	}
	return "icons/" + (isTree ? "Tree" : "") +
	    Character.toUpperCase(key.charAt(0)) + key.substring(1) +
	    ".gif";
    }

    static Class loadClass(String name) {
	try {
	    return Class.forName(name);
	} catch (ClassNotFoundException e) {
	    throw new NoClassDefFoundError (e.getMessage());
	}
    }

    static Class motifClass;

    private final DefaultPainter outer;
}
