/*
 * Declares the contract a cloneable table cell must meet: drawing itself into a rectangle, holding
 * a value and its text, and handling mouse operations, focus loss and row numbering.
 */
package pexit.util;

import java.awt.Graphics;
import java.awt.event.MouseEvent;

public interface Cell extends Cloneable
{
    public void drawCell( Graphics g, int style, int x, int y,
                          int width, int height, int descent ) ;
    public void setValue( Object v ) ;
    public Object getValue() ;
    public String getText() ;
    public void lostFocus() ;
    public void mouseOp( MouseEvent e, int mop ) ;
    public int getLines() ;
    public void setRowNumber( int n ) ;
    public Object clone() ;
}
