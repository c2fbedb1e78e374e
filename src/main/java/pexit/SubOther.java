package pexit;

/**
 * Other protocol subclasses of a protocol can provide the following interface
 * to get names of other protocols.
 */
public interface SubOther extends Subprotocol {

  /**
   * @return names of the other protocols.
   */
  public String getOtherProtocols();

}
