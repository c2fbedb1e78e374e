package pexit;

//
// TransferCallback.java: Callback for status change.
//
//

public interface TransferCallback {

    /**
    *	Callback for file transfer status changing.  ("msg" should be more details)
    */
    public void status(String status, int p1, String msg, int p2, String file);
}
