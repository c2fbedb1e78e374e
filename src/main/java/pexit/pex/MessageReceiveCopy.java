package pexit.pex;

import java.io.File;

import pexit.Action;
import pexit.ChatTab;
import pexit.ChatViewer;
import pexit.Copier;
import pexit.DB;
import pexit.DBFile;
import pexit.DefaultCopier;
import pexit.Main;
import pexit.MessageDataInput;
import pexit.QueryField;
import pexit.ShowMessageButton;
import pexit.UserInterface;
import pexit.util.Util;

/**
 * Copy dialog used for receiving a message.
 * It cooperates with MessageSender to exchange attachments with  
 * the sender.
 */
public class MessageReceiveCopy
			extends DefaultCopier {
	
	// topic or nick.
	String to;
	// counter to assign to the message
	int counter;
	// message id for Chat
	long id;
	// if set to show popup. Otherwise just ticker.
	boolean popup;

	// information only needed when providing the user with 
	// feedback.
	ChatViewer viewer;
	String title;
	String type;
	String message;
	Object[] extra;
	Object[] objects;
	Copier[] attachments;
	Action action;
	int kind;
	MessageDataInput input;
	boolean isInstant;

	// next copier.
	MessageReceiveCopy next = null;
	// file record
	DBFile dbf;
	// isBody. True if is the body msg to show.
	boolean isBody;
	// true when ending
	boolean ended = false;
	// true when forwarded
	boolean forwarded = false;
	// true when alerted
	boolean alerted = false;
	// true if the message has to be forwarded
	boolean forward;

	/**
	 * Constructor. Takes as input all information that 
	 * need to be passed down to Message Sender.
	 */
	public MessageReceiveCopy(
				String znm,
				String file,
				String uc,
				String to,
				boolean prv,
				long id,
				int from,
				Object[] record,
				int encoding,
				int counter,
				boolean popup,
				boolean forward) {
		super(0, file, uc, from, 0, 0, record, null, null, 0);
		this.to = to;
		this.id = id;
		this.counter = counter;
		this.popup = popup;
		this.forward = forward;
		setZone(znm);
		dbf = new DBFile(record);
		dbf.znm = znm;
		dbf.encoding = encoding;
		dbf.priv = prv;
		setOther(dbf);
		isBody = false;
	}

	public void setNextCopier(MessageReceiveCopy next) {
		this.next = next;
	}

	public void copyEnd(boolean status) {
		// A second call returns at once, so the record update, forwarding, lock handling and
		// removal run at most once per copier.
		if (ended) {
			return;
		}
		ended = true;
		super.copyEnd(status);
		// check if local and do update in case.
		boolean local =
			(to == null)
				|| (to.equals(Main.getMyUser()))
				|| (userName.equals(Main.getMyUser()));
		// A forwarding body copy updates the record only when it is private (to set) and local;
		// every other copy always updates it.
		if (!forward || !isBody || (local && (to != null))) {
			updateRecord();
		}
		// try to get a message sender.
		MessageSender ms = MessageSender.getMessageSender(extra);
		// With no MessageSender in extra, nothing below runs: no display, no forwarding, no lock
		// write and no removal.
		if (ms == null) {
			return;
		}
		// handling chat.
		boolean failed = false;
		// Only the body copy with a false status is treated as downloaded and shown.
		if (isBody && !status) {
			// DOWNLOADED!!!!
			ms.setDownloaded(true);
			ms.initForward(znm);
			// setting the message.
			if (Main.chatManager != null) {
				message =
					Main.chatManager.received(
						id,
						Main.db.getZone(znm),
						"pex",
						userName,
						title,
						to,
						type,
						message,
						extra,
						dbf.encoding,
						forward);
			}
			// A null message marks the body as failed, which also blocks any forwarding below.
			if (message == null) {
				// chat manager triggered an alert
				failed = true;
			} else {
				// Chat manager went well. Can display.
				displayMessage();
			}
		}
		// increse the download counter
		counter++;
		// forwarding to others in case.
		// just resending attachment!!!
		if (forward && (next != null) && !forwarded && !failed) {
			// try to start the next outstanding
			// download.
			next.setMessage(message);
			// Hands the message text to the next copier in the chain and starts its download. The
			// forwarded flag keeps a repeated pass from starting it twice.
			Main.protocol.download(next.getRecord(), -1, true, false, next);
			forwarded = true;
		} else
			// if got all and not forwarded. Starting
			// forward. Only in the case the message is not null.
			if (forward && !forwarded && !failed) {
				// in case of private must forward also set step to 1
				// >> NOTE: only if target client (not doing auto-forward)
				boolean forwardk = false;
				// The public zone never enables private forwarding. Other zones need flag 8 to be
				// at least 7.
				if (!dbf.znm.equals("/~/Public")) {
					forwardk = pexit.DB.getFlag(Main.db.getZone(dbf.znm), 8) >= 7;
				}
				// Private messages not meant for this user go to the target peer only. Public
				// messages go to everyone. A private local message is not resent.
				if ((to != null) && !local && forwardk) {
					Main
						.protocol
						.send(Main.db.getPeer(to), userName, znm, type, message, extra, 0, 1);
				} else
					if ((to == null) && !forwarded) {
						// all forwarded.
						Main.protocol.forward(
							userName,
							znm,
							type,
							message,
							extra,
							0,
							1);
						forwarded = true;
					}
			}
		File lock = new File(file);
		// Only an empty file is touched. A true status deletes it; otherwise any bytes are written
		// so it is no longer empty. Write errors are ignored.
		if (lock.length() == 0) {
			if (status) {
				lock.delete();
			} else {
				// write lock (just need any content).
				try {
					os.write(new String("encrypted").getBytes());
				} catch (Exception e) {
				}
			}
		}
		// removing.
		if (status || (getVerbosity() > 0)) {
			// The copier is removed on a true status, or always when verbosity is above zero.
			remove();
		}
	}

	public final String getRoom() {
		return znm;
	}

	public final String getFrom() {
		return userName;
	}

	public final boolean isPrivate() {
		// A message counts as private exactly when a target topic or nick was given.
		return (to != null);
	}

	/**
	 * Set display information if known.
	 */
	public void setDisplayInformation(
				ChatViewer viewer,
				String title,
				String type,
				String message,
				Object[] extra,
				Object[] objects,
				Copier[] attachments,
				Action a,
				int kind,
				MessageDataInput input,
				boolean isInstant) {
		// Marks this copier as the body, which copyEnd needs before it will display the message.
		isBody = true;
		this.viewer = viewer;
		this.title = title;
		this.type = type;
		this.message = message;
		this.extra = extra;
		this.objects = objects;
		this.attachments = attachments;
		this.action = a;
		this.kind = kind;
		this.input = input;
		this.isInstant = isInstant;
	}

	public void setForwardInformation(
				String type,
				String message,
				Object[] extra) {
		// Turns forwarding on whatever the constructor was given.
		forward = true;
		this.type = type;
		this.message = message;
		this.extra = extra;
	}

	protected void displayMessage() {
		if (viewer == null) {
			return;
		}
		Object[] gal = Util.insert(extra, objects, 0, Object.class);
		ShowMessageButton sm =
			ChatTab.addInstantMessage(
				viewer,
				znm,
				userName,
				gal,
				isInstant,
				action,
				type,
				kind);
		sm.setDataSource(input);
		sm.setAttachments(attachments);
		sm.setVisible(true);
		// Pops up at most once per copier, and only with the main frame visible. Otherwise an
		// alert is raised, naming the sender only for private messages.
		if ((popup || Main.ui.autoPopupMessage(getFrom()))
					&& Main.getFrame().isVisible()
					&& !alerted) {
			sm.showMessage(popup);
			alerted = true;
		} else {
			UserInterface.showAlert(
				znm,
				(to != null) ? userName : null,
				userName);
		}
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * updating the database.
	 */
	private void updateRecord() {
		QueryField[] u =
			new QueryField[] { new QueryField(8, 24, getFile())};
		Main.db.query(1, u, 1, 5);
	}
}
