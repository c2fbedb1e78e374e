package pexit;

import java.util.Vector;

public class CompareRows extends CompareCells implements CompareFuncCB {
   int [] cols;
   Sortable db;

   public CompareRows(Sortable d) {
      db = d;
      int next = 0;
      Vector v = new Vector();
      // collect the columns by their sort order until getFormatInfo fails
      while (true) {
         FormatInfo fi;
         try {
            fi = db.getFormatInfo(next);
         } catch (Exception e) { break; }
         // sort is a 1-based sort position. Slots not yet claimed hold -1, e.g. sorts 2 and 1 on
         // columns 0 and 3 give cols {3,0}.
         if (fi.sort >= 1) {
            while (v.size()<fi.sort) v.addElement(new Integer(-1));
            v.setElementAt(new Integer(next), fi.sort-1);
         }
         next++;
      }
      cols = new int[v.size()];
      for (int i=0; i<cols.length; i++) cols[i] = ((Integer)v.elementAt(i)).intValue();
   } 
   /** Compares two rows cell by cell along the sort columns; other objects
    * are compared by their String representation, ignoring the case */
   public long compareObjects(Object o1, Object o2) {
      // Only ComparableInteger pairs are treated as row indices; anything else falls back to the
      // text compare.
      int r1, r2;
      try {
         r1 = ((ComparableInteger)o1).intValue();
         r2 = ((ComparableInteger)o2).intValue();
      } catch (ClassCastException e) { return super.compareObjects(o1,o2); }
      for (int i=0; i<cols.length; i++) {
         long res = compareObjects(db.getCell(r1,cols[i]),db.getCell(r2,cols[i]));
         // The first differing sort column decides the order.
         if (res != 0) return res;
      }
      return 0;
   }
}
