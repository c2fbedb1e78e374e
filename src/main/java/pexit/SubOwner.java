package pexit;

/**
 * Owner protocol subclasses of a protocol can provide the following interface.
 */
public interface SubOwner extends Subprotocol {

  // Change peer constants.
  int ADD = 0, DELETE = 1, REPLACE = 2, STARTUPDATE = 3, SAVEUPDATE = 4;

  /**
   * Change a peer.
   * @param mode ADD, DELETE, REPLACE, STARTUPDATE or SAVEUPDATE.
   * @param peer the peer data.
   */
  boolean changePeer(int mode, Object[] peer);

  /**
   * Create a conference.
   */
  boolean create(Object[] record);

  /**
   * Modify a conference.
   */
  boolean change(Object[] record);

  /**
   * Close the specified conference.
   * @param zone to close.
   */
  boolean close(String zone);

  /**
   * Delete the specified conference.
   * @param zone to delete.
   */
  boolean delete(String zone);

  /**
   * Join or leave a group.
   * @param zone to join.
   * @param type the kind of join.
   */
  boolean join(String zone, int type);

  /**
   * Get a list of members.
   */
  boolean list(Object[] record, int id);

  /**
   * Set the user level.
   * @param zone the zone name.
   * @param member the member.
   * @param who the user.
   * @param level the user's zone level.
   * @param peerIndex the peer index.
   */
  void setMemberLevel(String zone, Object[] member, Object[] who, int level, int peerIndex);

  /**
   * Set the maximum user level.
   * @param zone the zone name.
   * @param member the member.
   * @param userInfo the user.
   * @param level the user's zone max level.
   * @param peerIndex the peer index.
   */
  void setMemberMaxLevel(String zone, Object[] member, Object[] userInfo, int level, int peerIndex);

  /**
   * Add a member to a zone.
   * @param zone the zone.
   * @param userInfo the user.
   */
  boolean addMember(Object[] zone, Object[] userInfo);

  /**
   * Delete a member from a zone.
   * @param zone the zone.
   * @param userInfo the user.
   */
  boolean deleteMember(Object[] zone, Object[] userInfo);

  /**
   * Get the display name of a user.
   */
  String userToDisplay(String host);

  /**
   * Get the user for a display name.
   */
  String displayToUser(String host);

  /**
   * @return the query fields for a context.
   */
  int peerQueryFields(int context);
}
