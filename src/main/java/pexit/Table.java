package pexit;

import java.util.Enumeration;
import java.util.Vector;

//
// Table.java: Defines methods and classes used for data manipulation.
//
//

public interface Table {

    /**
    *	Load data by filename.
    */
    public boolean		load(String path);

    /**
    *	Load data from buffer.
    */
    public boolean		load(Vector tdata);

    /**
    *	Upgrade data from buffer.
    */
    public boolean		upgrade(Vector tdata);

    /**
    *	Save data to filename.
    */
    public boolean		save(String path);

    /**
    *	Return the original data.
    */
    public Vector		getAll();

    /**
    *	Return the original data.
    */
    public Enumeration	getAllAsEnumeration();

    /**
    *	Query from the table
    */
    public Vector	query(Object[] parent, QueryField[] qfields, int sorting, int limit);

    /**
    *	Query from the table, and return an Enumeration, each element is an Object[] value.
    */
    public Enumeration	queryAsEnumeration(Object[] parent, QueryField[] qfields, int sorting, int limit);

    /**
    *	Get the specified data ( could be an array of Objects (fields) ( @data[0..n] is id, @data[1..n) is fields )
    */
    public Object[]		getRecord(int index, Object id);

    /**
    *	Add a row of new data.
    */
    public void			addRecord(Object[] data);

    /**
    *	Delete a row of data.
    */
    public boolean		deleteRecord(Object[] data);

    /**
    *	Delete a row of data.
    */
    public boolean		deleteRecord(int index, Object id);

    /**
    *	Empty the grid.
    */
    public void			clear();

    /**
    *	Sort by column "col" ("col" starts from 0).
    */
    public void			sort(int col, boolean forward, CompareFunc comparer);

    /**
    *	Try enter editing mode of the specified record ( used for clients )
    */
    public boolean		startUpdate(Object[] data);

    /**
    *	Try to save the edited record.
    */
    public boolean		saveUpdate(Object[] data);
}
