package pexit;

/**
 * An action that the chat switches on and off with its state (for example ChatTab.setSendEnabled).
 */
public abstract class OnStateAction extends AnyAction {
    public OnStateAction(String name) {
        super(name);
    }
}
