/*
 * Holds one cell value in a Swing panel and paints it as text, an image or a drawing such as a
 * checkbox. setValue sorts a value by its type into the text, image or draw field, while the raw
 * value stays in object for getValue. Checkbox state is kept as drawing code 50 (off) or 51 (on).
 * Both Swing painting and drawCell go through drawcell, which uses the working flag to skip
 * overlapping paints and passes the work to ButtonPlus.drawcell. When an image finishes loading,
 * imageUpdate repaints the owning MultiList if one is set, otherwise this panel.
 */
package pexit;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.ImageObserver;
import java.io.Serializable;

import javax.swing.JPanel;

import pexit.util.ButtonPlus;
import pexit.util.Cell;
import pexit.util.Drawing;
import pexit.util.Plus;
import pexit.util.Str;

//
// TextPlus.java: A label control to represent a cell.
//
//

public class TextPlus extends JPanel implements Cell, Plus, ImageObserver,
    Serializable, Cloneable {

    /**
     * Raw value from setValue, or Integer 1 or 0 from the boolean constructor; text, draw and
     * image hold the forms used for painting.
     */
    Object object;

    String text;
    Drawing draw;
    Image image;

    int align = 0;
    /**
     * -1 lets paintComponent use the panel's own width; any value of 0 or more replaces it.
     */
    int forceWidth = -1;
    protected int lines = 1;
    int imageStyle;
    boolean selected;
    protected MultiList list = null;
    /**
     * True while drawcell is painting; further drawcell calls and imageUpdate do nothing until it
     * is cleared.
     */
    protected boolean working;

    public TextPlus() {
        ;
    }

    public TextPlus(Object obj) {
        this();
        setValue(obj);
    }

    /**
     * A non-null list sets imageStyle to 1; with null it stays 0.
     */
    public TextPlus(MultiList list) {
        this.list = list;
        if (list != null) {
            imageStyle = 1;
        }
    }

    public TextPlus(boolean state) {
        object = new Integer(state ? 1 : 0);
        setState(state);
    }

    /**
     * The clone gets the same list, and cloneTo assigns the same image and Drawing objects rather
     * than new ones.
     */
    public Object clone() {
        TextPlus l = new TextPlus(list);
        cloneTo(l);
        return l;
    }

    protected void cloneTo(TextPlus l) {
        // setValue runs first so the type-derived fields are filled, then the assignments below
        // overwrite them with this cell's exact state.
        l.setValue(object);
        l.text = text;
        l.image = image;
        l.draw = draw;
        l.align = align;
        l.forceWidth = forceWidth;
        l.lines = lines;
        l.imageStyle = imageStyle;
        l.setBounds(getBounds());
    }

    public void setValue(Object val) {
        object = val;
        // Null and numbers only replace object; text, image and draw keep what they held, so after
        // setValue("a") then setValue(5), getText still returns "a".
        if (val == null || (val instanceof Number)) {
        } else if (val instanceof Drawing) {
            draw = (Drawing) val;
        } else if (val instanceof Boolean) {
            setState(((Boolean) val).booleanValue());
        } else if (val instanceof String) {
            setText((String) val);
        } else if (val instanceof Image) {
            // Not opaque, so areas the image does not cover show the parent's background.
            image = (Image) val;
            setOpaque(false);
        } else if (val instanceof Imageable) {
            image = ((Imageable) val).getImage();
            setOpaque(false);
        } else {
            setText(val.toString());
        }
        if (isShowing()) {
            repaint();
        }
    }

    public Object getValue() {
        return object;
    }

    public void setList(MultiList l) {
        list = l;
    }

    public void setRowNumber(int row) {
        ;
    }

    public void setText(String str) {
        // On a checkbox the string is parsed into the checked state and text is left as it was.
        if (isCheckBox()) {
            setState(Util.booleanValue(str));
        } else {
            text = str;
        }
        if (isShowing()) {
            repaint();
        }
    }

    public void setState(boolean state) {
        // isCheckBox and getState test these same two codes, 50 and 51.
        setDrawing(50 + (state ? 1 : 0));
    }

    public boolean getState() {
        return draw != null && draw.draw == 51;
    }

    /**
     * setValue(null) leaves draw alone, so setState reuses any existing Drawing; turning the
     * checkbox off drops the drawing entirely.
     */
    public void setCheckbox(boolean chkbox) {
        if (chkbox) {
            setValue(null);
            setState(false);
        } else {
            setDrawing(-1);
        }
    }

    public boolean isCheckBox() {
        return draw != null && (draw.draw == 50 || draw.draw == 51);
    }

    public String getText() {
        // Checkboxes read as "1" or "0"; otherwise an empty string comes back as null.
        return isCheckBox() ? getState() ? "1" : "0"
               : text == null || text.length() == 0 ? null : text;
    }

    public void setDrawing(Drawing draw) {
        this.draw = draw;
    }

    /**
     * -1 removes the drawing; otherwise an existing Drawing is updated in place, or a new one is
     * made if there is none.
     */
    public void setDrawing(int draw) {
        if (draw == -1) {
            this.draw = null;
        } else if (this.draw == null) {
            this.draw = new Drawing(draw);
        } else {
            this.draw.setDrawing(draw);
        }
    }

    public Drawing getDrawing() {
        return draw;
    }

    public void setImage(Image img) {
        image = img;
    }

    public Image getImage() {
        return image;
    }

    public void setAlignment(int style) {
        align = style;
    }

    public void setForceWidth(int width) {
        forceWidth = width;
    }

    public int getForceWidth() {
        return forceWidth;
    }

    public void setLines(int num) {
        if (num > 0) {
            lines = num;
        }
    }

    public int getLines() {
        return lines;
    }

    public void mouseOp(MouseEvent me, int row) {
        ;
    }

    public void lostFocus() {
        ;
    }

    public void setParent(Container parent) {
        parent.add(this);
    }

    public void setImageStyle(int i) {
        imageStyle = i;
    }

    public int getImageStyle() {
        return imageStyle;
    }

    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        Rectangle r = getBounds();
        // Painting starts at 0,0 because Swing hands paintComponent a Graphics in this panel's own
        // coordinates.
        drawcell(g, align, 0, 0, forceWidth >= 0 ? forceWidth : r.width, r.height, 0);
    }

    public void drawCell(Graphics g, int align, int x, int y, int width, int height, int style) {
        // Stores the alignment and moves the panel onto the given cell rectangle before painting
        // there.
        this.align = align;
        setBounds(x, y, width, height);
        drawcell(g, align, x, y, width, height, style);
    }

    protected void drawcell(Graphics g, int align, int x, int y, int width, int height, int style) {
        // Testing and setting working under the lock stops two threads from both starting a paint.
        synchronized (this) {
            if (!isVisible() || width <= 0 || height <= 0 || working) {
                return;
            }
            working = true;
        }
        ButtonPlus.drawcell(g, align, x, y, width, height, style, this, lines);
        working = false;
    }

    public Rectangle getImageBounds(int width, int height) {
        // Requires a non-null image. The size is clipped to the given box: a 200x50 image in a
        // 120x80 box gives 120x50.
        Rectangle b = new Rectangle(0, 0, image.getWidth(this), image.getHeight(this));
        if (width < b.width) {
            b.width = width;
        }
        if (height < b.height) {
            b.height = height;
        }
        return b;
    }

    public Dimension getPreferredSize() {
        if (image != null) {
            // An image wins over text, and text wins over a drawing.
            return new Dimension(image.getWidth(this),
                                 image.getHeight(this));
        } else if (text != null) {
            FontMetrics fm = getFontMetrics(getFont());
            int h, w, rh, rw = 0;
            if (fm != null) {
                h = fm.getHeight();
            } else {
                h = 10; // fallback line height
            }
            // Each token counts as one line, and the height adds one extra line: with the fallback
            // sizes, tokens of 2 and 4 characters give 32 wide and 10*2+10 = 30 high.
            Str s = new Str(text, "\n");
            String t;
            int l = 0;
            while ((t = s.getToken()) != null) {
                if (fm != null) {
                    w = fm.stringWidth(t);
                } else {
                    w = t.length() * 8; // fallback char width
                }
                if (w > rw) {
                    rw = w;
                }
                l++;
            }
            rh = h * l + h;
            return new Dimension(rw, rh);
        } else if (draw != null) {
            return draw.getPreferredSize();
        } else {
            return new Dimension();
        }
    }

    public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h) {
        // ABORT stops further updates; without ALLBITS or FRAMEBITS the image is still loading, so
        // true asks for more calls.
        if ((flags & ImageObserver.ABORT) != 0) {
            return false;
        } else if ((flags & (ImageObserver.ALLBITS | ImageObserver.FRAMEBITS)) == 0) {
            return true;
        }
        if (isVisible() && !working) {
            if (list != null) {
                list.redraw();
                list.repaint();
            } else {
                paint(getGraphics());
            }
        }
        // false tells the image producer that no more updates are needed.
        return false;
    }

    public String toString() {
        // Null text prints as an empty string.
        return text == null ? "" : text;
    }
}
