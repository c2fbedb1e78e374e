/*
 * Handles instant-message files (FILETYPE, suffix .pxm): receiving them into a chat view, showing
 * stored ones, saving and loading their records, and building outgoing messages. Incoming content
 * goes through the long handle method. It picks a storage directory and localizes the
 * MessageSender's files. Then it either attaches a show-message button at once or chains
 * MessageReceiveCopy objects, so that the download of file 0 triggers display. Saving writes the
 * attachments into the message body as <<name>> lines and returns one record per file, and loading
 * reads those lines back as DBFile records. The inner PexMessageDataOutput and PexMessageDataInput
 * wrap file streams for composing and reading message bodies.
 */
package pexit.pex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import pexit.ChatMediaPreferences;
import pexit.ChatTab;
import pexit.ChatViewer;
import pexit.Copier;
import pexit.DB;
import pexit.DBFile;
import pexit.DefaultDB;
import pexit.DefaultHandler;
import pexit.DefaultInstantMessageHandler;
import pexit.DefaultProtocol;
import pexit.Handler;
import pexit.HandlerCallback;
import pexit.Main;
import pexit.MessageDataInput;
import pexit.MessageDataOutput;
import pexit.MessageTable;
import pexit.QueryField;
import pexit.ShowMessageButton;
import pexit.Util;
import pexit.Zone;
import pexit.util.FileUtil;
import pexit.util.Str;

