package pexit;

import java.awt.Container;

/**
 * Chat protocol subclasses of a protocol can provide the following interface.
 */
public interface SubChat extends SubOwner, ChatSender {

  // Statuses.
  /** Chat status available. */
  static final int AVAILABLE = 0;

  /** Chat status busy. */
  static final int BUSY = 1;

  /** Chat status be right back. */
  static final int BERIGHTBACK = 2;

  /** Chat status away. */
  static final int AWAY = 3;

  /** Chat status offline. */
  static final int OFFLINE = 4;

  // Chat zone types.
  /** Zones with names. */
  static final int NAMEDZONES = 1;

  /** Zones that are mapped. */
  static final int MAPPEDZONES = 2;

  /** Names of the statuses. */
  static final String[] statusNames = {
    "Available",
    "Busy",
    "Be Right Back",
    "Away",
    "Offline"};

  /**
   * @return whether to show local fields.
   */
  boolean showLocal();

  /**
   * @return names of the chat protocols.
   */
  public String getChatProtocols();

  /**
   * Get the user for a type of chat zone.
   *
   * @param type of chat zone.
   * @return user or null
   */
  String getMyUser(int type);

  /**
   * Get the zone name for a record.
   */
  String getChatZone(Object[] local);

  /**
   * Get whether the protocol is configured for the type.
   */
  boolean isConfigured(int type);

  /**
   * Setup configuration user interface.
   * @param panel the parent panel to add configuration stuff.
   * @param type the user configuration type.
   */
  void startConfiguration(Container panel, int type);

  /**
   * End the configuration.
   */
  boolean endConfiguration();

  /**
   * @return the types of chat zones supported by this protocol, NAMEDZONES
   * and/or MAPPEDZONES.
   */
  int getChatZoneTypes();

  /**
   * @return whether direct chat is appropriate for the zone.
   */
  boolean isDirectChatZone(String zone);

  /**
   * @return whether the button for the zone should be enabled.
   */
  boolean isButtonEnabled(String zone);

  /**
   * Start a chat session with a user or a zone.
   *
   * @param zone to join.
   * @param user to join or null. 
   */
  boolean startChat(String zone, String user);

  /**
   * Get whether the zone is read only.
   */
  boolean isReadOnly(String zone, String host);

  //----------------------------------- Files

  /**
   * Download an attachment.
   */
  void downloadAttachment(Copier copier);

  //----------------------------------- Chat functions

  /**
   * Called to set the displayed status.
   * @param status the status to display.
   */
  void setDisplayedStatus(int status);

  /**
   * @return whether profile is supported.
   * @param peer whether peer or zone.
   */
  boolean isProfileSupport(boolean peer);

  /**
   * Load a zone profile.
   * @param zone the zone.
   * @param type the profile type.
   */
  boolean loadZoneProfile(Object[] zone, int type);

  /**
   * Load a peer profile.
   * @param peer the peer.
   * @param type the profile type.
   */
  boolean loadPeerProfile(Object[] peer, int type);

  /**
   * Request to load a custom emoticon set.
   * @param user the user.
   * @param key the emoticon set.
   */
  void loadCustomEmoticon(Object[] user, String key);
}
