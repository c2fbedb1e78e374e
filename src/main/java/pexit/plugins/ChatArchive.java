/*
 * Archives outgoing and received chat in per-zone and per-peer message tables, and keeps library
 * records attached to archived messages in step between zone members and the zone owner. The
 * sending and received hooks read the zone's flag 8 value and its svchat, svlchat and stfwd
 * options to decide whether a message is archived, queued for forwarding or passed through.
 * Non-text bodies go to the ChatHandler plugins returned by getPlugins. Record edits in zones with
 * flag 8 below 7 travel as RecordOut extras in MESSAGETYPE chat messages, and handle applies them
 * on the receiving side. Attached-record queries register an AttachedQueryTracker in a shared
 * static vector, which filter and finished consume when the owner's responses arrive. The static
 * helpers that send chat or create trackers go through current, which load sets.
 */
package pexit.plugins;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.ImageProducer;
import java.net.URL;
import java.util.BitSet;
import java.util.Date;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import pexit.Action;
import pexit.Actionable;
import pexit.AnyAction;
import pexit.Bytes;
import pexit.ChatHandler;
import pexit.ChatManager;
import pexit.ChatTab;
import pexit.ChatView;
import pexit.ChatViewFactory;
import pexit.ChatViewer;
import pexit.DB;
import pexit.DBFile;
import pexit.DefaultDB;
import pexit.DefaultPlugin;
import pexit.DefaultProtocol;
import pexit.DefaultTab;
import pexit.EditList;
import pexit.EditPanel;
import pexit.Idleable;
import pexit.ImageIcon;
import pexit.Layout;
import pexit.Length;
import pexit.LibraryTab;
import pexit.Main;
import pexit.MessageDataInput;
import pexit.MessageDataOutput;
import pexit.MessageQueue;
import pexit.MessageQueueFactory;
import pexit.MessageTable;
import pexit.Plugin;
import pexit.QueryField;
import pexit.QueryResultsFilter;
import pexit.QueueableChatMessage;
import pexit.SearchResultsTab;
import pexit.Tabable;
import pexit.TableEvent;
import pexit.Util;
import pexit.Zone;
import pexit.ZoneExtender;
import pexit.pex.MessageSender;
import pexit.pex.ReplyToID;
import pexit.util.MessageBox;

/**
Archives zone and private chat messages in searchable tables, attaches
records to messages and forwards chat when forwarding is enabled.
*/

