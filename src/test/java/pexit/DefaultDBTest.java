/*
 * Each test runs DefaultDB against its own temporary home folder: start points Main.home there,
 * builds a database, installs it with Main.setDB and requires loadAll to return null, so every
 * test begins from the built-in data. Results are read through the DB field index constants and
 * DB.getFlag. The zone and peer helpers give a built-in zone record or a peer whose trust the test
 * chooses. stop clears the global security manager and extended query so that no test hands them
 * on to the next.
 */
package pexit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The database as the program starts it: a fresh home, the built-in
 * data, records, zones, peers and members, queries, the security
 * answers and a save and reload.
 */
public class DefaultDBTest {
    /**
     * JUnit creates this folder empty before each test and deletes it afterwards, so table files
     * written by one test never reach another.
     */
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    private DefaultDB db;

    @Before
    public void start() {
	// Main.home is set before the database is created and loaded; the save test finds
	// configuration.pex straight under this folder, so every table file of a test stays inside it.
	Main.home = home.getRoot().getPath() + File.separator;
	db = new DefaultDB();
	// The database is installed globally as well as kept in the field, and the reload tests repeat
	// this for each new instance.
	Main.setDB(db);
	assertNull(db.loadAll());
    }

    @After
    public void stop() {
	// These are static settings on Main, so they are cleared after every test.
	Main.setSecurityManager(null);
	Main.setExtendedQuery(null);
    }

    private Object[] zone(String name) {
	return db.getZone(name);
    }

    /**
     * getPeer is given the same fixed address for every name, and the trust flag set on the
     * returned record overrides whatever trust the peer was created with.
     */
    private Object[] peer(String name, int trust) {
	Object[] p = db.getPeer(0, name, "127.0.0.1:9000", false, true, true);
	DB.setFlag(p, DB.PEERTRUST, trust);
	return p;
    }

    // --- start

    // --- records

    @Test
    public void firstRunHasTheConfigurationRows() {
	// The key is a Byte (3) here and an Integer (3) on the next line, yet both calls reach the
	// same port row.
	assertEquals(new Integer(Main.PORT), db.getParameter("Pexit", new Byte((byte) 3)));
	Object[] rec = db.getParameterRecord("Pexit", new Integer(3));
	assertEquals("Internet service port number", rec[DB.CONFDESCRIPTION]);
	assertTrue(db.getConfiguration("pex").size() > 0);
    }

    @Test
    public void addUniqueRecordRefusesTheSameKeys() {
	Object[] rec = db.encodeParameter("Test", new Byte((byte) 1), "a", "first", null, null);
	assertTrue(db.addUniqueRecord(DB.TBLCONFIGURATION, rec));
	Object[] same = db.encodeParameter("Test", new Byte((byte) 1), "b", "second", null, null);
	// This record has the same title and key but a different value, and it is still refused, so
	// uniqueness depends on the keys alone; the delete then removes the stored row by those same
	// keys.
	assertFalse(db.addUniqueRecord(DB.TBLCONFIGURATION, same));
	assertTrue(db.deleteRecord(DB.TBLCONFIGURATION, same));
	assertNull(db.getParameterRecord("Test", new Byte((byte) 1)));
    }

    // --- zones

    @Test
    public void groupZonesAreTheZonesUnderChatButRoomsAndFriends() {
	assertFalse(db.isGroupZone(zone("/Chat/Friends")));
	assertFalse(db.isGroupZone(zone("/Chat/Chatrooms/Society")));
	// The record is built but never added to the zones table; isGroupZone still answers from the
	// name alone.
	Object[] group = db.newRecord(Integer.MIN_VALUE | DB.TBLZONES);
	group[DB.ZONENAME] = "/Chat/Family";
	assertTrue(db.isGroupZone(group));
    }

    // --- peers and members

    @Test
    public void usersSplitIntoProtocolNameAndAddress() {
	String user = DefaultDB.toUser("pex", "ann", "127.0.0.1:9000");
	assertEquals("pex:ann/127.0.0.1:9000", user);
	String[] parts = DefaultDB.splitUser(user);
	assertEquals("pex", parts[0]);
	assertEquals("ann", parts[1]);
	assertEquals("127.0.0.1:9000", parts[2]);
	assertEquals("ann", DefaultDB.toName(user));
	// A user string ending in "/" gives null, not an empty string, as its address part.
	assertNull(DefaultDB.splitUser("pex:ann/")[2]);
    }

    @Test
    public void getPeerFindsByNameOrCreatesATemporaryPeer() {
	// Before any peer exists, a name lookup with all three flags false gives null; the
	// one-argument getPeer on the next line creates the peer with temporary trust.
	assertNull(db.getPeer("pex:ann/", false, false, false));
	Object[] ann = db.getPeer("pex:ann/127.0.0.1:9000");
	assertEquals(DB.TRUSTTEMPORARY, DB.getFlag(ann, DB.PEERTRUST));
	assertSame(ann, db.getPeer("pex:ann/", false, false, false));
	// Name only and address only both return the very same record.
	assertSame(ann, db.getPeer(0, null, "127.0.0.1:9000", false, false, false));
    }

