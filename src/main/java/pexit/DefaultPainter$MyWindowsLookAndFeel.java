/*
 * Windows look and feel whose defaults go into a MyUIDefaults table. While component defaults are
 * initialized, DefaultPainter.lookAndFeelClass names the Windows class, so that table swaps lazy
 * icons for GIFs loaded relative to it. The field is then reset to null.
 */
package pexit;

import com.sun.java.swing.plaf.windows.WindowsLookAndFeel;

import javax.swing.UIDefaults;

class DefaultPainter$MyWindowsLookAndFeel
	extends WindowsLookAndFeel {
    DefaultPainter$MyWindowsLookAndFeel(DefaultPainter outer) {
	this.outer = outer;
    }
    public UIDefaults getDefaults() {
	UIDefaults table = new DefaultPainter$MyUIDefaults(outer);
	initClassDefaults(table);
	initSystemColorDefaults(table);
	Main.ui.recolor(table, true);
	Main.ui.recolor(table, false);
	DefaultPainter.lookAndFeelClass
	    = (windowsClass == null ?
	    (windowsClass = loadClass(
	    "com.sun.java.swing.plaf.windows.WindowsLookAndFeel")) :
	    windowsClass);
	initComponentDefaults(table);
	DefaultPainter.lookAndFeelClass = null;
	Main.ui.updateComponentTreeUI();
	return(table);
    }
    /**
     * Loaded once and cached; a missing class becomes NoClassDefFoundError.
     */
    static Class windowsClass;
    static Class loadClass(String name) {
	try {
	    return Class.forName(name);
	} catch (ClassNotFoundException e) {
	    throw new NoClassDefFoundError (e.getMessage());
	}
    }
    private final DefaultPainter outer;
}
