/*
 * A Swing button that can show text, an image and a Drawing together, painted by its own routine
 * instead of the look and feel. The static drawcell draws any Plus object into a given rectangle
 * in three layers: the image (stretched, placed or tiled by the image style), then the Drawing,
 * then the label placed by the alignment bits. Both paintComponent and the Cell drawCell entry
 * lead into it. A private mouse listener sets a one-pixel press offset that shifts this painting.
 * Drawing codes 50 and 51 turn the button into a checkbox whose state is read back from the
 * Drawing.
 */
package pexit.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.ImageObserver;

import javax.swing.JButton;

public class ButtonPlus extends JButton implements Plus, Cell, ImageObserver
{
    public static final int NONE       = 64 ;
    /**
     * Setting this bit in the alignment suppresses label drawing in drawcell.
     */
    public static final int INVISIBLE  = 128 ;

    Image  image ;
    Drawing  draw ;
    /**
     * 1 while the mouse is held down on the button, else 0; paintComponent shifts the content
     * right and down by this amount.
     */
    int  offset ;
    public static final int LEFT = 0, CENTER = 1, RIGHT = 2,
                            TOP = 4, BOTTOM = 8 ;
    int  alignment = CENTER ;
    /**
     * In drawcell, 0 stretches the image over the cell, 1 places one copy by the alignment, and 2
     * tiles it.
     */
    int  imageStyle ;
    /**
     * Stays -1 until a table assigns a row through setRowNumber.
     */
    int rowNumber = -1 ;

    public ButtonPlus()
    {
        super() ;
        addMouseListener( new ButtonMouseListener( this ) ) ;
    }

    public ButtonPlus( String text )
    {
        super( text ) ;
        addMouseListener( new ButtonMouseListener( this ) ) ;
    }

    /**
     * Tracks the press separately from the button model so that re-entering while still pressed
     * restores the offset.
     */
    private static class ButtonMouseListener extends MouseAdapter
    {
        private boolean pressed ;
        private final ButtonPlus button ;

        ButtonMouseListener(ButtonPlus button)
        {
            this.button = button ;
        }

        public void mousePressed( MouseEvent e )
        {
            pressed = true ;
            button.offset = 1 ;
        }

        public void mouseReleased( MouseEvent e )
        {
            pressed = false ;
            button.offset = 0 ;
        }

        public void mouseEntered( MouseEvent e )
        {
            if ( pressed )
                button.offset = 1 ;
        }

        public void mouseExited( MouseEvent e )
        {
            button.offset = 0 ;
        }
    }

    /**
     * A button is its own single component, so the array always has exactly one element.
     */
    public Component [] getComponents()
    {
        Component   a[] = new Component [1] ;

        a[0] = this ;
        return a ;
    }

    public void setParent( Container c )
    {
        c.add( this ) ;
    }

    /**
     * Dispatches on the value's type. Null clears the image, the drawing and the label, while
     * values of any other type change nothing but still trigger a repaint. Setting a Drawing or an
     * Image keeps the current label.
     */
    public void setValue( Object v )
    {
        if ( v == null )
        {
            image = null ;
            draw = null ;
            setLabel( "" ) ;
        }
        else if ( v instanceof Drawing )
            draw = (Drawing)v ;
        else if ( v instanceof String )
            setLabel( (String)v ) ;
        else if ( v instanceof Image )
            image = (Image)v ;
        repaint() ;
    }

    public Object getValue()
    {
        // Precedence is label, then image, then drawing, so a button with both text and an image
        // reports the text.
        String label = getLabel() ;

        if ( label != null && label.length() != 0 )
            return label ;
        if ( image != null )
            return image ;
        if ( draw != null )
            return draw ;
        return null ;
    }

        // Checkbox-Button stuff: only for Drawings!

    public void setState( boolean state )
    {
        // Drawing code 50 is the unchecked box and 51 the checked one, so true maps to 51.
        setDrawing( 50 + ( state ? 1 : 0) ) ;
    }

    public boolean getState()
    {
        return draw != null && draw.draw == 51 ;
    }

    /**
     * Enabling clears all content before installing the unchecked box drawing; disabling sets
     * drawing code -1, which isCheckBox no longer counts as a box.
     */
    public void setCheckbox( boolean state )
    {
        if ( state )
        {
            setValue( null ) ;
            setState( false ) ;
        }
        else
            setDrawing( -1 ) ;
    }

    public boolean isCheckBox()
    {
        return ( draw != null &&
                 ( draw.draw == 50 ||
                   draw.draw == 51 ) ) ;
    }

