/*
 * Sets and reads the fixed dimension a component should keep.
 */
package pexit;

import java.awt.Dimension;

public interface FixedComponent
{
	public void setFixedSize(Dimension size);
	public Dimension getFixedSize();
}
