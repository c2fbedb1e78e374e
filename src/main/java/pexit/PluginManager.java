/*
 * Lets the user turn plugins on and off through a configuration editor. startConfiguration wraps
 * each record of table 9 in a new row, sorts the rows by display name through lessThan, and opens
 * a Configurator that reads and writes each row's enabled state through getParameter and
 * setParameter. Accepted changes set changed, which endConfiguration checks before warning that a
 * restart is needed.
 */
package pexit;

import java.awt.Container;
import java.util.Vector;

import pexit.util.MessageBox;

/* Lets the user enable and disable plugins. */

public class PluginManager extends DefaultPlugin implements Configurable,
SimpleParameters,CompareFunc {
	public static final String COPYRIGHT="Copyright (C) 2000-2002 Acme Inc. All rights reserved.";

	protected static final String TITLE="Plugins";

	private boolean changed;


	public void startConfiguration(Container cont) {
		final Vector v=Main.db.getAll(9);
		Vector v2=new Vector();
		int i, n=v.size();
		Object[] prec;
		for (i=0; i<n; ++i) {
			prec=(Object[])v.elementAt(i);
			Object[] rec=Main.db.newRecord(Integer.MIN_VALUE);
			rec[3]=TITLE;
			rec[4]=prec;
			rec[5]=new Boolean((DB.getFlag(prec, 7)&1)!=0);
			// Uses the loaded plugin object's toString when one is present, otherwise the stored
			// name; lessThan compares this same column case-insensitively.
			rec[6]=prec[10]==null?
				prec[6]:prec[10].toString();
			// core plugins are marked so they can not be unchecked
			DB.setFlag(rec, 9,
					   (DB.getFlag(prec, 7)&2)!=0 ?
					   2: 0);
			v2.addElement(rec);
		}
		HSort.hsort(this, v2);

		changed=false;
		new Configurator(cont, v2, this, "Plugin!Enabled", false);
	}

	public boolean lessThan(Object o1, Object o2) {
		String s1, s2;

		s1=((String)(((Object[])o1)[6])).toLowerCase();
		s2=((String)(((Object[])o2)[6])).toLowerCase();
		return s1.compareTo(s2)<0;
	}

	public boolean endConfiguration() {
		if (changed)
			MessageBox.message(Main.getFrame(), "Restart Required", "Some changes will not take effect until you\nquit Acme using \"Exit and Shutdown\" and restart.");
		return true;
	}

	// flag bit 1: plugin enabled, bit 2: plugin may not be disabled
	public String setParameter(Object obj, Object val) {
		Object[] rec=(Object[])obj;
		int load=Util.booleanValue(val)?1:0;
		int i=DB.getFlag(rec, 7);
		// Returns before touching the flag when the requested state already matches bit 1, so
		// changed stays false for edits that change nothing.
		if ((i&1)==load)
			return null; // no change to this flag
		if ((i&2)!=0 && load==0)
			return "This plugin may not be disabled";
		// Clears bit 1 and sets it from load, leaving bit 2 and any higher bits as they were.
		DB.setFlag(rec, 7, (i&~1)|load);
		if (load==0 && rec[10]!=null) {
			// unloading a plugin, save it and shut it down
			((Plugin)rec[10]).save();
			((Plugin)rec[10]).shutdown();
			rec[10]=null;
		}
		changed=true;
		return null;
	}

	public Object getParameter(Object obj) {
		Object[] rec=(Object[])obj;
		return new Boolean((DB.getFlag(rec, 7)&
							1)!=0);
	}

	public String[] getChoices(Object obj) {
		return null;
	}

	public String getTitle() {
		return TITLE;
	}

	public int getVersion() {
		return 2<<24;
	}
}
