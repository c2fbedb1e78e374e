/*
 * Shows a modal dialog that records or plays a short video message through a MediaListener, whose
 * component fills a fixed 320 by 240 area. Record mode adds a subject field and Record, Preview,
 * Send and Cancel buttons; play mode has only Play and Quit and starts playing by itself.
 * RecTimeThread counts down a recording and CheckPrevThread runs playback, both through the
 * dialog's package fields and _setTitle. close ends any recording, passes the message to send or
 * cancel, ends the media and hides the dialog.
 */
package pexit;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class CamDialog extends JDialog {
	public static final boolean RECORD = true;
	public static final boolean PLAY = false;
	public static final String STAT_CAMERAVIEW = "Camera View";
	public static final String STAT_VIDEOPLAYER = "Video Player";
	public static final String STAT_RECORDING = "Recording";
	public static final String STAT_PLAYING = "Playing";
	// state
	private String sender;
	private String user;
	Component view;
	MediaListener media;
	JButton recordButton;
	JButton playButton;
	JButton sendButton;
	JButton quitButton;
	JTextField subjectField;
	/**
	 * True for RECORD mode; it decides which buttons are built and whether Quit deletes the
	 * message file.
	 */
	boolean state;
	/**
	 * Set by the Record press that starts capture and cleared by the press that stops it or by
	 * RecTimeThread at timeout; close reads it.
	 */
	boolean recording = false;
	MessageData message;
	int duration;
	RecTimeThread recTimer = null;
	CheckPrevThread prevThread = null;

	public CamDialog(Object bestC, MediaListener media, MessageDataInput rac, int maxTime) {
		this(null, null, bestC, media, rac, maxTime, PLAY);
	}
	public CamDialog(String sender, String user, Object bestC, MediaListener media, MessageData rac, int maxTime, boolean mode) {
		super(Main.ui.getBestFrame(bestC), true);
		this.sender = sender;
		this.user = user;
		this.media = media;
		Container cp = getContentPane();
		cp.setLayout(null);
		setResizable(false);
		message = rac;
		duration = maxTime;
		state = mode;
		view = media.getComponent();
		media.setMode(!state);
		view.setEnabled(false);
		view.setBounds(20, 40, 320, 240);
		cp.add(view);
		media.setAudioPreferences(2, 4000, 8000, 2, 8, 0);
		media.setVideoPreferences(8.0f, -1, -1, duration, false);
		media.setPreviewRate(100);
		quitButton = new JButton("Quit");
		quitButton.setBounds(360, 254, 80, 26);
		cp.add(quitButton);
		quitButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (state) {
					// Cancelling in record mode discards any recording already made.
					File f = new File(message.getFileName());
					if (f.exists()) f.delete();
				}
				close(false);
			}
		});
		if (state) {
			Component subjectLabel = new JLabel("Subject: ");
			cp.add(subjectLabel);
			subjectLabel.setBounds(20, 6, 80, 24);
			subjectField = new JTextField();
			cp.add(subjectField);
			subjectField.setBounds(76, 6, 366, 24);
			recordButton = new JButton("Record");
			recordButton.setBounds(360, 146, 80, 26);
			cp.add(recordButton);
			recordButton.addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					// A press toggles recording. Starting deletes the previous file and disables
					// every other button during capture.
					if (!recording) {
						recording = true;
						playButton.setEnabled(false);
						sendButton.setEnabled(false);
						quitButton.setEnabled(false);
						sendButton.setEnabled(false);
						new File(message.getFileName()).delete();
						media.beginRecord((MessageDataOutput) message, duration);
					} else {
						recording = false;
						media.endRecord();
						// Preview and Send come back only when the recording produced a file.
						if ((new File(message.getFileName())).exists()) {
							playButton.setEnabled(true);
							sendButton.setEnabled(true);
						}
						quitButton.setEnabled(true);
					}
				}
				public void mouseReleased(MouseEvent e) {
					if (recording) {
						// Record stays disabled until RecTimeThread re-enables it after its first
						// second, so a recording cannot be stopped before then.
						recordButton.setEnabled(false);
						recordButton.setLabel("Stop Record");
						recTimer = new RecTimeThread(CamDialog.this, duration);
					} else {
						recTimer.stop();
						recordButton.setLabel("Record");
						_setTitle(STAT_CAMERAVIEW);
					}
				}
			});
			sendButton = new JButton("Send");
			sendButton.setBounds(360, 218, 80, 26);
			sendButton.setEnabled(false);
			sendButton.setEnabled(false);
			cp.add(sendButton);
			sendButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) {
					close(true);
				}
			});
			quitButton.setLabel("Cancel");
			playButton = new JButton("Preview");
			playButton.setBounds(360, 182, 80, 26);
			playButton.setEnabled(false);
			cp.add(playButton);
			setTitle(STAT_CAMERAVIEW);
		} else {
			playButton = new JButton("Play");
			playButton.setBounds(360, 218, 80, 26);
			cp.add(playButton);
			setTitle(STAT_VIDEOPLAYER);
			prevThread = new CheckPrevThread(this, 200);
		}
		playButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Record is locked during preview, and CheckPrevThread re-enables it when playback
				// ends.
				if (state)
					recordButton.setEnabled(false);
				// Stops any running playback thread before starting a new one with no delay.
				if (prevThread != null)
					prevThread.stop();
				prevThread = new CheckPrevThread(CamDialog.this, 0);
			}
		});
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				close(false);
			}
		});
		setSize(460, 330);
		Main.ui.bestLocation(this, bestC);
		// show() on a modal dialog blocks until close hides it, so the constructor returns only
		// after the dialog is finished.
		show();
	}
	/**
	 * send is true only from the Send button, which is built only in record mode, so subjectField
	 * exists then; a recording still running is ended first.
	 */
	private void close(boolean send) {
		if (recordButton != null)
			recordButton.setEnabled(false);
		if (sendButton != null)
			sendButton.setEnabled(false);
		playButton.setEnabled(false);
		quitButton.setEnabled(false);
		if (recording) {
			recTimer.stop();
			media.endRecord();
		}
		if (send)
			media.send(sender, user, subjectField.getText(), (MessageDataOutput) message);
		else
			media.cancel();
		media.end();
		setVisible(false);
		Main.ui.lastWindowToTop();
	}
	public void _setTitle(String s) {
		this.setTitle(s);
	}
}
