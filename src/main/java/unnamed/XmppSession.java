/*
 * Runs one XMPP client session for the phone application. connect opens a socket through
 * ConnectionFactory, sends the stream header and starts a reader thread. That thread's run loop
 * pulls chunks from XmlStreamParser, which calls back startElement, characters and endElement.
 * Those callbacks, steered by the state field, turn server stanzas into roster changes, chat
 * messages, presence updates, mail notices, avatars, file offers and order, activation and balance
 * replies, which go to GoTalkMobile or to EventListener callbacks. Outgoing stanzas are written
 * straight to the shared outputStream. Uploads and downloads run in FileTransfer and report back
 * through onEvent; connect must run before any send method.
 */
package unnamed;

import gotalk.GoTalkMobile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.StreamConnection;
import biz.source_code.base64Coder.Base64Coder;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;

/**
 * Drives an XMPP session over one connection: the parser thread calls startElement when an element
 * opens, endElement when it closes and characters with text, and the integer state decides what each
 * element means. Any state other than 0 or -1 keeps the reader loop running. The methods that
 * write login, chat, presence, roster, mail, vCard, file and settings stanzas are synchronized,
 * so the UI thread and the reader thread do not interleave them.
 */
public class XmppSession extends Form implements Runnable, Logger, ErrorListener
{
	/**
	 * Receives every state change through setState and every delivered message, roster update and
	 * presence change produced by the parser callbacks.
	 */
	private GoTalkMobile app;

	/**
	 * Connection and its two streams come from ConnectionFactory.openConnection in connect;
	 * disconnect closes them.
	 */
	private StreamConnection connection;
	private InputStream inputStream;
	private OutputStream outputStream = null;
	/**
	 * Created anew on each connect with this session as its handler, so its callbacks land in
	 * startElement, endElement and characters.
	 */
	private XmlStreamParser xmlReader; 
	/**
	 * While true, run skips reading and the periodic mail check but keeps looping; showErrorScreen
	 * sets it through pause.
	 */
	private boolean paused = false;
	/**
	 * run leaves its loop once this becomes 0 or -1. Every change should go through setState so
	 * the application sees the same value.
	 */
	private int state = 0; // 0=not connected, -1=error
	// 1: socket connected 
	// 2: waiting for <iq> result
	// 3: logged in
	// 4: loading contacts
	// 5: message received
	// 6: message body
	// 10-13, 20: presence (show, mail check, status, photo)
	// 16-19: vCard and avatar photo
	// 21-24: file transfer
	// 25-31: order, ordered list, activation and balance replies
	private String fromJid = null;
	/**
	 * Collects the text of one message body across several characters calls in state 6; it is set
	 * back to null after each message is delivered.
	 */
	private StringBuffer bodyBuffer = null;

	private String presenceFrom = null;
	/**
	 * Used as an index into Contact.statusNames in endElement state 10, so it must stay within 0
	 * to 4.
	 */
	private int presenceShow = 0; // 0=offline, 1=xa, 2=away, 3=dnd, 4=avail
	private String resource;

	/**
	 * Set when a mailbox element is seen in a mail-check reply, so endElement state 12 can tell
	 * whether the reply carried one.
	 */
	private boolean mailChecked = false;
	private Image errorImage;
	/**
	 * Prepended to the failure text when connect cannot open the connection or write the stream
	 * header.
	 */
	private final String connectErrorPrefix = "Cannot connect to server." 
		+ " Please check your GPRS/Java settings." 
		+ " Contact your GSM operator for your personal settings."
		+ " Error text: ";
	/**
	 * Shown while connecting and logging in. It is set to null once the first roster has loaded,
	 * after which showStatus appends text to this form instead.
	 */
	private SplashCanvas statusScreen;
	private String presenceStatus = null;
	/**
	 * Set by checkMail(true) so a "no new mail" notice is shown even when nothing changed; it is
	 * cleared once a notice has been delivered.
	 */
	private boolean mailRequested;
	/**
	 * Shared buffer for the avatar BINVAL text, the file description and the order, activation and
	 * balance texts; characters fills it whenever collectingText is on.
	 */
	private StringBuffer textBuffer;
	public String avatarJid = null;
	public String photoType = null;
	/**
	 * Collects the photo hash announced inside a presence stanza, read in state 20 and compared
	 * with the stored hash when the presence closes.
	 */
	private StringBuffer photoBuffer = null;

	private boolean rosterLoaded;
	/**
	 * For an upload, it holds the id the server returns (collected in state 22); for an incoming
	 * file, it holds the id attribute of the file element. sendFileSent clears it.
	 */
	private String fileId = null;
	public FileTransfer mediaTransfer;
	/**
	 * Held from sendFile until endElement state 22 hands it to FileTransfer.sendAsync, then
	 * released.
	 */
	private byte[] mediaData;
	private String mediaTo;
	private String mediaContentType;
	private String mediaFileName;
	private String mediaBody;
	private int fileSize;
	private String receiveFrom;
	/**
	 * Marks an error reply in the order, activation and balance states; each case reads it to
	 * decide whether collected text is an error or a result.
	 */
	private boolean errorFlag = false;
	/**
	 * While true, characters sends all text to textBuffer, whatever the state. resetTextBuffer
	 * turns it on, and the order, activation and balance handlers turn it off.
	 */
	private boolean collectingText = false;
	private boolean loggedIn = false;	
	private ConnectionFactory connector;
	public Hashtable callbacks;
	public long lastMailCheck = 0;
	public boolean avatarFound;
	
	// some optimizations
	// &quot;
	private final byte[] quotEntity = "&quot;".getBytes();
	// &amp;
	private final byte[] ampEntity = "&amp;".getBytes();
	// &apos;
	private final byte[] aposEntity = "&apos;".getBytes();
	// &lt;
	private final byte[] ltEntity = "&lt;".getBytes();
	// &gt;
	private final byte[] gtEntity = "&gt;".getBytes();
	

	/**
	 * Loads the error image and creates the status screen; no connection is made until connect is
	 * called.
	 */
	public XmppSession(GoTalkMobile app)
	{
		super("GoTalkMobile");
		lastMailCheck = System.currentTimeMillis();

		this.app = app;

		try {
			// A missing or unreadable image leaves errorImage null, and showErrorScreen then shows
			// only text.
			errorImage = Image.createImage("/error.png");		
		} catch (Throwable t) {
			errorImage = null;
		}

		// the splash canvas, without logos, is the status screen
		statusScreen = new SplashCanvas(null, null);
	}

	/**
	 * Opens the connection, sends the opening stream tag and starts the reader thread. Any failure
	 * shows the error form and sets state -1.
	 */
	public void connect(String server)
	{
		// A pending reconnect timer is taken out and cancelled, so it cannot start a second
		// attempt while this one runs.
		if (GoTalkMobile.instance.reconnectTimer != null) {
			Timer t = GoTalkMobile.instance.reconnectTimer;
			GoTalkMobile.instance.reconnectTimer = null;
			t.cancel();
		}
		showStatus("Connecting..."); //
		try {
			// Mode 2 is used when the secure setting is on and mode 1 otherwise; the value is
			// passed to ConnectionFactory unchanged.
			int mode = 1;
			if (GoTalkMobile.instance.settings.secure) mode=2; 

			// The factory is built once with the bare JID and reused on later connects, where only
			// its mode is updated.
			if (connector == null) {
				try {
					connector = new ConnectionFactory(GoTalkMobile.instance.settings.getBareJid(), mode);
				} catch (Exception ex) {
					throw new Exception("This network mode is not supported." 
							+ " Try selecting Socket/Secure mode in Options." 
							+ ex.getMessage());
				}
			} else 
				connector.setMode(mode);

			// The returned array holds the connection at index 0, the output stream at index 1 and
			// the input stream at index 2.
			Object[] connection_data = connector.openConnection();
			inputStream = (InputStream) connection_data[2]; 
			outputStream = (OutputStream) connection_data[1];
			connection = (StreamConnection)connection_data[0];

			showStatus("Logging in..."); //

			StringBuffer sb = new StringBuffer();

			sb.append("<stream:stream to=\"");
			sb.append(server);
			sb.append("\" xmlns=\"jabber:client\" xmlns:stream=\"http://etherx.jabber.org/streams\">\n");

			outputStream.write(sb.toString().getBytes());
			outputStream.flush();
			// State 1 must be set before the thread starts, because run checks the state after
			// each chunk and would stop at once on state 0.
			setState(1);

			xmlReader = new XmlStreamParser(inputStream, this);

			Thread t = new Thread(this);
			t.start();
		} catch (Throwable e) {
			// Some failures carry a null message or the text "null"; both are replaced with a
			// readable message.
			String mes = e.getMessage();
			if (mes == null || mes.equals("null")) mes="Can't connect.";
			showError(connectErrorPrefix + "\n" + mes);
			setState(-1);
		}
	}

