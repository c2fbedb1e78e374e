/*
 * Keeps a table as a Vector of Object[] records in memory, loaded from and saved to named files
 * through Main.db. Key lookups and deletions scan the records in order. query walks the table
 * forward or backward, tests each record with Main.db.compare, and can remove matches as it goes.
 * Sorting uses HSort, and threadSort rebuilds the table as parent/child chains.
 */
package pexit;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

/** <p>See {@link pexit.Table}. */

public class DefaultTable extends DefaultPlugin implements Table
{
public static final String COPYRIGHT =
  "Copyright (C) 2000-2002 Example Corp. All rights reserved.";

protected Vector table= new Vector();

private static final Formatter fieldFormatter= new FormatterString(0);

public DefaultTable()
{
}

public boolean load(String fileName)
{
// A null result from the loader leaves the current records in place and reports failure.
Vector table= (Vector)Main.db.load(fileName);

if (table != null)
  this.table= table;

return(table != null);
}

public boolean load(Vector table)
{
if (table != null)
  this.table= table;

return(table != null);
}

public boolean upgrade(Vector table)
{
return(load(table));
}

public boolean save(String fileName)
{
return(Main.db.save(fileName, table));
}

public Vector getAll()
{
return(table);
}

public Enumeration getAllAsEnumeration()
{
return(table.elements());
}

public synchronized Vector query(Object[] keys, QueryField[] query,
    int max, int options)
{
Object[] keyRec= null;
int size= table.size();
// When max is zero or below, count never equals it, so every match is returned.
Vector result= new Vector(max > 0 ? max : size/2);
int i, delta, stop, count;
boolean del;

// Bit 2: descending order.
if ((options&2) == 0)
  {
  i= 0;
  delta= 1;

  stop= size;
  }
else
  {
  i= size-1;
  delta= -1;

  stop= -1;
  }

// Bit 1: delete matching records.
del= (options&1) != 0;

for (count= 0; i != stop; i += delta)
  {
  keyRec= (Object[])table.elementAt(i);

  if (Main.db.compare(keyRec, query))
    {
    if (del)
      {
      // Note: [i] has been replaced by next rec.
      deleteRecord(i);

      // Going forward, the next record has moved into slot i, so stepping back one makes the loop
      // revisit i, and stop drops because the table shrank. For example, with size 3 and a match
      // at 1, i becomes 0 and stop becomes 2, so the next pass reads the old record 2 at index 1.
      // Going backward, the shifted records were already visited, so i and stop stay as they are.
      if (delta > 0)
        i -= delta;
      if (stop > 0)
        --stop;
      }

    result.addElement(keyRec);

    if (++count == max)
      break;
    }
  }

return(result);
}

public synchronized Enumeration queryAsEnumeration(Object[] keys,
    QueryField[] query, int max, int options)
{
return(query(keys, query, max, options).elements());
}

public synchronized Object[] getRecord(int recNo)
{
return(recNo < 0 || recNo >= table.size() ? null :
    (Object[])table.elementAt(recNo));
}

public synchronized int getRecordNo(int keyFieldNo, Object key)
{
Object[] keyRec= null;
Object s;
int i, size= table.size();

for (i= 0; i < size; ++i)
  {
  keyRec= (Object[])table.elementAt(i);

  // Records too short to have the key field are skipped, and a null key matches a null field. The
  // first match wins; if none matches, the result is -1.
  if (keyRec.length <= keyFieldNo)
    continue;

  s= keyRec[keyFieldNo];

  if (key == null ? s == null : key.equals(s))
    return(i);
  }

return(-1);
}

public synchronized int getRecordNo(Object[] rec)
{
return(table.indexOf(rec));
}

public synchronized Object[] getRecord(int keyFieldNo, Object key)
{
int recNo= getRecordNo(keyFieldNo, key);

return(recNo < 0 ? null : (Object[])table.elementAt(recNo));
}

public synchronized void addRecord(Object[] rec)
{
table.addElement(rec);
}

// Returns false on error.
public synchronized boolean deleteRecord(Object[] rec)
{
int recNo= getRecordNo(rec);

return(deleteRecord(recNo));
}

// Returns false on error.
public synchronized boolean deleteRecord(int keyFieldNo, Object key)
{
int recNo= getRecordNo(keyFieldNo, key);

return(deleteRecord(recNo));
}

// Returns false on error.
public synchronized boolean deleteRecord(int recNo)
{
// An index out of range, such as -1 from a failed lookup, makes removeElementAt throw, and that
// becomes false.
try
  {
  table.removeElementAt(recNo);

  return(true);
  }
catch(Exception e)
  {
  return(false);
  }
}

public synchronized void clear()
{
table.removeAllElements();
}

public synchronized void setRecord(int recNo, Object[] rec)
{
table.setElementAt(rec, recNo);
}

public int count()
{
return(table.size());
}

public synchronized void drop(int recNum)
{
int cnt= count();

// Removes recNum records from the end, clamped to the count; for example, dropping 7 of 5 records
// leaves size 0.
if (recNum > cnt)
  recNum= cnt;

table.setSize(cnt-recNum);
}

public synchronized void sort(int fieldNo, boolean ascNotDesc,
    CompareFunc compareFunc)
{
if (compareFunc == null)
  {
  // The formatter is static and shared, so its field is set to the sort field just before HSort
  // uses it.
  fieldFormatter.field= fieldNo;
  HSort.hsort(fieldFormatter, table);
  }
else
  HSort.hsort(compareFunc, table);

if (!ascNotDesc)
  Util.reverse(table);
}

public boolean startUpdate(Object[] rec)
{
return(true);
}

public boolean saveUpdate(Object[] rec)
{
return(true);
}

// Sort by parent/child relations.
public void threadSort()
{
threadSort(table);
}

public static void threadSort(Vector vTbl)
{
Object[] log;
Vector tbl= new Vector();
HashMap hmSame= new HashMap();
long entryId, id;
Long lid;
int i, size= vTbl.size();
Vector same;

// Break up into topMost records[] and same by parent lists.
for (i= 0; i < size; ++i)
  {
  log= (Object[])vTbl.elementAt(i);
  entryId= Util.longValue(log[2]);
  // Field 2 holds the parent id. Records with zero or less are top-level, and the rest are grouped
  // by that id.
  if (entryId<=0)
    {
    tbl.addElement(log);
    continue;
    }
  id= entryId;

  lid= new Long(id);
  same= (Vector)hmSame.get(lid);
  if (same == null)
    {
    same= new Vector();
    hmSame.put(lid, same);
    }

  same.addElement(log);
  }

// The table is rebuilt in place from the top-level records down, so a record whose parent is never
// reached is not put back.
vTbl.clear();

size= tbl.size();
for (i= 0; i < size; ++i)
  addChain(vTbl, (Object[])tbl.elementAt(i), hmSame);
}

private static void addChain(Vector vTbl, Object[] log, HashMap hm)
{
long id;
Vector same;
int i, size;

vTbl.addElement(log);

// Field 1 is this record's own id, and its children follow it depth first in their original order.
id= Util.longValue(log[1]);
same= (Vector)hm.get(new Long(id));
if (same == null)
  return;

size= same.size();
for (i= 0; i < size; ++i)
  addChain(vTbl, (Object[])same.elementAt(i), hm);
}
} // End of DefaultTable class.
