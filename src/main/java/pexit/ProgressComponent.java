package pexit;

/**
 * A ProgressComponent is the interface to be implemented by the components interested in
 * catching the various stages of the progress of a transfer operation.
 */
public interface ProgressComponent {
    /**
     * Called with the new size whenever the Progress changes it.
     */
    public abstract void setFileSize(long val);
    public abstract void setFile(String val);
    /**
     * Called only when the Progress accepts a display step, not on every byte.
     */
    public abstract void setProgress(long at);
    public abstract void setStatus(String newStat);
    public abstract void setRow(int val);
    public abstract void setTimeLeft(String val);
}
