package pexit;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Dialog for recording, previewing and sending an audio message.
 */
public class AudioDialog extends JDialog {
	/** The zone name. */
	private String zone;

	/** The user. */
	private String user;

	/** Listener for media events. */
	private MediaListener listener;

	/** Audio data to send. */
	MessageData data;

	private boolean record;

	JButton recordButton = new JButton();

	JButton previewButton = new JButton();

	JButton sendButton = new JButton();

	JButton cancelButton = new JButton();

	JTextField subjectField = new JTextField();

	int type;

	boolean resized = false;

	/**
	 * Builds and shows the dialog.
	 * @param type The recording type passed to the listener.
	 */
	public AudioDialog(final String zone, final String toMsgAddr, final Object source, final MediaListener listener,
			final MessageData data, final int type) {
		// The dialog is non-modal; the owner frame is chosen from source.
		super(Main.ui.getBestFrame(source), false);
		this.zone = zone;
		this.user = toMsgAddr;
		final Container cp = getContentPane();
		this.type = type;
		this.listener = listener;
		this.data = data;
		setTitle("Audio Message Recorder");
		// With a null layout, the absolute bounds below are moved by the insets in addNotify.
		cp.setLayout(null);
		setSize(500, 120);
		setVisible(false);
		JLabel lbl = new JLabel("Subject: ");
		cp.add(lbl);
		lbl.setBounds(24, 24, 80, 24);
		cp.add(subjectField);
		subjectField.setBounds(80, 24, 400, 24);
		recordButton.setLabel("Record");
		cp.add(recordButton);
		recordButton.setBounds(24, 72, 100, 26);
		previewButton.setLabel("Preview");
		cp.add(previewButton);
		previewButton.setBounds(144, 72, 100, 26);
		sendButton.setLabel("Send");
		cp.add(sendButton);
		sendButton.setBounds(264, 72, 100, 26);
		cancelButton.setLabel("Cancel");
		cp.add(cancelButton);
		cancelButton.setBounds(384, 72, 100, 26);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				close(false);
			}
		});
		Main.ui.bestLocation(this, source);
		// OKCancel is given the Send and Cancel buttons; nothing here keeps a reference to it.
		new OKCancel(sendButton, cancelButton);
		recordButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// One button toggles between recording and stopping, based on the record flag.
				if(!record) {
					startRecording();
				} else {
					stopRecording();
				}
			}
		});
		previewButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				listener.beginPlayback(data, 0);
			}
		});
		sendButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				close(true);
			}
		});
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				close(false);
			}
		});
		// Preview and Send stay disabled until a recording has been made.
		setRecorded(false);
		setVisible(true);
	}

	/**
	 * The user has clicked to start recording. Now the text changes to
	 * <i>Stop</i> and all other buttons are disabled. Only the Stop is enabled.
	 */
	protected void startRecording() {
		record = true;
		recordButton.setLabel("Stop");
		previewButton.setEnabled(false);
		sendButton.setEnabled(false);
		cancelButton.setEnabled(false);
		// data has to be a MessageDataOutput, or a ClassCastException is thrown here.
		listener.beginRecord((MessageDataOutput)data, type);
	}

	/**
	 * The user has clicked to stop recording. Now the text changes back to
	 * <i>Record</i>. Only Record, Preview, Send and Cancel are enabled (no
	 * Stop).
	 */
	protected void stopRecording() {
		record = false;
		recordButton.setLabel("Record");
		previewButton.setEnabled(true);
		sendButton.setEnabled(true);
		cancelButton.setEnabled(true);
		listener.endRecord();
		// After the first recording, Preview and Send stay enabled for good.
		setRecorded(true);
	}

	/**
	 * Has a recording occurred yet? If so, <i>Preview</i> and <i>Send</i>
	 * buttons are enabled.
	 */
	public boolean isRecorded() {
		// Preview's enabled state serves as the record-made flag, so enabling Preview elsewhere
		// changes this answer.
		return previewButton.isEnabled();
	}

	/**
	 * Has a recording occurred yet?
	 * @param b If a recording occurred then Preview and Send are enabled.
	 */
	public void setRecorded(boolean b) {
		previewButton.setEnabled(b);
		sendButton.setEnabled(b);
	}

	/**
	 * Can the Record button be enabled?
	 * @param b If true record is enabled.
	 */
	public void setRecordable(boolean b) {
		recordButton.setEnabled(b);
	}

	/**
	 * On the first call, grows the dialog by its insets and moves the children
	 * by the insets so the layout fits inside the window decorations.
	 */
	public void addNotify() {
		// The size is read before super.addNotify, when the insets aren't known yet.
		Dimension size = getSize();
		super.addNotify();
		// The resized guard stops a second addNotify from growing the window and moving the
		// children again.
		if(resized) {
			return;
		}
		Insets insets = getInsets();
		setSize(insets.left + insets.right + size.width, insets.top + insets.bottom + size.height);
		Component[] children = getComponents();
		for(int i = 0; i < children.length; i++) {
			Point p = children[i].getLocation();
			p.translate(insets.left, insets.top);
			children[i].setLocation(p);
		}
		resized = true;
	}

	/**
	 * Position the window at the center of its parent when it is shown.
	 * @param visible If true then the dialog will be made visible.
	 */
	public void setVisible(boolean visible) {
		if(visible) {
			// getParent must not be null here, or this throws; the parent is the frame given to
			// the constructor.
			Rectangle bp = getParent().getBounds();
			Rectangle bd = getBounds();
			setLocation(bp.x + (bp.width - bd.width) / 2, bp.y + (bp.height - bd.height) / 2);
		}
		super.setVisible(visible);
	}

	/**
	 * Method to close the dialog.
	 * @param b If true the recording is sent, otherwise it is cancelled.
	 */
	protected void close(boolean b) {
		// Recording is stopped first so endRecord runs before send or cancel.
		if(record) {
			stopRecording();
		}
		setVisible(false);
		Main.ui.lastWindowToTop();
		if(b) {
			listener.send(zone, user, subjectField.getText(), (MessageDataOutput)data);
		} else {
			listener.cancel();
		}
		// end is called on both the send and the cancel paths.
		listener.end();
	}

}
