/*
 * Motif look and feel whose defaults go into a MyUIDefaults table. While component defaults are
 * initialized, DefaultPainter.lookAndFeelClass names the Motif class, so that table swaps lazy
 * icons for GIFs loaded relative to it. The field is then reset to null.
 */
package pexit;

import com.sun.java.swing.plaf.motif.MotifLookAndFeel;

import javax.swing.UIDefaults;

class DefaultPainter$MyMotifLookAndFeel
	extends MotifLookAndFeel {
    DefaultPainter$MyMotifLookAndFeel(DefaultPainter outer) {
	this.outer = outer;
    }
    public UIDefaults getDefaults() {
	UIDefaults table = new DefaultPainter$MyUIDefaults(outer);
	initClassDefaults(table);
	initSystemColorDefaults(table);
	Main.ui.recolor(table, true);
	Main.ui.recolor(table, false);
	DefaultPainter.lookAndFeelClass
	    = (motifClass == null ?
	    (motifClass = loadClass(
	    "com.sun.java.swing.plaf.motif.MotifLookAndFeel")) :
	    motifClass);
	initComponentDefaults(table);
	DefaultPainter.lookAndFeelClass = null;
	Main.ui.updateComponentTreeUI();
	return(table);
    }
    /**
     * Loaded on first use and cached.
     */
    static Class motifClass;
    static Class loadClass(String name) {
	try {
	    return Class.forName(name);
	} catch (ClassNotFoundException e) {
	    throw new NoClassDefFoundError (e.getMessage());
	}
    }
    private final DefaultPainter outer;
}
