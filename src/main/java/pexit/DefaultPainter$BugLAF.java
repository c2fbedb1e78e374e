package pexit;

import javax.swing.plaf.basic.BasicLookAndFeel;

/*
 * Placeholder look and feel, installed before the configured one
 * is looked up.
 */

class DefaultPainter$BugLAF extends BasicLookAndFeel
{
    DefaultPainter$BugLAF(DefaultPainter outer) {
	this.outer = outer;
    }

    public boolean isSupportedLookAndFeel() {
	return true;
    }
    public boolean isNativeLookAndFeel() {
	return false;
    }
    public String getDescription() {
	return "";
    }
    public String getID() {
	return "";
    }
    public String getName() {
	return "";
    }

    private final DefaultPainter outer;
}
