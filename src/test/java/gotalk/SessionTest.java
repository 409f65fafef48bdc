/*
 * Runs one app against a server started by the harness, as a chain of tests that share the static
 * server, app and bob. Name-ascending order makes each test start from the state the one before it
 * left. a0 and f stop the server and start it again on the same ports, and g replaces bob. The
 * harness drives screens by title and command label, and waitFor polls each condition up to a time
 * limit.
 */
package gotalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.StandInServer;
import unnamed.EventListener;
import unnamed.HttpTunnelConnection;
import unnamed.PipeBuffer;
import unnamed.PipeOutputStream;
import unnamed.RosterScreen;
import unnamed.Settings;
import unnamed.XmlStreamParser;
import unnamed.XmppSession;

/**
 * Connect, log in, roster with presence, own status, the server's requests, reconnect and exit,
 * against the stand-in, in the order a user meets them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SessionTest {
	/**
	 * Replaced when a0 and f start it again; tearDown stops whichever one is current.
	 */
	static StandInServer server;
	static GoTalkMobile app;
	/**
	 * Created in b and replaced in g; it stays null if b never ran, hence the check in tearDown.
	 */
	static RawClient bob;

	@BeforeClass
	public static void startUp() throws Exception {
		server = AppHarness.server();
		app = AppHarness.start(server);
	}

	@AfterClass
	public static void tearDown() throws Exception {
		if (bob != null) bob.close();
		server.stop();
	}

	/**
	 * Joins the text of every StringItem on the form and skips other item types, so error messages
	 * can be matched with contains.
	 */
	private static String text(Form form) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < form.size(); i++) {
			if (form.get(i) instanceof javax.microedition.lcdui.StringItem) {
				sb.append(((javax.microedition.lcdui.StringItem) form.get(i)).getText());
			}
		}
		return sb.toString();
	}

	@Test
	public void a0_aServerThatIsNotThereEndsInTheConnectError() throws Exception {
		// The ports are kept so the restarted server listens where the app already points.
		int xmpp = server.xmppPort();
		int http = server.httpPort();
		server.stop();
		AppHarness.submitLogin(app, "alice@127.0.0.1", "wonderland");
		// the error form is shown before the session is dropped
		AppHarness.waitFor(() -> AppHarness.current(app) instanceof XmppSession
				&& text((Form) AppHarness.current(app)).contains("Cannot connect to server.")
				&& app.session == null, 20000);
		String error = text((Form) AppHarness.current(app));
		// The server is started again before Connect is pressed, so the next test logs in against
		// a live server.
		server = StandInServer.start(new java.io.File("stubs/data"), xmpp, http);
		AppHarness.press(AppHarness.current(app), "Connect");
		// Checked only after the restart, so a failing assertion does not leave the server stopped
		// for the tests after it.
		assertTrue(error, error.contains("Error text: \nCan't connect.\""));
	}

	@Test
	public void a_wrongPasswordEndsInTheLoginErrorAndConnectOffersTheLoginAgain() throws Exception {
		// This leaves the error form with no session, and Connect returns to the Login form that b
		// needs.
		AppHarness.submitLogin(app, "alice@127.0.0.1", "wrong");
		AppHarness.waitFor(() -> AppHarness.current(app) instanceof XmppSession
				&& text((Form) AppHarness.current(app)).contains("unable to log in")
				&& app.session == null, 10000);
		AppHarness.press(AppHarness.current(app), "Connect");
		AppHarness.waitFor(() -> "Login".equals(AppHarness.current(app).getTitle()), 10000);
	}

	@Test
	public void b_loginShowsTheRosterWithLivePresence() throws Exception {
		AppHarness.login(app, "alice@127.0.0.1", "wonderland");
		RosterScreen roster = app.avatarStore;
		// bob starts offline with code 0. The raw login with priority-5 presence turns it into 4,
		// away gives 2, and xa in e2 gives 1.
		assertEquals(0, roster.getStatusCode("bob@127.0.0.1"));
		assertEquals("Carol", roster.getNickname("carol@127.0.0.1"));

		bob = new RawClient(server.xmppPort(), "bob", "builder");
		AppHarness.waitFor(() -> roster.getStatusCode("bob@127.0.0.1") == 4, 10000);
		bob.send("<presence><show>away</show><status>lunch</status></presence>");
		// the status code is set before the status text
		AppHarness.waitFor(() -> roster.getStatusCode("bob@127.0.0.1") == 2
				&& "lunch".equals(roster.getStatusText("bob@127.0.0.1")), 10000);
	}

	@Test
	public void c_showOfflineHidesAndShowsOfflineRows() throws Exception {
		RosterScreen roster = app.avatarStore;
		// Writes the shared static settings directly and rebuilds the rows. It is set back to true
		// at the end so later tests see both contacts.
		GoTalkMobile.settings.showOffline = false;
		roster.refreshAll();
		// carol is offline: only bob's row is left
		assertEquals("Bob", ((unnamed.ContactItem) roster.getItem(0)).name.getText());
		// With carol hidden only one row exists, so index 1 must throw.
		try {
			roster.getItem(1);
			fail("offline carol is shown");
		} catch (IndexOutOfBoundsException e) {
			// hidden
		}
		GoTalkMobile.settings.showOffline = true;
		roster.refreshAll();
		assertEquals("Carol", ((unnamed.ContactItem) roster.getItem(1)).name.getText());
	}

	@Test
	public void d_ownStatusReachesTheOtherAccount() throws Exception {
		AppHarness.press(app.avatarStore, "My status");
		AppHarness.waitFor(() -> "My status".equals(AppHarness.current(app).getTitle()), 5000);
		Form form = (Form) AppHarness.current(app);
		((ChoiceGroup) form.get(0)).setSelectedIndex(3, true);
		((TextField) form.get(1)).setString("in a meeting");
		AppHarness.press(form, "OK");
		bob.waitFor("<show>dnd</show><status>in a meeting</status>");
		AppHarness.press(app.avatarStore, "My status");
		AppHarness.waitFor(() -> "My status".equals(AppHarness.current(app).getTitle()), 5000);
		assertEquals(3, ((ChoiceGroup) ((Form) AppHarness.current(app)).get(0)).getSelectedIndex());
		AppHarness.press(AppHarness.current(app), "Close");
	}

	@Test
	public void e_theServersSettingsRequestIsAnsweredWithTheOptions() throws Exception {
		// The server stores the app's reply per account; it arrives asynchronously, so it is
		// polled.
		AppHarness.waitFor(() -> server.settingsOf("alice@127.0.0.1") != null, 5000);
		assertTrue(server.settingsOf("alice@127.0.0.1").contains("<showoffline>true</showoffline>"));
	}

	@Test
	public void e2_aBalanceErrorGoesToTheBalanceListenerAndPresenceIsReadOn() throws Exception {
		String[] reported = new String[1];
		// Replaces the session's callback table, so listener key 30 is the only one registered.
		app.session.callbacks = new Hashtable();
		app.session.callbacks.put(Integer.valueOf(30), (EventListener) (code, text) -> reported[0] = code + ": " + text);
		// no job asks for the balance: its reply goes through the session's own parser
		XmlStreamParser reply = new XmlStreamParser(new ByteArrayInputStream(
				"<iq type='error' id='balance'><error>No balance.</error></iq>".getBytes()), app.session);
		// Reads until readChunk returns -1 at the end of the bytes, so the whole error stanza is
		// dispatched before the assert.
		while (reply.readChunk() != -1) {
		}
		assertEquals("error: No balance.", reported[0]);
		// Presence sent after the error must still be processed; xa mapping to code 1 proves the
		// stream was read on.
		bob.send("<presence><show>xa</show></presence>");
		AppHarness.waitFor(() -> app.avatarStore.getStatusCode("bob@127.0.0.1") == 1, 10000);
	}

	@Test
	public void f_aDropTheUserDidNotAskForReconnects() throws Exception {
		int xmpp = server.xmppPort();
		int http = server.httpPort();
		// Stopping the server drops the connection without a user Disconnect, and that is what
		// should start the reconnect timer.
		server.stop();
		AppHarness.waitFor(() -> app.reconnectTimer != null, 10000);
		server = StandInServer.start(new java.io.File("stubs/data"), xmpp, http);
		// State 3 with a session means logged in again; the timer must be cleared by then.
		AppHarness.waitFor(() -> app.getState() == 3 && app.session != null, 20000);
		assertNull(app.reconnectTimer);
	}

	@Test
	public void g_httpTunnelLogin() throws Exception {
		AppHarness.press(app.avatarStore, "Disconnect");
		AppHarness.waitFor(() -> app.session == null, 5000);
		// With httpOnly set, the next Connect goes through the HTTP tunnel, and the server sees
		// the flag in the settings the app sends.
		GoTalkMobile.settings.httpOnly = true;
		AppHarness.press(app.avatarStore, "Connect");
		AppHarness.waitFor(() -> app.session != null && app.getState() == 3, 20000);
		AppHarness.waitFor(() -> server.settingsOf("alice@127.0.0.1").contains("<httponly>true</httponly>"), 20000);
		// bob again (the server was restarted in f_), to see alice leave in h_
		bob.close();
		bob = new RawClient(server.xmppPort(), "bob", "builder");
	}

	@Test
	public void h_exitSavesRosterAndSettings() throws Exception {
		AppHarness.press(app.avatarStore, "Exit");
		AppHarness.waitFor(() -> app.session == null, 5000);
		// the stream's end still goes through the tunnel as it closes
		bob.waitFor("from='alice@127.0.0.1/GoTalkMobile' to='bob@127.0.0.1/raw' type='unavailable'");
		// the roster, then the settings, are saved once the session is closed
		RosterScreen reloaded = new RosterScreen("x", app.avatarStore.statusIcons);
		AppHarness.waitFor(() -> reloaded.loadRoster() && "Bob".equals(reloaded.getNickname("bob@127.0.0.1")), 5000);
		Settings stored = new Settings();
		// load is repeated inside the wait because the settings may be written after the roster.
		AppHarness.waitFor(() -> {
			stored.load();
			return "alice@127.0.0.1".equals(stored.login) && stored.httpOnly;
		}, 5000);
	}

	@Test(timeout = 20000)
	public void i_aClosedTunnelStopsPollingAndAWriterFailsOnceItsReaderIsGone() throws Exception {
		// a tunnel nothing is sent through: the server answers its polls with no content
		HttpTunnelConnection.tunnelUrl = "http://127.0.0.1:" + server.httpPort() + "/httptunnel/httpserver";
		HttpTunnelConnection tunnel = new HttpTunnelConnection("socket://127.0.0.1:" + server.xmppPort(), 1000);
		// Waits until the send thread sits in a timed wait before closing the tunnel.
		AppHarness.waitFor(() -> tunnel.sendThread.getState() == Thread.State.TIMED_WAITING, 5000);
		tunnel.close();
		// The bounded join keeps the test from hanging if the poll thread never ends; isAlive then
		// decides the result.
		tunnel.pollThread.join(5000);
		assertFalse(tunnel.pollThread.isAlive());

		// the reader takes a byte and ends while the writer waits on the buffer it has filled
		PipeBuffer pipe = new PipeBuffer();
		OutputStream out = new PipeOutputStream(pipe);
		new Thread(() -> {
			try {
				pipe.read();
				Thread.sleep(500);
			} catch (Exception e) {
				// ends either way
			}
		}).start();
		// The reader thread takes this one byte, sleeps, and ends.
		out.write(0);
		// available reaching 0 means the reader has taken the byte.
		AppHarness.waitFor(() -> pipe.available() == 0, 5000);
		try {
			// This 2048-byte write must fail with IOException instead of blocking, since the
			// reader has ended; the 20-second timeout catches a hang.
			out.write(new byte[2048]);
			fail("written past a reader that is gone");
		} catch (IOException e) {
			// the read end is dead
		}
	}
}
