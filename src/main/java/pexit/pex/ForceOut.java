/*
 * AnyOut with no added behaviour; only its type sets it apart.
 */
package pexit.pex;

public class ForceOut extends AnyOut {
  public ForceOut() {}
  public ForceOut(Header h, Object o) {super(h, o);}
}
