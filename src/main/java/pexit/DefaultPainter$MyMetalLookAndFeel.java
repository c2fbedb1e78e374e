/*
 * Metal look and feel whose constructor sets the current Metal theme, a static setting, to one
 * built from a base color. Its defaults table is filled in a fixed order: class and system color
 * defaults, two recolor passes, then component defaults while DefaultPainter.lookAndFeelClass
 * names the Metal class.
 */
package pexit;

import java.awt.Color;

import javax.swing.UIDefaults;
import javax.swing.plaf.metal.MetalLookAndFeel;

/*
 * Metal look and feel using a theme derived from the skin's
 * background color.
 */

class DefaultPainter$MyMetalLookAndFeel extends MetalLookAndFeel
{
    public DefaultPainter$MyMetalLookAndFeel(DefaultPainter outer, Color base) {
	this.outer = outer;
	MetalLookAndFeel.setCurrentTheme(new DefaultPainter$PexitMetalTheme(
	    outer, base));
    }
    public UIDefaults getDefaults() {
	UIDefaults table = new UIDefaults();
	initClassDefaults(table);
	initSystemColorDefaults(table);
	Main.ui.recolor(table, true);
	Main.ui.recolor(table, false);
	DefaultPainter.lookAndFeelClass = (metalClass == null ?
	    (metalClass = loadClass(
	    "javax.swing.plaf.metal.MetalLookAndFeel")) :
	    metalClass);
	initComponentDefaults(table);
	// Reset so the static field is null outside this step.
	DefaultPainter.lookAndFeelClass = null;
	Main.ui.updateComponentTreeUI();
	return(table);
    }

    static Class metalClass;
    static Class loadClass(String name) {
	try {
	    return Class.forName(name);
	} catch (ClassNotFoundException e) {
	    throw new NoClassDefFoundError (e.getMessage());
	}
    }
    private final DefaultPainter outer;
}
