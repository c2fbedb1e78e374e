package pexit;

/**
 * Adds ID setting, new parameter arrays and row adding to SimpleParameters.
 */
public interface FlexParameters extends SimpleParameters {
    public String setID(Object r);
    public Object [] newParameter();
    public boolean addRow(EditList list);
}
