/*
 * Linked node carrying an object; equality compares the carried objects, which Linked's find and
 * remove rely on.
 */
package pexit;

/*
  A simple object linked list
*/

public class LinkedObject extends Linked {

  public Object object;

  public LinkedObject() {
  }

  public LinkedObject(Object o, LinkedObject n) {
    super(n);
    object = o;
  }

  public Object nextObject() {
    return ((LinkedObject) next).object;
  }

  public boolean equals(Object o) {
    return (o instanceof LinkedObject && object.equals(((LinkedObject) o).object));
  }
}
