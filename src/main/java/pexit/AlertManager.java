package pexit;

/**
 * This interface defines methods for showing alerts to the user and for
 * parsing status names.
 */
public interface AlertManager extends Plugin {
	/** This id is an offline status. */
	int OFFLINE = 0;

	/** This id is an available status. */
	int AVAILABLE = 1;

	/** This id is a busy status. */
	int BUSY = 2;

	/** This id is an IDLE status. */
	int IDLE = 3;

	/** This id is an AWAY status. */
	int AWAY = 4;

	/** This id is a message status. */
	int MESSAGE = 5;

	/** This number says how many different status indicators there are. */
	int NALERTS = MESSAGE + 1;

	/**
	 * Parse the status name and convert it to an ID.
	 * @param cmd Command name associated with this field.
	 * @param s The status name.
	 */
	int parseStatus(final String cmd, final String s);

	/**
	 * This method will alert the user.
	 * @param cmd The alert command.
	 * @param s The substitution values.
	 * @param id Alert identifier.
	 */
	void alert(final String cmd, final Object s[], final int id);
}