public class ChatArchive extends DefaultPlugin
	implements ChatManager, ZoneExtender, Actionable, Idleable, ChatViewFactory,
				QueryResultsFilter, ActionListener, ChatHandler {

	public static final String COPYRIGHT = "Copyright (C) 2000-2002 Acme Widgets Inc. All rights reserved.";

	// indicate changes were made in checkbox after show
	boolean changed = false;

	/**
	 * Title returned by getTitle.
	 */
	public static String TITLE = "ChatArchive";
	/**
	 * Label of the first action, the per-peer archiving toggle in the member popup.
	 */
	public static String MENU_TITLE = "Log private messages with this peer";

	/**
	 * Message type of the record-change messages built by the private sendChat. archiveMessage
	 * returns early for this type, so these transfers are never archived themselves, and
	 * getSuffixes returns it.
	 */
	protected static transient final String MESSAGETYPE = "data/x-chatarchive";

	/**
	 * Filled on first use in archiveMessage and never refreshed, while archivePrivateMessage and
	 * received fetch a fresh list each time. Each element is an Object[] whose index 10 holds the
	 * ChatHandler.
	 */
	Vector plugins; // cached chat handler plugins
	/**
	 * Replaced by every showOption call; saveOption reads whichever box was created last, so
	 * saveOption has to follow a showOption.
	 */
	JCheckBox archiveBox;
	/**
	 * Set by load; the static helpers sendRecords, attachParentQuery and addTableListener, and the
	 * menu actions, reach the instance through it.
	 */
	static ChatArchive current;
	/**
	 * Shared by all instances: menu actions and attachParentQuery add trackers, and cleanup
	 * removes them. findTracker returns the first tracker whose zone id matches, so with two open
	 * queries on one zone the older one receives every response.
	 */
	private static Vector attachedTrackers = new Vector();

	/**
	 * Returned by getWaitSecs; each IDLE call then prunes pendingPeers.
	 */
	protected int waitSecs = 3600; 		// wait an hour to remove peers from pendingPeers Vector
	/**
	 * finished only reports a finished query to an archive list registered here through
	 * addQuerying.
	 */
	static Vector queryingLists = new Vector();
	/**
	 * Names looked up with getPeer; pruneIdlePeers drops those whose peer has no message queue
	 * left.
	 */
	Vector pendingPeers = new Vector();				// peer names

	/**
	 * Six actions. Index 1 is the Update History action, which initActions decorates with its icon
	 * by that index, so the order matters.
	 */
	Action[] actions = new Action[] {
		new AnyAction(MENU_TITLE, "%ZonesWindow/popup/member",
			2, true, -1) {
			// Toggles svlchat on the peer named by the event.
			public void actionPerformed(ActionEvent ae) { toggleUserArchiving(ae); }
			// Enabled only with at least one selected member whose name resolves and is not the
			// local user.
			public void checkEnabled(Tabable tab, int selected, int tabNo) {
				boolean enable = false;
				if (selected > 0) {
					String pname = ChatTab.getName(tab.getTabNo() == 0,
						true);
					enable = pname != null && !DefaultProtocol.isMyUser(pname);
				}
				setEnabled(enable);
			}
		},
		new AnyAction("Update History", null,
			2, false, 4) {
			// Works on the first ChatArchiveList among the current viewer's views; with none,
			// nothing happens.
			public void actionPerformed(ActionEvent ae) { 
				ChatViewer cv = Main.ui.getChatViewer();
				ChatArchiveList clist = getMyView(cv.getViews());
				if (clist != null) {
					clist.updateHistory();
				}
			}
			// Checked in order: any central archiver shows the button; otherwise a peer needs
			// svlchat on its record, and a zone must exist, have flag 8 below 7 and carry svchat.
			// With neither peer nor zone name it stays hidden.
			public boolean checkVisible(Tabable tab, String zoneName,
				String peerName) {
				if (hasCentralArchiver()) {
					return true;
				} else if (peerName != null) {
					Object[] peer = Main.db.getPeer(peerName);
					return DB.getOption(peer, 20, "svlchat") != null;
				} else if (zoneName == null) {
					return false;
				} else {
					Object[] zone = Main.db.getZone(zoneName);
					if (zone == null) {
						return false;
					}
					if (DB.getFlag(zone, 8) >= 7) {
						return false;
					}
					return DB.getOption(zone, 18, "svchat") != null;
				}
			}
		},
		new AnyAction("Attach records", "%ZonesWindow/popup/member",
			2, true, -1) {
			// The search branch links the found records to the selected message and sends them to
			// the owner at once; the create branch opens an editor for a new record.
			public void actionPerformed(ActionEvent ae) {
				ChatView view = Main.ui.getChatViewer().getCurrentView();
				if (!(view instanceof ChatArchiveList)) {
					return;
				}
				EditList chatList = (ChatArchiveList)view;
				Frame frame = Main.ui.getBestFrame(chatList);
				String q = MessageBox.ask(frame, "Attach records",
					"Would you like to search for existing records to attach, "
					+ "or create a new one?",
					new String[] { "Search existing records", "Create new record"},
					0);
				// Parent of the list's zone, where the linked records are searched or created.
				Object[] archiveSub =
					Main.db.getParent(chatList.getZone());
				if (q.startsWith("Search")) {
					sendRecords(archiveSub, attachRecords(archiveSub,
						chatList, true));
				} else {
					EditPanel newReggie = new EditPanel(1,
						archiveSub, null, true, true);
					String attachToTitle = "Add record to " + archiveSub[3];
					Main.ui.newWindow(attachToTitle, newReggie, true, frame);
					Object[] rec = newReggie.getLibraryRecord();
					// Field 2 of the new record takes the selected message's ID, the same link
					// attachRecords sets when multiRecs is true.
					Object[] selectedChat = selectedRecord(chatList);
					// saving the new record added it, and the zone's table listener
					// (actionPerformed) sends it to the owner
					rec[2] = selectedChat[1];
				}
			}
			// Enabled only on tab 1, with a selection, when the current view is archiving.
			public void checkEnabled(Tabable tab, int selected, int tabNo) {
				boolean enabled = tab.getTabNo() == 1 &&
					selected > 0 && ((ChatTab)tab).getChatViewer().getCurrentView().
					isArchiving();
				setEnabled(enabled);
			}
		},
		new AnyAction("Show attached records", "%ZonesWindow/popup/member",
			2, true, -1) {
			// Asks the owner for the records linked to the selected message, then opens a library
			// window filtered on field 2 equal to that message's ID.
			public void actionPerformed(ActionEvent ae) {
				ChatView view = Main.ui.getChatViewer().getCurrentView();

				if (!(view instanceof ChatArchiveList)) {
					return;
				}
				EditList chatList = (ChatArchiveList)view;
				Object[] selectedChat = selectedRecord(chatList);
				Object[] archiveParent =
					Main.db.getParent(chatList.getZone());
				// Registers a tracker before the window opens, so responses arriving meanwhile are
				// caught by filter.
				attachParentQuery(archiveParent, selectedChat);

				LibraryTab ltab = (LibraryTab)
					Main.ui.newWindow(2, archiveParent, null);
				
				ltab.getEditList().setFilter(2, selectedChat[1], 26);
			}
			// Needs exactly one selected message, since only one ID can be shown.
			public void checkEnabled(Tabable tab, int selected, int tabNo) {
				boolean enabled = tab.getTabNo() == 1 &&
					selected == 1 && ((ChatTab)tab).getChatViewer().getCurrentView().
					isArchiving();
				setEnabled(enabled);
			}
		},
		new AnyAction("Attach message", "%ZonesWindow/popup/member",
			4, true, -1) {
			// Runs from the library tab: the selected library record is linked to the first
			// message found in the zone's Archive subzone and sent to the zone's owner as an
			// update.
			public void actionPerformed(ActionEvent ae) {
				Tabable tab = Main.ui.getTab(2);
				EditList list = tab.getEditList();
				Object[] zone = list.getZone();
				sendRecords(zone, attachRecords(getArchiveSubZone(zone), list, false));
			}
			// The false argument only asks for an svchat zone and a single selection on tab 2.
			public void checkEnabled(Tabable tab, int selected, int tabNo) {
				boolean enabled = isAttachEnabled(tab, selected, tabNo, false);
				setEnabled(enabled);
			}
		},
		new AnyAction("Show attached message", "%ZonesWindow/popup/member",
			4, true, -1) {
			// With flag 8 at 7 or more the message is read from the local archive table; otherwise
			// the owner is queried and the tracker, in show mode, displays the answer once
			// finished runs.
			public void actionPerformed(ActionEvent ae) {
				Tabable tab = Main.ui.getTab(2);
				Object[] rec = selectedRecord(tab.getEditList());
				Object[] zone = Main.db.getZone(tab.getZoneName());
				if (DB.getFlag(zone, 8) >= 7) {
					showAttachedMessage(zone, rec);
				} else {
					if (rec == null) {
						Main.status(2, "Could not find attached message");
						return;
					}
					// Query template from the zone's layout whose field 1 is the selected record's
					// ID, sent to the owner by queryPeer.
					Object[][] outgoing = new Object[1][];
					outgoing[0] = Main.db.newRecord(zone);
					outgoing[0][1] = rec[1];
					queryPeer(zone, outgoing);
					Vector recs = new Vector();
					recs.addElement(rec);
					// Show-mode tracker holding only rec: filter copies the response into it and
					// cleanup calls showAttachedMessage with it.
					AttachedQueryTracker tracker =
						current.newTracker(zone, recs, true);
					attachedTrackers.addElement(tracker);
				}
			}
			public void checkEnabled(Tabable tab, int selected, int tabNo) {
				// The true argument also needs field 2 of the selected record to be set.
				setEnabled(isAttachEnabled(tab, selected, tabNo, true));
			}
		},
	};

	/**
	 * Head of the chain built by stack; sending and received call it first and stop when it
	 * returns null.
	 */
	protected ChatManager stackedChatManager;
	/**
	 * Head of the chain built by stack; filter falls back to it and finished always calls it
	 * first.
	 */
	protected QueryResultsFilter stackedQueryResultsFilter;

	/** Return the default title. */
	public String getTitle() { return TITLE; }

	/** Loads the plugin and sets up its actions. */
	public boolean load() {

		// Actions are decorated and current is set even when super.load returns false.
		boolean ret = super.load();
		initActions();
		current = this;

		return ret;
	}

	/**
		Creates the archive tables of the archived zones and peers.
	*/

	public void loaded() {
		// create the subzone table objects
		Vector all = Main.db.getAll(DB.TBLZONES);
		int max = all.size();

		int i;
		Object[] zone = null;

		// Only zones where the local level is at least owner and svchat is set get their Archive
		// subzone table.
		for (i = 0; i < max; i++) {
			zone = (Object[])all.elementAt(i);

			if ((DB.getFlag(zone, DB.ZONEMYLEVEL) < DB.LEVELOWNER)
				|| (DB.getOption(zone, DB.ZONEOPTIONS, "svchat") == null)) continue;

			zone = getArchiveSubZone(zone);

			if (zone != null) {
				// The table object is not kept here, so only what its constructor does lasts.
				new ChatArchiveTable((String)zone[DB.ZONENAME], null);
			}
		}

		// create the tables for the
		// personal user library tables
		Vector list = Main.db.getAll(DB.TBLPEERS);
		max = list.size();
		String peer = null;

		// zone is reused for peer records; peers with svlchat get a table named /Chat/Friends/
		// plus the name from toName.
		for (i = 0; i < max; i++) {
			zone = (Object[])list.elementAt(i);
			if (DB.getOption(zone, DB.PEEROPTIONS, "svlchat") == null) continue;
			peer = DefaultDB.toUser(zone);
			new ChatArchiveTable(getUserArchiveSubZoneName(DefaultDB.toName(peer)), peer);
		}
	}

	/**
		Archives outgoing zone and private messages.

		@see pexit.ChatHandler#sending
	*/

	public Object[] sending(
		String toZone, String fromUser, String fromGroup, String peerSecureID,
		String messageType, String body, Object[] extras) {

		// A null extras becomes an empty array for the return value, but the stacked manager still
		// receives the original extras.
		Object[] retVal = extras;

		if (retVal == null) retVal = new Object[] {};
		// The stacked manager may veto: a null from it is returned at once and nothing is
		// archived.
		if ((stackedChatManager != null)
			&& ((retVal = stackedChatManager.sending(toZone, fromUser, fromGroup,
			peerSecureID, messageType, body, extras)) == null)) return retVal;

		// if the peerSecureID is a zero-length string (empty string),
		// then it is a zone message
		boolean zoneMessage = peerSecureID != null && peerSecureID.length() == 0;
		// Zone messages continue as if no peer were given, so privateSend below is false for them.
		if (zoneMessage) peerSecureID = null;

		// Without zone or peer there is nothing to archive, and the extras pass through.
		if (toZone == null && peerSecureID == null) return retVal;

		Object[] rec = null;
		// A peer with no group means a direct private send; a group with a peer goes through
		// archivePrivateMessage.
		boolean privateSend = peerSecureID != null
			&& fromGroup == null;

		Object[] zone = Main.db.getZone(toZone);

		boolean safe = zone == null ? false :
			DB.getFlag(zone, 8) >= 7;

		// Private sends and zones with flag 8 of 7 or more go to archiveMessage; every other send
		// is archived only when svlchat is set. A null result from either leaves retVal as the
		// extras.
		if (privateSend || safe) {
			rec = archiveMessage(toZone, fromUser, fromGroup, peerSecureID,
				messageType, body, extras, privateSend);

			if (rec != null) retVal = rec;

		} else if ((rec = archivePrivateMessage(toZone, fromGroup, peerSecureID,
			messageType, body, extras)) != null) {

			retVal = rec;

		}

		return retVal;
	}

	/**
		Deletes the library records of the files sent with a message
		to another user.
	*/
	
	public static void deleteTransferRecords(String toZone, Object[] extras,
		Object[] record) {

		// Runs only for a destination other than the local user. Without a MessageSender only the
		// given record is deleted; otherwise each attached file's table 1 record, found by field
		// 8, is deleted, and any exception ends the loop silently.
		if ((toZone != null) && !toZone.equals(Main.getMyUser())) {
			MessageSender sender = MessageSender.getMessageSender(extras);

			if (sender == null) {
				if (record != null) {
					Main.db.deleteRecord(1, record);
				}
				return;
			}

			try {
				byte nAttach = sender.nAttach;
				for (int i = 0; i < nAttach; i++) {
					record = Main.db.getRecord(1, 8,
						sender.getFile(i));
					if (record != null) {
						Main.db.deleteRecord(1, record);
					}
				}
			} catch (Exception e) {
			}
		}
	}

	/** Return true if a private message in a safe zone is to be forwarded. */

	private final static boolean isForwarded(Object[] zone, boolean privateMessage,
		String peerSecureID) {
		// All four must hold: a zone record, a private message, flag 8 of 7 or more, a peer other
		// than the local user, and the stfwd option. A private message to oneself is therefore
		// never forwarded.
		return (zone != null && privateMessage && DB.getFlag(zone, 8)
			>= 7) 
			&& !Main.protocol.matchUsers(peerSecureID, Main.getMyUser())
			&&(DB.getOption(zone, 18, "stfwd") != null);
	}
	
	/**
		Archives an outgoing message in the archive table of its zone or peer.

		@return the extras with the message ID appended
	*/

	private Object[] archiveMessage(String toZone, String fromUser,
		String fromGroup, String peerSecureID, String messageType,
		String body, Object[] extras, boolean privateSend) {
		// record transfers and empty messages aren't archived
		if ((messageType != null
			&& messageType.equals(MESSAGETYPE))
			|| ((messageType == null || messageType.equals("text/plain"))
			&& (body == null || body.length() == 0))) return extras;

		// True when the record is built here and still has to be added to table 1; a record found
		// by a MessageID already exists.
		boolean freshRecord = false;
		Object[] attached = null;
		Object[] zone = null;
		MessageSender sender = null;
		zone = Main.db.getZone(toZone);

		isForwarded(zone, peerSecureID != null && peerSecureID.length() != 0,
			peerSecureID);

		// Takes the first MessageSender in the extras and looks up the table 1 record of its first
		// file by field 8. Without a sender or file the exception is swallowed and attached stays
		// null.
		try {

			for (int i = 0; i < extras.length; i++) {
				if (extras[i] instanceof MessageSender) {
					sender = (MessageSender)extras[i];
					break;
				}
			}

			attached = Main.db.getRecord(1, 8,
				sender.getFile(0));	// get the resource rec
		} catch (Exception e) {
		}

		boolean safeChat = false;
		boolean forwarding = false;

		// Zone sends read svchat and stfwd from the zone options; private sends read only svlchat
		// from the peer, so forwarding stays false for them.
		if (!privateSend) {
			if (zone != null) {
				safeChat = DB.getOption(zone, 18, "svchat") != null;
				forwarding = DB.getOption(zone, 18, "stfwd") != null;
			}
		} else {
			Object[] peer = Main.db.getPeer(peerSecureID);
			if (peer != null) {
				safeChat = DB.getOption(peer, 20, "svlchat") != null;
			}
		}

		// Runs before the archive check, so transfer records are deleted even when nothing is
		// archived.
		deleteTransferRecords(fromGroup, extras, attached);

		// With neither archiving nor forwarding the extras return without a MessageID.
		if (!safeChat && !forwarding) return extras;

		Object[] parent = null;

		// Zone sends archive under the zone's Archive subzone; private sends under /Chat/Friends/
		// plus the second part that splitUser returns.
		if (!privateSend) {
			parent = ChatArchive.getArchiveSubZone(zone);
		} else {
			String[] users = DefaultDB.splitUser(peerSecureID);
			String alias = users[1];
			parent = ChatArchive.getUserArchiveSubZone(alias);
		} 

		MessageTable dtable = (MessageTable)getTable((String)parent[3], null);
		int tableIndex = dtable.getTableIndex();

		// True for every send without a peer, which includes all zone sends since sending clears
		// an empty peer ID.
		boolean broadcast = !(peerSecureID != null && peerSecureID.length() != 0);

		Object[] rec = null;

		long messageID;
		// No MessageID in the extras (-1) means the first pass, so a record is built; otherwise
		// the message was archived earlier and its record is fetched by zone id and that ID.
		if ((messageID = messageID(toZone, fromUser, fromGroup,
			peerSecureID, messageType, body, extras)) == -1) {
			// local send
			rec = Main.db.newRecord(parent);

			if (attached == null) {
				freshRecord = true;
			} else {
				// Copies fields from index 3 of the attached library record. With lengths 12 and
				// 15 that is min(12, 15) - 3 = 9 fields, indices 3 to 11; makeMessageRecord then
				// overwrites 3, 5, 6, 7 and 10, so 4, 8, 9 and 11 keep the library values.
				System.arraycopy(attached, 3, rec,
					3, Math.min(rec.length, attached.length)
					- 3);
			}

			// Only element 0 of parseOptions(body) is stored; messageID -1 keeps the ID that
			// newRecord assigned.
			rec = makeMessageRecord(null, rec,
				fromGroup != null ? fromGroup : Main.getMyUser(),
				peerSecureID, messageType == null ? "text/plain" : messageType,
				(String)Main.ui.parseOptions(body)[0], Main.getMyUser(), -1,
				getReplyID(extras));
		} else {
			QueryField[] fields = new QueryField[] {
				new QueryField(0, 28,
				(Zone)parent[1]),
				new QueryField(1, 26, new Long(messageID))
			};

			Vector list = Main.db.query(1, fields, 1);
			// No stored record for the ID gives null, and sending then keeps its previous return
			// value.
			if (list.size() <= 0) {
				return null;
			}

			rec = (Object[])list.elementAt(0);
			freshRecord = false;
		}

		// A sender not yet handled stops here: the ChatHandler plugins are skipped and the sender
		// gets no records.
		if ((sender != null) && !sender.isHandled()) {
			if (freshRecord && (privateSend || broadcast || forwarding)) {
				Main.db.addRecord(1, rec);
			}
			return appendMessageID(Util.longValue(rec[1]), extras);
		}

		if (plugins == null) {
			plugins = 
				Main.db.getPlugins(32768L);
		}
		Object[][] rlist = null;
		boolean handled = false;
		// The first plugin whose saveFile returns non-null stores the message, and its records are
		// given to the sender.
		for (int i = 0, j = plugins.size(); i < j; i++) {
			if ((rlist = ((ChatHandler)(((Object[])plugins.
				elementAt(i))[10]))
				.saveFile(tableIndex, rec, extras,
				privateSend || broadcast || forwarding)) != null) {
				handled = true;
				break;
			}
		}
		// With no plugin taking it, a fresh record is the only record, added to table 1 only for
		// private, broadcast or forwarded sends.
		if (freshRecord && !handled) {
			rlist = new Object[1][];
			rlist[0] = rec;
			if (privateSend || broadcast || forwarding) {
				Main.db.addRecord(1, rec);
			}
		}
		// For a record fetched by ID that no plugin handled, rlist stays null.
		if (sender != null) {
			sender.setRecords(rlist);
		}

		return appendMessageID(Util.longValue(rec[1]), extras);
	}

	/** Returns the archive table of a zone, creating it if needed. */

	public static ChatArchiveTable getTable(String zoneKey, String peer) {
		// The class is loaded once and cached; an existing table for the key and peer is reused,
		// otherwise a new one is built.
		if (chatArchiveTableClass == null) {
			chatArchiveTableClass =
				ChatArchive.loadClass("pexit.plugins.ChatArchiveTable");
		}
		ChatArchiveTable table = (ChatArchiveTable)MessageTable.getTable(
			chatArchiveTableClass, zoneKey, peer);

		if (table != null) {
			return table;
		} else {
			return new ChatArchiveTable(zoneKey, peer);
		}
	}

	/**
	 * Cached on first use by getTable.
	 */
	static Class chatArchiveTableClass;
	/**
	 * Cached on first use by appendMessageID.
	 */
	static Class objectClass;
	
	/** Appends a MessageID holding the record ID to the extras. */

	private Object[] appendMessageID(long messageID, Object[] extras) {
		// null extras become a one-element array; otherwise pexit.util.Util.append receives the
		// MessageID with Object as element type.
		MessageID mID = new MessageID(this, messageID);
		Object[] retVal;
		if (extras == null) {
			retVal = new Object[] { mID };
		} else {
			if (objectClass == null) {
				objectClass = ChatArchive.loadClass("java.lang.Object");
			}
			retVal = pexit.util.Util.append(extras, mID,
				objectClass);
		}
		return retVal;
	}

	/**
		Archives an outgoing message of a zone without safe mode, or a
		private message, if archiving is on for it.
	*/
	
	Object[] archivePrivateMessage(String toZone, String fromGroup,
		String peerSecureID, String messageType, String body, Object[] extras) {

		Object[] zone = Main.db.getZone(toZone);
		boolean privateMessage = peerSecureID != null && peerSecureID.length() != 0;

		// Private messages follow the peer's svlchat; zone messages follow the zone's svlchat.
		if (!isArchivedFor(zone, peerSecureID)) {
			return null;
		}

		Object[] parent = zone == null ? null : ChatArchive.getArchiveSubZone(zone);
		String tableName;

		// a member's archive subzone comes from the owner after he has entered (activated)
		if (parent == null && !privateMessage) return null;
		// Private tables are named /Chat/Friends/ plus toName of the peer; zone tables use the
		// Archive subzone's key.
		if (privateMessage) {
			tableName = ChatArchive.getUserArchiveSubZoneName(
				DefaultDB.toName(peerSecureID));
		} else {
			tableName = (String)parent[3];
		}

		MessageTable table = getTable(tableName, peerSecureID);

		if (messageType == null) {
			messageType = "text/plain";
		}

		// Private messages take the /Chat/Friends zone as parent, which supplies the record layout
		// and the owner from field 4.
		if (parent == null) {
			parent = Main.db.getZone("/Chat/Friends");
		}

		// Next free ID: with a highest index of 41 the message gets 42.
		long messageID = table.getHighestIndex() + 1;
		Object[] rec = makeMessageRecord(parent, null, 
			Main.getMyUser(), peerSecureID, messageType, body,
			(String)parent[4], messageID, getReplyID(extras));

		// Non-text bodies are stored only by the first plugin whose saveFile returns non-null; if
		// none does, nothing is stored.
		if (!messageType.equals("text/plain")) {
			Vector list = Main.db.getPlugins(32768L);
			int tableNo = table.getTableIndex();

			for (int i = 0, max = list.size(); i < max; i++) {
				if (((ChatHandler)(((Object[])list.elementAt(i))[10])).
					saveFile(tableNo, rec, extras, true) != null) {
					break;
				}
			}
		} else {
			table.addRecord(rec);
		}

		// Re-read after storing, so the MessageID carries the ID the record holds at that point.
		messageID = Util.longValue(rec[1]);
		// The first stored record matching rec gets field 12 set to byte 3.
		Vector recs = Main.db.query(table.getTableIndex(), rec, 
			1, 0);

		if (recs.size() != 0) {
			((Object[])recs.elementAt(0))[12] = new Byte((byte)3);
		}
		
		return appendMessageID(messageID, extras);
	}
	
	/**
		Archives a received zone or private message, or queues it for
		forwarding when forwarding is on.

		@param id 	Can be a message ID intentionally set on sending.
		@return the body, or null if the message was queued for forwarding
	*/

	public String received(long id, Object[] rec,
		String tag, String user, String listName, String peerSecureID,
			String messageType, String body, Object[] extras, int keyInfo, boolean privateMessage) {

		// The stacked manager may veto, which returns null to the caller.
		if ((stackedChatManager != null)
			&& (stackedChatManager.received(id, rec, tag, user, listName, peerSecureID,
				messageType, body, extras, keyInfo, privateMessage)) == null) return null;

		// The passed flag is overwritten: only a non-empty peer ID counts as private.
		privateMessage = peerSecureID != null && peerSecureID.length() != 0;

		boolean forwarded = isForwarded(rec, privateMessage, peerSecureID);

		// Zone messages need flag 8 below 7. For private messages the sender's svlchat decides,
		// since user is what isArchivedFor checks.
		if ((privateMessage || DB.getFlag(rec, 8) < 7)
			&& (forwarded || isArchivedFor(rec, 
			privateMessage ? user : null))) {
			boolean useFile = false;
			// null, empty and text/plain bodies are stored as text; every other type goes to the
			// ChatHandler plugins.
			if (messageType == null || messageType.equals("text/plain")
				|| messageType.equals("")) {
				messageType = "text/plain";
			} else {
				useFile = true;
			}
			
			Object[] parent;
			Object[] rec2 = null;

			long replyID = getReplyID(extras);

			// Forwarded messages are queued and null is returned, so the caller gets no body.
			if (forwarded) {
				makeMessageRecord(rec, null, user,
					peerSecureID, messageType, body, Main.getMyUser(),
					-1, replyID);

				queueForward(rec, user, peerSecureID, messageType, body, extras);

				return null;
			} else {
				getArchiveSubZone(rec);

				// Zone messages use the zone's Archive subzone; private ones use /Chat/Friends/
				// plus the second part of the sender's split name.
				if (!privateMessage) {
					parent = ChatArchive.getArchiveSubZone(rec);
				} else {
					String[] users = DefaultDB.splitUser(user);
					String alias = users[1];
					parent = ChatArchive.getUserArchiveSubZone(alias);
				}

				// Without an archive subzone the body passes on unarchived.
				if (parent == null) return body;
				
				MessageTable table = getTable((String)parent[3],
					user);

				long messageID;
				// A sender-set ID is kept. Unless the parent's flag 8 is exactly 7, the table's
				// highest index moves to it, so after id 100 the next local message gets 101.
				if (id > 0) {
				
					messageID = id;
					if (DB.getFlag(parent, 8) != 7) {
						table.setHighestIndex(id);
					}
				} else {
				
					messageID = table.getHighestIndex() + 1;
				}
				// The owner comes from field 4 of the parent.
				rec2 = makeMessageRecord(parent, null, user,
					peerSecureID, messageType, body,
					(String)parent[4], messageID, replyID);

				int tableNo = table.getTableIndex();

				// The first plugin whose saveFile returns non-null stores the file body; if none
				// does, nothing is stored.
				if (useFile) {

					Vector list = Main.db.getPlugins(32768L);

					for (int i = 0, max = list.size(); i < max; i++) {
						if (((ChatHandler)(((Object[])list.elementAt(i))[10])).
							saveFile(tableNo, rec2, extras, true) != null) {
							break;
						}
					}

				} else {
					table.addRecord(rec2);
				}

				// The first stored record matching rec2 gets byte 3 in field 12, and for file
				// bodies rec2's field 4 as well.
				Vector recs = Main.db.query(tableNo, rec2, 1, 0);

				if (recs.size() != 0) {

					Object[] stored = (Object[])recs.elementAt(0);
					stored[12] = new Byte((byte)3);

					if (useFile) stored[4] = rec2[4];
			
				}

				return body;
			}
		}
		return body;
	}

	/**
		Return a new Reggie record with pre-defined fields, such
		as add date and version indicating an update
	*/

	public static Object[] makeMessageRecord(Object[] zone,
		Object[] rec, String fromGroup, String peerSecureID, String messageType,
			String body, String owner, long messageID, long replyID) {

		// Fields set: 1 ID when non-negative, 2 reply ID when not -1, 3 body, 5 sender, 6 type
		// defaulting to text/plain, 7 owner and 10 current time in milliseconds;
		// MessageTable.setTo adds the recipient.
		if (rec == null) {
			rec = Main.db.newRecord(zone);
		}

		if (messageID >= 0) rec[1] = new Long(messageID);
		rec[3] = body;
		rec[5] = fromGroup;

		rec[7] = owner;
		rec[6] = messageType != null && messageType.length() != 0
			? messageType : "text/plain";
		rec[10] = new Long(new Date().getTime());

		if (replyID != -1) {
			rec[2] = new Long(replyID);
		}

		MessageTable.setTo(rec, peerSecureID);
		return rec;
	}

	boolean isArchivedFor(Object[] zone, String peerSecureID) {
		// A non-empty peer ID checks svlchat on that peer's record; otherwise svlchat on the zone.
		if (peerSecureID != null && peerSecureID.length() != 0) {
			return DB.getOption(Main.db.getPeer(peerSecureID),
				20, "svlchat") != null;
		}

		return DB.getOption(zone, 18, "svlchat") != null;
	}

	/**
		Return the reply or parent ID, the ID of the record to which another record is
		attached or to which a message is a reply.
	*/
	
	public static long getReplyID(Object[] extras) {
		// First ReplyToID in the extras; -1 when there is none or the extras are null.
		if (extras == null) return -1;
		for (int i = 0, max = extras.length; i < max; i++) {
			if (extras[i] instanceof ReplyToID)
				return ((ReplyToID)extras[i]).id;
		}
		return -1;
	}

	/**
		Return the message record ID.
	*/

	public long messageID(String toZone, String fromUser, String fromGroup,
		String peerSecureID, String messageType, String body, Object[] extras) {
		// First MessageID in the extras; -1, as archiveMessage expects, when there is none.
		if (extras == null) return -1;
		for (int i = 0, max = extras.length; i < max; i++) {
			if (extras[i] instanceof MessageID)
				return ((MessageID)extras[i]).messageID;
		}
		return -1;
	}
	
	// -- listener methods
	
	/**
		Adds the chat logging checkbox to the zone options.
	*/
	
	public void showOption(Object[] zone, Container container, boolean edit) {
	
		// Zones with flag 8 of 7 or more are checked by svchat; others only when svlchat is
		// exactly the empty string, so an "H" value leaves the box unchecked.
		int security = DB.getFlag(zone, 8);
		boolean safe = security >= 7;
	
		// create archive panel
		archiveBox = new JCheckBox("Log public chat messages in a searchable database");
		boolean selected;
		
		if (safe) {

			selected = DB.getOption(zone, 18, "svchat") != null;

		} else {

			selected = "".equals(DB.getOption(zone, 18, "svlchat"));

		}

		archiveBox.setSelected(selected);

		GridBagConstraints c = new GridBagConstraints();
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;

		Container panel = new JPanel(new GridBagLayout());
		container.add(panel, c);

		panel.add(archiveBox, c);

		// Cleared before the listener is added, so an earlier dialog's change does not carry over.
		changed = false;
		archiveBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent ie) {
				changed = true;
			}
		});

		if (safe) {
			// the owner changes it when creating the zone and in its Properties alike (ZoneChanger's
			// third argument is "creating", not "may edit")
			archiveBox.setEnabled(true);
		} else {
			// For zones below 7 the box is enabled only when flag 8 is above 0.
			if (DB.getFlag(zone, 8) > 0) {
				archiveBox.setEnabled(true);
			} else {
				archiveBox.setEnabled(false);
			}
		}
	}
	
	/** Return true if the editing panel has changed. */

	public boolean isChanged(Object[] zone) {
		return changed;
	}
	
	public void saveOption(Object[] zone) {
		// Always passes underlined false, the non-history setting.
		setArchived(zone, archiveBox.isSelected(), false);
	}

	/**
		Turns chat archiving of a zone on or off.

		@param underlined Set to true for the history ("H") option.
	*/

	public static void setArchived(Object[] zone, boolean flag,
		boolean underlined) {
		// Turning on keeps an existing value: "" stays "" even with underlined true, and "H"
		// becomes "" with underlined false. Turning off works only when underlined matches the
		// stored mode; with "H" stored, setArchived(z, false, false) leaves "H".
		boolean safe = DB.getFlag(zone, 8) >= 7;
		String object = underlined ? "H" : "";
		String current;

		if (safe) {
			current = DB.getOption(zone, 18, "svchat");
			boolean wasArchived = current != null;
			boolean wasHistory =
				"H".equals(current);

			if (wasArchived) {
				if (flag) {
					if (!wasHistory) object = "";
				} else {
					if (underlined != wasHistory) {
						flag = true;
						object = wasHistory ? "H" : "";
					}
				}
			}

			DB.setOption(zone, 18, "svchat", 
				flag ? object : null);

			// the archive subzone takes the zone's options, svchat with them: its archive list
			// reads it there (ChatArchiveList.getPeer asks the owner of an svchat zone)
			if (flag) {
				// The subzone key is the zone key plus /Archive, the name getArchiveSubZone looks
				// up.
				MessageTable.createSubZone("Archive",
					zone, new StringBuffer().append(zone[3]).append(
					"/Archive").toString(), null);
			}

		}

		// For every zone svlchat follows flag; when turning off, a non-empty value such as "H" is
		// kept and only "" is cleared.
		current = DB.getOption(zone, 18, "svlchat");
		DB.setOption(zone, 18, "svlchat", 
			flag ? object : current != null && current.length() != 0 ? current : null);
	}
	
	/**
	 * Nothing to undo, since changes are written only by saveOption.
	 */
	public void cancelOption(Object[] zone) {
	}

	/**
		Creates the data directory of an archived zone, listens to its
		table and resumes forwarding, depending on the event.
	*/

	public void activated(Object[] zone, Object[] peer, int receiver) {
		// Cases 0 and 1 need svchat or stfwd and create the data directory. They break unless a
		// peer is given, flag 8 is at least 2 and no Archive subzone exists yet; in that case they
		// fall into case 3 and add the table listener.
		switch (receiver) {
			case 0:
			case 1:
				if (DB.getOption(zone, 18, "svchat") == null
					&& DB.getOption(zone, 18, "stfwd")
					 == null) return;
				DefaultDB.createDataDir(zone);
				// a member gets the owner's record, and with it svchat, only once he has entered
				// (Peer's JOINOK asks for it): he then shows its archive and lists its archive
				// subzone as on entering; the owner's own change (no peer) shows it in his open window
				if (peer == null && DB.getFlag(zone, 8) >= 7 && DB.getOption(zone, 18, "svchat") != null)
					showArchiveList((String)zone[3], null);
				if (peer == null || DB.getFlag(zone, 8) < 2 || getArchiveSubZone(zone) != null) break;
				showArchiveList((String)zone[3], null);
			case 3:
				if (DB.getOption(zone, 18, "svchat") != null) {
					addTableListener((String)zone[3], false);
					DefaultProtocol.list(zone);
				}
				break;
			case 5:
				// if forwarding is on
				if (DB.getOption(zone, 18, "stfwd")
					 != null && DB.getFlag(zone, 8) >= 4) {
					// fire up the message queue
					MessageQueue queue = MessageQueueFactory.findMessageQueue(peer);
					// Case 5 resumes the peer's queue only when stfwd is set and flag 8 is at
					// least 4.
					if (queue != null) queue.sendNext();
				}
				break;
		}
	}

	/** Return an archive list view for an archived zone or peer, or null. */
	
	public ChatView getView(String zoneKey, String userID) {
		// A user ID wins over the zone key, and the other is cleared. A central archiver yields a
		// list even when not archiving, passing archiving false.
		if (zoneKey == null && userID == null) return null;

		boolean isCentral = hasCentralArchiver();
		boolean archiving = false;
		if (userID != null) {
			Object[] peer = Main.db.getPeer(userID);
			archiving = peer != null &&
				DB.getOption(peer, 20, "svlchat") != null;
			zoneKey = null;
		} else {
			Object[] zone = Main.db.getZone(zoneKey);
			archiving = zone != null && DB.getOption(zone,
				18, "svchat") != null;
			userID = null;
		}

		if (!isCentral && !archiving) return null;

		return new ChatArchiveList(zoneKey, userID,
			archiving);
	}
	
	/** Find the first archive list in a vector. */
	
	public ChatArchiveList getMyView(Vector views) {
		// First ChatArchiveList in the vector, or null.
		for (int i = 0, max = views.size(); i < max; i++) {
			if (views.elementAt(i) instanceof ChatArchiveList) {
				return (ChatArchiveList)views.elementAt(i);
			}
		}
		return null;
	}

	boolean hasCentralArchiver() {
		return Main.getCentralArchiver() != null;
	}
	
	// Idleable interface

	public int getWaitSecs() {
		return waitSecs;
	}

	public void call(String method, Object value) {
		// Only the IDLE call prunes; any other method name is ignored.
		if (!method.equals("IDLE")) return;
		pruneIdlePeers();
	}

	/**
		Remove the names of any peers that no longer have
		a message queue.
	*/

	void pruneIdlePeers() {
		// Walks backwards so removing an element does not skip the next.
		for (int i = pendingPeers.size() - 1; i >= 0; i--) {
			if (MessageQueueFactory.findMessageQueue(
				Main.db.getPeer((String)pendingPeers.elementAt(i))) == null) {
				pendingPeers.removeElementAt(i);
			}
		}
	}
	
	// -- QueryResultsFilter
	
	public Object[] filter(Object[] from, int protocol, int version, int operation, int what,
		Object[] extended) {
		// responses from the zone owner to an attached records query
		// are stored locally
		Object[] zone = Main.db.getZone((Zone)extended[0]);
		AttachedQueryTracker arc = findTracker((Zone)extended[0]);

		if (arc != null && zone[4].equals(DefaultDB.toUser(from))) {
			// Show mode copies fields 1 on into the tracked record for cleanup to display.
			if (arc.showMessageMode) {
				Object[] rec = arc.getRecord(0);
				for (int i = 1, max = rec.length; i < max; i++) {
					rec[i] = extended[i];
				}
				return null;
			}

			// Drops the matching tracked record, so cleanup will not detach it, then updates the
			// local copy in place or adds it.
			arc.gotResponseRecord(extended);
			zone = findRecord(extended, true);
			if (zone != null) {
				for (int i = 1, max = zone.length; i < max; i++) {
					zone[i] = extended[i];
				}
				return null;
			} else {
				Object id = extended[1];
				// The ID is saved and written back after addRecord, so extended keeps the sender's
				// ID.
				Main.db.addRecord(1, extended, false);
				extended[1] = id;
				return null;
			}
		}
		// Anything else goes to the stacked filter, or through unchanged when there is none.
		if (stackedQueryResultsFilter != null) {
			return stackedQueryResultsFilter.filter(from, protocol, version, operation,
				what, extended);
		}
		return extended;
	}

	/**
		Finishes an attached records query, or marks the query of an
		archive list as finished.
	*/

	public void finished(Zone zone, Object[] rec, int found, int arg) {
		// The stacked filter is told first, even for a null zone.
		if (stackedQueryResultsFilter != null) {
			stackedQueryResultsFilter.finished(zone, rec, found, arg);
		}
		if (zone == null) return;
		AttachedQueryTracker arc;
		// A tracked query ends with cleanup and a refresh of the zone's open library tab.
		if ((arc = findTracker(zone)) != null) {
			arc.cleanup();
			DefaultTab ltab = (LibraryTab)Main.ui.
				findComponent(2, Main.db.getZone(zone.intValue()), null, true);
			if (ltab != null) {
				ltab.getEditList().refresh(true);
			}
		} else {
			// Otherwise the chat tab of the zone, then of its parent, then tab 1 is tried, and
			// only a registered archive list under it is told the query finished.
			ChatTab tab = (ChatTab)Main.ui.findComponent(1,
				Main.db.getZone(zone.intValue()), null, true);
			// the list of an archived zone queries its archive subzone, under the zone's tab
			if (tab == null) {
				tab = (ChatTab)Main.ui.findComponent(1,
					Main.db.getParent(Main.db.getZone(zone.intValue())), null, true);
			}
			if (tab == null) {
				tab = (ChatTab)Main.ui.getTab(1);
			}
			if (tab == null) {
				return;
			}
			ChatArchiveList view = getMyView(tab.getChatViewer().getViews());

			if (view == null || queryingLists.indexOf(view) == -1) {
				return;
			}
			view.setQueryFinished(arg);
		}
	}

	/**
		Return the tracker of the query on this zone, or null.
	*/

	private AttachedQueryTracker findTracker(Zone zone) {
		// Compares the tracker's zone id (field 1) with equals.
		for (int i = 0, max = attachedTrackers.size(); i < max; i++) {
			AttachedQueryTracker arc = (AttachedQueryTracker)
				attachedTrackers.elementAt(i);
			if (arc.zone[1].equals(zone)) return arc;
		}
		return null;
	}

	// -- Querying vector utility methods
	
	public static void addQuerying(ChatArchiveList view) {
		// Registers a list that finished may notify.
		queryingLists.addElement(view);
	}
	
	public static void removeQuerying(ChatArchiveList view) {
		queryingLists.removeElement(view);
	}
	
	// -- Zone name utility methods ---------------------------
	
	public static Object[] getArchiveSubZone(String zoneKey) {
		// Zone key plus /Archive: "/Team" gives "/Team/Archive".
		return Main.db.getZone(new StringBuffer().append(zoneKey).append("/Archive").
			toString());
	}
	
	/**
	 * Uses the key in field 3 of the zone record.
	 */
	public static Object[] getArchiveSubZone(Object[] zoneRec) {
		return getArchiveSubZone((String)zoneRec[3]);
	}
	
	public static String getUserArchiveSubZoneName(String zoneKey) {
		// "/Chat/Friends/" plus the key, so alias x gives "/Chat/Friends/x".
		return new StringBuffer().append("/Chat/Friends").append("/").
			append(zoneKey).toString();
	}
	
	/**
	 * Uses field 3 of the record as the key.
	 */
	public static String getUserArchiveSubZoneName(Object[] zoneRec) {
		return getUserArchiveSubZoneName((String)zoneRec[3]);
	}
	
	public static Object[] getUserArchiveSubZone(String zoneKey) {
		// Same name as getUserArchiveSubZoneName, looked up as a zone.
		return Main.db.getZone(new StringBuffer().append("/Chat/Friends").append(
			"/").append(zoneKey).toString());
	}
	
	/**
	 * Uses field 3 of the record as the key.
	 */
	public static Object[] getUserArchiveSubZone(Object[] zoneRec) {
		return getUserArchiveSubZone((String)zoneRec[3]);
	}
	
	// -- Menu actions ------------------------------------------------
	
	protected void toggleUserArchiving(ActionEvent ae) {
		
		// Does nothing when the event names no peer or the peer is unknown.
		ChatTab tab = (ChatTab)Main.ui.getTab(1);
		String peerSecureID = ChatTab.getName(ae, false);

		if (peerSecureID == null) return;

		Object[] peer = Main.db.getPeer(peerSecureID);

		if (peer == null) return;

		String peerAlias = (String)peer[3];
		String zoneKey = getUserArchiveSubZoneName(peer);
		Object[] parentZone = Main.db.getZone(zoneKey);

		// The peer's archive subzone under /Chat/Friends is created on first use.
		if (parentZone == null) {
			parentZone = MessageTable.createSubZone("Archive",
				Main.db.getZone("/Chat/Friends"), zoneKey, peerSecureID);
		}

		// svlchat toggles between "" and null. Turning on also creates the data directory and
		// shows the list; turning off keeps the subzone and its data.
		if (DB.getOption(peer, 20, "svlchat") == null) {
			DB.setOption(peer, 20, "svlchat", "");
			DefaultDB.createDataDir(parentZone);
			showArchiveList(null, peerSecureID);
		} else {
			DB.setOption(peer, 20, "svlchat", null);
		}
	}

	/**
	 * Does nothing without a viewer or when the viewer already shows an archive list, so the list
	 * is added at most once.
	 */
	private void showArchiveList(String zoneKey, String peerSecureID) {
		ChatViewer cv = Main.ui.getChatViewer(zoneKey, peerSecureID);
		if (cv == null) return;
		Vector views = cv.getViews();
		for (int i = 0, j = views.size(); i < j; i++) {
			if (views.elementAt(i) instanceof ChatArchiveList) return;
		}

		cv.addView(getView(zoneKey, peerSecureID));
		
		ChatTab tab = Main.ui.getChatTab(cv);

		if (tab != null) {
			// Rechecks which actions are visible, since checkVisible depends on the archive state.
			tab.checkVisibleActions(tab);
		}
	}

	/**
	 * Decorates action 1 with the image from uhistorybut.gif next to this class. Any failure, such
	 * as a missing resource, is swallowed and leaves the action plain.
	 */
	protected void initActions() {

		try {

			URL url = getClass().getResource("uhistorybut.gif");
			((javax.swing.Action)actions[1]).putValue("NoRm",
				Main.getBestFrame().createImage((ImageProducer)url.getContent()));
			((javax.swing.Action)actions[1]).putValue("SmallIcon", new ImageIcon(url));
			((javax.swing.Action)actions[1]).putValue("SIze", new Dimension(28, 20));
			((javax.swing.Action)actions[1]).putValue("OVal", new Boolean(true));
			((javax.swing.Action)actions[1]).putValue("ShortDescription",
				"Update history list from zone owner");

		} catch (Exception e) {
		}
	}
	
	public Action[] getActions() { return actions; }

	/**
		Attaches the records found by the local search results tab to the
		selected message, or the selected message to the first found record.

		@param zone The zone searched for matching records.
	*/

	protected static Object[] attachRecords(Object[] zone,
		EditList chatList, boolean multiRecs) {
		
		// With multiRecs each found record's field 2 takes the selected message's ID, and all are
		// returned. Otherwise the selected record's field 2 takes the first found record's ID and
		// a one-element array holds it; with no results an empty array comes back.
		Vector recs = SearchResultsTab.search(zone);
		Object[] attachToRec = selectedRecord(chatList);

		Object[] retVal = null;

		if (multiRecs)
			retVal = new Object[recs.size()];
		else
			if (recs.size() > 0) {
				retVal = new Object[1];
				retVal[0] = attachToRec;
			} else retVal = new Object[0];

		for (int i = 0, max = recs.size(); i < max; i++) {
			int j = i;
			// Falls back to the search result itself when table 1 has no match.
			Object[] rec = findRecord((Object[])recs.elementAt(j), false);
			if (multiRecs) {
				rec[2] = attachToRec[1];
				retVal[j] = rec;
			} else {
				attachToRec[2] = rec[1];
			}

			if (!multiRecs) break;
		}

		// Reports the number of results even in single mode, where only one link is made.
		Main.status(3, new StringBuffer().append("").append(recs.size()).
			append(" records were attached to message.").toString());

		return retVal;
	}

	private static void showAttachedMessage(Object[] zone, Object[] rec) {

		// Field 2 holds the ID of the attached message; without it there is nothing to show.
		if (rec == null || rec[2] == null) {
			Main.status(2, "Could not find attached message");
			return;
		}

		Object[] parent = ChatArchive.getArchiveSubZone(zone);
		
		MessageTable dtable =
			(MessageTable)ChatArchive.getTable((String)parent[3],
			null);
		int tableNo = dtable.getTableIndex();

		// The archive table is searched by field 1 for that ID.
		rec = Main.db.getRecord(tableNo, 1, rec[2]);
		ChatArchiveList.viewMessage(parent, rec);
	}

	private boolean isAttachEnabled(Tabable tab, int selected, int tabNo,
		boolean showAttached) {
		boolean enabled = false;

		// Requires svchat on the tab's zone and exactly one selection on tab 2.
		Object[] zone = Main.db.getZone(tab.getZoneName());

		if (DB.getOption(zone, 18, "svchat")
			 == null) return false;

		if (selected == 1 && tab.getTabNo() == 2) {
			if (showAttached) {
				Object[] rec = selectedRecord(tab.getEditList());
				enabled = rec[2] != null;
			} else {
				enabled = true;
			}
		}

		return enabled;
	}

	/**
		Return the record of a selected item.
	
	*/
	
	static Object[] selectedRecord(EditList chatList) {
		// Resolves the selected row to its table 1 record, or to the row itself when there is
		// none.
		return findRecord(chatList.getRecord(chatList.getSelectedRow()),
			false);
	}	

	static Object[] findRecord(Object[] chatRec, boolean local) {
		// Queries table 1 by zone id and record ID. On a miss, local true gives null, and false
		// returns the passed record.
		QueryField[] query = new QueryField[] {
			new QueryField(0, 28,
				(Zone)chatRec[0]),
			new QueryField(1, 26,
				(Long)chatRec[1])
		};

		Vector recs = Main.db.query(1, query, 1, 0);

		if (recs.size() > 0) return (Object[])recs.elementAt(0);

		return local ? null : chatRec;
	}

	private static void sendRecords(Object[] zone, Object[] rec) {
		// Each record is wrapped as an op 3 (update) RecordOut with its serialized bytes.
		Object[] rout = new Object[rec.length];
		Object[] orig = null;
		for (int i = 0, max = rout.length; i < max; i++) {
			orig = (Object[])rec[i];
			rout[i] = new RecordOut((Long)orig[1], 3,
				DB.toBytes(orig, null, false));
		}
		current.sendChat(zone, rout);
	}

	/**
		Asks the owner of the room for the records attached to a message.

		@param zone The room of the archive list: the zone id a message keeps in the
			archive's file can be another zone's after a restart.
	*/

	private static void attachParentQuery(Object[] zone, Object[] rec) {

		// Zones with flag 8 of 7 or more return before a tracker is created.
		if (DB.getFlag(zone, 8) >= 7) {
			// don't send records
			return;
		}

		QueryField[] fields = new QueryField[] {
			new QueryField(0, 28, (Zone)zone[1]),
			new QueryField(2, 26,
				(Long)rec[1]),
		};

		// Local records already linked (field 2 equal to the message ID) are tracked; those not
		// confirmed by the owner get field 2 cleared in cleanup.
		Vector recs = Main.db.query(1, fields, -1);

		AttachedQueryTracker tracker = 
			current.newTracker(zone, recs, false);

		attachedTrackers.addElement(tracker);

		Object[][] records = new Object[1][];
		// Template asking the owner for records whose field 2 is the message ID.
		records[0] = Main.db.newRecord(zone);
		records[0][2] =
			rec[1];

		queryPeer(zone, records);
	}

	private static void queryPeer(Object[] zone, Object[][] records) {

		// Zones with flag 8 of 7 or more never query the owner.
		if (DB.getFlag(zone, 8) >= 7) {
			// don't send records
			return;
		}

		// The query goes to the zone's owner, named in field 4, with the owner's alias in the pass
		// fields.
		Object[] peer = Main.db.getPeer((String)zone[4]);

		QueryField[] fields = new QueryField[] {
			new QueryField(3, 24,
			(String)peer[3]),
		};

		byte[] pass = QueryField.toBytes(fields);

		BitSet peerMask = new BitSet();
		int writeIndex = -1;
		boolean forward = false;
		boolean one = false;
		boolean wildcard = false;
		
		int writeMask = 
			DefaultProtocol.initQuery(1, 15,
			writeIndex, 64, (Zone)zone[1],
			DefaultProtocol.MAXRESPONSESIN);

		// Converts the templates with the zone's layout from field 10.
		QueryField[] qfields = Main.getExtendedQuery().toQuery(
			(Layout)zone[10], peerMask, records, forward, one);

		DefaultProtocol.queryOne(peer, 1, zone, writeMask,
			peerMask, records, fields, Main.getExtendedQuery().toBytes(qfields),
			pass, 65,
			DefaultProtocol.MAXRESPONSESIN, wildcard, false, 64);
	}

	// -- end menu actions ----------------------------------

	// interface stacking

	public boolean stack(Plugin plugin) {
		// Inserts a plugin into the chain. If the current head refuses it, the new plugin takes
		// the old head and becomes head. A plugin implementing both interfaces is stacked only as
		// a chat manager.
		if (plugin instanceof ChatManager) {
			if (stackedChatManager == null) {
				stackedChatManager = (ChatManager)plugin;
			} else if (!((Plugin)stackedChatManager).stack(plugin)) {
				plugin.stack((Plugin)stackedChatManager);
				stackedChatManager = (ChatManager)plugin;
			}
			return true;
		}

		if (plugin instanceof QueryResultsFilter) {
			if (stackedQueryResultsFilter == null) {
				stackedQueryResultsFilter = (QueryResultsFilter)plugin;
			} else if (!((Plugin)stackedQueryResultsFilter).stack(plugin)) {
				plugin.stack((Plugin)stackedQueryResultsFilter);
				stackedQueryResultsFilter = (QueryResultsFilter)plugin;
			}
			return true;
		}

		return false;
	}

	/**
		Returns the hex release number.
	*/
	
	public int getVersion() {
		return 0x2030000;
	}
	/**
		Listen on this zone for all changes to messages in the database.
 
		@param zoneStr file name path to new or changed zone
		@param parent true to listen on the parent of the zone instead
	*/
	
	public static void addTableListener(String zoneStr, boolean parent) {
		// With parent true the listener is placed on the parent zone's key.
		if (parent) {
			zoneStr = (String)Main.db.getParent(Main.db.getZone(zoneStr))[3];
		}
		Main.ui.addTableListener(1, zoneStr, current);
	}
	
	// -- end listener methods ----------------------------------

	public void actionPerformed(ActionEvent ae) {
		// Table changes in zones with flag 8 below 7 go to the owner: event id 1 sends an add with
		// bytes, 2 a delete without bytes, and 3 an update with bytes.
		TableEvent te = (TableEvent)(Object)ae;
		Object[] zone = Main.db.getZone((Zone)te.rec[0]);

		if (DB.getFlag(zone, 8) >= 7) {
			// safe zones don't send record changes
			return;
		}

		RecordOut rout = null;

		switch (te.getID()) {
			case 1:
				rout = new RecordOut((Long)te.rec[1], 1,
					DB.toBytes(te.rec, null, false));
				break;
			case 2:
				rout = new RecordOut((Long)te.rec[1], 2, null);
				break;
			case 3:
				rout = new RecordOut((Long)te.rec[1], 3,
					DB.toBytes(te.rec, null, false));
				break;
		}

		sendChat(zone, new Object[] { rout });
	}
	
	public void sendChat(int protocol, String fromZone, String fromUser,
		String messageType, String body, MessageDataOutput data,
		Object[] extras, boolean synch, long id) {
		// Makes this plugin the UI chat handler for this send only, then restores the previous
		// one.
		ChatHandler handler = Main.ui.getChatHandler();
		Main.ui.setChatHandler(this);
		Main.ui.sendChat(fromZone, fromUser, messageType, body, extras, synch,
			2);
		Main.ui.setChatHandler(handler);
	}

	private void sendChat(Object[] zone, Object[] records) {
		// Zones with flag 8 of 7 or more send nothing. Otherwise a MESSAGETYPE message with an
		// empty body goes to the zone, with field 4 as the user and the records as extras.
		if (DB.getFlag(zone, 8) >= 7) return;
		sendChat(1, (String)zone[3],
			(String)zone[4], MESSAGETYPE, "", null,
			records, false, -1);
	}

	/**
		Applies the record changes sent by a zone member to the records
		of a safe zone.
	*/

	public Vector handle(int protocol, String zoneKey, ChatViewer viewer,
		String fromUser, String fromGroup, String peerSecureID, String messageType,
		String body, Object[] extras, int flags, int keyInfo, boolean synch,
		long id, boolean local, boolean history, boolean quiet) {
		// Applies record changes only in zones with flag 8 of 7 or more, and only from members of
		// the zone.
		Object[] zone = Main.db.getZone(zoneKey);

		if (DB.getFlag(zone, 8) < 7) {
			return null;
		}

		if (Main.db.getMember(zoneKey, fromUser, false) == null) {
			return null;
		}

		for (int i = 0, max = extras.length; i < max; i++) {
			if (!(extras[i] instanceof RecordOut)) continue;

			RecordOut rout = (RecordOut)extras[i];
			int opType = rout.getOpType();

			// Op 2 carries no bytes, so the record is found by zone id and the sent ID.
			if (opType == 2) {
				QueryField[] fields = new QueryField[] {
					new QueryField(0, 28, (Zone)zone[1]),
					new QueryField(1, 26, new Long(rout.recordID))
				};
				Main.db.query(1, fields, 1, 1);
			} else {
				Object[] rec = null;
				try {
					// Bytes that fail to decode are skipped.
					rec = DB.toRecord(new Bytes(rout.recordBytes), false);
				} catch (Exception e) {
				}
				if (rec == null) continue;

				// Op 1 adds a copy of the sent record. When the stored ID differs, the sender is
				// told, for example sent 17 and stored 23.
				if (opType == 1) {
					Object[] newRec = Main.db.newRecord(zone);
					long sentID = Util.longValue(rec[1]);
					copyFields(newRec, rec);
					Main.db.addRecord(1, newRec);
					long newID = Util.longValue(newRec[1]);
					if (sentID != newID) {
						// tell the sender the ID the record got here
						Main.pex.sendIDMessage(zoneKey, fromUser, sentID, newID);
					}
				} else if (opType == 3) {
					// Op 3 puts the local zone id in so findRecord can match; unknown records are
					// ignored.
					rec[0] = zone[1];
					Object[] existing = findRecord(rec, true);
					if (existing != null) {
						copyFields(existing, rec);
					}
				}
			}
		}

		return null;
	}

	/** Copies the fields from index 2 on. */

	private void copyFields(Object[] to, Object[] from) {
		// Starts at 2, so the target keeps its zone id (0) and record ID (1).
		int max = Math.min(to.length, from.length);
		for (int i = 2; i < max; i++) {
			to[i] = from[i];
		}
	}

	/**
	 * Returning null lets the saveFile loops in archiveMessage and received move on to the next
	 * plugin.
	 */
	public Object[][] saveFile(int tableIndex, Object[] rec, Object[] extras,
		boolean add) {
		return null;
	}

	public Object[] loadFile(Object[] rec) {
		return null;
	}

	public void setZone(Object[] zone) {
	}

	public MessageDataOutput newMessageDataOutput() {
		return null;
	}

	public MessageDataInput newMessageDataInput(String zoneKey, String user,
		long id) {
		return null;
	}

	public DBFile[] getChatfileRecords(String zoneKey) {
		return null;
	}

	public Object[] getAttachments(String zoneKey, Object[] extras) {
		return null;
	}

	public String getSuffixes() {
		// Returns the message type of the record-change messages.
		return MESSAGETYPE;
	}

	public String makeOutputFileName(String zoneKey, String name) {
		return null;
	}

	public boolean isBody(Object[] rec) {
		return false;
	}

	private AttachedQueryTracker newTracker(Object[] zone, Vector records,
		boolean justShowMode) {
		// Instance method reached as current.newTracker from static code.
		return new AttachedQueryTracker(zone, records, justShowMode);
	}

	/**
		Queues a received private message for forwarding to the peer,
		expiring after the number of days set in the forwarding option.
	*/

	void queueForward(Object[] zone, String fromUser, String peerSecureID,
		String messageType, String body, Object[] extras) {
		// Expiry is days from stfwd after now: stfwd "3" gives now plus 3 * 86400000 = 259200000
		// ms.
		String zoneKey = (String)zone[3];
		Object[] peer = Main.db.getPeer(peerSecureID);
		long days = Util.intValue(DB.getOption(zone, 18, "stfwd"));
		long expires = System.currentTimeMillis() + days * 86400000L;
		MessageQueueFactory.getMessageQueue(peer).add(
			new QueueableChatMessage(1, peer, fromUser, peerSecureID, zoneKey,
				messageType, body, extras, expires, false));
	}
	
	// -- inner classes

	/**
		A record operation (add, delete or update) sent with a chat
		message, with the serialized record.
	*/
	
	public static class RecordOut implements Length {
		
		/**
		 * ID of the record in the sender's table.
		 */
		public long recordID;
		/**
		 * 1 add, 2 delete, 3 update, as actionPerformed and handle use them.
		 */
		public byte opType;
		/**
		 * Byte count of recordBytes, 0 when there are none; init allocates from it, so it has to
		 * be set before init.
		 */
		public short length;
		public byte[] recordBytes;
		
		public RecordOut() {
		}
		
		public RecordOut(Long recordID, int opType, byte[] bytes) {
			this.recordID = recordID.longValue();
			this.opType = (byte)opType;
			this.recordBytes = bytes;
			this.length = recordBytes == null ? 0 :
				(short)recordBytes.length;
		}
		
		public int init(int byteLength) {
			// The byteLength argument is not used; the buffer size comes from length.
			recordBytes = new byte[(int)length];
			return (int)length;
		}
		
		/**
		 * 20 plus the record bytes.
		 */
		public int length() { return 20 + (int)length; }

		public int getOpType() { return opType; }
		
		public void sending() {
		}
		
	}
	
	private static class AttachedQueryTracker {
		
		/**
		 * Zone of the query, matched by field 1 in findTracker.
		 */
		public Object[] zone;
		/**
		 * Records awaiting confirmation, or in show mode the one record to fill.
		 */
		public Vector trackedRecords;
		public boolean showMessageMode = false;
		
		public AttachedQueryTracker(Object[] zone,
			Vector records, boolean justShowMode) {
			this.zone = zone;
			this.trackedRecords = records;
			this.showMessageMode = justShowMode;
		}
		
		/**
			Removes the tracked record with the ID of the response record.
		*/
		
		public void gotResponseRecord(Object[] rec) {
			// Show mode keeps its record; otherwise the first record with the response's ID is
			// removed.
			if (showMessageMode) return;
			long recID = ((Long)rec[1]).longValue();
			for (int i = 0, max = trackedRecords.size(); i < max; i++) {
				if (((Long)((Object[])trackedRecords.elementAt(i))
					[1]).longValue() == recID) {
					trackedRecords.removeElementAt(i);
					break;
				}
			}
		}
	
		/**
			Detaches the records that got no response, or shows the
			attached message in show message mode.
		*/

		public void cleanup() {
			// Outside show mode the unconfirmed records lose their link in field 2. The tracker is
			// removed before showing, so later responses are not caught.
			if (!showMessageMode) {
				for (int i = 0, j = trackedRecords.size(); i < j; i++) {
					((Object[])trackedRecords.elementAt(i))
						[2] = null;
				}
			}
			attachedTrackers.removeElement(this);
			if (showMessageMode) {
				showAttachedMessage(zone, getRecord(0));
			}
		}
		
		/**
			Return a tracked record by index, or null.
		*/

		public Object[] getRecord(int index) {
			// Returns null past the end, so an empty tracker yields null.
			if (index >= trackedRecords.size()) return null;
			return (Object[])trackedRecords.elementAt(index);
		}
	}
	
	/**
		Carries the ID of the archived message record in the extras.
	*/
	
	private static class MessageID {
		
		/**
		 * ID read back by messageID on a later pass.
		 */
		public long messageID;
		private final ChatArchive archive;
		
		public MessageID(ChatArchive archive, long index) {
			this.archive = archive;
			this.messageID = index;
		}
	}

	static Class loadClass(String className) {
		try {
			// Turns a ClassNotFoundException into NoClassDefFoundError, an Error, so callers need
			// no catch.
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			NoClassDefFoundError error =
				new NoClassDefFoundError(e.getMessage());
			throw error;
		}
	}
}
