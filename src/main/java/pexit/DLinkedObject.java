package pexit;

/**
 * Double linked list node.
 */
public class DLinkedObject {
  // --- CONSTRUCTORS

  public DLinkedObject(Object o, DLinkedObject next, DLinkedObject previous) {
    this.object = o;
    this.next = next;
    this.prev = previous;
  }

  /**
   * A single node forms a ring by itself, so next and prev are never null for nodes built this
   * way.
   */
  public DLinkedObject(Object o) {
    object = o;
    next = prev = this;
  }

  // --- INSTANCE

  /**
   * Remove ourself from the list.
   */
  public void unlink() {
    // The neighbours are relinked, but this node keeps its own next and prev pointers.
    prev.next = next;
    next.prev = prev;
  }

  /**
   * Append a new object after ourself
   * @param o {@link DLinkedObject} to append
   */
  public void append(DLinkedObject o) {
    // The order matters: next must still point to the old successor until the last step.
    next.prev = o; // our old next links back to the new node
    o.prev = this; // it links to ourself as previous
    o.next = next; // it links to our previous next as next
    next = o;      // we in turn link to it as next
  }

  // --- PROPERTIES
  /**
   * Object associated with this node.
   */
  public Object object;
  /**
   * Next item in the list.
   */
  public DLinkedObject next;

  /**
   * Previous item in the list.
   */
  public DLinkedObject prev;
}
