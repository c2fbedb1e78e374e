/*
 * Shows a modal dialog where the user picks a font name, a style and an even point size, and
 * optionally text and background colors, while a sample label previews the result. The static
 * askFont methods fill in null colors or names and construct the dialog. The constructor ends by
 * showing the modal dialog, so construction blocks until OK, Cancel or closing the window hides
 * it. The chosen font is then read back from the sample label. Every combo box change rebuilds the
 * sample font through one shared listener. The cancelled flag is static, so all instances share it
 * and each constructor resets it.
 */
package pexit.util;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/* AskFont() is a stand-alone utility to choose a font.
*
*        Font font = AskFont.askFont( parent, title, initialFont,
*                                        minSize, maxSize ) ;
*
* The "parent" frame may be null, in which case a new frame is used as
* the owner of the dialog.
*
* A null font return value means the user cancelled the dialog.
*/
public class AskFont extends JDialog
{
    /**
     * Set by Cancel or by closing the window, and cleared at the start of each constructor; while
     * true, every getSelected method returns null.
     */
    private static boolean cancelled ;
    /**
     * baseSize is the even lower bound of the size list; updateSample uses it to turn a list index
     * back into a point size.
     */
    private int baseSize, maxSize ;

    public static Font askFont( Frame parent, String title,
                                Font defaultFont, int minSize, int maxSize )
    {
        // Uses no preset colors and the toolkit's font names, so the color buttons stay hidden.
        return askFont( parent, title, defaultFont, minSize, maxSize,
                        null, null, null ) ;
    }

    public static Font askFont( Frame parent, String title,
                                Font defaultFont, int minSize, int maxSize,
                                Color fg, Color bg )
    {
        // Passing a non-null fg also shows the two color buttons.
        return askFont( parent, title, defaultFont, minSize, maxSize,
                        fg, bg, null ) ;
    }

    public static Font askFont( Frame parent, String title,
                                Font defaultFont, int minSize, int maxSize,
                                String [] names )
    {
        return askFont( parent, title, defaultFont, minSize, maxSize,
                        null, null, names ) ;
    }

    /**
     * Constructing the dialog blocks until it is hidden, so the font can be read right after; it
     * is null when the user cancelled.
     */
    public static Font askFont( Frame parent, String title,
                                Font defaultFont, int minSize, int maxSize,
                                Color fg, Color bg, String [] names )
    {
        AskFont af ;

        af = new AskFont( parent, title, defaultFont, minSize, maxSize,
                          fg, bg, names ) ;
        return af.getSelectedFont() ;
    }

    /**
     * Builds name-style-size; for example, a bold 12-point Serif font gives "Serif-bold-12".
     */
    public static String getFontDescription( Font f )
    {
        StringBuffer buf ;

        buf = new StringBuffer() ;
        buf.append( f.getName() ) ;
        buf.append( "-" ) ;
        buf.append( getStyleName( f.getStyle() ) ) ;
        buf.append( "-" ) ;
        buf.append( f.getSize() ) ;
        return buf.toString() ;
    }

    /**
     * Returns the name at the same index as the matching code; a code not in the table gives
     * "plain".
     */
    public static String getStyleName( int style )
    {
        for ( int i = 0 ; i < STYLE_CODES.length ; i++ )
            if ( STYLE_CODES[ i ] == style )
                return STYLE_NAMES[ i ] ;
        return STYLE_NAMES[ 0 ] ;
    }

    /**
     * STYLE_NAMES and STYLE_CODES are parallel arrays. The style combo box lists the names in this
     * order, so its selected index also indexes STYLE_CODES.
     */
    private static final String [] STYLE_NAMES =
    {
        "plain", "bold", "italic", "bolditalic",
    } ;
    private static final int [] STYLE_CODES =
    {
        Font.PLAIN, Font.BOLD, Font.ITALIC, Font.BOLD | Font.ITALIC
    } ;

    /* Swing implementation follows
    */

    JLabel	sample = new JLabel( "", SwingConstants.CENTER ) ;
    JButton	okButton = new JButton( "OK" ) ;
    JButton	cancelButton = new JButton( "Cancel" ) ;
    JButton	textColorButton = new JButton( "Text Color" ) ;
    JButton	textBackgroundButton = new JButton( "Text Background" ) ;
    JComboBox	fontList, styleList ;
    JComboBox	sizeList = new JComboBox() ;

    public AskFont( Frame parent, String title,
                    Font defaultFont, int minSize, int maxSize,
                    Color fg, Color bg )
    {
        this( parent, title, defaultFont, minSize, maxSize, fg, bg, null ) ;
    }

