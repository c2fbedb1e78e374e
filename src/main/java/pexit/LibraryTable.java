/*
 * Keeps library records and sends each one whose field 0 is a Zone to that zone's own DB table;
 * otherwise the inherited table handles it. Add, update, delete and query all route through
 * redirect, which returns -1 for local handling. Adding always calls Main.db.addZoneFile with 1,
 * and deleting or dropping local rows calls it with -1.
 */
package pexit;

import java.util.Enumeration;
import java.util.Vector;

/*
 * Wraps the library table and redirects records of other zones to their own tables in the DB.
 */

public class LibraryTable extends HeterogeneousTable {
  
  public static final String COPYRIGHT =
    "Copyright (C) 2000-2002 Example Corp. All rights reserved.";

  /**
   * addZoneFile runs whichever table receives the record.
   */
  public synchronized void addRecord(Object[] record)  {
    int n = redirect(record);
    if (n>=0) {
      Main.db.addRecord(n,record);
    } else {
      super.addRecord(record);
    }
    Main.db.addZoneFile(record,1);
  }

  public synchronized boolean deleteRecord(int recordNo,Object key) {
    // This lookup also searches DB tables 16 and up, and the delete then redirects by the record's
    // zone.
    Object[] record = getRecord(recordNo,key);
    if (record==null) return false;
    return deleteRecord(record);
  }

  public synchronized boolean deleteRecord(int recordNo) {
    Object[] record = getRecord(recordNo);
    // The -1 update runs only when the row exists.
    if (record != null) {
      Main.db.addZoneFile(record,-1);
    }
    return super.deleteRecord(recordNo); 
  }

  public synchronized void clear() {
    drop(count());
  }

  /**
   * Drops the last n rows, with n capped at the count: with 10 rows, n=3 adjusts rows 7 to 9 and
   * leaves 7; n=15 removes all 10.
   */
  public synchronized void drop(int n) {
    int count = count();
    if (n > count) n = count;
    Object[] record;
    for(int i=count-n; i<count; i++) {
      if ((record=getRecord(i)) != null) {
	Main.db.addZoneFile(record,-1);
      }
    }
    table.setSize(count-n); 
  }

  public Vector query(Object[] rec, QueryField[] field, int max, int dirSkip) {
    // Routing depends only on the first query field's value.
    int n = redirect(field);
    return (n >= 0 ? Main.db.query(rec,n,field,max,dirSkip) : super.query(rec,field,max,dirSkip));
  }

  public Enumeration queryAsEnumeration(Object[] rec, QueryField[] field, int max, int dirSkip) {
    int n = redirect(field);
    return (n >= 0 ? Main.db.queryAsEnumeration(n,field,max,dirSkip) : super.queryAsEnumeration(rec,field,max,dirSkip));
  }
  
  public boolean deleteRecord(Object[] rec) {
    int n = redirect(rec);
    if (n>=0) return Main.db.deleteRecord(n,rec);
    return super.deleteRecord(rec);
  }

  public boolean startUpdate(Object[] rec) {
    int n = redirect(rec);
    if (n >= 0) return Main.db.startUpdate(n,rec);
    return super.startUpdate(rec);
  }

  public boolean saveUpdate(Object[] rec) {
    int n = redirect(rec);
    if (n >= 0) return Main.db.saveUpdate(n,rec);
    return super.saveUpdate(rec);
  }

  private int redirect(Object[] rec) {
    // A null or empty array, or a field 0 that is not a Zone, throws and gives -1, so the record
    // stays local.
    try {
      return ((Zone) rec[0]).getTable();
    } catch (Exception ex) {
      return -1;
    }
  }

  private int redirect(QueryField[] field) {
    try {
      return ((Zone) field[0].value).getTable();
    } catch (Exception ex) {
      return -1;
    }
  }

  /* Searches this table, then the DB tables from 16 up to DB.NTABLES
   */
  public synchronized Object[] getRecord(int recordNo,Object context) {
    // The local table is tried first, then each DB table from 16 below DB.NTABLES; the first
    // non-null record wins.
    Object[] record = super.getRecord(recordNo,context);
    if (record != null) return record;
    for (int i = 16; i<DB.NTABLES; i++) {
      if ((record = Main.db.getRecord(i,recordNo,context)) != null) {
	return record;
      }
    }
    return null;
  }
}
