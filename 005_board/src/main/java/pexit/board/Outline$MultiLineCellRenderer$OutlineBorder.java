package pexit.board;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.EtchedBorder;

class Outline$MultiLineCellRenderer$OutlineBorder
extends EtchedBorder
{
/**
 * Draws only the left side: a short diagonal at top and bottom joined by a vertical line, 3 pixels
 * in from each corner.
 */
public void paintBorder(
Component component,
Graphics g,
int x,
int y,
int w,
int h)
{
g.translate(x,y);
g.drawLine(3,0,0,3);
g.drawLine(0,3,0,h-4);
g.drawLine(0,h-4,3,h-1);

// Undoes the translate so the shared Graphics is left as it was found.
g.translate(-x,-y);
}

Outline$MultiLineCellRenderer$OutlineBorder(Outline$MultiLineCellRenderer multilinecellrenderer)
{
    this.renderer = multilinecellrenderer;
}

 private final Outline$MultiLineCellRenderer renderer;
}
