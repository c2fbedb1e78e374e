package pexit;

/**
 * Wrapper for a class which can make a given ChatView for
 * a specific zone/peer combination.
 */

public interface ChatViewFactory {

/**
 * May return null, in which case the viewer adds no view for that plugin.
 */
public ChatView getView(String zone, String peer);
}
