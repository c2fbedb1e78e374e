package pexit.pex;

public class WakeupOut extends AnyOut {
  
  public WakeupOut(String address) {
    // The header length counts the whole body: the "WAKEUP " prefix, the address and the newline.
    this(new Header((byte)17, ("WAKEUP " + address + "\n").length()), "WAKEUP " + address);
  }
  
  /**
   * The message string is terminated with a newline.
   */
  public WakeupOut(Header head, String address) {
    // The newline ends the message.
    super(head, address + "\n");
  }
}
