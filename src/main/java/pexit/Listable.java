package pexit;

/**
 * A section of the GUI (tab or window) that displays an EditList.
 */
public interface Listable {

  /**
   * Returns the list that this tab or window shows.
   */
  public EditList getEditList();

  public String getUserName(int fieldNo);

}
