package pexit;

/**
 * A Textual that can be layered on another one and removed from it again.
 */
public interface StackedTextual extends Textual {
  /** stack this Textual on top of the given StackedTextual */
  public void stack(StackedTextual below);
  /** remove this Textual from the StackedTextual below it. */
  public void unstack(StackedTextual below);
  /** retrieve the StackedTextual this textual is stacked on, or null if it is not stacked. */
  public StackedTextual getStacked();
}