public class InstantMessageHandler
extends DefaultInstantMessageHandler
implements Handler {

public final static String COPYRIGHT= "Copyright (C) 2000-2002 Example Software. All rights reserved.";
protected String TITLE= "PexIM";
protected String FILETYPE= "text/x-pex";

/**
 * Name pattern given to MessageSender.localize and, through makeOutputFileName, to
 * Util.datedFilename.
 */
protected String FILETEMPLATE= "Msg%.pxm";

protected int numConfig= 3;
protected int maxFileSize;

/**
 * Always returns null; its results are side effects on the chat viewer, the button and any
 * downloads it starts.
 */
public Vector handle(int operation, String zoneID, ChatViewer cv, String from, String name, String to, String subject, String details, Object[] content, int nPile, int nTopic, boolean enumerate, long replyTo, boolean inline, boolean active, boolean backwards) {
	Main.log(3, "handle called: " + zoneID + " " + from +" "+ name +" "+ details +" "+ subject);
	String dir= Main.getData();
	Object[] dbz= Main.db.getZone(zoneID);
	boolean peer= false;
	boolean doEnum= false;
	String str= Main.getMyUser();
	// Column 4 of the zone record is compared with the current user, so doEnum can only be true in
	// zones this user owns.
	String o= dbz != null ? (String)dbz[4] : null;
	// Any exception, for example a null zoneID, leaves doEnum false; the friends and public zones
	// never enumerate.
	try {
		doEnum= o != null && o.compareTo(str) == 0 &&
			!zoneID.equals("/Chat/Friends") &&
			!zoneID.equals("/~/Public");
	} catch (Exception e) {}
	// force is set when DefaultProtocol.isForMe says the message is not for this node; it sends
	// files into the zone directory and later into forwarding.
	boolean force= !DefaultProtocol.isForMe(dbz, to);
	// place files for peer chat somewhere else
	if(operation == 1 && inline) {
		String user= to;
		if(to == null || to.equals(str))
			user= from;
		peer= DB.getOption(Main.db.getPeer(user),
			20, "svlchat") != null;
		if(peer) {
			String path= "/Chat/Friends/"+
				DefaultDB.splitUser(user)[1];
			// A zone path such as "/Chat/Friends/x" becomes dir plus "Chat", "Friends", "x" joined
			// with the platform separator, with a trailing separator.
			dir += path.substring(1).replace('/', File.separatorChar)+
				File.separator;
		}
	} else if((dbz != null && (o == null || doEnum) &&
		DB.getOption(dbz, 18, "svchat") != null) ||
		force) {
		dir += zoneID.substring(1).replace('/',
			File.separatorChar)+ File.separator;
		if(to == null || force)
			peer= true;
	}
	// On booleans, & gives the same result as && here; forwarding happens when forced or when an
	// owned zone is enumerating.
	boolean forward= force || (doEnum & enumerate);
	MessageSender m= MessageSender.getMessageSender(content);
	// A null sender means the content is not a message this handler understands.
	if(m == null)
		return null;
	boolean resend= false;
	Object[] col= Main.ui.parseOptions(details);
	ShowMessageButton b= null;
	str= (String)col[0];
	// Localizing uses dir, so the directory must be settled before this call and before any
	// getFile call below.
	m.localize(dir, FILETEMPLATE, false);
	m.setZone(zoneID);
	m.setPriv(operation == 1);
	// Index 0 of the sender's files is the message body; indices 1 to nAttach-1 are attachments.
	byte nFile= m.nAttach;
	// Immediate display path: the button shows file 0, and attachments are listed on it without
	// starting any download.
	if(active && (name == null || doEnum)) {
		b= getButton(cv, zoneID, from, col, peer);
		String s= m.getFile(0);
		b.setDataSource(new PexMessageDataInput(zoneID, s, replyTo));
		String[] files= new String[nFile - 1];
		for(int i= 1; i < nFile; i++) {
			String f= m.getFile(i);
			// keep a copy of the attachment next to the message
			if(peer) {
				int sep= f.lastIndexOf(File.separator);
				String copy= dir + f.substring(sep + 1, f.length());
				try {
					FileUtil.copy(f, copy);
				} catch(Exception e) {}
				f= copy;
			}
			files[i - 1]= f;
		}
		if(nFile > 1)
			b.setAttachments(files);
		return null;
	}
	// Download path: each file that still has to arrive gets a MessageReceiveCopy, and each copy
	// links to the next so the files transfer in order.
	try {
		if(m.isDownloaded())
			b= getButton(cv, zoneID, from, col, peer);
		Object[] peerTuple= Main.db.getPeer(name);
		MessageReceiveCopy current= null;
		MessageReceiveCopy firstCopier= null;
		MessageReceiveCopy prevCopier= null;
		// Slot i-1 holds the copier for attachment i; slot 0 is never filled from the message
		// body.
		Copier[] copier= new Copier[nFile - 1];
		for(int i= 0; i < nFile; i++) {
			String s= m.getFile(i);
			// When the body is already downloaded, file 0 gets no copier; the button reads it
			// directly and only attachments are fetched.
			if(!m.isDownloaded() || i > 0) {
				String auth= m.getCookie(i);
				m.names[i].name= s;
				Object[] dbf= getNewRecord(dbz, name,
					auth, doEnum);
				current= new MessageReceiveCopy(zoneID, s, from, to, operation == 1, replyTo, DB.getFlag(peerTuple, 11), dbf, nTopic, i, resend, forward);
				if(prevCopier != null)
					prevCopier.setNextCopier(current);
				prevCopier= current;
			} else
				b.setDataSource(new PexMessageDataInput(
					zoneID, s, replyTo));
			if(i == 0)
				firstCopier= current;
			else
				copier[i - 1]= current;
		}
		// Display details hang on the first copier so the message appears once its file arrives;
		// forwarding details go on the last copier in the chain.
		if(!m.isDownloaded()) {
		 	// handler for showing message set to trigger when the message file downloads
			firstCopier.setDisplayInformation(cv, name, subject, details, content, col,
				copier, getShowMessageAction(), getShowMessageType(), new PexMessageDataInput(zoneID, firstCopier.getFile(), replyTo), peer);
			if(doEnum)
				prevCopier.setForwardInformation(subject, details, content);
			Main.protocol.download(firstCopier.getRecord(), -1, true, false, firstCopier);
			return null;
		} else if(nFile > 1)
			b.setAttachments(copier);
		return null;
	} catch(Exception x) { }
	return null;
}

/**
 * Adds an instant-message entry to the chat viewer and returns its button.
 */
protected ShowMessageButton getButton(ChatViewer cv, String zoneID, String s, Object[] col, boolean peer) {
	return ChatTab.addInstantMessage(cv, zoneID, s, col, peer, getShowMessageAction(), FILETYPE, getShowMessageType());
}

/**
 * Shows a stored message record. Column 8 holds the message path, column 7 the sender and column 3
 * the subject.
 */
public Object handle(String dbzID, Object[] dbf, boolean bl, HandlerCallback hc) {
	String v= (String)dbf[8];
	Object[] f= getAttachments(dbzID, dbf);
	if(!(new File(v)).exists()) {
		Main.status(3, "No such file.");
		return null;
	}
	
	boolean from= MessageTable.getTo(dbf) != null;
	int type;
	// The dialog is shown again for as long as it returns more than 1: 2 means previous, and any
	// larger value means next.
	while((type= ChatTab.showInstantMessage(dbzID,
		(String)dbf[7], from,
		(String)dbf[3],
		newMessageDataInput(dbzID, v,
		Util.longValue(dbf[1])
		), null, f, 4,
		"Instant Message")) > 1) {
		// switch the current selection if the user clicks previous or next
		int tableNum= Main.ui.getTableNo ();
		// Lists the current table's records whose field 26 matches the zone's column 1, and looks
		// for the one with the same path.
		QueryField[] query= new QueryField [1];
		query[0]= new QueryField(0, 26, Main.db.getZone(dbzID)[1]);
		Vector v2= Main.db.query (tableNum, query, 0, 0);
		int incr= type == 2 ? -1 : 1;
		int selected;
		// If no record matches, selected ends at v2.size().
		for (selected=0; selected<v2.size(); selected++)
			if(((Object[])v2.elementAt(selected))[8] != null)
				if(((Object[])v2.elementAt(selected))[8].equals (dbf[8]))
					break;
		// Stepping past either end throws; dbf then stays unchanged and the same message is shown
		// again.
		try {
			dbf= findAdjacentRecord(v2,selected,incr);
		} catch ( ArrayIndexOutOfBoundsException e ) {
		}
		v= (String)dbf[8];
		f= getAttachments(dbzID, dbf);
	}

	return null;
}

/**
 * Walks from selected by incr until a record whose column 8 has the .pxm suffix. For example,
 * selected 3 and incr -1 checks 2, 1, 0, and then index -1 makes Vector.elementAt throw.
 */
public Object[] findAdjacentRecord(Vector v2, int selected, int incr) throws ArrayIndexOutOfBoundsException {
	Object[] dbf;
	int i;
	i= selected + incr;
	
	while (true) {
		dbf = (Object[])(v2.elementAt (i));
		if (dbf[8] != null && (DefaultDB.getSuffix((String)dbf[8])).equals(".pxm"))
			return dbf;
		i += incr;
	}
}

/**
 * Shows a loose file with no zone, and only when bl is true.
 */
public Object handle(String file, boolean bl, HandlerCallback hc) {
	if (bl)
		ChatTab.showInstantMessage(null, null, null, new PexMessageDataInput(null, file, -1), null, null, null, 2, "Instant Message");
	return null;
}

/**
 * nodeID -1 means the transfer is still running, so it waits through DefaultHandler; otherwise the
 * file is shown only once progress equals size.
 */
public void handle(Copier f, long nodeID, boolean b1, HandlerCallback hc) {

	if(nodeID != -1) {
		if (f.getProgress() == f.getSize())
			handle(f.getFile(), b1, hc);
	} else
		DefaultHandler.waitForTransfer(f, 0, -1, b1, hc, this);
}

/**
 * Builds a blank record for an incoming file. It goes in the zone's Archive subzone (zone column 3
 * + "/Archive") when the zone has "svchat" and archive is set, and otherwise in /Search/File.
 * Column 1 is cleared and the size in column 9 starts at 0.
 */
public static Object[] getNewRecord(Object[] zone, String name, String file, boolean archive) {
	// place files for zone chat from self in archive
	String str;
	Object[] dbz;
	if(DB.getOption(zone, 18, "svchat") != null && archive) {
		str= (String)zone[3]+"/Archive";
		dbz= Main.db.newRecord(Main.db.getZone(str));
	} else
		dbz= Main.db.newRecord(Main.db.getZone("/Search/File"));
	dbz[8]= file.trim();
	dbz[1]= null;
	dbz[9]= new Long(0);
	dbz[7]= name;
	return dbz;
}

/**
 * Only rows typed FILETYPE are handled. Up to maxFileDescriptionChars of the message text is
 * appended to column 4 as its description.
 */
public Object[][] saveFile(int tableType, Object[] dataRow, Object[] fileHolder, boolean btmp) {

	if(!(dataRow[6] instanceof String) ||
		!dataRow[6].equals(FILETYPE))
		return null;
	try {
		MessageSender m=
			MessageSender.getMessageSender(fileHolder);
		String file= m.getFile(0);
		String text= DefaultInstantMessageHandler.readFile(file);
		Str s= new Str(text, "\n");
		// Called for its effect on s, which then reads the text after the attachment lines.
		DefaultInstantMessageHandler.getAttachments(s, file);
		String msg= dataRow[4] != null ?
			(String)dataRow[4] :
			"";
		dataRow[4]= msg+
			s.getN(ChatMediaPreferences.maxFileDescriptionChars,
			false);
	} catch(Exception e) {
	}
	// Description errors are ignored, and the record is saved either way.
	return saveFile(tableType, dataRow, fileHolder, ".pxm", btmp);
}

/**
 * Returns one record per sender file, with the message row first, or null if file 0 lacks the
 * suffix or anything throws.
 */
protected Object[][] saveFile(int tableType, Object[] dataRow, Object[] fileHolder, String suffix, boolean btmp) {

	Object[] td;
	try {
		MessageSender m= MessageSender.getMessageSender(
			fileHolder);
		// write the attachment list into the message body
		writeAttachmentList(m);
		long[] idx= m.getIndices();
		Object[][] list= new Object[m.nAttach][];
		for(int i= 0; i < m.nAttach; i++) {
			td= null;
			String s= m.getFile(i);
			if(i == 0) {
				String str= DefaultDB.getSuffix(s);
				if(!str.equals(suffix))
					return null;
				td= dataRow;
				td[8]= s;
				td[6]= FILETYPE;
			} else {
				// Attachment records are new rows in the same zone, copying columns 5, 7 and 10
				// from the message row.
				td= Main.db.newRecord(((Zone)dataRow[0]).intValue());
				td[5]= dataRow[5];
				td[7]= dataRow[7];
				td[10]= dataRow[10];
				td[8]= s;
				Main.db.query(1, td, 1, 1);
				td[6]= "application;attach=true";
			}
			td[9]= new Long(
				new File(s).length());
			// For btmp the record is added uniquely and keeps the sender's index when it is
			// positive; otherwise the global Main.index is bumped and used as the id.
			if (btmp) {
				Main.db.addUniqueRecord(tableType, td);
				if(idx != null && idx[i] > 0)
					td[1]= new Long(idx[i]);
			} else {
				Main.index++;
				td[1]= new Long (Main.index);
			}
			list[i]= td;
		}
		return list;
	} catch(Exception e) {
	}
	return null;
}

/**
 * Attachment names are resolved against the zone's data directory. The message file is put first,
 * so index 0 is the body, as in MessageSender.
 */
public Object[] loadFile(Object[] dbf) {

	String file= (String)dbf[8];
	String text= DefaultInstantMessageHandler.readFile(file);
	Str s= new Str(text, "\n");
	s.skipwhite= false;
	String zoneName= (String)Main.db.getZone(((Zone)dbf[0]).intValue())[3];
	Vector v= DefaultInstantMessageHandler.getAttachments(s, Main.getData()+
		zoneName.substring(1).replace('/', File.separatorChar)+
		File.separator);
	v.insertElementAt(file, 0);
	return filesToDBF(v);
}

/**
 * A DBFile[] option becomes a MessageSender; every other option is passed to the UI unchanged.
 */
public void _sendChat(int nodeIndex, String sender, String to, String subject, String body, MessageDataOutput input, Object[] options, boolean tmp, long replyTo) {
	for (int i=0; i<options.length; i++) {
		if (options[i] instanceof DBFile[]) {
			// This sets up the list of files to be attached to the message.
			MessageSender msgSender= makeSender(to, input, (DBFile[])(options[i]), sender, to != null);
			Main.ui.addChatOption (msgSender);
			} else {
				Main.ui.addChatOption(options[i]);
			}
	}

	// if this message is a reply to another message, note the id of the message being replied to
	if(replyTo != -1)
		Main.ui.addChatOption(new ReplyToID(replyTo));

	// The handler must be set before sendChat so that this object handles the outgoing message.
	Object[] opts= Main.ui.getChatOptions();
		// sets chat handler to this object (the instant message handler)
	Main.ui.setChatHandler(this);

	// asks the UI to send the message with its list of options
	Main.ui.sendChat(nodeIndex, sender, to, this.FILETYPE, body, opts, tmp, 1);
}

/**
 * The name order is the body file first (when input is given) and then each record's column 8;
 * priv is true whenever a recipient is named.
 */
protected MessageSender makeSender(String to, MessageDataOutput input, DBFile[] options, String sender, boolean priv) {
	int n= options.length;
	Vector names= new Vector();
	if(input != null)
		names.addElement(input.getFileName());
	for(int i= 0; i < n; i++)
		names.addElement(options[i].rec[8]);
	return new MessageSender(to, names, sender, priv);
}

public void stop(Object payload) { }

public String getTitle() { return TITLE; }
public String getSuffixes() { return FILETYPE+","+".pxm"; }

public Copier getCopier(int operation, String zoneID, String s, int nFile, long flags, long size, InputStream is, OutputStream os) {
	return null;
}

/**
 * Returns one entry per attachment named in the message. An existing file is given as its path,
 * and a missing one as a MessageReceiveCopy with a fresh /Search/File record that copies columns
 * 5, 7 and 10.
 */
public Object[] getAttachments(String dbzID, Object[] dbf) {
	String file= (String)dbf[8];
	String text= DefaultInstantMessageHandler.readFile(file);
	Vector v= DefaultInstantMessageHandler.getAttachments(new Str(text,
		"\n"), file);
	int n= v.size();
	Object[] out= new Object[n];
	Object[] dbz= Main.db.getZone(dbzID);
	// The peer flag comes from the zone owner in column 4.
	Object[] peer= Main.db.getPeer((String)dbz[4]);
	for(int i= 0; i < n; i++) {
		file= v.elementAt(i).toString();
		if((new File(file)).exists())
			out[i]= file;
		else {
			Object[] ref= Main.db.newRecord("/Search/File");
			int refidx= (i + 1) * 10;
			ref[7]= dbf[7];
			ref[8]= file;
			ref[5]= dbf[5];
			ref[6]=
				"application;attach=true";
			ref[10]=
				dbf[10];
			out[i]= new MessageReceiveCopy(dbzID,
				file, (String)dbf[7],
				null, false, -1,
				DB.getFlag(peer, 11), ref,
				0, i, false, false);
		}
	}
	return out;
}

// Rewrites the message file with the list of attachments ahead of the message text.
private void writeAttachmentList(MessageSender m) {
	// The body must be read and its old attachment lines consumed before the file is reopened for
	// writing, because FileOutputStream truncates it.
	if (m.nAttach <= 1)	// < 1 should NEVER happen, == 1 is only the message file, so nothing to do
		return;
	String file = m.getFile(0);
	String text= DefaultInstantMessageHandler.readFile(file);
	Str s= new Str(text, "\n");
	DefaultInstantMessageHandler.getAttachments(s, file);
	try {
		BufferedOutputStream b= new BufferedOutputStream(new FileOutputStream (file));
		for (int i = 1; i < m.nAttach; i++) {
			String attachment = m.getFile(i);	// 0 of attachments holds the absolute path of the text file
			String firstPart = DefaultDB.getFilePart(attachment);	// file name without suffix
			String suffix = DefaultDB.getSuffix(attachment);	// dot and suffix
			// For example, ".../photo.jpg" is written as "<<photo.jpg>>".
			String attachmentRef = "<<" +  firstPart + suffix +">>\n";
			byte[] refBytes= attachmentRef.getBytes();
			b.write(refBytes, 0, refBytes.length);
		}
		// The rest of the old text follows the new attachment lines.
		String s_post_att = s.getRemainder();
		byte[] postBytes= s_post_att.getBytes();
		b.write(postBytes, 0, postBytes.length);
		b.close();
	} catch (Exception ex) {}
}

/**
 * Creates one /Search/File record per name, in the Vector's order.
 */
public static DBFile[] filesToDBF(Vector fn) {
	int n= fn.size();
	DBFile[] out= new DBFile[n];
	for(int i= 0; i < n; i++) {
		Object[] dbf= Main.db.newRecord("/Search/File");
		dbf[8]= (String)fn.elementAt(i);
		out[i]= new DBFile(dbf);
	}
	return out;
}

public boolean isBody(Object[] record) {
	MessageSender m= MessageSender.getMessageSender(record);
	return m != null;
}

public MessageDataOutput newMessageDataOutput() {
	return new PexMessageDataOutput();
}

public MessageDataInput newMessageDataInput(String zone, String path, long id) {
	return new PexMessageDataInput(zone, path, id);
}

/**
 * initialize must run before open, because open writes to path; open must run before write. The
 * quote source is read separately through readQuote.
 */
class PexMessageDataOutput implements MessageDataOutput {

	String path;
	BufferedOutputStream o;
	String qname;
	BufferedInputStream q;

	PexMessageDataOutput() {
		path= null;
		o= null;
		qname= null;
		q= null;
	}

	public void open() throws IOException {
		o= new BufferedOutputStream(new FileOutputStream(path));
	}

	public void close() {
		try {
			if(o != null) {
				o.flush();
				o.close();
			}if(q != null) {
				q.close();
			}
		} catch(Exception e) {
		}
	}

	public String getFileName() { return path; }
	public void initialize(String zoneName, String outgoingDirectory) { path= makeOutputFileName(zoneName, outgoingDirectory); }
	public long getID() { return -1; }
	public void write(byte[] data, int offset, int size) throws IOException{ o.write(data, offset, size); }
	/**
	 * Discards a partly written message by closing and deleting its file.
	 */
	public void cancel() { try { o.close(); (new File(path)).delete(); } catch(Exception e) { } }
	public void setQuoteSource(String file) { qname= file; }

	/**
	 * Opens the quote file on first use; returns -1 at its end (closing it) or on any error.
	 */
	public int readQuote(byte[] data) {
		try {
			if(q == null)
				q= new BufferedInputStream(new FileInputStream(qname));
			int o= q.read(data);
			if(o == -1)
				q.close();
			return o;
		} catch(Exception e) {
			return -1;
		}
	}

}

public String makeOutputFileName(String zoneName, String outgoingDirectory) { return Util.datedFilename(ChatTab.getDir(zoneName, outgoingDirectory) + FILETEMPLATE); }

/**
 * Reads a message body from path; open must be called before read.
 */
class PexMessageDataInput implements MessageDataInput {

	String zone;
	String path;
	long id;
	BufferedInputStream i;

	public PexMessageDataInput(String zoneName, String path, long id) {
		 this.id= -1;
		 i= null;
		 this.zone= zoneName;
		 this.path= path;
		 this.id= id;
	}

	public void open() throws IOException {
		i= new BufferedInputStream(new FileInputStream(path));
	}
	public void close() {
		try {
			if(i != null) {
				i.close();
			}
		} catch(Exception e) {
		}
	}

	public String getFileName() { return path; }
	public void initialize(String zoneName, String outgoingDirectory) { }

	/**
	 * Returns a known id, or the given one when there is no zone or the zone lacks "svchat".
	 * Otherwise it looks for the path in the zone's Archive subzone and caches the first match's
	 * column 1; with no match it returns -1 without caching.
	 */
	public long getID() {
		if(id != -1 || zone == null)
			return id;
		Object[] dbz= Main.db.getZone(zone);
		if(DB.getOption(dbz, 18, "svchat") == null)
			return id;
		dbz= Main.db.getZone((String)dbz[3]+
			"/Archive");
		QueryField[] q= { new QueryField(0, 28,
			(Zone)dbz[1]),
			new QueryField(8,
				24, path)
		};
		Vector v= Main.db.query(1,
			q, 1);
		if(v.size() == 0)
			return -1;
		id= Util.longValue(((
			Object[])v.elementAt(0))[1]);
		return id;
	}

	public int read(byte[] data) throws IOException { return i.read(data); }

}

} // end of class