    @Test
    public void tryAddPeerMergesButKeepsOurTrustAndRefusesDenied() {
	Object[] ann = peer("ann", DB.TRUSTFRIEND);
	Object[] news = db.newRecord(Integer.MIN_VALUE | DB.TBLPEERS);
	news[DB.PEERNAME] = "ann";
	news[DB.PEERDESCRIPTION] = "hello";
	DB.setFlag(news, DB.PEERTRUST, DB.TRUSTSERVER);
	// The merge returns our existing record and copies the description across, but keeps FRIEND
	// trust instead of the SERVER trust in the incoming record.
	assertSame(ann, db.tryAddPeer(news, DB.TRUSTKNOWN));
	assertEquals("hello", ann[DB.PEERDESCRIPTION]);
	assertEquals(DB.TRUSTFRIEND, DB.getFlag(ann, DB.PEERTRUST));
	DB.setFlag(ann, DB.PEERTRUST, DB.TRUSTDENY);
	// Once the stored peer is DENY, the same merge returns null.
	assertNull(db.tryAddPeer(news, DB.TRUSTKNOWN));
    }

    /** After a downloaded peers table is merged in, its records are the ones found. */
    @Test
    public void anUpgradedPeersTableIsTheOneLookedUp() {
	Object[] ann = peer("ann", DB.TRUSTFRIEND);
	// The clone holds the same fields, so the only way the lookup can return news rather than ann
	// is from the upgraded table.
	Object[] news = (Object[]) ann.clone();
	Vector v = new Vector();
	v.addElement(news);
	assertTrue(DefaultDB.getTable(DB.TBLPEERS).upgrade(v));
	assertSame(news, db.getPeer(0, "ann", null, false, false, false));
    }

    @Test
    public void membersBelongToZonesAtLevels() {
	Object[] ann = peer("ann", DB.TRUSTFRIEND);
	Zone room = (Zone) zone("/Chat/Chatrooms/Society")[DB.ALLINDEX];
	String user = DefaultDB.toUser(ann);
	db.addMember(room, user, DB.LEVELCHATTER, -1, false);
	assertNotNull(db.getMember("/Chat/Chatrooms/Society", "pex:ann/", false));
	// With ann joined as CHATTER, a LURKER filter includes her and a MINION filter does not.
	assertEquals(1, db.getMembers("/Chat/Chatrooms/Society", DB.LEVELLURKER, false).size());
	assertEquals(0, db.getMembers("/Chat/Chatrooms/Society", DB.LEVELMINION, false).size());
	assertSame(ann, db.getMemberPeers("/Chat/Chatrooms/Society", DB.LEVELCHATTER).elementAt(0));
	assertEquals(1, db.getMembers(user).size());
    }

    // --- queries

    private QueryField f(int fno, int flags, Object value) {
	return new QueryField(fno, flags, value);
    }

    @Test
    public void queryGroupsOrInsideAndBetween() {
	// (title = Pexit OR title = pex) AND id <= 3
	Vector v = db.query(DB.TBLCONFIGURATION, new QueryField[] {
		f(3, QueryField.EQ, "Pexit"), f(3, QueryField.OR | QueryField.EQ, "pex"),
		f(4, QueryField.LE | QueryField.BYTE, new Byte((byte) 3)) });
	// An OR field joins the field just before it, so the two title tests form one group that is
	// ANDed with the id test.
	assertEquals(4, v.size());
    }

    @Test
    public void queryMatchIsCaseBlindTextAndNotNegates() {
	Object[] rec = { null, null, null, "Internet Service Port" };
	assertTrue(db.compare(rec, new QueryField[] { f(3, QueryField.MATCH, "service") }));
	assertFalse(db.compare(rec, new QueryField[] { f(3, QueryField.NOT | QueryField.MATCH, "service") }));
	// Field number -1 matches text in any field of the record.
	assertTrue(db.compare(rec, new QueryField[] { f(-1, QueryField.MATCH, "port") }));
	// The LONG flag compares numerically: 5 > 4.
	assertTrue(db.compare(new Object[] { null, null, null, new Long(5) },
			      new QueryField[] { f(3, QueryField.GT | QueryField.LONG, new Long(4)) }));
    }

    @Test
    public void queryOnZonesTakesSubzonesWithLessOrEqual() {
	Zone search = (Zone) zone("/Search")[DB.ALLINDEX];
	// LE on a ZONE value takes zones inside /Search, including /Search itself, so NE is added to
	// drop it.
	Vector below = db.query(DB.TBLZONES, new QueryField[] {
		f(1, QueryField.LE | QueryField.ZONE, search), f(1, QueryField.NE | QueryField.ZONE, search) });
	assertTrue(below.indexOf(zone("/Search/File/Audio")) >= 0);
	assertTrue(below.indexOf(zone("/Search")) < 0);
	assertTrue(below.indexOf(zone("/Chat")) < 0);
    }

    @Test
    public void queryDeleteRemovesTheMatches() {
	db.setParameter("Test", new Byte((byte) 1), "a");
	// QUERYDELETE removes the matched rows from the table rather than just returning them.
	db.query(DB.TBLCONFIGURATION, new QueryField[] { f(3, QueryField.EQ, "Test") }, -1, DB.QUERYDELETE);
	assertEquals(0, db.getConfiguration("Test").size());
    }

