package pexit;

import java.io.Serializable;

/*
   A linked list useful for LIFO and FIFO.
*/
public class Linked implements Serializable {

  public Linked next;

  public Linked() {
  }

  public Linked(Linked n) {
    next = n;
  }

  /**
   * Walks to the tail, so each append costs time in proportion to the list length.
   */
  public void append(Linked n) {
    Linked t=this;
    while (t.next != null) {
      t = t.next;
    }
    t.next = n;
  }

  public Linked remove(Object o) {
    // Removing the head returns the new head. Otherwise only the first match is unlinked and this
    // node is returned.
    if (o.equals(this)) return next;
    for (Linked h = this; h.next != null; h = h.next) {
      if (o.equals(h.next)) {
	h.next = h.next.next;
	break;
      }
    }
    return this;
  }

  // return the found link or null if not found
  public Linked find(Object o) {
    for (Linked h = this; h!= null; h = h.next) {
      // The search uses o.equals, so LinkedObject matches on its contents.
      if (o.equals(h)) return h;
    }
    return null;
  }

  public int count() {
    int n = 0;
    Linked h = this;
    // The count includes this node, so it is always at least 1.
    while (h != null) {
      h = h.next;
      n++;
    }
    return n;
  }
}
