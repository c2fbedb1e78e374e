/*
 * Starts itself and shows remaining down to 0 in the title a second apart, re-enabling Record
 * after each second. A second later it clears recording and restores buttons and title, so 3 takes
 * about 5 s.
 */
package pexit;

class RecTimeThread extends Thread {
	int remaining;
	private final CamDialog dialog;
	RecTimeThread(CamDialog dialog, int remaining) {
		this.dialog = dialog;
		this.remaining = remaining;
		this.start();
	}
	public void run() {
		while (remaining >= 0) {
			dialog._setTitle("Recording " + remaining);
			remaining--;
			try { Thread.sleep(1000); }
			catch (Exception e) {}
			dialog.recordButton.setEnabled(true);
		}
		try { Thread.sleep(1000); }
		catch (Exception e) {}
		dialog.recording = false;
		dialog.playButton.setEnabled(true);
		dialog.sendButton.setEnabled(true);
		dialog.quitButton.setEnabled(true);
		dialog.recordButton.setLabel("Record");
		dialog._setTitle(CamDialog.STAT_CAMERAVIEW);
	}
}
