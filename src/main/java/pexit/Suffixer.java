package pexit;

/**
 * Plugins that supply suffixes.
 */
public interface Suffixer extends Plugin {

  /**
   * @return the suffixes.
   */
  public String getSuffixes();

}
