package pexit.board;

/**
 *  a record for NodeRecord trunks
 *
 */
public class NodeRecord implements java.io.Serializable {
  public short length;
  public String node;


  /**
   *  Constructor for the NodeRecord object
   */
  public NodeRecord() {
  }

  /**
   *  Constructor for the NodeRecord object
   *
   *@param  s  node text
   */
  public NodeRecord(String s) {
    node = s;
    // The stored length is cut to a short; length() below uses the live string instead.
    length = (short) s.length();
  }


  /**
   *  return length of record
   *
   *@return    the length
   */
  public int length() {
    // Two bytes for the length prefix plus one per character, e.g. "abc" gives 5. node must not be
    // null.
    return 2 + node.length();
  }


  /**
   *  init method
   *
   *@param  offset  offset in bytebuffer
   *@return         the stored length
   */
  public int init(int offset) {
    return length;
  }

}