        // Other stuff
    
    public void setImage( Image image )
    {
        this.image = image ;
    }

    public Image getImage()
    {
        return image ;
    }

    public void setDrawing( int draw )
    {
        // An existing Drawing object is updated in place rather than replaced, so anything sharing
        // it, such as a clone, sees the change too.
        if ( this.draw == null )
            this.draw = new Drawing( draw ) ;
        else
            this.draw.setDrawing( draw ) ;
    }

    public Drawing getDrawing()
    {
        return draw ;
    }

    public void setAlignment( int alignment )
    {
        this.alignment = alignment ;
    }

    public void setImageStyle( int style )
    {
        imageStyle = style ;
    }

    public int getImageStyle()
    {
        return imageStyle ;
    }

    public synchronized void addNotify()
    {
        // A null background makes getBackground fall back to the parent's color, so the fill in
        // paintComponent matches the container.
        super.addNotify() ;

        // Render transparently
        setBackground( null ) ;
    }

    public void paintComponent( Graphics g )
    {
        Rectangle   b ;

        b = getBounds() ;

        // Transparently render?
        if ( image == null )
        {
            // The fill is inset by one pixel and skipped when an image is set, since the image
            // covers the cell.
            g.setColor( getBackground() ) ;
            g.fillRect( 1, 1, b.width-3, b.height-3 ) ;
        }

        g.setColor( getForeground() ) ;

        // The press offset moves the origin and shrinks the area; an 80 by 24 button that is
        // pressed draws at 1,1 with 78 by 22.
        drawcell( g, alignment, offset, offset,
                  b.width - ( offset + 1 ), b.height - ( offset + 1 ),
                  0 ) ;
    }

    public void drawCell( Graphics g, int alignment,
                          int x, int y, int width, int height, int descent )
    {
        // Unlike paintComponent, this Cell entry also stores the alignment and moves the component
        // to the given cell bounds.
        this.alignment = alignment ;
        setBounds( x, y, width, height ) ;
        drawcell( g, alignment, x, y, width, height, descent ) ;
    }

    /**
     * Guards against re-entering drawcell on the same button. It is set under the lock and cleared
     * once drawing is finished.
     */
    protected boolean  painting ;

    protected void drawcell( Graphics g, int alignment,
                             int x, int y, int width, int height, int descent )
    {
        synchronized( this )
        {
            // Hidden buttons, empty areas and nested calls return without drawing anything.
            if ( !isVisible() || width <= 0 || height <= 0 || painting )
                return ;
            painting = true ;
        }
        drawcell( g, alignment, x, y, width, height, descent, this, 0 ) ;

        painting = false ;
    }

