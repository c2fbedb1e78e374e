package pexit;

import java.awt.Component;

/**
 * Records a video message to the current chat through its video chat handler.
 */
public class VideoProfile {
    public static void record(Component source) {
        ChatViewer view = Main.ui.getChatViewer();
        // Without an open chat there is nothing to record to.
        if (view == null) return;
        ChatHandler handler = ChatTab.getChatHandler(view, ChatTab.VIDEO_TYPE);
        // The dialog sends its recording through the handler, so it must be a MediaListener.
        if (!(handler instanceof MediaListener)) return;
        MessageData data = handler.newMessageDataOutput();
        // The message data is bound to the chat's zone and user before the dialog fills it.
        data.initialize(view.getZone(), view.getUser());
        // The recording is capped by the video length preference.
        new CamDialog(view.getZone(), view.getUser(), source, (MediaListener)handler, data, ChatMediaPreferences.maxVideoRecordSeconds, true);
    }
}
