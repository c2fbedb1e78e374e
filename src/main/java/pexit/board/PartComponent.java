package pexit.board;

/*
 * This interface should be implemented by every <tt>Part</tt>'s
 * <tt>Component</tt>. A <tt>PartComponent</tt> is the
 * only fixed point of contact between the interior of a
 * <tt>Part</tt> and its surroundings. All communication
 * with the exterior must be implemented via the
 * <tt>PartComponent</tt>.
 * <p>
 * On the other hand, a <tt>PartComponent</tt> must not
 * modify its <tt>Part</tt> object in a direct way,
 * but use the <tt>Part</tt>'s interface.
 * </p>
 *
 * @see		Part
 * @see		DefaultPart
 */
public interface PartComponent {
	/**
	 * This is how outside code reaches the Part from its component, the one contact point the rule
	 * above allows.
	 */
	Part getPart();
	void setUpdateParameters(boolean update);
	boolean shapeContains(int x, int y);
}
