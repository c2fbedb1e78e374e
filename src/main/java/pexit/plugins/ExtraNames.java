package pexit.plugins;

/** Extra names field.
 */
public class ExtraNames {
  public short length;
  public String filename;
  
  // constructors
  
  public ExtraNames() {
  }
  
  public ExtraNames(String _filename) {
    // The count is taken in characters and cast to short, so names longer than 32767 characters
    // wrap negative.
    length = (short) _filename.length();
    filename = _filename;
  }
  
  // public methods
  
  /** Returns the number of bytes stored.
   */
  public int length() {return 2 + length;}
  
  public int init(int bufferMark) {
    return length;
  }
}
