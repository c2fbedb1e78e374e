package pexit;

/**
 * Limits of the media messages recorded in chat.
 */
public class ChatMediaPreferences {

    /** the longest audio message recorded, in seconds */
    public static int maxAudioRecordSeconds = 60;
    /** the longest video message recorded, in seconds */
    public static int maxVideoRecordSeconds = 30;
    /** how much of a message text goes into the description of its file */
    public static int maxFileDescriptionChars = 256;
}
