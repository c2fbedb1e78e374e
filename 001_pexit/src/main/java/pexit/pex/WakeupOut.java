package pexit.pex;

public class WakeupOut extends AnyOut {
  
  public WakeupOut(String address) {
    // The header length counts only the address, not the "WAKEUP " prefix or the newline.
    this(new Header((byte)17, address.length()), "WAKEUP " + address);
  }
  
  /**
   * The message string is terminated with a newline.
   */
  public WakeupOut(Header head, String address) {
    // The newline ends the message.
    super(head, address + "\n");
  }
}
