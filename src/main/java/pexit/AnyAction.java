package pexit;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.KeyStroke;

import pexit.util.Str;

/**
 * This implementation encapsulates information about an Action: its menu
 * locations, accelerator key and flags. By default it is always enabled and
 * visible.
 * @see Actionable
 */
public abstract class AnyAction extends AbstractAction implements Action {
	/**
	 * See the <a href="AnyAction.html">class doc</a> and the super-class.
	 * @param name The nam of tht Action.
	 */
	public AnyAction(final String name) {
		super(name);
	}

	/**
	 * See the <a href="AnyAction.html">class doc</a> and the super-class.
	 * @param name The name of the action.
	 * @param icon The icon for the action.
	 */
	public AnyAction(final String name, final Icon icon) {
		super(name, icon);
	}

	/**
	 * Same as passing table 1 with no popup and no index.
	 */
	public AnyAction(final String name, final String menu) {
		this(name, menu, 1, false, -1);
	}

	/**
	 * See the <a href="AnyAction.html">class doc</a> and the super-class.
	 * @param name The name of the action.
	 * @param menu The location of the menu item.
	 * @param tbl The table number which is used in the tableType argument of
	 * checkEnabled().
	 * @param actions An array of sub-Actions which can be null.
	 * @param keyStroke A short-cut key stroke or null.
	 * @param flags See Actionable.FLAGSEPARATOR.
	 */
	public AnyAction(final String name, final String menu, final int tbl,
			final Action actions[], final KeyStroke keyStroke, final int flags) {
		// The children are stored after init so that the MENU, accelerator and FLAGS values are
		// already in place.
		this(name, menu, tbl, false, -1, keyStroke, flags);
		if(actions != null) {
			putValue(Actionable.CHILDREN, actions);
		}
	}

	/**
	 * See the <a href="AnyAction.html">class doc</a> and the super-class.
	 * @param name The name of the action.
	 * @param menu The location of the menu item.
	 * @param tbl The table number which is used in the tableType argument of
	 * checkEnabled().
	 */
	public AnyAction(final String name, final String menu, final int tbl) {
		this(name, menu, tbl, false, -1);
	}

	/**
	 * See the <a href="AnyAction.html">class doc</a> and the super-class.
	 * @param name The name of the action.
	 * @param menu The location of the menu item.
	 * @param tbl The table number which is used in the tableType argument of
	 * checkEnabled().
	 * @param includePopup If true then the action will be included in the popup
	 * menu.
	 * @param index The preferred position in the popup list. If includePopup is
	 * false then -1 is required for this parameter.
	 */
	public AnyAction(final String name, final String menu, final int tbl, final boolean includePopup, final int index) {
		this(name, menu, tbl, includePopup, index, null);
	}

	/**
	 * See the <a href="AnyAction.html">class doc</a> and the super-class.
	 * @param name The name of the action.
	 * @param menu The location of the menu item.
	 * @param tbl The table number which is used in the tableType argument of
	 * checkEnabled().
	 * @param includePopup If true then the action will be included in the popup
	 * menu.
	 * @param index The preferred position in the popup list. If includePopup is
	 * false then -1 is required for this parameter.
	 * @param keyStroke A short-cut key stroke or null.
	 */
	public AnyAction(final String name, final String menu, final int tbl, final boolean includePopup, final int index,
			final KeyStroke keyStroke) {
		super(name);
		init(menu, tbl, includePopup, index, keyStroke, 0);
	}

	/**
	 * See the <a href="AnyAction.html">class doc</a> and the super-class.
	 * @param name The name of the action.
	 * @param menu The location of the menu item.
	 * @param tbl The table number which is used in the tableType argument of
	 * checkEnabled().
	 * @param includePopup If true then the action will be included in the popup
	 * menu.
	 * @param index The preferred position in the popup list. If includePopup is
	 * false then -1 is required for this parameter.
	 * @param keyStroke A short-cut key stroke or null.
	 * @param flags See Actionable.FLAGSEPARATOR.
	 */
	public AnyAction(final String name, final String menu, final int tbl, final boolean includePopup, final int index,
			final KeyStroke keyStroke, final int flags) {
		super(name);
		init(menu, tbl, includePopup, index, keyStroke, flags);
	}

