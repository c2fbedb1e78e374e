/*
 * A table cell that draws its drawing and its text as two stacked parts, both offset by depth font
 * heights, by calling the parent's drawCell twice. The first call hides the text and the second
 * hides the drawing. getPlus is true while the drawing number is 60, and setPlus(false) switches
 * it to 61. isInIcon tests whether a point falls in the drawing's area for the current depth.
 */
package pexit;

import java.awt.Graphics;

import pexit.util.Drawing;

/**
  Cell used for displaying a tree in a table.
*/
public class TreeDepthCell extends TextPlus {
    int depth;
    
    public TreeDepthCell(final int depth, final String text) {
        this.depth = depth;
        setValue(new Drawing(60));
        setValue(text);
    }
    
    public void setDepth(final int depth) {this.depth = depth;}
    public int getDepth() {return depth;}
    
    // Toggle + and - sign.
    public void setPlus(final boolean plus) {
        draw.setDrawing(60 + (plus ? 0 : 1));
    }
    public boolean getPlus() {
        return draw.getDrawing()==60;
    }
    
    // Draw icon + directory.
    public void drawCell(final Graphics gr,
                         final int left,
                         final int top,
                         final int width,
                         final int height,
                         final int rowHeight,
                         final int rowSelected) {
        // Draw indent.
        int fHeight = Drawing.fontHeight(gr);
        // Each field is put back after its pass. Otherwise the text or drawing would be missing on
        // later repaints.
        String text = this.text;
        this.text = null;
        super.drawCell(gr, left, top+fHeight*depth, width, fHeight, fHeight, 
            rowSelected);
        this.text = text;
        // Draw icon/text.
        Drawing draw = this.draw;
        this.draw = null;
        super.drawCell(gr, left, top+fHeight*(depth+1), width, height-fHeight*(depth+1),
            rowHeight, rowSelected);
        this.draw = draw;
    }
    
    // Is x,y inside the icon (not indent)?
    public boolean isInIcon(final int x, final int y) {
        // 17 is the fallback when the frame font can't be measured. For example, with height 20
        // and depth 2, x must be from 40 to 56 and y from 3 to 16.
        int height = 17;
        try {
            height = getFontMetrics(Main.ui.getFrame().getFont()).getHeight();
        }
        catch (Exception e) {}
        if (x<height*depth || 
		    x>height*depth + height*4/5)
            return false;
		if (y<height*1/6 ||
		    y>height*5/6)
            return false;
        return true;
	}
}
