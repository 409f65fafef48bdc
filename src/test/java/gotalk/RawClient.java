package gotalk;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A second account on the stand-in, spoken to as raw XMPP text: the other side of a job.
 */
public class RawClient {
	private final Socket socket;
	private final OutputStream out;
	/**
	 * The reader thread appends to it and received() copies it, both under its own lock.
	 */
	private final StringBuffer received = new StringBuffer();

	public RawClient(int port, String user, String password) throws Exception {
		socket = new Socket("127.0.0.1", port);
		out = socket.getOutputStream();
		final InputStream in = socket.getInputStream();
		Thread reader = new Thread(() -> {
			byte[] buf = new byte[4096];
			try {
				for (int n; (n = in.read(buf)) > 0; ) {
					synchronized (received) {
						received.append(new String(buf, 0, n, "UTF-8"));
					}
				}
			} catch (Exception e) {
				// closed
			}
		});
		// A daemon, so a client that is never closed does not keep the JVM alive.
		reader.setDaemon(true);
		reader.start();
		send("<stream:stream to=\"127.0.0.1\" xmlns=\"jabber:client\" xmlns:stream=\"http://etherx.jabber.org/streams\">");
		send("<iq id=\"logon\" type=\"set\"><query xmlns=\"jabber:iq:auth\"><username>" + user
				+ "</username><password>" + password + "</password><resource>raw</resource></query></iq>");
		// The roster request and presence go only after the logon reply.
		waitFor("id=\"logon\"");
		send("<iq type=\"get\" id=\"roster\"><query xmlns=\"jabber:iq:roster\"/></iq>");
		send("<presence><priority>5</priority></presence>");
	}

	public void send(String xml) throws Exception {
		out.write(xml.getBytes("UTF-8"));
		out.flush();
	}

	public String received() {
		synchronized (received) {
			return received.toString();
		}
	}

	/** Waits until the text received so far contains the given piece (quotes ' or " both match). */
	public void waitFor(String piece) throws Exception {
		AppHarness.waitFor(() -> received().replace('\'', '"').contains(piece.replace('\'', '"')), 10000);
	}

	public void close() throws Exception {
		socket.close();
	}
}