	/**
	 * Ends the session. State 0 is set first so that run stops looping and onError ignores
	 * failures caused by closing the streams.
	 */
	public void disconnect()
	{
		setState(0);

		if (xmlReader != null) xmlReader.stop();

		try {
			if (outputStream != null) {
				// Write failures here are ignored, because the connection is being torn down
				// anyway.
				outputStream.write("</stream:stream>".getBytes()); //close session 
				outputStream.flush();
			}
		} catch (Throwable t) {}

		try {
			if (connection != null) {
				// Each stream is closed in its own try block, so a failure on one still lets the
				// other and the connection close.
				try {
					if (outputStream != null) outputStream.close();
				} catch (Throwable t) {}
				try {
					if (inputStream != null) inputStream.close();
				} catch (Throwable t) {}
				connection.close();
			}
		} catch (Throwable t) {}
	}

	/**
	 * Uses the legacy jabber:iq:auth login; the reply with id "logon" is handled in startElement state
	 * 2. The password goes through toXmlBytes, so it is escaped and UTF-8 encoded and never placed
	 * in the StringBuffer.
	 */
	public synchronized void login(String username, String password, String resource)
	{
		try {
			StringBuffer sb = new StringBuffer();

			sb.append("<iq id=\"logon\" type=\"set\"><query xmlns=\"jabber:iq:auth\"><username>");
			sb.append(escapeXml(username));
			sb.append("</username><password>");
			// The start of the stanza is sent and the buffer is cleared before the password bytes,
			// which keeps the order on the wire while the password stays out of the buffer.
			outputStream.write(sb.toString().getBytes());
			sb.delete(0, sb.length());
			outputStream.write(toXmlBytes(password));
			sb.append("</password><resource>");
			sb.append(escapeXml(resource));
			sb.append("</resource></query></iq>");
			outputStream.write(sb.toString().getBytes());
			outputStream.flush();
			// State 2 makes startElement look for the iq with id "logon" and its result or error
			// type.
			setState(2);
		} catch (Throwable e) {
			showError(e.getMessage());
			setState(-1);
		}
	}

	/**
	 * Builds one presence stanza; type and show are inserted as given. For example, (null, "away",
	 * "Busy") gives
	 * <presence><show>away</show><status>Busy</status><priority>5</priority></presence>.
	 */
	public synchronized void sendPresence(String type, String show, String status)
	{
		try {
			StringBuffer sb=new StringBuffer();

			sb.append("<presence");
			if (type != null && type.length() > 0) {
				sb.append(" type=\"");
				sb.append(type);
				sb.append("\"");
			}
			sb.append(">");
			if (show != null && show.length() > 0) {
				sb.append("<show>");
				sb.append(show);
				sb.append("</show>");
			}
			if (status != null && status.length() > 0) {
				sb.append("<status>");
				// The buffered prefix is written before the status bytes and the buffer is then
				// cleared, so the status text can go through toXmlBytes without breaking the
				// order.
				outputStream.write(sb.toString().getBytes());
				outputStream.write(toXmlBytes(status));
				sb.delete(0, sb.length());
				sb.append("</status>");
			}
			sb.append("<priority>5</priority>");

			sb.append("</presence>");
			outputStream.write(sb.toString().getBytes());
			outputStream.flush();
		} catch (Throwable e) {
			showError(e.getMessage());
			setState(-1);
		}		
	}

	/**
	 * The reply with id "roster" moves startElement from state 3 to state 4, where each item
	 * updates or removes a contact.
	 */
	public synchronized void requestRoster()
	{
		try {
			outputStream.write(
					"<iq type=\"get\" id=\"roster\"><query xmlns=\"jabber:iq:roster\" /></iq>"
					.getBytes());
			outputStream.flush();
		} catch (Throwable e) {
			showError(e.getMessage());
			setState(-1);
		}
	}

	/**
	 * The message source is used as the recipient, and only the body passes through toXmlBytes.
	 */
	public synchronized void sendMessage(ChatMessage message)
	{
		try {
			StringBuffer sb = new StringBuffer();
			sb.append("<message type=\"chat\" to=\"");
			sb.append(escapeMarkup(message.getSource()));
			sb.append("\"><body>");
			outputStream.write(sb.toString().getBytes());
			outputStream.write(toXmlBytes(message.getText()));
			outputStream.write("</body></message>".getBytes());
			outputStream.flush();
		} catch (Throwable e) {
			e.printStackTrace();
			showError(e.getMessage());
			setState(-1);
		}
	}

	/**
	 * Starts a two-step upload. An iq asks the server for a file id; the reply (id "sendfile")
	 * moves the state through 21 to 22, endElement state 22 starts FileTransfer.sendAsync, and
	 * onEvent code 0 then calls sendFileSent.
	 */
	public synchronized void sendFile(ChatMessage message, byte[] data, String contentType) {
		
		mediaData = data;
		data = null;
		
		mediaBody = message.getText();
		mediaTo = message.getSource();
		mediaContentType = contentType;
		
		// file extension depends on the message type
		if (message.type == 1) {
			// The name is the current time in milliseconds plus an extension by message type, for
			// example "1700000000000.jpg". Types other than 1, 5 and 2 keep the previous
			// mediaFileName.
			mediaFileName = ""+System.currentTimeMillis()+".jpg";
		} else if (message.type == 5) {
			mediaFileName = ""+System.currentTimeMillis()+".card";
		} else if (message.type == 2) {
			mediaFileName = ""+System.currentTimeMillis()+".amr";
		}

		// Made now, so Cancel reaches it while the server's file id is awaited.
		if (mediaTransfer == null) {
			mediaTransfer = new FileTransfer(this);
		}

		try {
			// The size shown is kilobytes plus one from integer division: 1500 bytes shows 2 and
			// 2048 bytes shows 3.
			GoTalkMobile.instance.progressForm = new ProgressForm(
					"Sending media message", "Please wait...", 100, 0, 
					"Sending (size is "+(mediaData.length/1024 + 1)+" kb)...", "Cancel");
			GoTalkMobile.instance.progressForm.setCommandListener(GoTalkMobile.instance.commandListener);

			StringBuffer sb = new StringBuffer();

			sb.append("<iq id='sendfile' to='");
			sb.append(escapeMarkup(message.getSource()));
			sb.append("' from='");
			sb.append(GoTalkMobile.instance.settings.jid);
			sb.append("' type='get'>\n <wannasendfile/>\n</iq>");
			outputStream.write(sb.toString().getBytes());
			outputStream.flush();

			GoTalkMobile.instance.progressForm.show(GoTalkMobile.instance.display);

		} catch (IOException e) {
			showError(e.getMessage());
			setState(-1);
		}
	}

	/**
	 * Runs once the upload has finished (onEvent code 0). It tells the recipient the file id,
	 * content type and description, then clears those fields even if the write failed.
	 */
	private synchronized void sendFileSent() {
		try {
			StringBuffer sb = new StringBuffer();
			sb.append("<iq type='get' id='sentfile' ");
			sb.append("from='");
			sb.append(GoTalkMobile.instance.settings.jid);
			sb.append("' to='");
			sb.append(escapeMarkup(mediaTo));
			sb.append("' ");
			sb.append("contenttype='").append(escapeMarkup(mediaContentType)).append("'>\n ");
			sb.append("<id>");
			sb.append(escapeMarkup(fileId));
			sb.append("</id>\n");
			sb.append(" <data>");
			sb.append(escapeMarkup(mediaBody));
			sb.append("</data>\n");
			sb.append("</iq>");
			outputStream.write(sb.toString().getBytes());
			outputStream.flush();
		} catch (IOException e) {
			showError(e.getMessage());
			setState(-1);
		}
		fileId = null;
		mediaBody=null;

		mediaTo = null;
	}

