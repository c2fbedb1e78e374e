package pexit;

/**
 * Protocol plugins can implement this interface to convert a peer to a user.
 */
public interface SubPeerToUser extends Subprotocol {

  /**
   * @param peer the peer.
   *
   * @return the user of the peer.
   */
  public String toUser(Object[] peer);

}
