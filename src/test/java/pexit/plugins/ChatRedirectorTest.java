/*
 * Checks that ChatRedirector rules stored in the database decide which incoming chat messages are
 * dropped and which pass through unchanged. Each test stores one rule with rule(), calls loaded()
 * so the redirector reads the stored rules, then sends messages through receive(). A null result
 * means the message was deleted; otherwise the text comes back as sent.
 */
package pexit.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

import pexit.Main;
import pexit.NetBoot;
import pexit.QueryField;

/**
 * Rules of Preferences > ChatRedirector applied to incoming chat messages.
 */
public class ChatRedirectorTest {

	ChatRedirector redirector = new ChatRedirector();
	Object[] zone;

	@Before
	public void setUp() throws Exception {
		NetBoot.start();
		zone = Main.db.getZone("/Chat/Friends");
		// Runs before every test. It uses the same query form, with a final argument of 1, that
		// the export test marks as deleting the matched records.
		Main.db.query(0, new QueryField[] {new QueryField(3, 24, "ChatRedirector")}, -1, 1);
	}

	/** Stores a rule as the preferences page does. */
	void rule(String name, ChatRedirectorOperation[] when, ChatRedirectorOperation[] then) {
		// createRecord builds the rule record, and slots 7 and 8 are then overwritten with the
		// byte form of the conditions and actions, the way the preferences page writes them.
		Object[] rec = redirector.createRecord(name, when, then);
		rec[7] = QueryField.toBytes(when);
		rec[8] = QueryField.toBytes(then);
		Main.db.addRecord(0, rec);
	}

	/**
	 * Sends a plain-text message from the given sender into the Friends zone and returns the
	 * redirector's answer: null when a rule deleted it, else the text.
	 */
	String receive(String from, String text) {
		return redirector.received(1, zone, "pex", from, from + "@pex", null, "text/plain",
			text, new Object[0], 0, true);
	}

	@Test
	public void aDeleteRuleDropsMatchingMessagesOnly() {
		// A MATCH condition on "Cheap Pills" catches "buy CHEAP PILLS now", so the match ignores
		// case and needs only part of the text.
		rule("spam", new ChatRedirectorOperation[] {
				new ChatRedirectorOperation(ChatRedirectorOperation.SUBJECT, ChatRedirectorOperation.MATCH, "Cheap Pills")},
			new ChatRedirectorOperation[] {
				new ChatRedirectorOperation(0, ChatRedirectorOperation.DELETE, null)});
		// Called after the rule is stored so the redirector picks it up.
		redirector.loaded();

		assertNull(receive("bob", "buy CHEAP PILLS now"));
		assertEquals("see you at eight", receive("bob", "see you at eight"));
	}

	/** Conditions are read left to right: "from bob OR NOT body begins with hi". */
	@Test
	public void orAndNotCombineFromLeftToRight() {
		rule("mine", new ChatRedirectorOperation[] {
				new ChatRedirectorOperation(ChatRedirectorOperation.FROM, ChatRedirectorOperation.EQ, "bob"),
				new ChatRedirectorOperation(ChatRedirectorOperation.SUBJECT,
					ChatRedirectorOperation.OR | ChatRedirectorOperation.NOT | ChatRedirectorOperation.STARTSWITH, "hi")},
			new ChatRedirectorOperation[] {
				new ChatRedirectorOperation(0, ChatRedirectorOperation.DELETE, null)});
		redirector.loaded();

		// bob sends "hi there": FROM EQ bob is already true, so OR makes the whole condition true
		// and the message is deleted.
		assertNull(receive("bob", "hi there"));
		assertNull(receive("ann", "hello"));
		// ann sends "hi there": false OR NOT(true) gives false, so the message is kept.
		assertEquals("hi there", receive("ann", "hi there"));
	}
}
