package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * The account and the user's options. Server addresses are not stored: they come from the
 * application properties, or ConnectionFactory seeds its own.
 */
public class Settings {

	/** Record key of the stored settings in RecordStoreCache. */
	private static final String recordKey = "settings";

	/**
	 * Filled at run time; load and save leave these lists out.
	 */
	public Vector socketHosts = new Vector();
	public Vector tunnelUrls = new Vector();
	public boolean httpOnly = false;
	public boolean secure = false;
	public boolean mailCheckEnabled = false;
	public boolean syncPhotos = true;
	public boolean notifyPresence = true;
	public boolean showOffline = true;
	/**
	 * Not stored, so it starts at 0 on every run.
	 */
	public int socketFailures = 0;
	public int unreadCount = 0;
	/** The account as typed: user@server. */
	public String login = "";
	public String password = "";
	/** The account's JID, sent as the sender of file transfers and settings. */
	public String jid = "";
	public String lastThreadId = "";
	/** Content base URL of the catalog; item ids are appended to it. */
	public String baseUrl = "";
	/** The user part of the account, used for the login and the catalog's X-user header. */
	public String userName = "";
	/** The bundled sound: MIDI, whose MicroEmulator player has the VolumeControl SoundPlayer sets. */
	public String soundPath = "/notify.mid";
	public String soundMimeType = "audio/midi";
	public long lastMailTime = 0;
	public Options options = new Options();

	/**
	 * Notification sound choice: 0 the bundled sound, 1 the phone's own, 5 and up the stored
	 * sounds in ResourceRegistry order. Volume is 0-100.
	 */
	public static class Options {
		public int soundType = 0;
		public int volume = 80;
	}

	/** Sets the account; the JID and user name are taken from login. */
	public void setAccount(String login, String password) {
		// login must not be null. It is trimmed; the password is kept as given.
		this.login = login.trim();
		this.password = password;
		this.jid = this.login;
		int at = this.login.indexOf('@');
		userName = at == -1 ? this.login : this.login.substring(0, at);
	}

	/** The server part of the account, or the whole login when it has none. */
	public String getServer() {
		int at = login.indexOf('@');
		return at == -1 ? login : login.substring(at + 1);
	}

	/** The JID without resource, lower-case. */
	public String getBareJid() {
		String bare = jid;
		if (bare.indexOf('/') != -1) bare = bare.substring(0, bare.indexOf('/'));
		return bare.toLowerCase();
	}

	public void load() {
		byte[] data = RecordStoreCache.load(recordKey);
		// Without a stored record every field keeps its default.
		if (data == null) return;
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			// Must read in exactly the order save writes. New fields go at the end of both, so
			// older records still load.
			setAccount(in.readUTF(), in.readUTF());
			httpOnly = in.readBoolean();
			secure = in.readBoolean();
			mailCheckEnabled = in.readBoolean();
			syncPhotos = in.readBoolean();
			notifyPresence = in.readBoolean();
			showOffline = in.readBoolean();
			unreadCount = in.readInt();
			lastThreadId = in.readUTF();
			lastMailTime = in.readLong();
			options.soundType = in.readInt();
			options.volume = in.readInt();
		} catch (Throwable t) {
			// A short or older record keeps the defaults for the fields it lacks.
		}
	}

	public void save() {
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bout);
			// Any change to this order has to be made in load too, or every later field is
			// misread.
			out.writeUTF(login);
			out.writeUTF(password);
			out.writeBoolean(httpOnly);
			out.writeBoolean(secure);
			out.writeBoolean(mailCheckEnabled);
			out.writeBoolean(syncPhotos);
			out.writeBoolean(notifyPresence);
			out.writeBoolean(showOffline);
			out.writeInt(unreadCount);
			out.writeUTF(lastThreadId);
			out.writeLong(lastMailTime);
			out.writeInt(options.soundType);
			out.writeInt(options.volume);
			// writeUTF throws for a string over 65535 encoded bytes; then nothing is saved and the
			// error is only logged.
			out.close();
			RecordStoreCache.save(recordKey, bout.toByteArray());
		} catch (Throwable t) {
			StyleSheetLoader.logError(t, "Cannot save settings");
		}
	}
}
