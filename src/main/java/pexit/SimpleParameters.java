package pexit;

/**
 * Plugins with simple named parameters implement this interface.
 */
public interface SimpleParameters extends Plugin {
	/**
	 * Presumably like other plugins, a null result means the value was accepted and a string
	 * reports an error.
	 */
	String setParameter(Object o1, Object o2);
	Object getParameter(Object o1);
	String[] getChoices(Object o);
}
