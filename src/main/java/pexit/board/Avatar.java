package pexit.board;

import pexit.ConstructableImage;

/**
 * A player's picture in a game, sent to the zone's members as a part.
 */
public class Avatar extends DefaultPart {
  /** Length of the user name at sending time. */
  public short len;
  public String user = "";
  public ConstructableImage image;

  public Avatar() {
    loadInit();
  }

  public Avatar(java.awt.Image img, String user) {
    loadInit();
    this.user = user;
    image = new ConstructableImage(img);
  }

  public void loadInit() {
    super.loadInit();
    type = "avatar";
    types = "";
  }

  public int init(int offset) {
    // The mask reads len as unsigned, so a name of 40000 characters, stored as a negative short,
    // comes back as 40000.
    return len & 0xFFFF;
  }

  public void sending() {
    // Called before sending, so len matches the current user name.
    len = (short) user.length();
  }

  public DefaultTool newPart() {
    return new Avatar();
  }

  public String getUser() {
    return user;
  }

  public java.awt.Image getImage() {
    return image == null ? null : image.getImage();
  }
}
