package pexit.pex;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Vector;

import pexit.DB;
import pexit.DefaultDB;
import pexit.EncodingManager;
import pexit.Length;
import pexit.Main;
import pexit.MessageBody;
import pexit.util.Util;

/**
 * The MessageSender is a sender class to be inserted
 * in the messaging extra list. It will be then interpreted
 * to send the files associated with the message to 
 * the other side.
 */
public class MessageSender
		implements Length, MessageBody {

	// filename is in names[0].
	public byte nAttach = 0;
	private String[] files;
	public ExtraNames[] names;
	public ExtraNames[] cookies;
	public long[] indices;
	private boolean indexed = false;
	private String user;
	private String zone;
	private boolean priv;
	private boolean downloaded = false;

	/**
	 * Constructor needed by Constructable.
	 */
	public MessageSender() {
	}

	public int init(int vers) {
		// nAttach is a byte, so masking reads it as 0..255; a stored -56 sizes the arrays at 200.
		names = new ExtraNames[nAttach & 0xff];
		indices = new long[nAttach & 0xff];
		cookies = new ExtraNames[nAttach & 0xff];
		return 335609855;
	}

	/**
	 * Standard constructur for handling single attachment
	 * object.
	 */
	public MessageSender(String user, String file, String zone, boolean priv) {
		files = new String[1];
		names = new ExtraNames[1];
		cookies = new ExtraNames[1];
		this.user = user;
		this.zone = zone;
		this.priv = priv;
		files[0] = file;
		names[0] =
			new ExtraNames(
				file.substring(
					file.lastIndexOf(File.separator) + 1,
					file.length()));
		nAttach = 1;
		indices = new long[nAttach];
	}

	/**
	 * Standard constructor for handling multiple attachments.
	 */
	public MessageSender(
		String user,
		Vector attachs,
		String zone,
		boolean priv) {
		files = (String[]) Util.vectorToArray(attachs);
		// The count is kept in a byte, so attachs must hold at most 127 entries for these array
		// sizes to stay non-negative.
		nAttach = (byte) attachs.size();
		indices = new long[nAttach];
		names = new ExtraNames[nAttach];
		cookies = new ExtraNames[nAttach];
		this.user = user;
		this.zone = zone;
		this.priv = priv;
		for (int i = 0; i < nAttach; i++) {
			names[i] =
				new ExtraNames(
					files[i].startsWith("&")?
						files[i]:
						(files[i].substring(
							files[i].lastIndexOf(File.separator)+1,
							files[i].length())));
		}
	}
	
	public boolean isHandled() {
		return files != null;
	}

	public String getFile(int i) {
		return files[i];
	}
	
	public String getOrgFile(int i) {
		return names[i].name;
	}

	public String getCookie(int i) {
		return cookies[i].name;
	}

	public void setRecords(Object[][] records) {
		// Copies the index from column 1 of each record, up to the shorter of the two counts.
		// Extra records are ignored, and missing ones leave the index at 0.
		int min = (nAttach < records.length) ? nAttach : records.length;
		for (int i = 0; i < min; i++) {
			indices[i] = pexit.Util.longValue(records[i][1]);
		}
		indexed = true;
	}

	public boolean isIndexed() {
		return indexed;
	}

	public long[] getIndices() {
		return indices;
	}

	public void setZone(String zone) {
		this.zone = zone;
	}
	
	public void setPriv(boolean priv) {
		this.priv = priv;
	}

	public void localize(String prefix, String cookie, boolean handle) {
		// The first localize call fixes the file names; later calls change nothing.
		if (files != null) {
			return;
		}
		files = new String[nAttach];
		// messages are renamed after local db.
		for (int i = 0; i < nAttach; i++) {
			// Unless handle is set, the first entry takes a dated name built from prefix and
			// cookie.
			if ((i == 0) && !handle) {
				// handling message name from nick
				files[0] = pexit.Util.datedFilename(prefix + cookie);
			} else {
				// keep only the last path element of the received name.
				String name = new File(names[i].name).getName();
				// "." and ".." become "_", so the target stays a plain name under prefix.
				if (name.equals("..") || name.equals(".")) {
					name = "_";
				}
				files[i] = prefix + name;
				File chk = new File(files[i]);
				// if exists rename with date
				if (chk.exists()) {
					String ext = DefaultDB.getFilePart(name);
					String suf = DefaultDB.getSuffix(name);
					files[i] =
						pexit.Util.datedFilename(prefix + ext + "%" + suf);
				}
			}
		}
	}

	/**
	 * Localize sender name locally with the original name.
	 */
	public void localize() {
		if (files != null) {
			return;
		}
		files = new String[nAttach];
		for (int i = 0; i < nAttach; i++) {
			files[i] = names[i].name;
		}
	}

	/**
	 * Sets the name as a local message name.
	 * To be called when initializing a Sender forwarder!
	 */
	public void initForward(String zone) {
		// initializing.
		if (files == null) {
			files = new String[nAttach];
		}
		// Missing local names fall back to the received names, and the outgoing names are then cut
		// to their last path element.
		for (int i = 0; i < nAttach; i++) {
			if (files[i] == null) {
				files[i] = names[i].name;
			}
			names[i] = new ExtraNames(files[i].substring(
					files[i].lastIndexOf(File.separator)+1,
					files[i].length()));
		}
	}

	/* (non-Javadoc)
	 * @see pexit.Length#length()
	 */
	public int length() {
		// integrate outbound file name.
		int nAtt = names.length;
		// Every call resets nAttach from names and adds one new table-13 record per attachment
		// with a fresh cookie, so calling it twice adds records twice.
		nAttach = (byte) nAtt;
		// overall length
		int length = 1;
		for (int i = 0; i < nAtt; i++) {
			int encoding = 0;
			if (Main.getChatFilter() instanceof EncodingManager) {
				encoding =
					((EncodingManager) Main.getChatFilter()).getEncoding(
						zone,
						user,
						priv);
			}
			String cookie = pexit.Util.randomString(32, 'a', 'z');
			Object[] mat = Main.db.newRecord(DB.getTableZone(13));
			// A null zone becomes the public zone and stays set for later calls.
			if (zone == null) {
				zone = "/~/Public";
			}
			mat[0] = Main.db.getZone(zone)[1];
			mat[3] = new File(files[i]);
			mat[4] = cookie;
			mat[7] = user;
			mat[5] = new Boolean(priv);
			mat[6] = new Integer(encoding);
			Main.db.addRecord(13, mat);
			cookies[i] = new ExtraNames(Main.db.toDataReference(13, 3, mat));
			// Total is 1 + name and cookie lengths + 8 per index + class name length. One
			// attachment with 10 + 20 gives 39 plus the class name.
			length += names[i].length() + cookies[i].length();
		}
		// if indices also set
		if (indices != null) {
			length += nAtt * 8;
		}
		return length + this.getClass().getName().length();
	}

	public void sending() {
	}

	//
	// static methods doing useful things.
	//

	/**
	 * Get the message sender object from the input extra list.
	 * 
	 * @param extra listo of object in extra section 
	 * @return the MessageSender or null if nothing found.
	 */
	public static MessageSender getMessageSender(Object[] extra) {
		// Returns null for a null list. If several senders are present, the first one wins.
		if (extra == null) {
			return null;
		}
		MessageSender ms = null;
		for (int i = 0; i < extra.length; i++) {
			if (extra[i] instanceof MessageSender) {
				ms = (MessageSender) extra[i];
				break;
			}
		}
		return ms;
	}

	public void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}

	public boolean isDownloaded() {
		return downloaded;
	}

	/* (non-Javadoc)
	 * @see pexit.MessageBody#getInputStream()
	 */
	public InputStream getInputStream() {
		// Stays null until setDownloaded(true). Any failure to open files[0] also yields null.
		if (!isDownloaded())
			return null;
		try {
			return
				new BufferedInputStream(
					new FileInputStream(files[0]));
		} catch (Exception e) {
			return null;
		}
	}

}
