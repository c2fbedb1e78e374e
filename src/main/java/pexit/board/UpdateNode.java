package pexit.board;

/**
 * The change found between a node's value before and after an edit: a content change or a move
 * (ch), with the old and new addresses and texts.
 */
public class UpdateNode {
  public int ch;
  public String oldadd;
  public String newadd;
  public String oldconf;
  public String newconf;

  /**
   * The values are stored as given, with no check, so any address or text may be null.
   */
  public UpdateNode(Outline outline, int ch, String oldadd, String newadd, String oldconf, String newconf) {
    this.ch = ch;
    this.oldadd = oldadd;
    this.newadd = newadd;
    this.oldconf = oldconf;
    this.newconf = newconf;
  }
}
