/*
 * Drives the app, logged in as alice, through chat, roster editing, subscription answers, avatar
 * fetching, mail checks and presence notices, while bob and later carol use the same server over
 * raw XMPP connections. The tests run in name order and build on one another: c expects b's
 * message in its chat, carol exists only from g on, and ga runs between g and h because "ga" sorts
 * after "g" and before "h". startUp installs a DisplayNavigator that records each screen and alert
 * text in shown, which later tests clear and scan. Waits poll with AppHarness.waitFor and a time
 * limit rather than sleeping.
 */
package gotalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.StandInServer;
import unnamed.ContactItem;
import unnamed.DisplayNavigator;
import unnamed.History;
import unnamed.RecentChatsList;
import unnamed.RecordStoreCache;
import unnamed.RosterScreen;
import unnamed.SoundPlayer;

/**
 * Chat, contacts, subscriptions, avatars, mail check and notifications, as alice on the stand-in
 * with bob (and later carol) as raw XMPP clients.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {
	/**
	 * Shared by every test and the teardown; stopped last, after the clients close.
	 */
	static StandInServer server;
	static GoTalkMobile app;
	static RosterScreen roster;
	static RawClient bob;
	/**
	 * Stays null until g connects it, so tearDown closes it only when set.
	 */
	static RawClient carol;
	/** Every screen and alert text the hub's DisplayNavigator was asked to show. */
	static final Vector<Object> shown = new Vector<Object>();

	@BeforeClass
	public static void startUp() throws Exception {
		server = AppHarness.server();
		app = AppHarness.start(server);
		// show(Displayable) goes through setCurrent, so such a screen is recorded once.
		// show(Alert, next) records the alert's text and then next, never the Alert object, so an
		// Alert lands in shown only when it is itself passed as a next screen.
		app.display = new DisplayNavigator(app.midletDisplay) {
			public void setCurrent(Displayable next) {
				shown.addElement(next);
				super.setCurrent(next);
			}

			public void show(Displayable next) {
				setCurrent(next);
			}

			public void show(Alert alert, Displayable next) {
				shown.addElement(alert.getString());
				shown.addElement(next);
				super.show(alert, next);
			}
		};
		AppHarness.login(app, "alice@127.0.0.1", "wonderland");
		// The roster screen is reached through the app's avatarStore field; the helpers below read
		// rows, selection and status codes from it.
		roster = app.avatarStore;
		bob = new RawClient(server.xmppPort(), "bob", "builder");
		// Bob's status code reaches 4 once his raw client is logged in; later tests compare
		// against this value.
		AppHarness.waitFor(() -> roster.getStatusCode("bob@127.0.0.1") == 4, 10000);
	}

	@AfterClass
	public static void tearDown() throws Exception {
		bob.close();
		if (carol != null) carol.close();
		server.stop();
	}

	private static Displayable current() {
		return AppHarness.current(app);
	}

	/**
	 * Joins the text of the StringItems only, skipping fields and images, so piece searches see
	 * just the displayed text.
	 */
	private static String text(Form form) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < form.size(); i++) {
			if (form.get(i) instanceof StringItem) sb.append(((StringItem) form.get(i)).getText());
		}
		return sb.toString();
	}

	/** Waits for a form with that title whose text holds the piece. */
	private static Form waitForForm(String title, String piece) throws Exception {
		// current() is evaluated again on each poll, so the form may be replaced while waiting;
		// the cast is safe because the instanceof test comes first.
		AppHarness.waitFor(() -> current() instanceof Form && title.equals(current().getTitle())
				&& text((Form) current()).contains(piece), 10000);
		return (Form) current();
	}

	/** Moves the roster's focus with the arrow keys to the contact's row. */
	private static void select(String jid) throws Exception {
		// Selection keys act only on the roster, so the main screen is brought back first.
		app.showMainScreen();
		AppHarness.waitFor(() -> current() == roster, 5000);
		// Presses up until the contact is selected, then down, each at most eight times; a row
		// that is still not selected fails the assertion instead of looping.
		for (int i = 0; i < 8 && !jid.equals(selected()); i++) {
			roster.keyPressed(roster.getKeyCode(Canvas.UP));
		}
		for (int i = 0; i < 8 && !jid.equals(selected()); i++) {
			roster.keyPressed(roster.getKeyCode(Canvas.DOWN));
		}
		assertEquals(jid, selected());
	}

	/** The roster row showing that name, or null. */
	private static ContactItem row(String name) {
		// Has no bound of its own: it ends when getItem throws IndexOutOfBoundsException past the
		// last row, and that is how a missing name yields null.
		for (int i = 0; ; i++) {
			try {
				ContactItem row = (ContactItem) roster.getItem(i);
				if (name.equals(row.name.getText())) return row;
			} catch (IndexOutOfBoundsException e) {
				return null;
			}
		}
	}

	private static String selected() {
		try {
			// A failure here, such as when nothing is selected, turns into null so select keeps
			// pressing keys rather than stopping.
			return roster.getSelectedName();
		} catch (RuntimeException e) {
			return null;
		}
	}

	@Test
	public void a_theBundledNotificationSoundLoadsWithAVolumeControl() throws Exception {
		// Checked before and after building the player, so constructing a SoundPlayer must leave
		// the sound setting as it was.
		assertEquals(0, GoTalkMobile.settings.options.soundType);
		SoundPlayer sound = new SoundPlayer();
		assertNotNull(sound.player);
		assertNotNull(sound.player.getControl("VolumeControl"));
		assertEquals(0, GoTalkMobile.settings.options.soundType);
	}

	@Test
	public void b_chatFromTheRosterReachesTheOtherAccount() throws Exception {
		select("bob@127.0.0.1");
		AppHarness.press(roster, "Chat");
		AppHarness.waitFor(() -> current() instanceof TextBox, 5000);
		TextBox compose = (TextBox) current();
		assertEquals("To: Bob", compose.getTitle());
		compose.setString("Hi Bob & co");
		AppHarness.press(compose, "Send");
		// The ampersand typed into the box must reach bob escaped as &amp; inside the body
		// element.
		bob.waitFor("<body>Hi Bob &amp; co</body>");
		AppHarness.waitFor(() -> current() == roster, 5000);
	}

	@Test
	public void c_aReceivedMessageIsShownWithTheChatAndReplyAnswersIt() throws Exception {
		bob.send("<message type='chat' to='alice@127.0.0.1'><body>Hello Alice</body></message>");
		Form chat = waitForForm("Bob", "Hello Alice");
		// The chat opened by bob's message also shows the line alice sent in b.
		assertTrue(text(chat).contains("Hi Bob & co"));
		AppHarness.press(chat, "Reply");
		AppHarness.waitFor(() -> current() instanceof TextBox, 5000);
		((TextBox) current()).setString("Back at you");
		AppHarness.press(current(), "Send");
		bob.waitFor("<body>Back at you</body>");
	}

	@Test
	public void d_starOnTheRosterListsRecentChatsAndOpensOne() throws Exception {
		// Twelve lines, plus the earlier messages, yet bob's history reports a count of 11, so the
		// history keeps fewer entries than it was given.
		for (int i = 1; i <= 12; i++) {
			bob.send("<message type='chat' to='alice@127.0.0.1'><body>line " + i + "</body></message>");
		}
		waitForForm("Bob", "line 12");
		History history = (History) app.histories.get("bob@127.0.0.1");
		assertEquals(11, history.count());
		app.showMainScreen();
		AppHarness.waitFor(() -> current() == roster, 5000);
		roster.keyPressed(Canvas.KEY_STAR);
		AppHarness.waitFor(() -> current() instanceof RecentChatsList, 5000);
		RecentChatsList chats = (RecentChatsList) current();
		// Only bob has chatted, so the recent chats list has exactly one entry.
		assertEquals(1, chats.size());
		assertEquals("Bob", chats.getString(0));
		chats.setSelectedIndex(0, true);
		chats.commandAction(List.SELECT_COMMAND, chats);
		Form chat = waitForForm("Bob", "line 12");
		assertFalse(text(chat).contains("line 1\n"));
	}

	@Test
	public void e_aSubscriptionRequestIsAnsweredNoOrYesAndLeavesThePresence() throws Exception {
		bob.send("<presence to='alice@127.0.0.1' type='subscribe'/>");
		Form question = waitForForm("Bob", "bob@127.0.0.1 wants to add you as a friend");
		// No must send unsubscribed; a second request is then answered Yes and must send
		// subscribed.
		AppHarness.press(question, "No");
		bob.waitFor("type='unsubscribed'");
		bob.send("<presence to='alice@127.0.0.1' type='subscribe'/>");
		question = waitForForm("Bob", "wants to add you as a friend");
		AppHarness.press(question, "Yes");
		bob.waitFor("type='subscribed'");
		AppHarness.waitFor(() -> current() == roster, 5000);
		// the request leaves the online requester online
		assertEquals(4, roster.getStatusCode("bob@127.0.0.1"));
	}

	@Test
	public void f_aContactIsAddedRenamedAndRemovedThroughRosterPushesAndTheSavedRosterFollows() throws Exception {
		AppHarness.press(roster, "Add contact");
		AppHarness.waitFor(() -> "Add contact".equals(current().getTitle()), 5000);
		// Field 0 takes the address and field 1 the nickname.
		Form form = (Form) current();
		((TextField) form.get(0)).setString("dave@127.0.0.1");
		((TextField) form.get(1)).setString("Dave");
		AppHarness.press(form, "OK");
		AppHarness.waitFor(() -> "Dave".equals(roster.getNickname("dave@127.0.0.1")), 5000);
		// saved as an exit saves it, with three contacts
		roster.saveRoster();

		select("dave@127.0.0.1");
		AppHarness.press(roster, "Rename contact");
		AppHarness.waitFor(() -> "Rename contact".equals(current().getTitle()), 5000);
		form = (Form) current();
		// The rename form opens with the current nickname in its only field.
		assertEquals("Dave", ((TextField) form.get(0)).getString());
		((TextField) form.get(0)).setString("David");
		AppHarness.press(form, "OK");
		AppHarness.waitFor(() -> "David".equals(roster.getNickname("dave@127.0.0.1")), 5000);

		select("dave@127.0.0.1");
		AppHarness.press(roster, "Remove contact");
		AppHarness.waitFor(() -> roster.indexOfContact("dave@127.0.0.1") == -1, 5000);
		assertNull(row("David"));
		// saved again with two, the next start loads no removed contact
		roster.saveRoster();
		// A fresh RosterScreen reads the saved roster, standing in for the next start; carol's
		// entry, named Carol, comes through, while dave's does not.
		RosterScreen reloaded = new RosterScreen("x", roster.statusIcons);
		assertTrue(reloaded.loadRoster());
		assertEquals(-1, reloaded.indexOfContact("dave@127.0.0.1"));
		assertEquals("Carol", reloaded.getNickname("carol@127.0.0.1"));
	}

	@Test
	public void g_aPhotoHashInPresenceFetchesTheAvatarOntoTheRow() throws Exception {
		carol = new RawClient(server.xmppPort(), "carol", "singer");
		// Carol's first presence must bring both a stored hash and a decoded image before her row
		// gets an icon.
		AppHarness.waitFor(() -> roster.getHash("carol@127.0.0.1") != null
				&& roster.avatarImages.get("carol@127.0.0.1") != null, 10000);
		assertNotNull(row("Carol").icon);

		// an avatar dropped from the store, as a vCard with no photo drops it, is fetched and
		// stored anew on the next presence
		roster.setAvatar("carol@127.0.0.1", (byte[]) null);
		carol.send("<presence><show>away</show></presence>");
		// The avatar is stored under the plain address and its hash under the address with "hash"
		// appended.
		AppHarness.waitFor(() -> RecordStoreCache.load("carol@127.0.0.1") != null
				&& RecordStoreCache.load("carol@127.0.0.1hash") != null, 10000);
	}

	@Test
	public void ga_aPresenceFetchesTheAvatarAgainOnlyWhenItsHashChanged() throws Exception {
		// The hash of carol's current photo; the fetch later in this test must restore it.
		String hash = roster.getHash("carol@127.0.0.1");
		app.showMainScreen();
		AppHarness.waitFor(() -> current() == roster, 5000);
		// Cleared after returning to the roster, so only screens caused by the presences below are
		// counted.
		shown.removeAllElements();
		carol.send("<presence><show>away</show></presence>");
		carol.send("<presence><show>xa</show></presence>");
		// Carol's "xa" presence leads to status code 1; waiting for it makes sure both presences
		// with the unchanged hash were handled before the stored hash is altered.
		AppHarness.waitFor(() -> roster.getStatusCode("carol@127.0.0.1") == 1, 5000);
		// the stored avatar has an older photo's hash
		roster.storeHash("carol@127.0.0.1", "0");
		carol.send("<presence/>");
		// Done once the hash equals carol's again and no fetch is pending; a fetch at any of the
		// three presences would put up a Loading avatar form, so a count of one shows only the
		// changed hash caused one.
		AppHarness.waitFor(() -> hash.equals(roster.getHash("carol@127.0.0.1"))
				&& !roster.isPending("carol@127.0.0.1"), 10000);
		// loaded once, for the changed hash only
		int loads = 0;
		for (Object next : shown) {
			if (next instanceof Form && "Loading avatar".equals(((Form) next).getTitle())) loads++;
		}
		assertEquals(1, loads);
	}

	@Test
	public void h_loadAvatarShowsProgressOrSaysThereIsNone() throws Exception {
		select("carol@127.0.0.1");
		shown.removeAllElements();
		AppHarness.press(roster, "Load avatar");
		// The first recorded screen must be the progress form, and the last one the roster after
		// the fetch ends.
		AppHarness.waitFor(() -> shown.size() > 1 && shown.lastElement() == roster, 10000);
		assertEquals("Loading avatar", ((Form) shown.elementAt(0)).getTitle());

		select("bob@127.0.0.1");
		AppHarness.press(roster, "Load avatar");
		// Bob has no photo, so the request ends in this alert text rather than a fetch.
		AppHarness.waitFor(() -> shown.contains("The user has no avatar."), 10000);
	}

	@Test
	public void i_checkMailTellsTheUnreadCountThenNoNewMail() throws Exception {
		AppHarness.press(roster, "Check mail");
		Form mail = waitForForm("You have new mail!", "You have new mail: 3 unread messages");
		// AppHarness.command fails with an AssertionError when a screen lacks the label, so this
		// proves the mail notice has no Reply command.
		assertThrows(AssertionError.class, () -> AppHarness.command(mail, "Reply"));
		assertEquals(3, GoTalkMobile.settings.unreadCount);
		assertTrue(GoTalkMobile.settings.lastMailTime > 0);
		AppHarness.press(mail, "Close");
		AppHarness.press(roster, "Check mail");
		// A second check after closing the notice reports no new mail.
		waitForForm("You have no new mail.", "You have no new messages");
	}

	@Test
	public void j_theTimedMailCheckRunsAndStaysQuietWithoutNewMail() throws Exception {
		app.showMainScreen();
		long before = GoTalkMobile.settings.lastMailTime;
		GoTalkMobile.settings.mailCheckEnabled = true;
		// Zeroing the last check time makes a timed check due; bob's presence then gives the app
		// incoming traffic, and the test waits for lastMailTime to move.
		app.session.lastMailCheck = 0;
		bob.send("<presence><show>away</show></presence>");
		AppHarness.waitFor(() -> GoTalkMobile.settings.lastMailTime != before, 10000);
		// Turned off again so the timed check does not run during later tests.
		GoTalkMobile.settings.mailCheckEnabled = false;
		// The roster is still current, so the timed check put up no screen of its own.
		assertTrue(current() == roster);
	}

	@Test
	public void k_aContactComingOnlineIsNotifiedOnlyWhenAskedFor() throws Exception {
		shown.removeAllElements();
		// Bob goes offline first so the next presence counts as coming online.
		bob.send("<presence type='unavailable'/>");
		AppHarness.waitFor(() -> roster.getStatusCode("bob@127.0.0.1") == 0, 5000);
		bob.send("<presence/>");
		AppHarness.waitFor(() -> shown.contains("Bob is Available"), 5000);

		// two notices at once: neither alert goes back to the other
		bob.send("<presence type='unavailable'/>");
		carol.send("<presence type='unavailable'/>");
		AppHarness.waitFor(() -> roster.getStatusCode("bob@127.0.0.1") == 0
				&& roster.getStatusCode("carol@127.0.0.1") == 0, 5000);
		shown.removeAllElements();
		bob.send("<presence/>");
		carol.send("<presence/>");
		AppHarness.waitFor(() -> shown.contains("Bob is Available") && shown.contains("Carol is Available"), 5000);
		// Alert texts are recorded as strings, so an Alert element here would mean one alert was
		// shown as the next screen of the other.
		for (int i = 0; i < shown.size(); i++) {
			assertFalse(shown.elementAt(i) instanceof Alert);
		}

		// With notices turned off, bob coming back online still changes his status code but
		// records no notice text.
		GoTalkMobile.settings.notifyPresence = false;
		shown.removeAllElements();
		bob.send("<presence type='unavailable'/>");
		AppHarness.waitFor(() -> roster.getStatusCode("bob@127.0.0.1") == 0, 5000);
		bob.send("<presence/>");
		AppHarness.waitFor(() -> roster.getStatusCode("bob@127.0.0.1") == 4, 5000);
		assertFalse(shown.contains("Bob is Available"));
	}
}
