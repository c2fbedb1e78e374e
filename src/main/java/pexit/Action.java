package pexit;

/**
 * The application's action type, a javax.swing.Action. AnyAction provides the
 * default implementation.
 * 
 * @see javax.swing.Action
 * @see AnyAction
 */
public interface Action extends javax.swing.Action {
}
