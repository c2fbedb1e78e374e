package pexit;

import java.awt.Component;

/** Interface for a plugin. <code>INACTIVE</code>, <code>IDLE</code> and
    <code>ACTIVE</code> name the operating states a plugin can be in.
*/
public interface Plugin {
	/**
	 * Plugin states and the explicit marker are compared as these exact strings, so changing a
	 * value breaks any stored or compared state.
	 */
	public static final String COPYRIGHT="Copyright (C) 2000-2002 Acme Inc. All rights reserved.";

	public static final String EXPLICIT="EXPLICIT";
	public static final String IDLE="IDLE";
	public static final String INACTIVE="INACTIVE";
	public static final String ACTIVE="ACTIVE";
	
	/** Loads the plugin. */
	public boolean load();

	/** Called after the plugin has been loaded. */
	public void loaded();

	/** Saves all of the data associated with the plugin. */
	public void save();

	/** Shuts down the plugin. */
	public void shutdown();

	/** Returns the title of this plugin. */
	public String getTitle();

	/** Returns the version of this plugin. */
	public int getVersion();

	/** Calls a specific method in this plugin. */
	public void call(String method, Object param);

	/** Returns an 'about' component for this plugin. */
	public Component getAbout();

	/** Called when combining multiple plugins of this type. */
	public boolean stack(Plugin plugin);

	/**
	 * Declared so each plugin supplies a readable name; the interface cannot force an override of
	 * Object.toString.
	 */
	public String toString();
}