	/**
	 * Stores the menu locations, accelerator key and flags of this action. An
	 * empty menu value is defaulted to "Tools"; a null menu adds no menu item.
	 * @param menu The location of the menu item. For example, this could be
	 * "Edit" or else "Alert,Personal". Multiple menus are separated by
	 * commas. Any empty elements default to "Tools".
	 * @param tbl The table number which is used in the tableType argument of
	 * checkEnabled().
	 * @param includePopup If true then the action will be included in the popup
	 * menu.
	 * @param index The preferred position in the popup list. If includePopup is
	 * false then -1 is required for this parameter.
	 * @param keyStroke A short-cut key stroke or null.
	 * @param flags See Actionable.FLAGSEPARATOR.
	 */
	public void init(String menu, final int tbl, final boolean includePopup, final int index,
			final KeyStroke keyStroke, final int flags) {
		// An empty menu is replaced with "Tools"; a null menu means no menu item, though popup or
		// index entries may still add one.
		if(menu != null && menu.length() == 0) {
			menu = "Tools";
		}
		// A table of 0 leaves the menu names unprefixed.
		if(menu != null && tbl != 0) {
			menu = qualifyMenu("%" + tbl + "/menu/", menu);
		}
		if(includePopup) {
			String t = "%" + tbl + "/popup";
			// The popup entry already starts with '%', so qualifyMenu leaves it as it is.
			menu = menu == null ? t : menu + "," + t;
		}
		// Only a positive index adds a position entry; the -1 used with no popup adds nothing.
		if(index > 0) {
			String t = "%" + tbl + '/' + index;
			menu = menu == null ? t : menu + "," + t;
		}
		if(menu != null) {
			putValue(Actionable.MENU, menu);
		}
		if(keyStroke != null) {
			putValue(ACCELERATOR_KEY, keyStroke);
		}
		if(flags != 0) {
			// A zero flags value isn't stored, so a missing FLAGS key means no flags.
			putValue(Actionable.FLAGS, new Integer(flags));
		}
	}

	/**
	 * Prefixes each comma-separated element of the menu string which doesn't
	 * start with '%' with the given prefix. Empty elements become "Tools".
	 */
	private String qualifyMenu(final String p, final String menu) {
		final Str ks = new Str(menu);
		ks.delimiters = ",";
		StringBuffer sb = new StringBuffer();
		String m;
		// For the prefix "%1/menu/" and the menu "Edit,,%2/x", this gives
		// "%1/menu/Edit,%1/menu/Tools,%2/x".
		while((m = ks.getToken()) != null) {
			if(m.length() == 0) {
				m = "Tools";
			}
			if(m.charAt(0) != '%') {
				m = p + m;
			}
			sb.append(m).append(',');
		}
		// Assumes at least one token was appended; if none was, setLength(-1) throws.
		sb.setLength(sb.length() - 1); // remove last comma
		return sb.toString();
	}

	/**
	 * Called by the framework to update the enabled state of the action.
	 * @param t The current Tabable.
	 * @param tableType The table type.
	 * @param pid The peer id.
	 * @see Actionable
	 */
	public void checkEnabled(final Tabable t, int tableType, final int pid) {
		// Default implementation is empty
	}

	/**
	 * Called by the framework to decide whether the action is visible.
	 * @param t The current Tabable.
	 * @param zone The zone name.
	 * @param file The name of the file.
	 * @see Actionable
	 */
	public boolean checkVisible(final Tabable t, final String zone, final String file) {
		return true;
	}

	/** Returns the key stroke for the given key, modifiers and release flag. */
	public static KeyStroke getKeyStroke(int key, int mod, boolean onKeyRelease) {
		return KeyStroke.getKeyStroke(key, mod, onKeyRelease);
	}

}
