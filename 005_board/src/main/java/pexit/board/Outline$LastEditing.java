package pexit.board;

import java.awt.Rectangle;

/**
 * Holds the outline, a rectangle and the font given when it was made.
 */
class Outline$LastEditing
{
   
    public  Rectangle rec;
    public ConstructableFont font;
   public Outline$LastEditing(Outline outline, Rectangle longest, ConstructableFont font)
    {
           this.outline=outline;
           this.rec=longest;
          this.font=font;
    }

   private final Outline outline;
}