    // --- security

    @Test
    public void joiningNeedsTheZoneTrustAndAnAllowedLevel() {
	Object[] ann = peer("ann", DB.TRUSTKNOWN);
	Object[] friends = zone("/Chat/Friends");
	// A non-null answer is a refusal, as the banned-member test shows; here it changes with the
	// fourth argument, and in the chat room with the level asked for.
	assertNotNull(db.okToJoin(ann, friends, DB.LEVELCHATTER, DB.TRUSTKNOWN));
	assertNull(db.okToJoin(ann, friends, DB.LEVELCHATTER, DB.TRUSTFRIEND));
	Object[] room = zone("/Chat/Chatrooms/Society");
	assertNull(db.okToJoin(ann, room, DB.LEVELCHATTER, DB.TRUSTKNOWN));
	assertNotNull(db.okToJoin(ann, room, DB.LEVELOWNER, DB.TRUSTKNOWN));
	assertNotNull(db.okToJoin(ann, room, DB.LEVELCHATTER, DB.TRUSTDENY));
    }

    @Test
    public void aBannedMemberCannotJoinOrChatAboveItsMaximum() {
	Object[] ann = peer("ann", DB.TRUSTKNOWN);
	Object[] room = zone("/Chat/Chatrooms/Society");
	db.addMember((Zone) room[DB.ALLINDEX], DefaultDB.toUser(ann), DB.LEVELNONMEMBER, DB.LEVELLURKER, false);
	assertNotNull(db.okToJoin(ann, room, DB.LEVELCHATTER, DB.TRUSTKNOWN));
	assertNotNull(db.okToChat(ann, room, DB.LEVELCHATTER));
    }

    @Test
    public void usesNeedTrustByPermission() {
	Object[] zone = zone("/Search/Server/Security");
	Object[] friend = peer("ann", DB.TRUSTFRIEND);
	// At 0 a FRIEND may download and upload but not add or invoke; invoking is allowed once the
	// fourth argument is TRUSTSERVER.
	assertNull(db.okToUse(friend, DB.TBLLIBRARY, zone, 0, SecurityManager.DOWNLOAD));
	assertNull(db.okToUse(friend, DB.TBLLIBRARY, zone, 0, SecurityManager.UPLOAD));
	assertNotNull(db.okToUse(friend, DB.TBLLIBRARY, zone, 0, SecurityManager.ADD));
	assertNotNull(db.okToUse(friend, DB.TBLLIBRARY, zone, 0, SecurityManager.INVOKE));
	assertNull(db.okToUse(friend, DB.TBLLIBRARY, zone, DB.TRUSTSERVER, SecurityManager.INVOKE));
	DB.setFlag(friend, DB.PEERTRUST, DB.TRUSTDENY);
	assertNotNull(db.okToUse(friend, DB.TBLLIBRARY, zone, 0, SecurityManager.DOWNLOAD));
    }

    // --- save and reload

    @Test
    public void savedTablesComeBackInANewStart() {
	peer("ann", DB.TRUSTFRIEND);
	db.setParameter("Pexit", new Byte((byte) 4), new Integer(5));
	assertNull(db.saveAll());
	assertTrue(new File(home.getRoot(), "configuration.pex").exists());
	// The second save leaves the previous file as configuration.pex.bak.
	assertNull(db.saveAll());
	assertTrue(new File(home.getRoot(), "configuration.pex.bak").exists());

	// A new instance over the same home must find everything the first one saved.
	db = new DefaultDB();
	Main.setDB(db);
	assertNull(db.loadAll());
	Object[] ann = db.getPeer("pex:ann/", false, false, false);
	assertEquals(DB.TRUSTFRIEND, DB.getFlag(ann, DB.PEERTRUST));
	assertEquals(new Integer(5), db.getParameter("Pexit", new Byte((byte) 4)));
	assertSame(zone("/Search/File"), db.getParent(zone("/Search/File/Audio")));
	assertSame(db.getLayout("/Search/File/Audio"), zone("/Search/File/Audio")[DB.ZONELAYOUT]);
	assertEquals(1, db.getServers(0).size());
    }

    /** A table file holding an object of a class that no table holds, as a downloaded one may, is not read. */
    @Test
    public void tableFileWithAnOutsideClassIsNotRead() {
	Vector v = new Vector();
	v.addElement(new Object[] { new File("x") });
	// The save succeeds, but load returns null because the file holds a File object.
	assertTrue(db.save("outside.pex", v));
	assertNull(db.load("outside.pex"));
    }

    @Test
    public void temporaryPeersAreNotSaved() {
	// The one-argument getPeer creates the peer with temporary trust, and such peers are left out
	// of the saved tables.
	db.getPeer("pex:bob/127.0.0.1:9002");
	assertNull(db.saveAll());
	db = new DefaultDB();
	Main.setDB(db);
	db.loadAll();
	assertNull(db.getPeer("pex:bob/", false, false, false));
    }
}
