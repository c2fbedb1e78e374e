/*
 * Persists and restores the plugin table. loaded binds it to the zone of table 9, save writes the
 * table 9 records matching three query fields on column 7 after blanking the plugin object slot in
 * shallow clones so the live records keep their objects, and upgrade copies column 7 of each old
 * record onto the current record with the same column 3.
 */
package pexit;

import java.util.Vector;

import lombok.SneakyThrows;

public class PluginsTable extends HomogeneousTable {
	public void loaded() {
		super.loaded();
		setZone(Main.db.getZone(DB.getTableZone(9)));
	}

	@SneakyThrows
	public boolean save(String fn) {
		QueryField[] qfs=new QueryField[3];
		qfs[0]=new QueryField(7, 25, new Byte((byte)0));
		qfs[1]=new QueryField(7, 89, new Byte((byte)4));
		qfs[2]=new QueryField(7, 89, new Byte((byte)6));
		Vector v2=Main.db.query(9, qfs, -1, 0);
		int i, n=v2.size();
		Object[] rec;
		// save copies without the loaded plugin objects
		for (i=0; i<n; ++i) {
			rec=((Object[])v2.elementAt(i)).clone();
			rec[10]=null;
			v2.setElementAt(rec, i);
		}
		return Main.db.save(fn, v2);
	}

	public boolean upgrade(Vector v) {
		int i, n=v.size();
		Object[] rec;
		Object[] plugin;
		for (i=0; i<n; ++i) {
			rec=(Object[])v.elementAt(i);
			plugin=Main.db.getRecord(9, 3, rec[3]);
			if (plugin!=null)
				plugin[7]=rec[7];
		}
		return true;
	}
}