	/**
	 * Sends a mail-notify query for mail newer than the stored time and thread id. The reply (id
	 * "mailcheck") is read in state 12.
	 */
	public synchronized void checkMail(boolean showEvenIfMailNotFound) 
	{
		// The OR keeps an earlier explicit request pending if an automatic check, called with
		// false, runs before the reply arrives.
		mailRequested |= showEvenIfMailNotFound;
		try {
			StringBuffer sb = new StringBuffer();
			sb.append("<iq type='get' id='mailcheck'>");
			sb.append("<query xmlns='google:mail:notify' ");
			sb.append("newer-than-time='").append(app.settings.lastMailTime).append("' ");
			// The thread-id filter is added only once a thread id has been stored from an earlier
			// reply.
			if (GoTalkMobile.instance.settings.lastThreadId.length() > 0) {
				sb.append("newer-than-tid='").append(escapeMarkup(GoTalkMobile.instance.settings.lastThreadId)).append('\'');
			}

			sb.append("/></iq>");
			outputStream.write(sb.toString().getBytes());
			outputStream.flush();
			// This is reset here and set again when a mailbox element arrives, so endElement state
			// 12 can tell whether the reply contained one.
			mailChecked = false;
		} catch (Throwable e) {
			showError(e.getMessage());
			setState(-1);
		}
	}

	/**
	 * Answers the server's "settings" iq, received in state 3, with the application's settings XML
	 * wrapped in a settings element.
	 */
	private synchronized void sendSettings() {
		try {
			String data = "<iq to='messenger.example' type='set' id='settings' from='"
				+ GoTalkMobile.instance.settings.jid + "'>"
				+ "<settings>"
				+ GoTalkMobile.instance.getSettingsXml()
				+ "</settings>"
				+ "</iq>";
			outputStream.write(data.getBytes());
			outputStream.flush();
		} catch (Throwable t) {
			showError(t.getMessage());
			setState(-1);
		}
	}

	/**
	 * Asks for a vCard. A result with id "getvcard" moves startElement to state 16, where the
	 * photo is extracted into the avatar store.
	 */
	public synchronized void requestVcard(String jid)
	{
		try {
			String data = "<iq to='" + escapeMarkup(jid) + "' type='get' id='getvcard'>"
				+ "<vCard xmlns='vcard-temp'/>"
				+ "</iq>";
			outputStream.write(data.getBytes());
			outputStream.flush();
		} catch (Throwable t) {
			showError(t.getMessage());
			setState(-1);
		}
	}

	/**
	 * Accepts or refuses a subscription request that startElement delivered as a type-1 message.
	 */
	public synchronized void sendSubscriptionReply(String jid, boolean accept) {
		try {
			String xml;
			if (accept) {
				xml = "<presence to=\"" + escapeMarkup(jid) + "\" type=\"subscribed\"/>";
			} else {
				xml = "<presence to=\"" + escapeMarkup(jid) + "\" type=\"unsubscribed\"/>";
			}

			outputStream.write(xml.getBytes());
			outputStream.flush();
		} catch (Throwable t) {
			showError(t.getMessage());
			setState(-1);
		}
	}

	public synchronized void updateRosterItem(String jid, String name) {
		try {
			outputStream.write(
					("<iq type='set' id='updateItem'><query xmlns='jabber:iq:roster'>"
					+ "<item name='").getBytes());
			// The name goes inside a single-quoted attribute; toXmlBytes turns apostrophes into
			// &apos; so the attribute cannot end early.
			outputStream.write(toXmlBytes(name));
			outputStream.write(("' jid='" + escapeMarkup(jid) + "'/></query></iq>").getBytes());

			outputStream.flush();
		} catch (Throwable e) {
			showError(e.getMessage());
			setState(-1);
		}
	}

	/**
	 * The server's resulting roster push comes back as an iq set, handled in state 4, where
	 * subscription "remove" calls removeContact.
	 */
	public synchronized void removeRosterItem(String jid) {
		try {
			String xml = "<iq type='set'>\n"
				+ "<query xmlns='jabber:iq:roster'>\n"
				+ "<item jid='" + escapeMarkup(jid) + "' subscription='remove'/>\n"
				+ "</query></iq>";
			outputStream.write(xml.getBytes());

			outputStream.flush();
		} catch (Throwable e) {
			showError(e.getMessage());
			setState(-1);
		}
	}

	/**
	 * Answers a server "lookup" iq with an empty result; the state stays 3.
	 */
	private synchronized void sendLookupResult() {
		try {
			String xml = "<iq type='result' id='lookup'>\n</iq>";
			outputStream.write(xml.getBytes());
			outputStream.flush();
		} catch (Throwable e) {
			showError(e.getMessage());
			setState(-1);
		}
	}


	/**
	 * Adds the contact to the roster and asks for a presence subscription, with both stanzas
	 * flushed together.
	 */
	public synchronized void addContact(String jid, String name) {
		try {
			outputStream.write(("<iq type='set'><query xmlns='jabber:iq:roster'>"
					+ "<item name='").getBytes());
			outputStream.write(toXmlBytes(name));
			outputStream.write(("' jid='" + escapeMarkup(jid) + "'/></query></iq>").getBytes());

			outputStream.write(("<presence to=\"" + escapeMarkup(jid) + "\" type=\"subscribe\"/>").getBytes());

			outputStream.flush();
		} catch (Throwable e) {
			showError(e.getMessage());
			setState(-1);
		}
	}

	/**
	 * The callback is stored under key 25 only after a successful write. Replies with id "order"
	 * put startElement into state 25, which passes url, message, error, status and confirm data to
	 * it.
	 */
	public void orderResource(String resourceId, EventListener cb)
	{
		try {
			StringBuffer sb = new StringBuffer();
			sb.append("<iq type='set' id='order' to='messenger.example'>\n");
			sb.append("  <resource id='");
			sb.append(escapeMarkup(resourceId));
			sb.append("'/>\n</iq>");

			outputStream.write(sb.toString().getBytes());
			outputStream.flush();

			setCallback(25, cb);

		} catch (Throwable e) {
			showError(e.getMessage());
			setState(-1);
		}
	}

	/**
	 * No callback is set here; the reply goes to the one registered under key 25 by orderResource.
	 */
	public void confirmOrder(String orderId, boolean accept)
	{
		try {
			StringBuffer sb = new StringBuffer();
			sb.append("<iq type='set' id='order' to='messenger.example'>\n");
			sb.append("  <order id='");
			sb.append(escapeMarkup(orderId));
			sb.append("' confirm='");
			sb.append(accept?"true":"false");
			sb.append("'/>\n</iq>");

			outputStream.write(sb.toString().getBytes());
			outputStream.flush();
		} catch (Throwable e) {
			showError(e.getMessage());
			setState(-1);
		}
	}

	/**
	 * The callback is stored under key 27; replies with id "activation" enter state 27, where key
	 * or error data reaches it.
	 */
	public void requestActivation(String resourceId, EventListener cb)
	{
		try {
			StringBuffer sb = new StringBuffer();
			sb.append("<iq type='get' id='activation' to='messenger.example'>\n");
			sb.append("  <resource id='");
			sb.append(escapeMarkup(resourceId));
			sb.append("'/>\n</iq>");
		
			outputStream.write(sb.toString().getBytes());
			outputStream.flush();

			setCallback(27, cb);
		} catch (Throwable e) {
			showError(e.getMessage());
			setState(-1);
		}
	}

	/**
	 * Only the reading in run is held; the thread itself keeps looping and yielding.
	 */
	public void pause()
	{
		paused = true;
	}

	public void resume()
	{
		paused = false;
	}

	/**
	 * Callbacks are keyed by the state number that handles their replies; a null listener removes
	 * the entry.
	 */
	private void setCallback(int state, EventListener cb) {
		if (callbacks == null) callbacks = new Hashtable();
		if (cb != null) {
			callbacks.put(new Integer(state), cb);
		} else {
			callbacks.remove(new Integer(state));
		}
	}