    /* Static so that any Plus object can be drawn with it.  A value for
    *  "lines" <= 0 means a single line; a value > 1 makes the number of
    *  lines come from the "\n" characters in the label.
    */
    static public void drawcell( Graphics g, int alignment,
                                 int x, int y, int width, int height, int descent,
                                 Plus plus, int lines  )
    {
        // labels
        String   label ;
        int  llab ;  // length of label in char's
        FontMetrics  met ;
        int  cwid = 0, chgt = 0, lwid = 0 ;

        Color   bg ;
        int  shift ;

        // A checkbox draws only its Drawing, so its label is ignored.
        label = plus.isCheckBox() ? null : plus.getText() ;
        llab = ( label == null ) ? 0 : label.length() ;

        met = null ;

        // Zero or negative means one line.
        lines = ( lines > 0 ? lines : 1 ) ;

        if ( llab > 0 )
        {
            met = g.getFontMetrics() ;
            if ( met != null )
            {
                chgt = met.getHeight() ;
                cwid = met.charWidth( 'n' ) ;
                lwid = met.stringWidth( label ) ;
            }
            else		// use heuristics for a fixed font
            {
                // Without metrics, each character is taken as 8 pixels wide and each line as 10
                // high.
                chgt = 10 ;
                cwid = 8 ;
                lwid = llab * cwid ;
            }

            // Determine the number of lines and the longest one.
            if ( lines > 1 )
            {
                // Counts newline-separated segments, including the last one after the final
                // newline; "ab\ncde" gives 2 lines.
                lines = 0 ;
                char   s[] = label.toCharArray() ;
                int  iln = 0 ;

                for ( int i = 0 ; i <= s.length ; i++ )
                    if ( i == s.length || s[i] == '\n' )
                    {
                        int lw ;

                        lines++ ;
                        lw = ( met != null ) ? met.charsWidth( s, iln, i-iln )
                                             : ( i - iln ) * cwid ;
                        if ( lw > lwid )
                            lwid = lw ;
                        iln = i + 1 ;
                    }
            }
        }

        // A missing background becomes black. Otherwise new Color(int) copies the RGB as an opaque
        // color, since that constructor ignores the alpha bits.
        bg = plus.getBackground() ;
        if ( bg == null )
            bg = new Color( 0 ) ;
        else
            bg = new Color( bg.getRGB() ) ;

        /*============================== Draw the image as background ===*/

        Image image = plus.getImage() ;
        if ( image != null )
        {
            Rectangle   ir ;

            // With style 0 no bounds are needed because the default case stretches the whole image
            // over the cell.
            ir = ( plus.getImageStyle() == 0 )
                 ? null
                 : plus.getImageBounds( width, height ) ;

            switch ( plus.getImageStyle() )
            {
                case 1:		// a single image placed by the alignment
                {
                    int  xx = x, yy = y ;

                    switch ( alignment & ~(BOTTOM|TOP) )
                    {
                        case LEFT:
                            xx += width - ir.width ;
                            break ;
                        case CENTER:
                        case INVISIBLE:
                            xx += ( width - ir.width ) / 2 ;
                            break ;
                        default:
                            break ;
                    }
                    switch ( alignment & (BOTTOM|TOP) )
                    {
                        case TOP:
                            yy += height - ir.height ;
                            break ;
                        case BOTTOM:
                            break ;
                        default:
                            yy += ( height - ir.height ) / 2 ;
                            break ;
                    }
                    ir.width-- ;
                    ir.height-- ;
                    g.drawImage( image, xx, yy, xx+ir.width, yy+ir.height,
                                 ir.x, ir.y, ir.x + ir.width, ir.y+ir.height,
                                 bg, plus ) ;
                    break ;
                }
                case 2:		// tiled image
                    // getImageBounds gives a negative width when the image size is not yet known,
                    // and an empty rectangle skips tiling; a zero step would never end the loops.
                    if ( !ir.isEmpty() )
                    {
                        int xx, yy, dy, dx ;
                        // Steps by the tile size and clips the last row and column; a 100-wide
                        // cell with a 30-wide image draws at 0, 30, 60 and 90, the last only 10
                        // wide, taken from the image's top-left corner.
                        for ( yy = 0 ; yy < height ; yy += ir.height )
                        {
                            dy = ( yy + ir.height > height ) ? height - yy
                                                             : ir.height ;
                            for ( xx = 0 ; xx < width ; xx += ir.width )
                            {
                                dx = ( xx + ir.width > width ) ? width - xx
                                                               : ir.width ;
                                g.drawImage( image,
                                             x + xx, y + yy,
                                             x + xx + dx, y + yy + dy,
                                             0, 0, dx, dy,
                                             bg, plus ) ;
                            }
                        }
                    }
                    break ;
                default:
                    g.drawImage( image, x, y, width, height, bg, plus ) ;
                    break ;
            }
        }

        /*========================================== Draw the darn thing ===*/

        shift = 512 ;	// no drawing

        Drawing drawing = plus.getDrawing() ;
        if ( drawing != null )
        {
            int  yy, hh ;

            shift = drawing.getShift() ;
            yy = y ;
            hh = height ;

            // Leave room for the label above or below the drawing.
            if ( llab > 0 && shift == 0 )
            {
                if ( ( alignment & TOP ) != 0 )
                {
                    yy += chgt/2 ;
                    hh -= chgt/2 ;
                }
                if ( ( alignment & BOTTOM ) != 0 )
                    hh -= chgt/2 ;
            }
            drawing.setBounds( x, yy, width, hh ) ;

            // A Drawing with skipback keeps its own background instead of the cell's.
            if ( !drawing.skipback )
                drawing.setBackground( bg ) ;
            drawing.paint( g ) ;
        }

        /*============================================= Draw the label ===*/

        if ( llab > 0 && ( alignment & INVISIBLE ) == 0 )
        {
            int  yy ;

            switch ( alignment & ~(BOTTOM|TOP) )
            {
                case CENTER:
                    // Centering applies only to a single line that fits; otherwise the text starts
                    // at the left edge.
                    if ( lwid <= width && lines == 1 )
                        x += ( width - lwid ) / 2 ;
                    break ;
                case RIGHT:
                    if ( lwid <= width && lines == 1 )
                        x += width - lwid - 3 - ( shift == 256 ? cwid/2 : 0 ) ;
                    break ;
                default:
                    if ( shift == 256 )
                        x += cwid/2 ;
                    break ;
            }

            switch ( alignment & (BOTTOM|TOP) )
            {
                case TOP:
                    // TOP puts the baseline one ascent below y unless the caller supplies a
                    // descent.
                    if ( descent == 0 )
                        descent = met.getMaxAscent() ;
                    if ( shift == 256 )
                        y += chgt/4 ;
                    yy = y + descent ;
                    break ;
                case BOTTOM:
                    // BOTTOM sets yy to y plus the height left over after all text lines.
                    yy = y + ( height - chgt * lines ) ;
                    if ( shift == 256 )
                        yy -= chgt/2 ;
                    break ;
                default:
                    if ( descent == 0 )
                        descent = met.getMaxAscent() ;
                    // The default centers the block vertically; height 24, line height 16 and
                    // ascent 12 on one line give y + 16.
                    yy = y + ( descent + ( height - chgt * lines ) / 2 ) ;
                    break ;
            }

            // erase the area where the text is going to be drawn
            if ( ( alignment & (BOTTOM|TOP) ) != 0 && shift == 0 &&
                 image == null && bg != null )
            {
                g.setColor( bg ) ;
                g.fillRect( x, yy - met.getMaxAscent(), lwid, chgt * lines ) ;
            }
            g.setColor( plus.getForeground() ) ;

            try {
            if ( lines > 1 )
            {
                char   s[] = label.toCharArray() ;
                int  iln = 0, xx ;
                int  lw ;

                xx = x ;
                // Each line is aligned on its own. A line too wide for CENTER or RIGHT keeps the
                // previous line's x, and the baseline moves down one line height per line.
                for ( int i = 0 ; i <= s.length ; i++ )
                    if ( i == s.length || s[i] == '\n' )
                    {
                        lw = ( met != null ) ? met.charsWidth( s, iln, i-iln )
                                             : ( i - iln ) * cwid ;
                        switch ( alignment & ~(BOTTOM|TOP) )
                        {
                            case CENTER:
                                if ( lw <= width )
                                    xx = x + ( width - lw ) / 2 ;
                                break ;
                            case RIGHT :
                                if ( lw <= width )
                                    xx = x + width -lw - 3 ;
                                break ;
                            default :
                                break ;
                        }
                        g.drawChars( s, iln, i-iln, xx, yy ) ;
                        yy += chgt ;
                        iln = i + 1 ;
                    }
            }
            else
                g.drawString( label, x, yy ) ;
            } catch ( Exception e ) {}
        }
    }

