/*
 * Starts itself and titles the dialog Playing, waits delay ms, then plays the dialog's message.
 * After 2 s it polls every 100 ms until playback is done, then restores the mode's title and, in
 * record mode, re-enables Record.
 */
package pexit;

class CheckPrevThread extends Thread {
	int delay;
	private final CamDialog dialog;
	CheckPrevThread(CamDialog dialog, int delay) {
		this.dialog = dialog;
		this.delay = delay;
		this.start();
	}
	public void run() {
		dialog._setTitle(CamDialog.STAT_PLAYING);
		if (delay > 0)
			try { Thread.sleep(delay); }
			catch (Exception e) {}
		dialog.media.beginPlayback(dialog.message, 0);
		try { Thread.sleep(2000); }
		catch (Exception e) {}
		while (true) {
			try { Thread.sleep(100); }
			catch (Exception e) {}
			if (dialog.media.isPlaybackDone()) break;
		}
		if (dialog.state) {
			dialog._setTitle(CamDialog.STAT_CAMERAVIEW);
			dialog.recordButton.setEnabled(true);
		} else {
			dialog._setTitle(CamDialog.STAT_VIDEOPLAYER);
		}
	}
}
