package pexit;

/**
 * Records an audio message to a user through the zone's audio chat handler.
 */
public class AudioMessageRecording {
    public static void record(String zone, String user, Object source) {
        ChatHandler handler = ChatTab.getChatHandler(zone, user, ChatTab.AUDIO_TYPE);
        // The dialog sends its recording through the handler, so it must be a MediaListener.
        if (!(handler instanceof MediaListener)) return;
        // The output data is bound to the zone and user before the dialog gets it. The recording
        // is capped at ChatMediaPreferences.maxAudioRecordSeconds.
        MessageData data = handler.newMessageDataOutput();
        data.initialize(zone, user);
        new AudioDialog(zone, user, source, (MediaListener)handler, data, ChatMediaPreferences.maxAudioRecordSeconds);
    }
}