	/**
	 * Returns null when nothing is registered for the state.
	 */
	private EventListener getCallback(int state) {
		if (callbacks == null) callbacks = new Hashtable();
		return (EventListener)callbacks.get(new Integer(state));
	}

	/**
	 * Turns on collection, so from now on characters sends all text to textBuffer whatever the state
	 * is.
	 */
	private void resetTextBuffer(boolean deleteBuffer) {
		// With deleteBuffer false, earlier text is kept and new text is appended after it.
		if (textBuffer == null) {
			textBuffer = new StringBuffer();
		} else if (deleteBuffer && textBuffer.length() > 0) {
			textBuffer.delete(0, textBuffer.length());
		}

		collectingText = true;
	}

	/**
	 * An empty buffer gives null, so callers can skip handing empty text to a callback.
	 */
	private String takeText(boolean finishCollecting) {
		if (finishCollecting) collectingText = false;

		if (textBuffer == null || textBuffer.toString().length() == 0) {
			return null;
		} else {
			return textBuffer.toString();
		}
	}

	/**
	 * Switches to the status screen if it is not already shown; after the roster has loaded, the
	 * text is appended to this form.
	 */
	private void showStatus(String message)
	{
		if (statusScreen != null) {
			if (!statusScreen.isShown()) {
				app.display.setCurrent(statusScreen);
			}

			statusScreen.setStatus(message);
		} else {
			append(message);
		}
	}

	private void showError(String message)
	{
		showErrorScreen(message, true);
	}