    public Rectangle getImageBounds( int width, int height )
    {
        Rectangle   r ;

        // The image's natural size is clipped to the cell; a 64 by 64 image in a 40 by 30 cell
        // gives 40 by 30.
        r = new Rectangle( 0, 0, image.getWidth( this ), image.getHeight( this ) ) ;
        if ( width < r.width )
            r.width = width ;
        if ( height < r.height )
            r.height = height ;
        return r ;
    }

    /* Repaint once the whole image or an animation frame has arrived.
    */
    public boolean imageUpdate( Image img, int flags, int x, int y, int w, int h )
    {
        // Returning false tells the image producer that no further updates are wanted; true asks
        // for more while the image is still partial.
        if ( ( flags & ABORT ) != 0 )
            return false ;
        if ( ( flags & ALLBITS ) == 0 && ( flags & FRAMEBITS ) == 0 )
            return true ;
        if ( isVisible() )
            paint( getGraphics() ) ;
        return false ;
    }

    public void lostFocus(){}

    public void mouseOp( MouseEvent e, int no )
    {
        // Only presses fire the action, with an empty command string; releases, clicks and drags
        // are ignored.
        if ( e.getID() != MouseEvent.MOUSE_PRESSED )
            return ;
        fireActionPerformed( new ActionEvent( this, ActionEvent.ACTION_PERFORMED, "" ) ) ;
    }

    public Object clone()
    {
        ButtonPlus  p ;

        // The copy shares the image and Drawing objects with this button, and its row number stays
        // -1.
        p = new ButtonPlus() ;

        p.image = image ;
        p.draw = draw ;
        p.offset = offset ;
        p.alignment = alignment ;
        p.imageStyle = imageStyle ;
        p.setLabel( getLabel() ) ;

        return p ;
    }

    public int getLines()
    {
        // A button always draws its label as a single line in a cell.
        return 1 ;
    }

    public void setRowNumber( int rowNumber )
    {
        this.rowNumber = rowNumber ;
    }

    public int getRowNumber()
    {
        return rowNumber ;
    }
}
