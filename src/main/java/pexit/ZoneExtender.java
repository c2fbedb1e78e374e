package pexit;

import java.awt.Container;

public interface ZoneExtender extends Plugin {
    // activation types
    static final int CREATING = 0;
    static final int CHANGING = 1;
    static final int REMOVING = 2;
	static final int USERENTERING = 3;
	static final int PEERENTERING = 4;
	static final int PEERJOINING = 5;
	static final int PEERQUERYING = 6;
	static final int PEERGETTING = 7;

	// display the option user interface in panel
    void showOption(Object[] zoneRec, Container panel, boolean create);

	// write the data representing this zone extender
    void saveOption(Object[] zoneRec);

	// restore the original data
    void cancelOption(Object[] zoneRec);
	
	// return whether anything has been changed
	boolean isChanged(Object[] zoneRec);
  
    /**
     * Called with one of the activation types above.
     */
    void activated(Object[] zoneRec, Object[] info, int type);
}