	/**
	 * Pauses reading, replaces the form's content with the image and message and marks the session
	 * as not logged in. With attachNotice false, as for a failed login, the message is shown
	 * without the surrounding notice.
	 */
	private void showErrorScreen(String message, boolean attachNotice) {
		pause();

		deleteAll();
		if (errorImage != null) append(errorImage);

		if (attachNotice) {
			message= "Something wrong happened or bad network coverage. "
			+ "(Error text: \"" + message + "\")." 
			+ " If this error repeats, please send us this error text via feedback form at "
			+ "our site (www.messenger.example)." 
			+ " Thank you!";
		}
		append(message);

		if (!isShown()) app.display.setCurrent(this);

		loggedIn = false;
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	/**
	 * Also passes the new state to the application.
	 */
	private void setState(int newState)
	{
		this.state = newState;
		app.setState(this.state);
	}

	/**
	 * Each pass reads one chunk. End of input (-1) calls disconnect, which sets state 0 and ends
	 * the loop after the yield.
	 */
	public void run()
	{
		while(true) {
			if (!paused) {
				if (xmlReader.readChunk() == -1) {
					disconnect();
				}

				// The automatic mail check runs on this reader thread every 300 * 1000 ms, that is
				// five minutes, measured from lastMailCheck.
				if (GoTalkMobile.instance.settings.mailCheckEnabled 
						&& (System.currentTimeMillis() - lastMailCheck) > (300 * 1000)) {
					checkMail(false);
					lastMailCheck = System.currentTimeMillis();
				}
			}

			Thread.yield();

			if (state == -1) break;
			if (state == 0) break;
		}
	}

	/**
	 * Returns the value of the first attribute with the given name, or null if there is none.
	 */
	private String findAttribute(Vector attributes, String attrName)
	{
		String res = null;
		for (int i = 0; i < attributes.size(); i++) {
			TextPair rec = (TextPair) attributes.elementAt(i);
			if (rec.getKey().equals(attrName)) {
				res = rec.getValue();
				break;
			}
		}
		return res;
	}

	/**
	 * Dispatches each opening element by the current state. Most cases move to a sub-state that
	 * endElement later returns to 3 when the enclosing element closes.
	 */
	public void startElement(String name, Vector attributes) 
	{
		String type = null;

		switch (state) {
		case 2: // waiting for login response
			// Only the iq with id "logon" is considered; other elements arriving in state 2 are
			// ignored.
			if (("iq").equals(name) && findAttribute(attributes, "id").equals("logon")) {
				if (findAttribute(attributes, "type").equals("result")) {
					showStatus("Connected");
					setState(3);

					// On a tunnelled connection, the poll timeout is set to 0 once the login has
					// succeeded.
					if (connection instanceof HttpTunnelConnection) {
						((HttpTunnelConnection) connection).setPollTimeout(0);
					}

					loggedIn = true;

					return;
				} else if (findAttribute(attributes, "type").equals("error")) {
					showErrorScreen("Sorry, unable to log in." 
							+ " Please check username and password.", 
							false);
					setState(-1);
					return;
				}
			}	
			break;
		case 3: // wait for roster and messages
			if ("iq".equals(name)) {
				// reset error flag
				errorFlag = false;
				
				// An iq of type set, such as a roster push, moves to state 4. A matching id below
				// can still switch to another state.
				if ((type = findAttribute(attributes, "type")) != null) {
					if (type.equals("set")) {
						setState(4);
					}
				}
				
				String id = findAttribute(attributes, "id");
				if (id != null) {
					// The roster is cleared before items arrive, so contacts missing from the
					// reply disappear. rosterLoaded lets endElement state 4 leave the status
					// screen.
					if (id.equals("roster")) {
						app.clearRoster();
						rosterLoaded = true;
						showStatus("Loading contacts");
						setState(4);
						return;
					} else if (id.equals("order")) {
						setState(25);
						return;
					} else if (id.equals("balance")) {
						setState(30);
						String type1 = findAttribute(attributes, "type");
						if ("error".equals(type1)) errorFlag = true;
						return;
					} else if (id.equals("orderedlist")) {
						setState(26);
						return;
					} else if (id.equals("activation")) {
						String type1 = findAttribute(attributes, "type");
						if ("error".equals(type1)) errorFlag = true;
						setState(27);
						return;
					} else if (id.equals("lookup")) {
						sendLookupResult();
						return;
					} else if (id.equals("sendfile")) {
						setState(21);
						return;	
					} else if (id.equals("mailcheck")) {
						setState(12);
						return;
					} else if (id.equals("getvcard")
							&& "result".equals(findAttribute(attributes, "type"))) {
						String from = findAttribute(attributes, "from");
						if (from != null) {
							avatarJid = new String(from);
							avatarFound = false;
							setState(16);
						}
						return;
					} else if (id.equals("settings")) {
						sendSettings();
						return;
					} else if (id.equals("receivefile")) {
						String from = findAttribute(attributes, "from");
						if (from != null) {
							receiveFrom = new String(from);
							setState(23);
						}
						return;
					}
				}	
			} else if ("message".equals(name)) {
				// Error messages are skipped and the state stays 3; any other message waits for
				// its body in states 5 and 6.
				type = findAttribute(attributes, "type");
				if (!"error".equals(type)) {
					fromJid = findAttribute(attributes, "from");
					setState(5);
				}
			} else if ("presence".equals(name)) {
				presenceFrom = findAttribute(attributes, "from"); // user jid or user JID/resource

				// detect resource
				int resIndex = presenceFrom.indexOf('/');
				if (resIndex != -1) {
					resource = presenceFrom.substring(resIndex+1);
				} else resource = null;

				// Unavailable and error presences mean offline (0); no type or "subscribed" means
				// available (4) with an empty status. Other types keep the show and status values
				// left from the previous presence.
				String presenceType = findAttribute(attributes, "type");
				if ("subscribe".equals(presenceType)) {
					String from = findAttribute(attributes, "from");
					ChatMessage subscrRequest = new ChatMessage(from);
					subscrRequest.setText(from + " wants to add you as a friend. Add as a friend?");
					subscrRequest.type = 1;

					app.deliverMessage(subscrRequest);
					// A request says nothing about the sender's presence: state 3 skips the rest
					// of it, so the contact's status stays as it is.
					return;
				} else if ("error".equals(presenceType)
						|| "unavailable".equals(presenceType)) {
					presenceShow = 0;
					presenceStatus = "";
				} else if (presenceType == null 
						|| "subscribed".equals(presenceType)) {
					presenceStatus = "";
					presenceShow = 4;
				}

				// State 10 waits for show, status or photo children until endElement sees the
				// presence close.
				setState(10);
			} 
			break;
		case 4: // loading contacts
			// Only items with subscription none, both, to or from update a contact, and "remove"
			// deletes it; items without a subscription are skipped. A missing name falls back to
			// the JID.
			if ("item".equals(name)) {
				GoTalkMobile.rosterReady = true;
				// create contact
				String jid = findAttribute(attributes, "jid");
				if (jid == null) {
					break;
				}

				String nick = findAttribute(attributes, "name");
				String sub = findAttribute(attributes, "subscription");

				if (nick == null) nick = new String(jid);
				if (sub != null && (sub.equals("none")
						|| sub.equals("both")
						|| sub.equals("to")
						|| sub.equals("from"))) {
					app.updateContact(nick, jid);
				} else if (sub != null && sub.equals("remove")) {
					app.removeContact(nick, jid);
				}
			}
			break;
		case 5: // body is expexcted
			if ("body".equals(name)) {
				setState(6);
			}
			break;
		case 10:
			if ("show".equals(name)) {
				setState(11);
			}
			if ("status".equals(name)) {
				setState(13);
			}
			if ("photo".equals(name)) {
				// The hash buffer is reset so the hash from an earlier presence is not mixed into
				// this one.
				photoBuffer = null;
				setState(20);
			}
			break;
		case 12: // mailbox waiting
			if ("mail-thread-info".equals(name)) {
				String s = findAttribute(attributes, "tid");
				// Thread ids are compared as strings, and the stored id is replaced only by one
				// that sorts after it.
				if (s.compareTo(GoTalkMobile.instance.settings.lastThreadId) > 0) {
					GoTalkMobile.instance.settings.lastThreadId = new String(s);
				}
			}

			if ("mailbox".equals(name)) {
				String value = findAttribute(attributes, "total-matched");
				// A mailbox without total-matched is ignored, so mailChecked stays false for it.
				if (value == null) break;

				mailChecked = true;

				int unread = 0;
				try {
					unread = Integer.parseInt(value);
				} catch (NumberFormatException ex) {}
				// A notice is delivered when the unread count rises above the stored one, or when
				// the user asked. Stored 2 and total-matched 5 gives "new mail" and stores 5;
				// stored 5, total 5 and mailRequested gives "no new mail". A non-numeric count
				// counts as 0.
				if ((unread > 0 && GoTalkMobile.instance.settings.unreadCount < unread ) || mailRequested) { // new message!
					ChatMessage msg = null;
					if (unread > 0 && unread > GoTalkMobile.instance.settings.unreadCount) {
					    msg = new ChatMessage("You have new mail!");
					    msg.setText("You have new mail: " + value 
						       + " unread messages in GMail.");
					    GoTalkMobile.instance.settings.unreadCount = unread;
					} else {
					    msg = new ChatMessage("You have no new mail.");
					    msg.setText("You have no new messages in GMail since last check.");
					}
					msg.type = 2;
					mailRequested = false;
					app.deliverMessage(msg);
				} 

				// result-time becomes the newer-than-time of the next check; an unparsable value
				// is replaced by the local clock in milliseconds.
				value = findAttribute(attributes, "result-time");
				if (value != null) {
					try {
						app.settings.lastMailTime = Long.parseLong(value);
					} catch (NumberFormatException ex) {
						// error 
						app.settings.lastMailTime = System.currentTimeMillis();
					}
				}
			} 
			break;
		case 16:
			// vCard element names are matched in lower and upper case; everything before the photo
			// element is skipped.
			if (!"photo".equals(name) 
				&& !"PHOTO".equals(name)) { 
				break;
			}
			
			setState(17);
			break;
		case 17:
			// TYPE text is collected into photoType in state 18, and BINVAL text is collected into
			// textBuffer in state 19.
			if ("type".equals(name) 
				|| "TYPE".equals(name)) {
				
				setState(18);
			} else if ("binval".equals(name)
				|| "BINVAL".equals(name)) {
				
				setState(19);
				// A progress form is shown only when no other progress form is open and the avatar
				// screen is the current display.
				if (GoTalkMobile.instance.progressForm == null 
					&& GoTalkMobile.instance.display.getCurrent() ==
					GoTalkMobile.instance.avatarStore) {
				
					String contactName = GoTalkMobile.instance.avatarStore.getNickname(avatarJid);
					if (contactName == null) contactName = avatarJid;

					GoTalkMobile.instance.progressForm = new ProgressForm("Loading avatar", 
						"Loading avatar of " + contactName, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING, "Please wait.");
					GoTalkMobile.instance.progressForm.show(GoTalkMobile.instance.display);
				}
			} 
			break;
		case 21:
			if ("id".equals(name)) {
				// Starting from an empty string lets characters state 22 append text pieces without a
				// leading "null".
				fileId="";
				setState(22);
			}
			
			// An iq that opens while the file id is still awaited returns to state 3.
			if ("iq".equals(name)) {
				setState(3);
			}
			break;
		case 23:
			if ("file".equals(name)) {
				// The offer's attributes are kept for endElement state 23. An unparsable size
				// leaves fileSize unchanged, and a missing name or content type keeps the previous
				// value.
				fileId = findAttribute(attributes, "id");

				String sz = findAttribute(attributes, "size");
				if (sz != null) {
					try {
						fileSize = Integer.parseInt(sz);
					} catch (NumberFormatException e) {}
				}
				
				String fileName = findAttribute(attributes, "name");
				if (fileName != null)
					mediaFileName = new String(fileName);

				String cntype = findAttribute(attributes, "contenttype");
				if (cntype != null) 
					mediaContentType = new String(cntype);
			}
			
			if ("description".equals(name)) {
				// The description text is collected by characters state 24 and stored as mediaBody
				// when the element closes.
				textBuffer = new StringBuffer();
				setState(24);
			}
			break;
		case 25:
			// url, message and error each start a fresh text collection; errorFlag records which
			// kind of text endElement should report.
			if ("url".equals(name)) {
				errorFlag = false;
				resetTextBuffer(true);
			} else if ("message".equals(name)) {
				errorFlag = false;
				resetTextBuffer(true);
			} else if ("error".equals(name)) {
				errorFlag = true;
				resetTextBuffer(true);
			} else if ("status".equals(name)) {
				// Status and confirm data come from attributes and go straight to the key-25
				// callback as string arrays in the order shown.
				String[] params = new String[2];
				params[0] = findAttribute(attributes, "id");
				params[1] = findAttribute(attributes, "type");

				getCallback(25).handle("status", params);
			} else if ("confirm".equals(name)) {
				String[] params = new String[5];
				params[0] = findAttribute(attributes, "resourceid");
				params[1] = findAttribute(attributes, "orderid");
				params[2] = findAttribute(attributes, "name");
				params[3] = findAttribute(attributes, "type");
				params[4] = findAttribute(attributes, "price");

				getCallback(25).handle("confirm", params);
			}
			break;
		case 26:
			if ("item".equals(name)) {
				EventListener cb = getCallback(26);

				// Without a registered listener, the list is dropped by returning to state 3, so
				// the remaining items are ignored.
				if (cb == null) {
					setState(3);
					break;
				}

				String[] params = new String[3];
				params[0] = findAttribute(attributes, "type");
				params[1] = findAttribute(attributes, "id");
				params[2] = findAttribute(attributes, "name");

				cb.handle("item", params);
			}
			break;
		case 30:
			// Error text is collected in state 31, and endElement hands it to the key-30 callback.
			if (errorFlag && "error".equals(name)) {
				resetTextBuffer(true);
				setState(31);
				break;
			}

			if (!errorFlag && "balance".equals(name)) {
				EventListener cb = getCallback(30);
				String balance = null;
				if (null != (balance = findAttribute(attributes, "value"))) {
					// The balance value, or null if the attribute is missing, goes to the key-30
					// callback.
					cb.handle("balance", balance);
				} else {
					cb.handle("balance", null);
				}
			}
			// falls through
		case 27:
			// An error moves to state 28 to collect its text. A key element seeds the buffer with
			// its resourceId and a newline, so endElement state 29 can split the two parts.
			if (errorFlag && "error".equals(name)) {
				resetTextBuffer(true);
				setState(28);
			}

			if (!errorFlag && "key".equals(name)) {
				resetTextBuffer(true);

				String resourceId = findAttribute(attributes, "resourceId");

				if (resourceId != null) {
					textBuffer.append(resourceId.trim()).append("\n");
				}

				setState(29);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Handles closing elements by state. A closing stream stops the reader and sets state 0, so
	 * the switch below then does nothing and run exits.
	 */
	public void endElement(String name) 
	{
		if ("stream:stream".equals(name)) {
			xmlReader.stop();
			// A stream closed while the login reply is awaited is reported as a connection
			// failure.
			if (state == 2) showError("Cannot connect. Please check settings and try again.");

			setState(0); 
		}

		switch (state) {
		case 4:
			if ("iq".equals(name)) {
				setState(3);
				// Only the first roster load switches to screen 1. The status screen is then
				// dropped, so later roster pushes do not switch screens again.
				if (rosterLoaded && statusScreen != null) {
					GoTalkMobile.instance.showScreen(1);
					statusScreen = null;
				}
			}
			break;
		case 5:
			if ("message".equals(name)) {
				setState(3);
			}
			break;
		case 6:
			if ("body".equals(name)) {
				// A body with no text creates an empty buffer, so an empty message is still
				// delivered; a missing sender becomes "?".
				if (bodyBuffer == null) bodyBuffer = new StringBuffer();

				if (fromJid == null) fromJid = "?";

				ChatMessage msg = new ChatMessage(fromJid);
				msg.setText(bodyBuffer.toString());

				app.deliverMessage(msg);

				fromJid = null;
				bodyBuffer = null;
				setState(3);
			}
			break;
		case 10:
			if ("presence".equals(name)) {
				// An empty status is replaced by the name of the show code, for example "away" (2)
				// by Contact.statusNames[2].
				if (presenceStatus == null || presenceStatus.trim().length() == 0) {
					presenceStatus = Contact.statusNames[presenceShow];
				}

				// The previous code is read before updatePresence, so a change from offline (0) to
				// available (4) can be notified.
				int previousShow = app.avatarStore.getStatusCode(presenceFrom);

				if (app.isPresenceChanged(presenceFrom, presenceShow)) {
					app.updatePresence(presenceFrom, presenceStatus);
				}

				if (presenceShow == 4 && previousShow == 0 && app.settings.notifyPresence) {
					app.notifyPresence(presenceFrom, presenceShow, presenceStatus, previousShow);
				}

				if (GoTalkMobile.instance.settings.syncPhotos) {
					// check avatar 
					String avHash = null;
					if (photoBuffer != null) {
						avHash = photoBuffer.toString();
					}

					// The user's own presences are skipped by checking whether the sender starts
					// with the bare JID.
					if (!presenceFrom.toLowerCase().startsWith(GoTalkMobile.instance.settings.getBareJid())) {
						String nameLC = Contact.normalizeName(presenceFrom);

						String currentHash = app.avatarStore.getHash(nameLC);

						// the announced photo hash differs from the stored one
						boolean shouldCheck = avHash != null
							&& (currentHash == null 
								|| (avHash != null 
									&& !avHash.equals(currentHash)));

						if (shouldCheck) {
							// A vCard is requested unless one is already on its way; the stored
							// avatar stays until the new one arrives. The hash is stored at the
							// same time, so the same presence does not trigger the request again.
							if (!GoTalkMobile.instance.avatarStore.isPending(nameLC)) {
								requestVcard(nameLC);

								GoTalkMobile.instance.avatarStore.storeHash(nameLC, avHash);
								GoTalkMobile.instance.avatarStore.addPending(nameLC);
							}
						} else if (avHash != null 
							&& avHash.equals(app.avatarStore.getHash(nameLC))
							&& !GoTalkMobile.instance.avatarStore.hasAvatar(nameLC)) {
							// an unchanged hash fetches the avatar again only if none is stored
							// and none is on its way
							GoTalkMobile.instance.avatarStore.setAvatar(nameLC, null);

							if (!GoTalkMobile.instance.avatarStore.hasAvatar(nameLC)) {
								requestVcard(nameLC);

								GoTalkMobile.instance.avatarStore.storeHash(nameLC, avHash);
								GoTalkMobile.instance.avatarStore.addPending(nameLC);
							}
						}
					}

					// The hash buffer is emptied and dropped, so the next presence starts without
					// one.
					if (photoBuffer != null) photoBuffer.delete(0, avHash.length());
					photoBuffer = null;
				}
				setState(3);
			}
			break;
		case 11:
			if ("show".equals(name)) {
				// Closing show or status returns to state 10 to wait for more children or the
				// presence end.
				setState(10);
			}
			break;
		case 13:
			if ("status".equals(name)) {
				setState(10);
			}
			break;
		case 12:
			if ("iq".equals(name)) {
				setState(3);
			}

			// Runs on every closing element in state 12, including the closing iq. If the user
			// asked and no mailbox was seen, a "no new mail" notice is delivered once.
			if (!mailChecked && mailRequested) {
				mailRequested = false;

				ChatMessage msg = new ChatMessage("No new mail in GMail.");
				msg.setText("You have no new messages in GMail.");
				msg.type = 2;
				app.deliverMessage(msg);
			}
			break;
		case 20:
			if ("photo".equals(name)) {
				setState(10);
			}

			break;
		case 17:
			// Only the photo's closing element decodes the collected base64; closing TYPE or
			// BINVAL is handled in states 18 and 19.
			if (!"photo".equals(name) && !"PHOTO".equals(name)) {
				break;
			}

			if (textBuffer != null) {
				// Decoding failures are swallowed, and the stored avatar is then left as it was.
				try {
					String buf = textBuffer.toString();
					textBuffer = null;

					byte[] av = Base64Coder.decodeLines(buf);
					buf=null;

					GoTalkMobile.instance.avatarStore.setAvatar(Contact.normalizeName(avatarJid), av);
					avatarFound = true;
					av = null;
					photoType = null;
					textBuffer = null;
				} catch (Throwable t) {
				}
			} else {
				// A photo without BINVAL text clears both the stored avatar and its hash for the
				// contact.
				GoTalkMobile.instance.avatarStore.setAvatar(Contact.normalizeName(avatarJid), null);
				GoTalkMobile.instance.avatarStore.storeHash(Contact.normalizeName(avatarJid), null);
			}

			setState(16);
			break;
		case 18:
			// Any closing element in state 18, normally TYPE, returns to 17.
			setState(17);

			break;
		case 19:
			// Closing BINVAL ends the avatar progress form, if one is open, and returns to the
			// main screen.
			if (GoTalkMobile.instance.progressForm != null) {
				GoTalkMobile.instance.progressForm.setStatus("Loaded!");
				GoTalkMobile.instance.progressForm = null;
				GoTalkMobile.instance.showMainScreen();
			}

			setState(17);
			break;
		case 16:
			if ("iq".equals(name)) {
				setState(3);
				if (GoTalkMobile.instance.progressForm != null) {
					GoTalkMobile.instance.progressForm = null;
					GoTalkMobile.instance.showMainScreen();
				}
				// avatarFound is reset in startElement when the vCard result arrives, and set only after
				// a photo was decoded.
				if (!avatarFound) {
					GoTalkMobile.instance.showAlert(
						"Load avatar", "The user has no avatar.", AlertType.INFO, GoTalkMobile.instance.avatarStore);
				}
			}
			break;
		case 22:
			if ("iq".equals(name)) {
				setState(3);
				if (mediaTransfer == null) {
					mediaTransfer = new FileTransfer(this);
				}
				// The collected file id starts the upload; the data reference is dropped right
				// after the hand-over.
				mediaTransfer.sendAsync(fileId, mediaData, 
						GoTalkMobile.instance.settings.jid,
						mediaTo,
						"raw", 
						mediaContentType, mediaFileName, mediaBody);
						mediaData = null;
			}
			break;
		case 23:
			if ("iq".equals(name)) {
				// A file offer becomes a type-3 message only when it has an id, a positive size
				// and a sender. Otherwise nothing is delivered, and the state returns to 3 either
				// way.
				if (!(fileId == null || fileSize <= 0 || receiveFrom == null)) {
					ChatMessage ms = new ChatMessage(receiveFrom);
					ms.setText(mediaBody);
					ms.setFileMessage(true);
					ms.type = 3;
					ms.setFileId(fileId);
					ms.setFileName(mediaFileName);
					ms.setSize(fileSize);
					ms.mimeType = mediaContentType;
					mediaFileName = null;
					mediaBody = null;
					mediaContentType = null;
					
					fileSize = 0;
					GoTalkMobile.instance.deliverMessage(ms);
				}
				setState(3);
			}
			break;
		case 24:
			// Runs on the first closing element in state 24, which is the description, and stores
			// the collected text as the file's body.
			mediaBody = textBuffer.toString();
			textBuffer = null;
			setState(23);
			break;
		case 25:
			// Error text goes to the key-25 callback even when empty (null); url and message texts
			// are passed only when they are not empty.
			if ("error".equals(name) && errorFlag) {
				String text = takeText(true);

				EventListener l = getCallback(25);
				l.handle("error", text);
			} 

			if (!errorFlag) {
				if ("url".equals(name)) {
					String text = takeText(true);
					if (text != null) {
						getCallback(25).handle("url", text);
					}
				} else if ("message".equals(name)) {
					String text = takeText(true);
					if (text != null) {
						getCallback(25).handle("message", text);
					}
				}
			} 

			if ("iq".equals(name)) {
				setState(3);
			}
			break;
		case 26:
			if ("iq".equals(name)) {
				EventListener cb = null;

				// "finished" is sent once the list iq closes, and the callback is then removed, so
				// each list request needs a new registration.
				if ((cb = getCallback(26)) != null) {
					cb.handle("finished", null);
				}

				setCallback(26, null);

				setState(3);
			}
			break;
		// 31 is a balance error's text; the error and the iq end it as they end 30.
		case 31:
		case 30:
			// The closing iq returns to 3, but the error check below still runs for this element
			// because the case is already chosen.
			if ("iq".equals(name)) {
				setState(3);
			}

			if (errorFlag && "error".equals(name)) {
				collectingText = false;
				if (textBuffer != null && textBuffer.length() > 0) {
					getCallback(30).handle("error", textBuffer.toString());
				} else {
					getCallback(30).handle("error", null);
				}
				errorFlag = false;
			}
			break;
		case 27:
			if ("iq".equals(name)) {
				setState(3);
			}

			// The error flag is cleared on every closing element in state 27.
			errorFlag = false;
			break;
		case 28:
			if (errorFlag && "error".equals(name)) {
				// Non-empty error text goes to the key-27 callback; the state returns to 27 to
				// wait for the closing iq.
				if (textBuffer != null && textBuffer.length() > 0) {
					getCallback(27).handle("error", textBuffer.toString());
				}
				collectingText = false;
				setState(27);
			}
			break;
		case 29:
			if ("iq".equals(name)) {
				setState(3);
			}
			if (!errorFlag && "key".equals(name)) {
				String[] params = new String[2];

				String s = textBuffer.toString();

				// The text is split at the first newline, so "res42\nABCD" gives ["res42",
				// "ABCD"]. Without a newline, params[0] stays null and the whole text is
				// params[1].
				if (s.indexOf("\n") != -1) {
					params[0] = s.substring(0, s.indexOf("\n"));
					params[1] = s.substring(s.indexOf("\n") + 1);
				} else {
					params[1] = s;
				}

				s = null;
				// Exceptions thrown by the listener are swallowed, so the buffer is still cleared
				// and collection still ends.
				try {
					getCallback(27).handle("key", params);
				} catch (Exception ex) {
				}

				textBuffer.delete(0, textBuffer.length());

				collectingText = false;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Creates the shared buffer on first use.
	 */
	private void appendText(String text) {
		if (textBuffer == null) {
			textBuffer = new StringBuffer();
		}
		textBuffer.append(text);
	}

	/**
	 * Text goes to textBuffer first whenever collectingText is on; only otherwise does the state
	 * pick the target.
	 */
	public void characters(String data) 
	{
		if (collectingText) {
			appendText(data);
		} else {

			switch (state) {
			case 6:
				if (bodyBuffer == null) {
					bodyBuffer = new StringBuffer(data);
				} else {
					bodyBuffer.append(data);
				}
				break;
			case 11:
				// Any show value other than away, xa or dnd, such as "chat", leaves presenceShow
				// as set from the presence type.
				if (data == null) {
					presenceShow = 4;
				} else if (data.equals("away")) {
					presenceShow = 2;
				} else if (data.equals("xa")) {	
					presenceShow = 1;
				} else if (data.equals("dnd")) {
					presenceShow = 3;
				}
				break;
			case 13:
				if (data == null) {
					presenceStatus = "Available";
				} else {
					// Text pieces are appended to the status, which startElement sets to an empty
					// string for most presence types.
					presenceStatus = presenceStatus + data;
				}
				break;
			case 18:
				if (photoType == null) {
					photoType = data;
				} else {
					photoType = photoType + data;
				}
				break;
			case 19:
				// The kilobyte figure comes from this chunk's length alone: a 3000-character chunk
				// shows "Loaded 3 kb."
				if (GoTalkMobile.instance.progressForm != null) {
					GoTalkMobile.instance.progressForm.setStatus(
						"Loaded " + (data.length()/1024 + 1) + " kb.");	
				}

				appendText(data);
				break;
			case 20:
				if (photoBuffer == null) {
					photoBuffer = new StringBuffer(data);
				} else {
					photoBuffer.append(data);
				}
				break;
			case 24:
				// Relies on textBuffer having been created when the description element opened in
				// startElement state 23.
				textBuffer.append(data);
				break;
			case 22:
				// Pieces of the id are appended to the empty string set in startElement state 21.
				fileId = new StringBuffer().append(fileId).append(data).toString();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Errors are ignored once the state is 0, so failures after disconnect do not bring up the
	 * error form.
	 */
	public void onError(Throwable error) 
	{
		if (state != 0) {
			if (error.getMessage() != null) {
				showError(error.getMessage());
			} else {
				showError("Internal error 101 (" 
						+ error.toString() 
						+ ")");
			}
			setState(-1);
		}
	}
	
	/**
	 * Escapes the five markup characters and writes each character above 0x7F as one char per
	 * UTF-8 byte value. For example, U+00E9 becomes the chars 0xC3 and 0xA9.
	 */
	private String escapeXml(String text)
	{
		StringBuffer sb = new StringBuffer();
		
		for (int i = 0; i < text.length(); i++) {
			int c = text.charAt(i);
			
			if (c < 0x80) { // single-byte
				switch (c) {
				case '<':
					sb.append("&lt;");
					break;
				case '>':
					sb.append("&gt;");
					break;
				case '&':
					sb.append("&amp;");
					break;
				case '"':
					sb.append("&quot;");
					break;
				case '\'':
					sb.append("&apos;");
					break;
				default:
					sb.append((char)c);
				}
			} else if (c < 0x800) { // two bytes
				sb.append((char)(0xC0 | (c >> 6)));
				sb.append((char)(0x80 | (c & 0x3F)));
			} else if (c < 0x10000) { // three bytes
				sb.append((char)(0xE0 | (c >> 12)));
				sb.append((char)(0x80 | ((c >> 6) & 0x3F)));
				sb.append((char)(0x80 | (c & 0x3F)));
			} else { // four bytes
				sb.append((char)(0xF0 | (c >> 18)));
				sb.append((char)(0x80 | ((c >> 12) & 0x3F)));
				sb.append((char)(0x80 | ((c >> 6) & 0x3F)));
				sb.append((char)(0x80 | (c & 0x3F)));
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Returns null for null input. Only the five markup characters change, and all other
	 * characters are kept as they are.
	 */
	private String escapeMarkup(String text)
	{
		if (text == null) return null;

		StringBuffer sb = new StringBuffer(text.length());
		for (int i = 0, l = text.length(); i < l; i++) {
			char c = text.charAt(i);
			switch (c) {
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '&':
				sb.append("&amp;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	// some optimization
	private byte[] toXmlBytes(String text)
	{
		// Null and empty text both give zero bytes, so callers can write the result without
		// checking.
		if (text == null || text.length() == 0) return new byte[0];
		
		ByteArrayOutputStream out = 
			new ByteArrayOutputStream(text.length());
		
		try {
			for (int i = 0, l = text.length(); i < l; i++) {
				char c = text.charAt(i);
				
				// ASCII characters are written as one byte, or as entity bytes for markup
				// characters. Others are written as UTF-8: U+00E9 gives 0xC0|(0xE9>>6) = 0xC3 and
				// 0x80|(0xE9&0x3F) = 0xA9.
				if (c < 0x80) { // single-byte
					switch (c) {
					case '<':
						out.write(ltEntity);
						break;
					case '>':
						out.write(gtEntity);
						break;
					case '&':
						out.write(ampEntity);
						break;
					case '"':
						out.write(quotEntity);
						break;
					case '\'':
						out.write(aposEntity);
						break;
					default:
						out.write(c);
					}
				} else if (c < 0x800) { // two bytes
					out.write((byte)(0xC0 | (c >> 6)));
					out.write((byte)(0x80 | (c & 0x3F)));
				} else if (c < 0x10000) { // three bytes
					out.write((byte)(0xE0 | (c >> 12)));
					out.write((byte)(0x80 | ((c >> 6) & 0x3F)));
					out.write((byte)(0x80 | (c & 0x3F)));
				} else { // four bytes
					out.write((byte)(0xF0 | (c >> 18)));
					out.write((byte)(0x80 | ((c >> 12) & 0x3F)));
					out.write((byte)(0x80 | ((c >> 6) & 0x3F)));
					out.write((byte)(0x80 | (c & 0x3F)));
				}
			}
			out.flush();
		} catch (Throwable t){t.printStackTrace();}
		
		return out.toByteArray();
	}

	/**
	 * Receives transfer events from the FileTransfer objects built with this session. The progress
	 * codes carry a Long, and download completion carries a Hashtable with "data" and
	 * "Content-Type".
	 */
	public void onEvent(int evType, Object param) {
		try {

			// upload progress
			if (evType == 10) {
				// The Long value is narrowed to an int for the gauge and the status text.
				int prg = (int)((Long)param).longValue();
				GoTalkMobile.instance.progressForm.setProgress(prg);
				GoTalkMobile.instance.progressForm.setStatus("Progress: "+prg);
			}

			// upload finished
			if (evType == 0) {
				GoTalkMobile.instance.progressForm.setStatus("Message is sent");
				// The recipient is told about the upload only after it has finished, so the id
				// announced is one the server already holds.
				sendFileSent();
				GoTalkMobile.instance.progressForm.clearCommandListener();
				GoTalkMobile.instance.progressForm = null;
				GoTalkMobile.instance.showScreen(1);
			}

			// upload failed
			if (evType == -2) {
				GoTalkMobile.instance.progressForm.setStatus("Sending FAILED.");
				try {
					// The sleep runs on the calling thread and keeps the failure text visible for
					// three seconds before screen 1 returns.
					Thread.sleep(3000);
				} catch (InterruptedException e) {}
				GoTalkMobile.instance.progressForm.clearCommandListener();
				GoTalkMobile.instance.progressForm = null;
				GoTalkMobile.instance.showScreen(1);
			}
			
			// download progress
			if (evType == 20) {
				int prg = (int)((Long)param).longValue();
				GoTalkMobile.instance.progressForm.setProgress(prg);
			}

			// download finished
			if (evType == 1) {
				
				Hashtable h = (Hashtable)param;
				
				byte[] fileData = (byte[])h.get("data");
				
				GoTalkMobile.instance.progressForm.setStatus("The Media Message is received succesfully.");
				GoTalkMobile.instance.progressForm.clearCommandListener();
				GoTalkMobile.instance.progressForm = null;
				

				try {
					// A finished download with no pending message is reported through the general
					// alert in the catch block below.
					if (GoTalkMobile.instance.pendingMessage == null) {
						throw new Exception("Error 102. Please report this error happened via feedback! Thank you!");
					}
					
					ChatMessage orig = GoTalkMobile.instance.pendingMessage;
					ChatMessage ms = new ChatMessage(orig.getSource());
					ms.setText(orig.getText());
					orig=null;
					
					String contentType = (String)h.get("Content-Type");

					ms.imageData = fileData;

					if (contentType != null) {
						// Images get a thumbnail scaled to width 128. If decoding fails, the
						// message is delivered as plain text (type 0) without data. Audio becomes
						// type 2, postcards type 5 and anything else -1.
						if (contentType.startsWith("image")) {
							try {
							ms.type = 1;
							ms.thumbnail = new ImageScaler(Image.createImage(ms.imageData, 0, ms.imageData.length)).scale(128, -1, -2, false);						
							fileData = null;
							} catch (Throwable t) {
								ms.imageData = null;
								ms.size = 0;
								ms.type = 0;
							}
						} else if (contentType.startsWith("audio")) {
							ms.type = 2;
						} else if (contentType.startsWith("binary/postcard")) {
							ms.type = 5;
						} else {
							ms.type = -1;
						}

						ms.mimeType = contentType;
					} else {
						// A missing content type is treated as an image of unknown format, without
						// a thumbnail.
						ms.type = 1;
						ms.mimeType = "image/unknown";
					}
					fileData=null;
					GoTalkMobile.instance.setBufferSize(2048);
					GoTalkMobile.instance.deliverMessage(ms);
				} catch (OutOfMemoryError ex) {
					ex = null;
					param = null;
					GoTalkMobile.instance.showAlert("Sorry...", 
							"Sorry, cannot process loaded file: it's too large to fit into memory.", 
							AlertType.WARNING, null);
				} catch (Throwable ex) {
					GoTalkMobile.instance.showAlert("Sorry...", 
							"Sorry, cannot process loaded file. Error text: " + ex.getMessage(), 
							AlertType.WARNING, null);
				}

				// The pending message is cleared whatever the outcome, so a later download needs a
				// new one.
				GoTalkMobile.instance.pendingMessage = null;
			}
			
			// download failed
			if (evType == -3) {
				GoTalkMobile.instance.progressForm.clearCommandListener();
				GoTalkMobile.instance.progressForm = null;
				GoTalkMobile.instance.showAlert("Cannot receive Media Message", 
				    "There was trouble while receiving Media Message. Details: "
				    + param, AlertType.ERROR, null, 5000);
			}
		} catch (Throwable t) {
			// Any failure while handling an event shows an alert that stays until dismissed, then
			// returns to the main screen after three seconds.
			GoTalkMobile.instance.showAlert("Error", 
					"Internal error while event processing (" + evType + "). "
					+ "Sorry us for inconvenience and please try same operation once again."
					, AlertType.INFO, null, Alert.FOREVER);

			try {
				Thread.sleep(3000);
			} catch (InterruptedException e1) {}

			GoTalkMobile.instance.showMainScreen();
		}
	}

	/**
	 * Shows the progress form with a Cancel command first, then starts the download; progress and
	 * the result come back through onEvent.
	 */
	public void startMediaReceive(String id, String from, String cntype) {
		GoTalkMobile.instance.progressForm = new ProgressForm(
				"Receiving Media Message", "Please wait...", 100, 0, 
				"Receiving Media Message", "Cancel");
		GoTalkMobile.instance.progressForm.show(GoTalkMobile.instance.display);
		GoTalkMobile.instance.progressForm.setCommandListener(GoTalkMobile.instance.commandListener);
		
		if (mediaTransfer == null) 
			mediaTransfer = new FileTransfer(this);
		mediaTransfer.downloadAsync(id, cntype);
	}
	
	/**
	 * With no transfer object, nothing can be cancelled and the main screen is shown directly.
	 */
	public void cancelMedia() {
		if (mediaTransfer != null) {
			mediaTransfer.cancel();
			GoTalkMobile.instance.progressForm.setStatus("Cancelling... Please wait a second.");
		} else {
			GoTalkMobile.instance.showMainScreen();
		}
	}
}
