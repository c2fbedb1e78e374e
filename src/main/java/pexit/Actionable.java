package pexit;

/**
 * This is an interface which is implemented by objects that supply actions.
 */
public interface Actionable {
	/**
	 * Identifier <i>MeNu</i> - Key of the action value that holds the
	 * comma-separated menu locations of the action.
	 */
	String MENU = "MeNu";

	/**
	 * Identifier <i>ChIlDrEn</i> - Indicates this action has children and the
	 * values of the attribute are Action[] values.
	 */
	String CHILDREN = "ChIlDrEn";

	/**
	 * Identifier <i>TaBtYpEs</i> - Key of the action value that holds the tab
	 * types.
	 */
	String TABTYPES = "TaBtYpEs";

	/**
	 * Identifier <i>FlAgS</i> - Flags for the action. Its value is an ORed flag
	 * value.
	 */
	String FLAGS = "FlAgS";

	/** Flag separator. Flags below this value are position flags. */
	int FLAGSEPARATOR = 0x100;

	/** Flag mask for positioning. */
	int FLAGPOSITIONMASK = FLAGSEPARATOR - 1;

	/**
	 * Returns the actions. The array might be empty or null.
	 * @return An array of actions or null.
	 */
	public Action[] getActions();
}
