/*
 * Swing icon type under this package's own name, adding no members.
 */
package pexit;

public interface Icon extends javax.swing.Icon {
}
