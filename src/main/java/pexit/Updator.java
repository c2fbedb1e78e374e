package pexit;

import java.util.Vector;

/**
  Keep track of changes to an existing database.
*/
public class Updator {    
    // Methods to keep track of changes and updates.
    public static final int ADDREC = 1<<25;
    public static final int DELREC = 1<<26; 
    /**
     * 3<<25 sets both the ADDREC and DELREC bits, so it is equal to neither.
     */
    public static final int REPREC = 3<<25;
    
    protected Vector changes;
    
    // Keep track of added and deleted records.
    public void setRecording(final boolean on) {
        if (on) {
            if (changes==null)
                changes = new Vector();
        }
        else
            changes = null;
    }
	public boolean isRecording() {return changes!=null;}
    public boolean isChanged() {return changes!=null && changes.size()>0;}

    // Return row flag (edit operation type), or -1 if none.
    public int rowFlag(final int row) {
        if (changes==null)
            return -1;
        // Added rows have priority.
        int index;
        // An add edit for the row takes priority over any other kind; the search runs from the
        // newest edit back.
        if ((index=findEdit(ADDREC, changes.size()-1, -1, row))<0 &&
            (index=findEdit(0, changes.size()-1, -1, row))<0)
            return -1;
        return ((EditOperation)changes.elementAt(index)).operation;
    }
    
    /**
      Find an edit operation index, searching forward from start.
      @param operation One of ADDREC, DELREC, or REPREC, or 0 for any.
      @return Returns index of of the *first* matching edit.
    */
    public int findEdit(final int operation, final int start, final int rowNo) {
        return findEdit(operation, start, changes.size(), rowNo);
    }

    public int findEdit(final int operation, final int start, final int finish, 
        final int rowNo) {
        // Searching goes backward when start is past finish; row numbers are then adjusted for
        // deletes before the match test, and forward searches adjust after it.
        int dir = start<finish ? 1 : -1;
        int effRow = rowNo;
        for (int i=start; i!=finish; i+=dir) {
            EditOperation edit = (EditOperation)changes.elementAt(i);
            // Compensate for deleted rows when finding.
            if (dir<0 && edit.operation==DELREC && edit.row<=effRow)
                effRow++;
            if ((operation==0 || edit.operation==operation) && 
                (effRow<0 || edit.row==effRow))
                return i;
            // Compensate for deleted rows when finding.
            if (dir>0 && edit.operation==DELREC) {
                if (edit.row<effRow)
                    effRow--;
                else if (edit.row==effRow)
                    return -1;
            }
        }
        return -1;
    }
    
    /**
      Map a row number from original dataset to current dataset, based 
        on record adds/deletes.
    */
    public int mapRowNo(final int savedRow, final boolean toEffective) {
        int effRow = savedRow;
        int start = changes.size()-1;
        for (int i=start; i!=-1; i--) {
            EditOperation edit = (EditOperation)changes.elementAt(i);
            // Walking from the newest edit back, an add shifts later rows up when mapping to
            // current numbers, and a delete when mapping back.
            if (edit.operation==(toEffective ? ADDREC : DELREC) && edit.row<=effRow)
                effRow++;
            if (edit.operation==(toEffective ? DELREC : ADDREC)) {
                if (edit.row<effRow)
                    effRow--;
                else if (edit.row==effRow)
                    return -1;
            }
        }
        return effRow;
    }
    
    /**
      Convert saved row # to current, accounting for deletes and adds.
    */
    protected int curRow(final int savedRow) {
        int effRow = savedRow;
        int start = changes.size()-1;
        for (int i=start; i!=-1; i--) {
            EditOperation edit = (EditOperation)changes.elementAt(i);
            if (edit.operation==DELREC) {
                if (edit.row<effRow)
                    effRow--;
                else if (edit.row==effRow)
                    return -1;
            }
            else if (edit.operation==ADDREC) {
                if (edit.row<effRow)
                    effRow++;
                else if (edit.row==effRow)
                    return -1;
            }
        }
        return effRow;
    }
    
    /**
      Fix deleted values with original ones.
      Call this for deleted row when changes are going to be saved.
      
      @param values Busted values, returns updated values.
    */
    public void fixDeleted(final int savedRow, final Object[] values) {
        int effRow = savedRow;
        // The newest edit, the delete being fixed, is skipped; older replace edits of the same row
        // put back their values.
        for (int i=changes.size()-1-1; i!=-1; i--) {
            EditOperation edit = (EditOperation)changes.elementAt(i);
            if (edit.operation==DELREC && edit.row<=effRow)
                    effRow++;
            if (edit.operation==REPREC && edit.row==effRow &&
                edit.col>=0 && edit.col<values.length)
                values[edit.col] = edit.value;   
        }
    }
    
    /**
      Remove matching edit operations.
      @return Returns number of removed edits.
    */
    private int removeRow(final int start, int finish, final int rowNo) {
        int dir = start<finish ? 1 : -1;
        int deleted = 0;
        int effRow = rowNo;
        for (int i=start; i!=finish; i+=dir) {
            EditOperation edit = (EditOperation)changes.elementAt(i);
            // Compensate for deleted rows when finding.
            if (dir<0 && edit.operation==DELREC && edit.row<=effRow)
                effRow++;
            if (edit.row==effRow) {
                changes.removeElementAt(i);
                // After a forward removal the index and the end both step back one, so no element
                // is skipped.
                if (start<finish) {
                    i--;
                    finish--;
                }
                deleted++;
            }
            // Compensate for deleted rows when finding.
            if (dir>0 && edit.operation==DELREC) {
                if (edit.row<effRow)
                    effRow--;
                else if (edit.row==effRow)
                    return deleted;
            }
        }
        return deleted;
    }
    
    /**
      Decrement all matching rows after rowNo.
      @param rowNo Row number of last deleted row.
    */
    private void shiftRow(final int start, final int finish, final int rowNo) {
        for (int i=start; i<finish; i++) {
            EditOperation edit = (EditOperation)changes.elementAt(i);
            if (edit.row>rowNo)
                edit.row--;       
        }
    }
    
    /**
      Clean up changes vector by dropping edits of rows that were added and 
        later deleted, and dropping repeated replace edits of a row.
      @return Returns the number of actual deletes.
    */
    public int cleanup() {
        if (changes==null)
            return 0;
        int size = changes.size();
        int deleted = 0;
        for (int i=0; i<size; i++) {
            EditOperation edit = (EditOperation)changes.elementAt(i);
            switch (edit.operation) {
                case ADDREC :
                    int index = findEdit(DELREC, i+1, edit.row);
                    if (index>=0) {
                        // A row added and later deleted leaves no trace: its edits are removed,
                        // later row numbers are shifted down, and the loop index steps back to
                        // re-check the same slot.
                        int adjust = removeRow(i, index+1, edit.row);
                        shiftRow(i, index+1-adjust, edit.row);
                        size -= adjust;
                        i--;
                        break;
                    }
                    // Not deleted later: fall through and drop its later replace edits.
                case REPREC :
                    int next = i+1;
                    // Only the first replace edit of a row is kept.
                    while ((next=findEdit(REPREC, next, edit.row))>=0) {
                        changes.removeElementAt(next);
                        size--;
                    }
                    break;
                case DELREC :
                    // A delete drops every earlier edit of the same row; the index moves back by
                    // the number removed.
                    int adjust = removeRow(i-1, -1, edit.row);
                    size -= adjust;
                    i -= adjust;
                    deleted++;
                    break;
            }
        }
        return deleted;
    }
    
    /**
      Get as-of list of row changes.
    */
    public Vector getChanges() {return changes;}
}
