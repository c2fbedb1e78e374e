package pexit.plugins;

import static org.junit.Assert.*;

import java.awt.Dialog;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextPane;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import pexit.AnyAction;
import pexit.ChatPanel;
import pexit.ChatTab;
import pexit.ChatViewer;
import pexit.DB;
import pexit.LibraryTab;
import pexit.Main;
import pexit.MessageTable;
import pexit.NetBoot;
import pexit.QueryField;
import pexit.WindowBoot;
import pexit.Zone;
import pexit.pex.Other;

/**
 * The chat parts between two peers: bob (Other) owns the room "History", logs its public chat and
 * greets who joins it; this program (the window, with the parts' jars) is a member of the room.
 * updateHistorySearch clears the room's archive list, so the tests run in the order of their names.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatPartsIT {
	/**
	 * The methods run by name: archiveViewInTheOpenWindow, attachRecord,
	 * attachedRecordAfterARestart, inviteFromTheToolsMenu, redirectorMovesGreeting, updateHistory,
	 * then updateHistorySearch. That puts the clearing search last.
	 */
	static Other bob;
	static final String ROOM = "/Chat/Chatrooms/History";
	static ChatArchive archive;
	static ChatViewer room;

	@BeforeClass
	public static void start() throws Exception {
		WindowBoot.start();
		// bob's home: the room with its greeting, its archive subzone and three logged messages
		Other.seed = other -> {
			String owner = "pex:bob/127.0.0.1:" + other.port;
			Object[] zone = Main.db.newChildZone(Main.db.getZone("/Chat/Chatrooms"), true);
			zone[3] = ROOM;
			zone[4] = owner;
			DB.setOption(zone, 18, "svchat", "");
			DB.setOption(zone, 18, "chatg", "tWelcome to History");
			Main.db.addRecord(6, zone);
			Object[] sub = MessageTable.createSubZone("Archive", zone, ROOM + "/Archive", null);
			sub[4] = owner;
			Vector log = new Vector();
			// Element 0 of the log is the record count. It starts at 3 for the three "old news"
			// messages and is set to 4 when the audio message is added.
			log.addElement(new Long(3));
			for (int i = 1; i <= 3; i++)
				log.addElement(ChatArchive.makeMessageRecord(sub, null, owner, null, "text/plain", "old news " + i, owner, i, -1));
			// and an audio message, its file kept in the room's folder
			try {
				File audio = new File(other.home, "data/Chat/Chatrooms/History/tune.wav");
				audio.getParentFile().mkdirs();
				Files.write(audio.toPath(), other.tune);
				Object[] message = ChatArchive.makeMessageRecord(sub, null, owner, null, "audio/x-pex", "a tune", owner, 4, -1);
				message[8] = audio.getPath();
				message[9] = new Long(other.tune.length);
				log.setElementAt(new Long(4), 0);
				log.addElement(message);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			// The file name replaces each '/' with '-'. For "/Chat/Chatrooms/History/Archive" that
			// gives "arch-Chat-Chatrooms-History-Archive.pex".
			Main.db.save(new File(other.home, "arch" + (ROOM + "/Archive").replace('/', '-') + ".pex").getPath(), log);
			Vector zones = new Vector();
			// Each zone record is cloned (a shallow copy), so the saved vector holds arrays apart
			// from the records deleted below.
			for (Object z : Main.db.getAll(6)) zones.addElement(((Object[])z).clone());
			Main.db.save(new File(other.home, "zones.pex").getPath(), zones);
			// here, nothing of the room: the join brings it
			Main.db.deleteRecord(6, sub);
			Main.db.deleteRecord(6, zone);
		};
		try {
			bob = new Other("bob");
		} finally {
			// Clearing the seed in finally means no later Other picks it up, even if this
			// constructor throws.
			Other.seed = null;
		}
		bob.meet();
		archive = (ChatArchive)Main.db.getRecord(9, 3, "pexit.plugins.ChatArchive")[10];
		// Preferences > ChatRedirector: bob's greeting goes to the friends' room
		ChatRedirector redirector = (ChatRedirector)Main.db.getRecord(9, 3, "pexit.plugins.ChatRedirector")[10];
		ChatRedirectorOperation[] when = { new ChatRedirectorOperation(ChatRedirectorOperation.SUBJECT, ChatRedirectorOperation.MATCH, "welcome") };
		ChatRedirectorOperation[] then = { new ChatRedirectorOperation(0, ChatRedirectorOperation.MOVE, "/Chat/Friends") };
		Object[] rule = redirector.createRecord("greetings", when, then);
		// The rule's conditions and actions are also stored as bytes in fields 7 and 8, as the
		// preferences page does. loaded() then rereads the rules.
		rule[7] = QueryField.toBytes(when);
		rule[8] = QueryField.toBytes(then);
		Main.db.addRecord(0, rule);
		redirector.loaded();
		// bob invites me to the room (Zone Properties > Members); the zone link of his invitation
		// joins it, and the join brings his record of the room, which logs its chat; bob has attached
		// a record of his to his third message
		bob.control("invoke pexit.board.BoardShareIT$Bob\tinvite\t\t\t" + ROOM + "\t" + Main.getMyUser(),
			"invoke pexit.plugins.ChatPartsIT$Bob\tattach\t\t\t\t" + ROOM + "\t3\tagenda");
		JTextPane[] invitation = new JTextPane[1];
		assertTrue(NetBoot.await(() -> {
			for (java.awt.Window w : java.awt.Window.getWindows())
				if (w.isShowing() && invitation[0] == null)
					invitation[0] = (JTextPane)WindowBoot.find(w, k -> k instanceof JTextPane && ((JTextPane)k).getText().contains("invited to join zone: " + ROOM + " "));
			return invitation[0] != null;
		}));
		WindowBoot.now(() -> {
			JTextPane text = invitation[0];
			try {
				// Taking lastIndexOf(ROOM) + 1 puts the point inside the zone link, and half the
				// line height puts the press on the text line.
				Rectangle link = text.modelToView(text.getDocument().getText(0, text.getDocument().getLength()).lastIndexOf(ROOM) + 1);
				text.dispatchEvent(new MouseEvent(text, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, link.x, link.y + link.height / 2, 1, false, MouseEvent.BUTTON1));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		// the room shows its archive, whose subzone bob lists
		java.util.function.BooleanSupplier archived = () -> (room = Main.ui.getChatViewer(ROOM)) != null
			&& archive.getMyView(room.getViews()) != null && ChatArchive.getArchiveSubZone(ROOM) != null;
		// Up to six waits in a row, because the join, the view and bob's subzone list can take
		// longer than one await. The assertion after the loop checks the condition once more.
		for (int i = 0; i < 6 && !NetBoot.await(archived); i++);
		assertTrue(archived.getAsBoolean());
	}

	@AfterClass
	public static void stop() throws Exception {
		if (bob != null) bob.stop();
	}

	static boolean shows(ChatViewer viewer, String text) {
		ChatPanel panel = (ChatPanel)viewer.getViews().elementAt(0);
		for (int i = 0; i < panel.getMessageCount(); i++)
			if (panel.getRowContent(i).contains(text)) return true;
		return false;
	}

	/** Update History, "Get items before oldest item": bob's logged messages arrive, once each, in the archive view, and the file of his audio message with them. */
	@Test(timeout = 60000)
	public void updateHistory() throws Exception {
		ChatArchiveList view = archive.getMyView(room.getViews());
		history(view);
		MessageTable table = ChatArchive.getTable(ROOM + "/Archive", null);
		// The audio file is expected in the room's archived folder here, with the same bytes as
		// bob's.
		File tune = new File(MessageTable.getArchivedZoneDir(Main.db.getZone(ROOM)), "tune.wav");
		assertArrayEquals(bob.tune, Files.readAllBytes(tune.toPath()));
		int news = 0;
		for (Object r : table.getAll())
			if (String.valueOf(((Object[])r)[3]).startsWith("old news")) news++;
		assertEquals(3, news);
		WindowBoot.now(() -> room.cycleView());
		// The key record has only field 1 set, so it finds the row of message index 1.
		assertEquals("old news 1", view.getRecord(view.getRowNumber(new Object[] { null, new Long(1) }))[3]);
	}

	/** Update History, "Clear the list first", a word typed as the subject and "Get items like these", after a fetch of all: the list holds bob's one message that has it. */
	@Test(timeout = 60000)
	public void updateHistorySearch() throws Exception {
		ChatArchiveList view = archive.getMyView(room.getViews());
		history(view);
		WindowBoot.later(view::updateHistory);
		Dialog ask = WindowBoot.dialog("Update Archive");
		AdvancedSearchList list = (AdvancedSearchList)WindowBoot.find(ask, k -> k instanceof AdvancedSearchList);
		JCheckBox clear = (JCheckBox)WindowBoot.find(ask, k -> k instanceof JCheckBox);
		WindowBoot.now(() -> { list.setValue(0, 0, "news 2"); clear.setSelected(true); });
		WindowBoot.press(ask, "Get items like these");
		assertTrue(NetBoot.await(() -> !ask.isShowing()));
		// An empty call on the event thread lets queued events run before the query is checked.
		WindowBoot.now(() -> {});
		assertTrue(NetBoot.await(() -> view.currentQuery == null));
		Vector subjects = new Vector();
		for (Object r : ChatArchive.getTable(ROOM + "/Archive", null).getAll()) subjects.addElement(((Object[])r)[3]);
		// Only "old news 2" contains "news 2". Clearing the list removed the messages fetched
		// earlier, so the table holds that one record alone.
		assertEquals(Arrays.asList("old news 2"), subjects);
	}

	/** Attach records > Create new record on a message of the archive view: Show attached records then shows the record, as bob keeps it, in the room's library. */
	@Test(timeout = 90000)
	public void attachRecord() throws Exception {
		ChatArchiveList view = archive.getMyView(room.getViews());
		ChatTab tab = archiveShown(view);
		Thread.sleep(2000);
		WindowBoot.now(() -> view.setSelectedRow(view.getRowNumber(new Object[] { null, new Long(2) })));
		popup(tab, "Attach records");
		Dialog ask = WindowBoot.dialog("Attach records");
		// Index 1 of the combo box is "Create new record".
		WindowBoot.now(() -> ((JComboBox)WindowBoot.find(ask, k -> k instanceof JComboBox)).setSelectedIndex(1));
		WindowBoot.press(ask, "Ok");
		Dialog add = WindowBoot.dialog("Add record to " + ROOM);
		WindowBoot.type(add, 0, "minutes of the meeting");
		WindowBoot.press(add, "OK");
		popup(tab, "Show attached records");
		// bob's answer marks the record with him as its owner
		String owner = (String)Main.db.getZone(ROOM)[4];
		int[] shown = new int[1];
		assertTrue(NetBoot.await(() -> {
			LibraryTab library = (LibraryTab)Main.ui.findComponent(2, Main.db.getZone(ROOM), null, true);
			shown[0] = 0;
			for (int i = 0; library != null && i < library.getEditList().getRows(); i++) {
				Object[] r = library.getEditList().getRecord(i);
				if ("minutes of the meeting".equals(r[3]) && owner.equals(r[7])) shown[0]++;
			}
			return shown[0] > 0;
		}));
		// Exactly 1, so a record listed twice fails the test.
		assertEquals(1, shown[0]);
	}

	/** Show attached records on a message whose stored zone id is another zone's, as the archive's file gives it after a restart: the record bob attached to it shows. */
	@Test(timeout = 60000)
	public void attachedRecordAfterARestart() throws Exception {
		ChatArchiveList view = archive.getMyView(room.getViews());
		ChatTab tab = archiveShown(view);
		WindowBoot.now(() -> view.setSelectedRow(view.getRowNumber(new Object[] { null, new Long(3) })));
		// the message as the archive's file gives it after a restart: its zone, read back, keeps the
		// id of the last run, which another zone (here the AIM part's search zone) has now
		Zone archived = (Zone)Main.db.getZone(ROOM + "/Archive")[1];
		java.lang.reflect.Constructor<Zone> read = Zone.class.getDeclaredConstructor(int.class, int.class, String.class);
		read.setAccessible(true);
		// The stale zone keeps the archive's parent number and name but takes the number of
		// another zone, as a file from an earlier run can give it.
		Zone stale = read.newInstance(((Zone)Main.db.getZone("/~/Peer/aimSearch")[1]).intValue(), archived.getBuiltinParentNo(), "History/Archive");
		for (Object r : ChatArchive.getTable(ROOM + "/Archive", null).getAll())
			if (((Number)((Object[])r)[1]).longValue() == 3) ((Object[])r)[0] = stale;
		popup(tab, "Show attached records");
		assertTrue(NetBoot.await(() -> {
			LibraryTab library = (LibraryTab)Main.ui.findComponent(2, Main.db.getZone(ROOM), null, true);
			for (int i = 0; library != null && i < library.getEditList().getRows(); i++)
				if ("agenda".equals(library.getEditList().getRecord(i)[3])) return true;
			return false;
		}));
	}

	/** In the window of bob's invitation, Tools > Invite with a room of mine picked in "Choose a Zone" invites him to it. */
	@Test(timeout = 60000)
	public void inviteFromTheToolsMenu() throws Exception {
		Object[] party = Main.db.newChildZone(Main.db.getZone("/Chat/Chatrooms"), true);
		party[3] = "/Chat/Chatrooms/Party";
		Main.db.addRecord(6, party);
		ChatTab[] tab = new ChatTab[1];
		for (java.awt.Window w : java.awt.Window.getWindows())
			if (w.isShowing() && WindowBoot.find(w, k -> k instanceof JTextPane && ((JTextPane)k).getText().contains("invited to join zone: " + ROOM + " ")) != null)
				tab[0] = (ChatTab)WindowBoot.find(w, k -> k instanceof ChatTab);
		WindowBoot.now(() -> Main.ui.setLastActive(tab[0])); // his window active, as a click on its menu makes it
		javax.swing.JMenuBar bar = ((javax.swing.JFrame)javax.swing.SwingUtilities.getWindowAncestor(tab[0])).getJMenuBar();
		for (int i = 0; i < bar.getMenuCount(); i++)
			if ("Tools".equals(bar.getMenu(i).getText())) WindowBoot.press(bar.getMenu(i).getPopupMenu(), "Invite");
		Dialog choose = WindowBoot.dialog("Choose a Zone");
		pexit.ZoneChooser chooser = (pexit.ZoneChooser)WindowBoot.find(choose, k -> k instanceof pexit.ZoneChooser);
		WindowBoot.now(() -> chooser.setZoneName("/Chat/Chatrooms/Party"));
		WindowBoot.press(choose, "OK");
		assertTrue(NetBoot.await(() -> {
			try {
				return bob.log().contains("You have been invited to join zone: /Chat/Chatrooms/Party");
			} catch (Exception e) {
				return false;
			}
		}));
	}

	/** Runs in bob: attaches a record to a message of his room's archive, as Attach records > Create new record does there. */
	public static class Bob {
		public void attach(String zone, String message, String title) {
			Object[] rec = Main.db.newRecord(Main.db.getZone(zone));
			// The message index arrives as text from the control string, for example "3", and is
			// stored as a Long in field 2.
			rec[2] = new Long(message);
			rec[3] = title;
			Main.db.addRecord(1, rec);
		}
	}

	/** Zone Properties > Extensions > "Log public chat messages" turned on by the owner of a room whose window is open: the window shows the archive view. */
	@Test(timeout = 60000)
	public void archiveViewInTheOpenWindow() throws Exception {
		Object[] mine = Main.db.newChildZone(Main.db.getZone("/Chat/Chatrooms"), true);
		mine[3] = "/Chat/Chatrooms/Mine";
		Main.db.addRecord(6, mine);
		WindowBoot.now(() -> Main.ui.joinZone(Main.pex, "/Chat/Chatrooms/Mine", null, true, true));
		ChatViewer viewer = Main.ui.getChatViewer("/Chat/Chatrooms/Mine");
		WindowBoot.later(() -> new pexit.ZoneChanger(Main.getFrame(), "/Chat/Chatrooms/Mine", null, null));
		Dialog properties = WindowBoot.dialog("Zone Properties");
		JCheckBox log = (JCheckBox)WindowBoot.find(properties, k -> k instanceof JCheckBox && ((JCheckBox)k).getText().startsWith("Log public chat"));
		WindowBoot.now(log::doClick);
		WindowBoot.press(properties, "OK");
		assertTrue(NetBoot.await(() -> archive.getMyView(viewer.getViews()) != null));
	}

	/** Update History "Get items before oldest item", once for the tests. */
	static synchronized void history(ChatArchiveList view) throws Exception {
		// The fetch happens once for the whole class. It is synchronized so two callers cannot
		// both start it.
		if (fetched) return;
		WindowBoot.now(() -> view.initQuery(ChatArchiveList.BEF_OLDEST, 100, null, false));
		// QueryToTransfer fetches the file of the audio message from bob through the TransferManager
		File tune = new File(MessageTable.getArchivedZoneDir(Main.db.getZone(ROOM)), "tune.wav");
		// The test waits for both the complete file length and the end of the query, since the
		// file comes through a separate transfer.
		assertTrue(NetBoot.await(() -> tune.length() == bob.tune.length && view.currentQuery.isFinished()));
		fetched = true;
	}
	static boolean fetched;

	/** The room's window, its archive view fetched once and shown, as the chat window's popup acts on it. */
	static ChatTab archiveShown(ChatArchiveList view) throws Exception {
		history(view);
		ChatTab tab = Main.ui.getChatTab(room);
		WindowBoot.now(() -> {
			if (room.getCurrentView() != view) room.cycleView();
			Main.ui.setLastActive(tab);
		});
		return tab;
	}

	/** Picks a popup item of the chat window as its menu shows it (PopupActor). */
	static void popup(ChatTab tab, String name) throws Exception {
		for (Action a : Main.ui.getPopups(1))
			if (name.equals(a.getValue(Action.NAME))) {
				// The item's enabled state is computed from the tab's selection first, as the menu
				// does before showing it.
				WindowBoot.now(() -> ((AnyAction)a).checkEnabled(tab, tab.getSelectionCount(), tab.getSelectionTabTypes()));
				assertTrue(name, a.isEnabled());
				// later, not now, so a modal dialog the action opens does not hold up the test
				// thread.
				WindowBoot.later(() -> a.actionPerformed(null));
				return;
			}
		fail("no " + name);
	}

	/** bob's greeting matches the rule: it shows in the friends' room, not in his. */
	@Test(timeout = 60000)
	public void redirectorMovesGreeting() throws Exception {
		assertTrue(NetBoot.await(() -> Main.ui.getChatViewer("/Chat/Friends") != null && shows(Main.ui.getChatViewer("/Chat/Friends"), "Welcome to History")));
		assertFalse(shows(room, "Welcome to History"));
	}
}
