package pexit.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

import pexit.DB;
import pexit.DefaultDB;
import pexit.Main;
import pexit.MessageQueueFactory;
import pexit.MessageTable;
import pexit.NetBoot;
import pexit.QueryField;

/**
 * The chat archive: messages logged for a peer are found again by a search of the archive.
 */
public class ChatArchiveTest {

	ChatArchive archive = new ChatArchive();

	@Before
	public void setUp() throws Exception {
		// Each test gets a fresh ChatArchive, since JUnit makes a new instance per test method,
		// but they all share the database that NetBoot starts.
		NetBoot.start();
	}

	@Test
	public void loggedPrivateMessagesAreFoundBySearch() {
		Object[] peer = Main.db.getPeer(0, "carol", "127.0.0.1:9999", true, true, true);
		String user = DefaultDB.toUser(peer);
		// "Log private messages with this peer", as its member popup action sets it up
		String archiveZone = ChatArchive.getUserArchiveSubZoneName(peer);
		MessageTable.createSubZone("Archive", Main.db.getZone("/Chat/Friends"), archiveZone, user);
		// The logging option goes on the peer only after the Archive subzone exists, in the order
		// the member popup action uses.
		DB.setOption(peer, 20, "svlchat", "");
		Object[] friends = Main.db.getZone("/Chat/Friends");

		archive.received(-1, friends, "pex", user, null, user, "text/plain", "the meeting is at noon",
			new Object[0], 0, true);
		archive.received(-1, friends, "pex", user, null, user, "text/plain", "bring the slides",
			new Object[0], 0, true);

		int table = ChatArchive.getTable(archiveZone, user).getTableIndex();
		// A MATCH on "NOON" finds "the meeting is at noon", so the match ignores case. "bring the
		// slides" has no such word, so exactly one record comes back.
		Vector found = Main.db.query(table, new QueryField[] {new QueryField(3, QueryField.MATCH, "NOON")}, -1, 0);
		assertEquals(1, found.size());
		assertEquals("the meeting is at noon", ((Object[])found.elementAt(0))[3]);
		assertEquals(user, ((Object[])found.elementAt(0))[5]);
	}

	/** A logged message without a type (field 6 empty) does not keep the archive from being read back. */
	@Test
	public void anArchiveWithAnUntypedMessageIsReadBack() {
		Object[] peer = Main.db.getPeer(0, "dave", "127.0.0.1:9998", true, true, true);
		String user = DefaultDB.toUser(peer);
		String archiveZone = ChatArchive.getUserArchiveSubZoneName(peer);
		MessageTable.createSubZone("Archive", Main.db.getZone("/Chat/Friends"), archiveZone, user);
		MessageTable table = ChatArchive.getTable(archiveZone, user);
		Object[] rec = Main.db.newRecord(archiveZone);
		rec[3] = "no type";
		rec[5] = user;
		table.addRecord(rec);
		table.save();

		// A new ChatArchiveTable is built here instead of reusing the one that was written, so the
		// count of 1 comes from what save() stored.
		assertEquals(1, new ChatArchiveTable(archiveZone, user).getAll().size());
	}

	/** A member whose level in the room is 0 again (the owner's Exit and Shutdown ejects him, his window stays open) keeps the owner's index of a message he gets in the room. */
	@Test
	public void anEjectedMemberKeepsTheOwnersIndex() {
		String owner = "pex:carol/127.0.0.1:9999";
		Object[] room = Main.db.newChildZone(Main.db.getZone("/Chat/Chatrooms"), true);
		room[3] = "/Chat/Chatrooms/Kept";
		room[4] = owner;
		DB.setOption(room, 18, "svlchat", "");
		DB.setFlag(room, 8, 0);
		Main.db.addRecord(6, room);
		MessageTable.createSubZone("Archive", room, "/Chat/Chatrooms/Kept/Archive", null);

		// The first argument, 4711, is the owner's index of the message, and the assertion below
		// expects it unchanged in field 1 of the kept record.
		archive.received(4711, room, "pex", owner, null, null, "text/plain", "the owner's line",
			new Object[0], 0, false);

		Object[] kept = (Object[])ChatArchive.getTable("/Chat/Chatrooms/Kept/Archive", owner).getAll().elementAt(0);
		assertEquals(4711L, ((Number)kept[1]).longValue());
	}

	/** The archive view of a logged zone shows, empty, before the zone's Archive subzone is known. */
	@Test
	public void archiveViewShowsBeforeItsSubzone() {
		Object[] zone = Main.db.newChildZone(Main.db.getZone("/Chat/Chatrooms"), true);
		zone[3] = "/Chat/Chatrooms/Later";
		DB.setOption(zone, 18, "svchat", "");
		Main.db.addRecord(6, zone);
		// No Archive subzone was created for "Later", so the view is only shown here, not filled.
		ChatArchiveList view = (ChatArchiveList)archive.getView("/Chat/Chatrooms/Later", null);
		view.setVisible(true);
		assertFalse(view.ready);
	}

	/** The hourly idle call forgets the peers whose message queues are gone. */
	@Test
	public void theIdleCallPrunesPendingPeers() {
		// The queue factory is registered so that the IDLE call finds no queue for the unknown
		// peer and drops it.
		Main.addPlugin("pexit.MessageQueueFactory", new MessageQueueFactory(), true);
		archive.pendingPeers.addElement("pex:nobody/127.0.0.1:1");
		archive.call("IDLE", null);
		assertEquals(0, archive.pendingPeers.size());
	}
}
