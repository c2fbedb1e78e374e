package pexit;

import java.awt.Component;

/** Something that pops up for a specific component. **/
public interface Popable {
	/** Pop up at (x, y) over component c with the given actions. */
	public void popup(Component c, int x, int y, Action[] actions);
}
