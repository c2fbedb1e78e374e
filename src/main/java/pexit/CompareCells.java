package pexit;

import java.util.BitSet;

/** CompareCells --- a compare object to compare two cells
 * Can also reverse the compare type (ie. if lessThan is chosen, it can be
 * changed to bigger than)
 */

public class CompareCells implements CompareFuncCB {
   protected BitSet bs;       // the row selection set
   protected int    selRow;   // the index of the selected row
   protected boolean lessOrBig;
   
   /**
    * selRow of -1 means no row is selected; lessOrBig true gives ascending order.
    */
   public CompareCells() { selRow = -1; lessOrBig = true; }

   /** Compares two objects by their String representation, ignoring the case */
   public long compareObjects(Object o1, Object o2) {
      // Throws NullPointerException if either object is null, since toString is called on both.
      return o1.toString().toLowerCase().compareTo(o2.toString().toLowerCase());
   }

   /** compares according to compareObjects, honouring the current direction */
   public boolean lessThan(Object o1, Object o2) {
      long l = compareObjects(o1,o2);
      // When reversed, only strictly bigger objects count as less (l>0), so the reverse order is strict.
      return lessOrBig ? l<0 : l>0; 
   } 
   /** Initialize the row selection */
   public void setCurrentBitSet(BitSet bs) { this.bs = bs; }
   /** Remember which row is currently selected */
   public void setSelectedRow(int i) { selRow = i; }

   /** Returns -1 if no row is currently selected */
   public int getSelectedRow() { return selRow; }

   /** swap the two selection states; do the same with selRow if necessary */
   public void callBackSwap(Object o1, Object o2){
      Matrix m1 = (Matrix)o1;
      Matrix m2 = (Matrix)o2;
      // Both bits are read before either is written, so the states are exchanged rather than one
      // copied over the other. bs must be set before any swap.
      boolean b1 = bs.get(m1.row);
      boolean b2 = bs.get(m2.row);
      if (b1) bs.set(m2.row); else bs.clear(m2.row);
      if (b2) bs.set(m1.row); else bs.clear(m1.row);

      // The selection follows its row, so the same record stays selected after sorting.
      if (selRow == m1.row) selRow = m2.row;
      else if (selRow == m2.row) selRow = m1.row;
   }

   public void reverse() { lessOrBig = !lessOrBig; }
   public boolean getLessOrBig() { return lessOrBig; }
}