    public AskFont( Frame parent, String title,
                    Font defaultFont, int minSize, int maxSize,
                    Color fg, Color bg, String [] fonts )
    {
        // A modal dialog needs an owner, so a new Frame is created when parent is null.
        super( parent == null ? new Frame() : parent, title, true ) ;
        Rectangle r ;
        Container c ;
        int size ;
        ItemListener il ;

        cancelled = false ;

        // Clearing the low bit rounds down to even (9 becomes 8), so the list starts on an even
        // size and steps by 2.
        minSize &= ~1 ;			// allow only even sizes
        baseSize = minSize ;
        this.maxSize = maxSize ;

        r = null ;
        if ( parent != null )
        {
            setBackground( parent.getBackground() ) ;
            setForeground( parent.getForeground() ) ;
            r = parent.getBounds() ;
        }

        // Without a caller-supplied list, the font names come from the AWT toolkit.
        if ( fonts == null )
            fonts = getToolkit().getFontList() ;
        fontList = new JComboBox( fonts ) ;

        styleList = new JComboBox( STYLE_NAMES ) ;

        sizeList = new JComboBox() ;

        // When parent is null, the || stops before r is read. A missing parent, or one under 100
        // pixels in either direction, is replaced by the full screen as the area to place the
        // dialog in.
        if ( parent == null || r.width < 100 || r.height < 100 )
            r = new Rectangle( new Point( 0, 0 ), getToolkit().getScreenSize() ) ;
        // Offsets the origin by half of the space left around a 206 by 286 area; a 1024 by 768
        // screen gives 409, 241.
        r.x += ( r.width - 206 ) / 2 ;
        r.y += ( r.height - 286 ) / 2 ;
        setLocation( r.x, r.y ) ;

        sample.setForeground( fg == null ? Color.black : fg ) ;
        sample.setBackground( bg == null ? Color.white : bg ) ;
        sample.setOpaque( true ) ;

        c = getContentPane() ;
        // With no layout manager, every component below is placed by absolute bounds inside the
        // 330 by 200 dialog.
        c.setLayout( null ) ;
        setSize( 330, 200 ) ;
        setVisible( false ) ;

        c.add( sample ) ;
        sample.setBounds( 24, 16, 288, 40 ) ;

        c.add( fontList ) ;
        fontList.setBounds( 12, 76, 124, 25 ) ;

        c.add( styleList ) ;
        styleList.setBounds( 144, 76, 88, 25 ) ;

        c.add( sizeList ) ;
        sizeList.setBounds( 240, 76, 80, 25 ) ;

        // The color buttons are added only when a foreground color is given, although their
        // listeners are attached in every case.
        if ( fg != null )
        {
            textColorButton.setBounds( 12, 110, 150, 24 ) ;
            c.add( textColorButton ) ;
            textBackgroundButton.setBounds( 170, 110, 150, 24 ) ;
            c.add( textBackgroundButton ) ;
        }

        okButton.setBounds( 150, 140, 80, 24 ) ;
        c.add( okButton ) ;

        cancelButton.setBounds( 240, 140, 80, 24 ) ;
        c.add( cancelButton ) ;

        if ( defaultFont == null )
            defaultFont = getFont() ;

        fontList.setSelectedItem( defaultFont.getName() ) ;
        styleList.setSelectedItem( getStyleName( defaultFont.getStyle() ) ) ;

        size = ( defaultFont.getSize() + 1 ) & ~1 ;
        if ( size < minSize ) size = minSize ;
        if ( size > maxSize ) size = size ;

        // Fills the list with even sizes from minSize to maxSize, so 8 to 14 gives 8, 10, 12, 14.
        // An entry is selected only when it equals the default font's size exactly; otherwise the
        // first entry added stays selected.
        for ( size = minSize ; size <= maxSize ; size += 2 )
        {
            sizeList.addItem( Integer.toString( size ) ) ;
            if ( size == defaultFont.getSize() )
                sizeList.setSelectedItem( Integer.toString( size ) ) ;
        }

        // Runs once before the listeners are attached so that the preview matches the initial
        // selections.
        updateSample() ;

        // One listener serves all three lists, since any change needs the same full rebuild of the
        // sample font.
        il = new ItemListener() {
            public void itemStateChanged( ItemEvent e )
            {
                updateSample() ;
            }
        } ;
        fontList.addItemListener( il ) ;
        styleList.addItemListener( il ) ;
        sizeList.addItemListener( il ) ;

        textColorButton.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e )
            {
                Color fg ;

                // showDialog returns null when the chooser is dismissed, and the current color is
                // then kept.
                fg = JColorChooser.showDialog( AskFont.this,
                            "Choose a Text Color", sample.getForeground() ) ;
                if ( fg != null )
                    sample.setForeground( fg ) ;
            }
        } ) ;

        textBackgroundButton.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e )
            {
                Color bg ;

                bg = JColorChooser.showDialog( AskFont.this,
                    "Choose a Text Background Color", sample.getBackground() ) ;
                if ( bg != null )
                    sample.setBackground( bg ) ;
            }
        } ) ;

        okButton.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e )
            {
                // Hiding the modal dialog releases the blocked setVisible(true) at the end of the
                // constructor, with cancelled still false.
                setVisible( false ) ;
            }
        } ) ;

        cancelButton.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e )
            {
                cancelled = true ;
                setVisible( false ) ;
            }
        } ) ;

        addWindowListener( new WindowAdapter() {
            public void windowClosing( WindowEvent e )
            {
                // Closing the window counts as a cancel, so getSelectedFont returns null.
                cancelled = true ;
                setVisible( false ) ;
            }
        } ) ;

        // Blocks here, because the dialog is modal, until a button or a window close hides it.
        setVisible( true ) ;
    }

    private void updateSample()
    {
        String name ;
        int style, size ;
        Font f ;

        name = (String) fontList.getSelectedItem() ;
        // Works because styleList lists STYLE_NAMES in order, so its index picks the matching
        // code.
        style = STYLE_CODES[ styleList.getSelectedIndex() ] ;
        // Derives the size from the list position; base 8 and index 2 give 12, which holds because
        // the list steps by 2 from baseSize.
        size = baseSize + 2 * sizeList.getSelectedIndex() ;
        f = new Font( name, style, size ) ;
        sample.setFont( f ) ;
        sample.setText( getFontDescription( f ) ) ;
    }

    public Color getSelectedForeground()
    {
        // Colors chosen through the chooser live only on the sample label.
        return cancelled ? null : sample.getForeground() ;
    }

    public Color getSelectedBackground()
    {
        return cancelled ? null : sample.getBackground() ;
    }

    public Font getSelectedFont()
    {
        // The chosen font is kept only on the sample label, so it is read back from there; the
        // result is null after a cancel.
        return cancelled ? null : sample.getFont() ;
    }
}
