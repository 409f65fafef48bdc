/*
 * Exercises media messages between the app as alice and bob, whose raw client offers files over
 * XMPP and moves their bytes with HTTP posts to the server's filetransfer paths. Bob's sends go
 * through bobSends, after which acceptOffer answers the offer screen; alice's postcards go through
 * sendPostcard and bob downloads them for checking. serveDownloads points FileTransfer at a local
 * socket to make downloads fail, stall or arrive without a length, and every test that moves it
 * restores the server's URL in a finally block. The tests run in name order, and f's reconnect
 * happens last.
 */
package gotalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.StandInServer;
import unnamed.FileTransfer;
import unnamed.PostcardForm;
import unnamed.ProgressForm;

/**
 * Media messages between alice (the app) and bob (raw XMPP, uploading and downloading over HTTP
 * as FileTransfer does): receive an image and a postcard with sound, send a postcard, try a
 * photo; downloads that fail or are cancelled, and an upload cancelled before it starts.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MediaTest {
	static StandInServer server;
	static GoTalkMobile app;
	static RawClient bob;
	/**
	 * A small JPEG that the offer reports as 2 kb; several tests send it.
	 */
	static final String SUNSET = "stubs/data/content/sunset.jpg";

	@BeforeClass
	public static void startUp() throws Exception {
		server = AppHarness.server();
		app = AppHarness.start(server);
		AppHarness.login(app, "alice@127.0.0.1", "wonderland");
		bob = new RawClient(server.xmppPort(), "bob", "builder");
		AppHarness.waitFor(() -> app.avatarStore.getStatusCode("bob@127.0.0.1") == 4, 10000);
	}

	@AfterClass
	public static void tearDown() throws Exception {
		bob.close();
		server.stop();
	}

	/**
	 * Sends the transfer id in the X-id header and the whole body in one write; anything but
	 * status 200 fails the test.
	 */
	private static HttpURLConnection post(String path, String id, byte[] body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.httpPort()
				+ "/filetransfer/" + path).openConnection();
		c.setRequestMethod("POST");
		c.setRequestProperty("X-id", id);
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body);
		}
		assertEquals(200, c.getResponseCode());
		return c;
	}

	/** Bob's side of a send: sendfile, one uploaded chunk, sentfile. */
	private static void bobSends(byte[] data, String type) throws Exception {
		// Searches start at the received text's current length, so an id from an earlier send is
		// never picked up.
		int from = bob.received().length();
		bob.send("<iq id='sendfile' to='alice@127.0.0.1' type='get'><wannasendfile/></iq>");
		AppHarness.waitFor(() -> bob.received().indexOf("</id>", from) > 0, 10000);
		String r = bob.received();
		// The offset 4 skips the "<id>" tag itself, leaving only the transfer id the app returned.
		String id = r.substring(r.indexOf("<id>", from) + 4, r.indexOf("</id>", from));
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Body layout: an XML header naming the type as chunk 0 of 1 chunk, followed directly by
		// the raw file bytes.
		body.write(("<file><content-type>" + type + "</content-type><chunk>0</chunk>"
				+ "<chunksNumber>1</chunksNumber></file>").getBytes("UTF-8"));
		body.write(data);
		post("uploadfile", id, body.toByteArray());
		bob.send("<iq type='get' id='sentfile' to='alice@127.0.0.1' contenttype='" + type + "'><id>" + id
				+ "</id><data>from bob</data></iq>");
	}

	/**
	 * Turns the AssertionError that AppHarness.command raises for a missing label into false, so
	 * it can be used inside waits.
	 */
	private static boolean has(Displayable screen, String label) throws Exception {
		try {
			return AppHarness.command(screen, label) != null;
		} catch (AssertionError e) {
			return false;
		}
	}

	/** Waits for the file offer, answers Yes and returns the offer's text. */
	private static String acceptOffer() throws Exception {
		AppHarness.waitFor(() -> has(AppHarness.current(app), "Yes"), 10000);
		Form offer = (Form) AppHarness.current(app);
		AppHarness.press(offer, "Yes");
		// The offer form's first item holds the description, read after pressing Yes for the
		// caller to check.
		return ((StringItem) offer.get(0)).getText();
	}

	private static String alertText() throws Exception {
		AppHarness.waitFor(() -> AppHarness.current(app) instanceof Alert, 10000);
		Alert alert = (Alert) AppHarness.current(app);
		// Title and text are joined with ": ", so callers test the title with startsWith and the
		// text with endsWith or contains.
		return alert.getTitle() + ": " + alert.getString();
	}

	@Test
	public void a_receivedImageIsShownScaled() throws Exception {
		bobSends(Files.readAllBytes(Paths.get(SUNSET)), "image/jpeg");
		assertTrue(acceptOffer().startsWith("Bob sends you a Photo (2 kb)"));
		AppHarness.waitFor(() -> "Receiving Media Message".equals(AppHarness.current(app).getTitle()), 5000);
		// ImageScaler reads the pixels one by one: slow in the emulator
		AppHarness.waitFor(() -> ((Form) AppHarness.current(app)).get(0) instanceof ImageItem, 30000);
		Form shown = (Form) AppHarness.current(app);
		assertEquals(128, ((ImageItem) shown.get(0)).getImage().getWidth());
		AppHarness.press(shown, "Close");
		AppHarness.waitFor(() -> AppHarness.current(app) == app.avatarStore, 5000);
	}

	@Test
	public void b_receivedPostcardPlaysItsSoundAndOffersDetailsAndReply() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		byte[] chime = Files.readAllBytes(Paths.get("stubs/data/content/chime.mid"));
		// Each field is an int key, an int marker and a value: -30 precedes the length-prefixed
		// sound bytes, -10 each UTF string, and -20 the closing boolean.
		out.writeInt(200);
		out.writeInt(-30);
		out.writeInt(chime.length);
		out.write(chime);
		Object[] fields = {201, "audio/midi", 300, "Greetings", 400, "From the harbour", 500, "bob@127.0.0.1"};
		for (int i = 0; i < fields.length; i += 2) {
			out.writeInt((Integer) fields[i]);
			out.writeInt(-10);
			out.writeUTF((String) fields[i + 1]);
		}
		out.writeInt(600);
		out.writeInt(-20);
		out.writeBoolean(true);
		bobSends(bytes.toByteArray(), "binary/postcard");
		assertTrue(acceptOffer().contains("Postcard"));
		AppHarness.waitFor(() -> AppHarness.current(app) instanceof PostcardForm, 10000);
		PostcardForm card = (PostcardForm) AppHarness.current(app);
		assertEquals("Postcard from bob@127.0.0.1", card.getTitle());
		// The card first shows its greeting; Details swaps in the second text and Back returns
		// before Reply.
		assertEquals("Greetings", ((StringItem) card.get(0)).getText());
		AppHarness.press(card, "Play sound");
		AppHarness.press(card, "Stop sound");
		AppHarness.press(card, "Details");
		assertEquals("From the harbour", ((StringItem) card.get(0)).getText());
		AppHarness.press(card, "Back");
		AppHarness.press(card, "Reply");
		// Reply opens the same compose title as a chat with bob.
		AppHarness.waitFor(() -> "To: Bob".equals(AppHarness.current(app).getTitle()), 5000);
		AppHarness.press(AppHarness.current(app), "Close");
	}

	/** Opens the postcard preview for bob, the roster's first row, and presses Send. */
	private static ProgressForm sendPostcard(String text) throws Exception {
		// Sent to whichever contact the roster has selected, which here is bob.
		AppHarness.press(app.avatarStore, "Send postcard");
		AppHarness.waitFor(() -> "Postcard text".equals(AppHarness.current(app).getTitle()), 5000);
		Form form = (Form) AppHarness.current(app);
		((TextField) form.get(0)).setString(text);
		AppHarness.press(form, "OK");
		AppHarness.waitFor(() -> "Postcard preview".equals(AppHarness.current(app).getTitle()), 5000);
		AppHarness.press(AppHarness.current(app), "Send");
		return app.progressForm;
	}

	@Test
	public void c_postcardIsSentAsTypeFiveAndOpensAsAPostcard() throws Exception {
		int from = bob.received().length();
		ProgressForm progress = sendPostcard("Hello Bob");
		// While sending, the progress form's command is Cancel.
		assertEquals("Cancel", progress.command.getLabel());
		bob.waitFor("contenttype='binary/postcard'");
		assertEquals("Message is sent", progress.statusItem.getText());
		// Quotes are unified to single quotes so the search works whichever quote the stanza uses.
		String r = bob.received().replace('"', '\'');
		int at = r.indexOf("<file id='", r.indexOf("id='receivefile'", from)) + 10;
		HttpURLConnection c = post("downloadfile", r.substring(at, r.indexOf('\'', at)), new byte[0]);
		// Sized by the response's Content-Length so readFully reads exactly the postcard.
		byte[] data = new byte[c.getContentLength()];
		try (DataInputStream in = new DataInputStream(c.getInputStream())) {
			in.readFully(data);
		}
		PostcardForm card = PostcardForm.fromBytes(data);
		assertEquals("Postcard from alice@127.0.0.1", card.getTitle());
		assertEquals("Hello Bob", card.text);
		assertTrue(has(card, "Reply"));
		// After a successful send the app returns to the roster.
		AppHarness.waitFor(() -> AppHarness.current(app) == app.avatarStore, 5000);
	}

	@Test
	public void d_photoEndsInTheCameraErrorAndBackOnTheRoster() throws Exception {
		AppHarness.press(app.avatarStore, "Send photo");
		assertTrue(alertText().contains("Cannot take a photo"));
		AppHarness.waitFor(() -> AppHarness.current(app) == app.avatarStore, 10000);
	}

	/**
	 * Serves every download from a local port: with go null nothing listens there; otherwise the
	 * first 2 KB of an 8 KB image come at once and the rest only after go, with or without a length.
	 */
	private static void serveDownloads(CountDownLatch go, boolean length) throws Exception {
		// Port 0 takes any free port on the loopback address, with a backlog of one connection.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// FileTransfer's URLs are static: a new instance with a base moves every transfer there
		FileTransfer.baseUrl = "http://127.0.0.1:" + socket.getLocalPort();
		new FileTransfer(app.session, FileTransfer.baseUrl);
		if (go == null) {
			socket.close();
			return;
		}
		// The 2 kb photo padded with zeros to 8192 bytes: 2048 go out at once and the other 6144
		// only after go.
		byte[] image = Arrays.copyOf(Files.readAllBytes(Paths.get(SUNSET)), 8192);
		new Thread(() -> {
			try (ServerSocket s = socket; Socket c = s.accept()) {
				InputStream in = c.getInputStream();
				// Reads the request until the blank line that ends its headers, resetting the
				// match count on any other byte; for example "\r\nX" drops n from 2 back to 0.
				for (int n = 0; n < 4; ) n = in.read() == "\r\n\r\n".charAt(n) ? n + 1 : 0;
				OutputStream out = c.getOutputStream();
				out.write(("HTTP/1.0 200 OK\r\nContent-Type: image/jpeg\r\n"
						+ (length ? "Content-Length: " + image.length + "\r\n" : "") + "\r\n").getBytes());
				out.write(image, 0, 2048);
				out.flush();
				go.await();
				out.write(image, 2048, image.length - 2048);
			} catch (Exception e) {
				// the test fails on its own
			}
		}).start();
	}

	@Test
	public void e_downloadThatFailsOrIsCancelledEndsInCannotReceive() throws Exception {
		try {
			failOrCancelDownloads();
		} finally {
			// Restored even if the test fails, so later tests download from the server again.
			FileTransfer.baseUrl = "http://127.0.0.1:" + server.httpPort() + "/filetransfer";
			new FileTransfer(app.session, FileTransfer.baseUrl);
		}
	}

	private void failOrCancelDownloads() throws Exception {
		bobSends(Files.readAllBytes(Paths.get(SUNSET)), "image/jpeg");
		// With nothing listening at the new port the download cannot connect, which must end in
		// the Cannot receive alert.
		serveDownloads(null, true);
		acceptOffer();
		assertTrue(alertText().startsWith("Cannot receive Media Message"));

		CountDownLatch go = new CountDownLatch(1);
		bobSends(Files.readAllBytes(Paths.get(SUNSET)), "image/jpeg");
		serveDownloads(go, true);
		acceptOffer();
		// A gauge above zero shows the first 2048 bytes arrived and the download is waiting for
		// the rest.
		AppHarness.waitFor(() -> app.progressForm.gauge.getValue() > 0, 10000);
		ProgressForm progress = app.progressForm;
		AppHarness.press(progress.form, "Cancel");
		AppHarness.waitFor(() -> progress.statusItem.getText().startsWith("Cancelling"), 5000);
		// Releases the remaining bytes only after cancelling, so the cancel is handled while the
		// transfer is under way.
		go.countDown();
		assertTrue(alertText().endsWith("User cancelled operation."));
		// the alert goes back to the roster when it times out
		AppHarness.waitFor(() -> AppHarness.current(app) == app.avatarStore, 10000);
	}

	@Test
	public void e2_downloadWithoutALengthIsReadToItsEnd() throws Exception {
		try {
			bobSends(Files.readAllBytes(Paths.get(SUNSET)), "image/jpeg");
			// A latch of zero lets all 8192 bytes go at once, with no length header.
			serveDownloads(new CountDownLatch(0), false);
			acceptOffer();
			AppHarness.waitFor(() -> ((Form) AppHarness.current(app)).get(0) instanceof ImageItem, 30000);
			AppHarness.press(AppHarness.current(app), "Close");
			AppHarness.waitFor(() -> AppHarness.current(app) == app.avatarStore, 5000);
		} finally {
			FileTransfer.baseUrl = "http://127.0.0.1:" + server.httpPort() + "/filetransfer";
			new FileTransfer(app.session, FileTransfer.baseUrl);
		}
	}

	@Test
	public void f_uploadCancelledBeforeTheFileIdSendsNothing() throws Exception {
		// a new session has no transfer yet; no presence alert over the screens that follow
		GoTalkMobile.settings.notifyPresence = false;
		AppHarness.press(app.avatarStore, "Disconnect");
		// A new session starts with no transfer, so the cancel below comes before any file id
		// exists.
		AppHarness.waitFor(() -> app.session == null, 5000);
		AppHarness.press(app.avatarStore, "Connect");
		// Waits for the app's state to read 3 and for bob to return to status code 4 before
		// sending.
		AppHarness.waitFor(() -> app.getState() == 3 && app.avatarStore.getStatusCode("bob@127.0.0.1") == 4, 10000);
		int from = bob.received().length();
		ProgressForm progress = sendPostcard("Never sent");
		// as the EventDispatcher would, before the server's reply is read
		app.commandAction(progress.command, progress.form);
		// Cancelling before the server's reply must end the send as failed and then return to the
		// roster.
		AppHarness.waitFor(() -> "Sending FAILED.".equals(progress.statusItem.getText()), 10000);
		AppHarness.waitFor(() -> AppHarness.current(app) == app.avatarStore, 10000);
		// Only text received since the cancel is checked, so receivefile stanzas from earlier
		// tests do not count.
		assertFalse(bob.received().substring(from).contains("receivefile"));
	}
}
