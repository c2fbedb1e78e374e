/*
 * Metal theme whose six colors all come from one base color. primary1 is the base, primary3 a
 * brightened copy, and primary2 their average. The secondary set repeats this, starting from the
 * base averaged with its own gray. DefaultMetalTheme reads the colors through the overridden
 * getters.
 */
package pexit;

import java.awt.Color;

import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;

/*
 * Metal theme whose primary and secondary colors are derived from
 * the given base color.
 */

class DefaultPainter$PexitMetalTheme extends DefaultMetalTheme {

    private ColorUIResource primary1;
    private ColorUIResource primary2;
    private ColorUIResource primary3;
    private ColorUIResource secondary1;
    private ColorUIResource secondary2;
    private ColorUIResource secondary3;

    public String getName() {
	return "CorvaneSteel";
    }

    public DefaultPainter$PexitMetalTheme(DefaultPainter outer, Color base) {
	this.outer = outer;

	// These fixed values are all replaced by the derived colors below.
	primary1	= new ColorUIResource(0x666699);
	primary2	= new ColorUIResource(0x9999cc);
	primary3	= new ColorUIResource(0xccccff);

	secondary1	= new ColorUIResource(0x666666);
	secondary2	= new ColorUIResource(0x999999);
	secondary3	= new ColorUIResource(0xcccccc);

	primary1 = new ColorUIResource(base);
	primary3 = new ColorUIResource(UserInterface.brighter(primary1));
	primary2 = new ColorUIResource(mix(base, primary3));

	// The gray level is the channel mean: a base of (90, 120, 150) gives 120, so bg is (105, 120,
	// 135).
	int bw = (base.getRed() + base.getGreen() + base.getBlue()) / 3;
	Color bg = mix(base, new Color(bw, bw, bw));
	secondary1 = new ColorUIResource(bg);
	secondary3 = new ColorUIResource(UserInterface.brighter(secondary1));
	secondary2 = new ColorUIResource(mix(bg, secondary3));
    }

    /**
     * Averages each channel with integer division, so (255, 0, 0) and (0, 0, 1) give (127, 0, 0).
     */
    private Color mix(Color a, Color b) {
	return new Color((a.getRed() + b.getRed()) / 2,
	    (a.getGreen() + b.getGreen()) / 2,
	    (a.getBlue() + b.getBlue()) / 2);
    }

    protected ColorUIResource getPrimary1() {
	return primary1;
    }
    protected ColorUIResource getPrimary2() {
	return primary2;
    }
    protected ColorUIResource getPrimary3() {
	return primary3;
    }
    protected ColorUIResource getSecondary1() {
	return secondary1;
    }
    protected ColorUIResource getSecondary2() {
	return secondary2;
    }
    protected ColorUIResource getSecondary3() {
	return secondary3;
    }

    private final DefaultPainter outer;
}
