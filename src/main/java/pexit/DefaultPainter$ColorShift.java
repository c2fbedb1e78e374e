/*
 * Brightens or darkens pixels by scaling each color channel by a percentage, clamping at 255 and
 * keeping alpha.
 */
package pexit;

import java.awt.image.RGBImageFilter;

class DefaultPainter$ColorShift extends RGBImageFilter
{
    int percent;

    public DefaultPainter$ColorShift(DefaultPainter outer, int percent) {
	this.outer = outer;
	this.percent = percent;
	canFilterIndexColorModel = true;
    }

    public int filterRGB(int x, int y, int rgb) {
	int r = (rgb & 0xff0000) >> 16;
	int g = (rgb & 0xff00) >> 8;
	int b = rgb & 0xff;

	// With percent 125, red 240 gives 300, which is clamped to 255, and red 100 gives 125.
	r = (r * percent) / 100;
	if (r > 255) {
	    r = 255;
	}
	g = (g * percent) / 100;
	if (g > 255) {
	    g = 255;
	}
	b = (b * percent) / 100;
	if (b > 255) {
	    b = 255;
	}

	return (rgb & 0xff000000) | (r << 16) | (g << 8) | (b << 0);
    }

    private final DefaultPainter outer;
}
