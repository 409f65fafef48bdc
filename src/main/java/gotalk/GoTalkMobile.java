/*
 * Starts the MIDlet: it shows a splash, loads the settings and the jar's or a stored theme's
 * styles and messages, builds the roster screen with the hub's commands, then asks for a login or
 * connects at once. The roster, the forms and the session all report their commands to the
 * EventDispatcher, which hands them to commandAction; that method dispatches by command identity
 * and, where one command serves several screens, by the displayable it came from. State shared
 * across these steps: session (null when not connected), inputForm, whose title decides what OK
 * does, currentMessage, which is shown or being written, and histories, keyed by normalized JID.
 * Public hooks such as setState, deliverMessage, updateContact and the presence methods feed
 * incoming events into the roster and the screens.
 */
package gotalk;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import unnamed.AppResources;
import unnamed.ByteBlock;
import unnamed.CameraCanvas;
import unnamed.CatalogScreenController;
import unnamed.ChatMessage;
import unnamed.ConnectCheckTask;
import unnamed.Contact;
import unnamed.DisplayNavigator;
import unnamed.EventDispatcher;
import unnamed.FileTransfer;
import unnamed.History;
import unnamed.PostcardForm;
import unnamed.ProgressForm;
import unnamed.RecordStoreCache;
import unnamed.ResourceRegistry;
import unnamed.ResourceSource;
import unnamed.RosterScreen;
import unnamed.Settings;
import unnamed.SkinResources;
import unnamed.SoundPlayer;
import unnamed.SplashCanvas;
import unnamed.StorageKeys;
import unnamed.StyleSheetLoader;
import unnamed.VibrationPulse;
import unnamed.XmppSession;

/**
 * The MIDlet: starts the screens, holds the settings and the session, and handles every command
 * of the hub's screens on the EventDispatcher's thread.
 */
public class GoTalkMobile extends MIDlet implements CommandListener {

	/**
	 * Both app and instance point at the same MIDlet, set in the constructor; the static showAlert
	 * reaches the display and the roster through instance.
	 */
	public static GoTalkMobile app;
	public static GoTalkMobile instance;
	/**
	 * Loaded in startApp before anything else reads it, and saved again by the Login form, the
	 * Options form and destroyApp.
	 */
	public static Settings settings;
	/** Set once the first roster item has arrived. */
	public static boolean rosterReady = false;

	/** The session's last state and the tunnel's last error text. */
	public static class State {
		/**
		 * setState treats 3 following 2 as a finished login, 0 as a drop and -1 as an ended
		 * session; connect() sends the login only when the value is 1 after connecting.
		 */
		public int value = 0;
		public String lastSystemMessage;
	}

	public State state = new State();
	/**
	 * Every screen change here goes through this navigator, which wraps midletDisplay.
	 */
	public DisplayNavigator display;
	public Display midletDisplay;
	/**
	 * The roster screen; besides holding contacts and their presence, it is where showAlert and
	 * showMainScreen return to.
	 */
	public RosterScreen avatarStore;
	/**
	 * AppResources, or SkinResources when a stored theme is enabled; chosen once in startApp.
	 */
	public ResourceSource wallpaperStore;
	/**
	 * The same command sits on the Login form, the roster and the session's error form;
	 * commandAction tells these apart by the displayable.
	 */
	public Command connectCommand = new Command("Connect", Command.SCREEN, 1);
	public Command disconnectCommand = new Command("Disconnect", Command.SCREEN, 8);
	/**
	 * Also handed to CatalogScreenController; on a PostcardForm it drops the message started for
	 * the postcard.
	 */
	public Command closeCommand = new Command("Close", Command.BACK, 1);
	/**
	 * A PostcardForm sends the card; a TextBox sends the typed text as a chat message.
	 */
	public Command submitCommand = new Command("Send", Command.OK, 1);
	/**
	 * Every screen gets this as its listener rather than the MIDlet, and startApp calls it
	 * directly to start the first connect.
	 */
	public EventDispatcher commandListener;
	/**
	 * When a session exists, its command cancels the running media transfer; commandAction checks
	 * it before the Yes, No and Play commands.
	 */
	public ProgressForm progressForm;
	/** The accepted file offer whose download is running. */
	public ChatMessage pendingMessage;
	/** The message shown, or the one being written when it has no text yet. */
	public ChatMessage currentMessage;
	/**
	 * Created on each unrequested drop; it runs ConnectCheckTask after 5 s and then every 5 s.
	 */
	public Timer reconnectTimer;
	/**
	 * Null whenever no connection is wanted, and cleared before disconnect() so that setState does
	 * not treat the end as a drop.
	 */
	public XmppSession session;
	/** Chat History of each contact, by normalized JID. */
	public Hashtable histories = new Hashtable();

	/**
	 * commandAction compares commands by identity, so each must stay this one instance; the
	 * numbers are the MIDP priority hints for menu order.
	 */
	private Command exitCommand = new Command("Exit", Command.EXIT, 9);
	private Command chatCommand = new Command("Chat", Command.ITEM, 1);
	private Command replyCommand = new Command("Reply", Command.OK, 1);
	private Command yesCommand = new Command("Yes", Command.OK, 1);
	private Command noCommand = new Command("No", Command.BACK, 2);
	/**
	 * Serves two screens: on the Options form it plays the chosen notification sound, on an audio
	 * message it plays the audio.
	 */
	private Command playCommand = new Command("Play", Command.SCREEN, 2);
	private Command statusCommand = new Command("My status", Command.SCREEN, 2);
	private Command addContactCommand = new Command("Add contact", Command.SCREEN, 3);
	/**
	 * ITEM commands act on the roster's selected contact and do nothing without a session.
	 */
	private Command renameCommand = new Command("Rename contact", Command.ITEM, 3);
	private Command removeContactCommand = new Command("Remove contact", Command.ITEM, 3);
	private Command avatarCommand = new Command("Load avatar", Command.ITEM, 4);
	private Command postcardCommand = new Command("Send postcard", Command.ITEM, 4);
	private Command photoCommand = new Command("Send photo", Command.ITEM, 4);
	private Command mailCommand = new Command("Check mail", Command.SCREEN, 5);
	private Command catalogCommand = new Command("Catalog", Command.SCREEN, 6);
	/**
	 * What OK does depends on inputForm's title; see submitInputForm.
	 */
	private Command okCommand = new Command("OK", Command.OK, 1);
	private Command optionsCommand = new Command("Options", Command.SCREEN, 7);
	private Command saveOptionsCommand = new Command("Save", Command.OK, 1);

	/**
	 * A Runnable started on a new thread for each notification; load() rereads it after the sound
	 * options change.
	 */
	private SoundPlayer soundPlayer;
	/**
	 * The default catalog address; the GoTalk-Catalog-Url property replaces it.
	 */
	private String catalogUrl = "http://messenger.example/catalog";
	/**
	 * startApp runs again when the MIDlet resumes after a pause, so this flag limits the setup to
	 * the first call.
	 */
	private boolean started = false;
	private int bufferSize = 0;
	/** The presence show value the last isPresenceChanged was asked about. */
	private int lastShow = 0;
	/** The presence show values of the My status choices. */
	private static final String[] SHOWS = {"", "away", "xa", "dnd"};
	/** Own presence: show ("" for available) and status text. */
	private String myShow = "";
	/**
	 * Kept across sessions, so a status chosen while offline is sent by setState after the next
	 * login.
	 */
	private String myStatus = "";
	/** The form being filled for a command, and the JID it is about. */
	private Form inputForm;
	/**
	 * The contact the open form is about; null for Add contact, which names its own JID.
	 */
	private String inputJid;
	/**
	 * The player of the audio message being played; closed before a new one starts and on Close.
	 */
	private Player messagePlayer;

	public GoTalkMobile() {
		instance = this;
		app = this;
	}

	/**
	 * The splash is shown first so it stays up while settings, styles and the roster load.
	 */
	protected void startApp() {
		if (started) return;
		started = true;

		midletDisplay = Display.getDisplay(this);
		display = new DisplayNavigator(midletDisplay);
		StyleSheetLoader.setDisplay(midletDisplay);
		display.setCurrent(new SplashCanvas(loadIcon("/logo_top.png"), loadIcon("/logo_bottom.png")));

		settings = new Settings();
		// readAppProperties must follow load, since it adds to the host and tunnel lists held by
		// the loaded settings.
		settings.load();
		readAppProperties();

		// A stored and enabled theme replaces the jar's styles, messages and background.
		wallpaperStore = new AppResources();
		// Any failure while reading a stored theme, or a theme that is disabled, leaves the jar's
		// resources in use.
		try {
			SkinResources skin = new SkinResources();
			if (skin.enabled) wallpaperStore = skin;
		} catch (Throwable t) {
			// no stored theme
		}
		// Messages come from openStream and styles from openBuffer of the same source, so either
		// the theme supplies both or the jar does.
		StyleSheetLoader.loadMessages(wallpaperStore.openStream());
		StyleSheetLoader.load(wallpaperStore.openBuffer(), wallpaperStore);

		commandListener = new EventDispatcher(this);

		// Five status icons, status0.png to status4.png; a missing one becomes null through
		// loadIcon.
		Image[] icons = new Image[5];
		for (int i = 0; i < icons.length; i++) {
			icons[i] = loadIcon("/status" + i + ".png");
		}
		// The roster is keyed by the stored login and restored here; destroyApp saves it back.
		avatarStore = new RosterScreen(settings.login, icons);
		avatarStore.loadRoster();
		avatarStore.addCommand(chatCommand);
		avatarStore.addCommand(statusCommand);
		avatarStore.addCommand(addContactCommand);
		avatarStore.addCommand(renameCommand);
		avatarStore.addCommand(removeContactCommand);
		avatarStore.addCommand(avatarCommand);
		avatarStore.addCommand(postcardCommand);
		avatarStore.addCommand(photoCommand);
		avatarStore.addCommand(mailCommand);
		avatarStore.addCommand(catalogCommand);
		avatarStore.addCommand(optionsCommand);
		avatarStore.addCommand(disconnectCommand);
		avatarStore.addCommand(connectCommand);
		avatarStore.addCommand(exitCommand);
		avatarStore.setCommandListener(commandListener);

		soundPlayer = new SoundPlayer();

		// With a stored login the first connect goes through the listener with a null displayable,
		// so commandAction neither reads a form nor treats it as the session's error form.
		if (settings.login.length() == 0) {
			showLoginForm();
		} else {
			showMainScreen();
			commandListener.commandAction(connectCommand, null);
		}
	}

	/**
	 * Server addresses from the application properties replace the code's own defaults.
	 */
	private void readAppProperties() {
		// Each property is trimmed; an absent one leaves the setting as it was. Host and tunnel
		// values are added to their lists, and the others overwrite a single value.
		String value = getAppProperty("GoTalk-Socket-Host");
		if (value != null) settings.socketHosts.addElement(value.trim());
		value = getAppProperty("GoTalk-Tunnel-Url");
		if (value != null) settings.tunnelUrls.addElement(value.trim());
		value = getAppProperty("GoTalk-Transfer-Url");
		if (value != null) FileTransfer.baseUrl = value.trim();
		value = getAppProperty("GoTalk-Catalog-Url");
		if (value != null) catalogUrl = value.trim();
		value = getAppProperty("GoTalk-Content-Url");
		if (value != null) settings.baseUrl = value.trim();
	}

	/**
	 * Any failure gives null, so a missing image never stops the startup.
	 */
	private static Image loadIcon(String name) {
		try {
			return Image.createImage(name);
		} catch (Throwable t) {
			return null;
		}
	}

	protected void pauseApp() {
	}

	/**
	 * The session is cleared before disconnect(), so a later setState(0) finds it null and
	 * schedules no reconnect; the roster and settings are then saved and the MIDlet ends.
	 */
	public void destroyApp(boolean unconditional) {
		if (session != null) {
			XmppSession s = session;
			session = null;
			s.disconnect();
		}
		if (avatarStore != null) avatarStore.saveRoster();
		settings.save();
		notifyDestroyed();
	}

	public int getState() {
		return state.value;
	}

	/**
	 * The session's state hook. After the login reply the roster and presence are requested; a
	 * drop the user did not ask for schedules a reconnect check.
	 */
	public void setState(int newState) {
		int previous = state.value;
		state.value = newState;
		// Only the step from 2 to 3 counts as a finished login, so a repeated 3 does not request
		// the roster again. The stored show and status go out with it, "" and "" meaning
		// available.
		if (newState == 3 && previous == 2 && session != null) {
			session.requestRoster();
			session.sendPresence(null, myShow, myStatus);
		} else if (newState == -1) {
			// the session ended in its error form; Connect there starts a new one
			session = null;
		} else if (newState == 0 && session != null) {
			// Reached only while session is still set, which means the user did not ask for the
			// drop: Disconnect, Exit and destroyApp all clear it first.
			session = null;
			reconnectTimer = new Timer();
			reconnectTimer.schedule(new ConnectCheckTask(), 5000, 5000);
		}
	}

	public static void showAlert(String title, String text, AlertType type) {
		showAlert(title, text, type, null);
	}

	public static void showAlert(String title, String text, AlertType type, Displayable next) {
		showAlert(title, text, type, next, 3000);
	}

	/**
	 * A null or Alert next means the roster; a timeout of Alert.FOREVER (-2) keeps the alert until it is dismissed.
	 */
	public static void showAlert(String title, String text, AlertType type, Displayable next, int timeout) {
		Alert alert = new Alert(title, text, null, type);
		alert.setTimeout(timeout);
		// MIDP does not accept an Alert as the screen to follow an alert, so an Alert, like null,
		// falls back to the roster.
		instance.display.show(alert, next != null && !(next instanceof Alert) ? next : instance.avatarStore);
	}

	/**
	 * Only screen 1, the roster, is handled; it is retitled with the current login each time it is
	 * shown.
	 */
	public void showScreen(int screen) {
		if (screen == 1) {
			avatarStore.setTitleName(settings.login);
			display.setCurrent(avatarStore);
		}
	}

	public void showMainScreen() {
		showScreen(1);
	}

	/**
	 * The JID field is item 0 and the password item 1; commandAction finds this form by its title
	 * "Login" and reads them by index.
	 */
	private void showLoginForm() {
		inputForm = new Form("Login");
		inputForm.append(new TextField("JID (user@server)", settings.login, 100, TextField.EMAILADDR));
		inputForm.append(new TextField("Password", settings.password, 100, TextField.PASSWORD));
		inputForm.addCommand(connectCommand);
		inputForm.addCommand(exitCommand);
		inputForm.setCommandListener(commandListener);
		display.setCurrent(inputForm);
	}

	private String fieldText(int index) {
		// Assumes the item at index is a TextField; the value is trimmed.
		return ((TextField) inputForm.get(index)).getString().trim();
	}

	/**
	 * Asks for one or two values about a contact; okCommand hands them back to the command
	 * saved as the form's title.
	 */
	private void showInputForm(String title, String label, String value, String label2, String jid) {
		inputJid = jid;
		inputForm = new Form(title);
		inputForm.append(new TextField(label, value, 200, TextField.ANY));
		// Only Add contact passes a second label, and only Add contact reads field 1.
		if (label2 != null) inputForm.append(new TextField(label2, "", 200, TextField.ANY));
		inputForm.addCommand(okCommand);
		inputForm.addCommand(closeCommand);
		inputForm.setCommandListener(commandListener);
		display.setCurrent(inputForm);
	}

	private void showStatusForm() {
		inputForm = new Form("My status");
		ChoiceGroup show = new ChoiceGroup("Show", ChoiceGroup.EXCLUSIVE,
				new String[] {"Available", "Away", "Extended away", "Do not disturb"}, null);
		// The choices must stay in SHOWS order; for example myShow "xa" selects index 2, "Extended
		// away".
		for (int i = 0; i < SHOWS.length; i++) {
			if (SHOWS[i].equals(myShow)) show.setSelectedIndex(i, true);
		}
		inputForm.append(show);
		inputForm.append(new TextField("Status text", myStatus, 200, TextField.ANY));
		inputForm.addCommand(okCommand);
		inputForm.addCommand(closeCommand);
		inputForm.setCommandListener(commandListener);
		display.setCurrent(inputForm);
	}

	/**
	 * Options: Contacts, Notifications (sound and volume), Network, Appearance (wallpaper) and
	 * Themes, each setting the files read in its plainest control.
	 */
	private void showOptionsForm() {
		// Items must stay in this order: contacts 0, sound 1, volume 2, network 3, wallpaper 4,
		// themes 5; saveOptions reads them by index.
		inputForm = new Form("Options");
		ChoiceGroup contacts = new ChoiceGroup("Contacts", ChoiceGroup.MULTIPLE, new String[] {
				"Show offline contacts", "Presence notices", "Sync photos", "Check mail every 5 minutes"}, null);
		contacts.setSelectedFlags(new boolean[] {settings.showOffline, settings.notifyPresence,
				settings.syncPhotos, settings.mailCheckEnabled});
		inputForm.append(contacts);

		// Sound types: 0 bundled, 1 the phone's own, 5 and up the stored sounds.
		ChoiceGroup sound = new ChoiceGroup("Notifications", ChoiceGroup.EXCLUSIVE,
				new String[] {"Bundled sound", "Phone sound"}, null);
		// Stored sounds follow the two fixed choices, so the first stored sound is index 2.
		String[] sounds = ResourceRegistry.getNames(2);
		for (int i = 0; i < sounds.length; i++) sound.append(sounds[i], null);
		int type = settings.options.soundType;
		// Type 1 selects "Phone sound", any other type below 5 selects "Bundled sound", and type 5
		// or more selects index type - 3, capped at the last choice; for example type 6 selects
		// index 3, the second stored sound, or index 2 when only one is stored.
		sound.setSelectedIndex(type < 5 ? (type == 1 ? 1 : 0) : Math.min(type - 3, sound.size() - 1), true);
		inputForm.append(sound);
		inputForm.append(new Gauge("Volume", true, 100, settings.options.volume));

		ChoiceGroup network = new ChoiceGroup("Network", ChoiceGroup.EXCLUSIVE,
				new String[] {"Socket", "Secure socket", "HTTP only"}, null);
		// When httpOnly is set it wins over secure.
		network.setSelectedIndex(settings.httpOnly ? 2 : (settings.secure ? 1 : 0), true);
		inputForm.append(network);

		ChoiceGroup wallpaper = new ChoiceGroup("Appearance", ChoiceGroup.EXCLUSIVE,
				new String[] {"Default wallpaper"}, null);
		String[] wallpapers = ResourceRegistry.getNames(1);
		String[] keys = ResourceRegistry.getKeys(1);
		// The stored key is matched against the registry keys; a match selects i + 1, since index
		// 0 is the default wallpaper.
		byte[] chosen = RecordStoreCache.load(StorageKeys.rosterWallpaperKey);
		for (int i = 0; i < wallpapers.length; i++) {
			wallpaper.append(wallpapers[i], null);
			// The i < keys.length test covers a registry that returns fewer keys than names.
			if (chosen != null && i < keys.length && keys[i].equals(new String(chosen))) {
				wallpaper.setSelectedIndex(i + 1, true);
			}
		}
		inputForm.append(wallpaper);

		// Without a stored theme the Themes group stays empty, and saveOptions checks its size
		// before reading it.
		String theme = SkinResources.readLabel();
		ChoiceGroup themes = new ChoiceGroup("Themes", ChoiceGroup.MULTIPLE);
		if (theme != null) {
			// It takes effect on the next start because startApp picks the resource source only
			// once.
			themes.append("Use theme '" + theme + "' (from the next start)", null);
			themes.setSelectedIndex(0, SkinResources.isEnabled());
		}
		inputForm.append(themes);

		inputForm.addCommand(saveOptionsCommand);
		inputForm.addCommand(playCommand);
		inputForm.addCommand(closeCommand);
		inputForm.setCommandListener(commandListener);
		display.setCurrent(inputForm);
	}

	/** Applies the Options form's choices at once and stores them with the settings. */
	private void saveOptions() {
		// Four flags, one per choice in the Contacts group.
		boolean[] flags = new boolean[4];
		((ChoiceGroup) inputForm.get(0)).getSelectedFlags(flags);
		// Kept apart from the settings so the change can be compared with the old value before the
		// roster is refreshed.
		boolean showOffline = flags[0];
		settings.notifyPresence = flags[1];
		settings.syncPhotos = flags[2];
		settings.mailCheckEnabled = flags[3];

		int sound = ((ChoiceGroup) inputForm.get(1)).getSelectedIndex();
		// The reverse of the form's mapping: indexes 0 and 1 stay as they are, and stored sounds
		// move up by 3, so index 3 becomes type 6.
		settings.options.soundType = sound < 2 ? sound : sound + 3;
		settings.options.volume = ((Gauge) inputForm.get(2)).getValue();
		// Runs after the type and volume are set so the player uses the new values.
		soundPlayer.load();

		int network = ((ChoiceGroup) inputForm.get(3)).getSelectedIndex();
		settings.secure = network == 1;
		settings.httpOnly = network == 2;

		int wallpaper = ((ChoiceGroup) inputForm.get(4)).getSelectedIndex();
		// Index 0 stores "", the default wallpaper; any other index picks the registry key at
		// index - 1.
		String key = wallpaper > 0 ? ResourceRegistry.getKeys(1)[wallpaper - 1] : "";
		// A failed save is logged, and the roster still switches to the chosen wallpaper.
		try {
			RecordStoreCache.save(StorageKeys.rosterWallpaperKey, key.getBytes());
		} catch (Throwable t) {
			StyleSheetLoader.logError(t, "Cannot save the wallpaper choice");
		}
		avatarStore.setWallpaper(key);

		ChoiceGroup themes = (ChoiceGroup) inputForm.get(5);
		if (themes.size() > 0) SkinResources.setEnabled(themes.isSelected(0));

		// The roster is rebuilt only when the offline filter really changed.
		if (showOffline != settings.showOffline) {
			settings.showOffline = showOffline;
			avatarStore.refreshAll();
		}
		settings.save();
	}

	private void connect() {
		// An empty login or password sends the user back to the Login form instead of connecting.
		if (settings.login.length() == 0 || settings.password.length() == 0) {
			showLoginForm();
			return;
		}
		// The session is also a displayable: its error form carries Connect and Exit, and Connect
		// from there reopens the Login form.
		session = new XmppSession(this);
		// The session's error form offers a new try.
		session.addCommand(connectCommand);
		session.addCommand(exitCommand);
		session.setCommandListener(commandListener);
		session.connect(settings.getServer());
		// connect() sets the state; when it is not 1 afterwards, no login is sent.
		if (getState() == 1) session.login(settings.userName, settings.password, "GoTalkMobile");
	}

	private String selectedJid() {
		try {
			// Any failure while reading the selection is treated as no contact selected.
			return avatarStore.getSelectedName();
		} catch (Throwable t) {
			return null;
		}
	}

	public void commandAction(Command c, Displayable d) {
		if (c == connectCommand) {
			// The account typed on the Login form is stored before connecting; comparing with
			// inputForm makes sure the command came from the form still on screen.
			if (d == inputForm && inputForm != null && "Login".equals(inputForm.getTitle())) {
				settings.setAccount(fieldText(0), fieldText(1));
				settings.save();
			}
			// Connect on the session's error form goes back to the Login form; elsewhere it
			// connects only when no session exists, so repeated presses never open a second one.
			if (d instanceof XmppSession) {
				showLoginForm();
			} else if (session == null) {
				connect();
			}
		} else if (c == disconnectCommand) {
			if (session != null) {
				// Cleared before disconnect(), as in destroyApp, so no reconnect is scheduled.
				XmppSession s = session;
				session = null;
				s.disconnect();
			}
			showMainScreen();
		} else if (c == exitCommand) {
			destroyApp(true);
		} else if (c == closeCommand) {
			// A postcard closed before sending drops the empty message submitInputForm made for
			// it.
			if (d instanceof PostcardForm && currentMessage != null && currentMessage.getText().length() == 0) {
				currentMessage = null;
			}
			stopMessagePlayer();
			showMainScreen();
		} else if (c == submitCommand) {
			if (d instanceof PostcardForm) {
				sendPostcard((PostcardForm) d);
			} else if (d instanceof TextBox && session != null) {
				// After sending, a copy with the user's bare JID as sender goes into the contact's
				// history, which is keyed by the recipient, currentMessage's source.
				currentMessage.setText(((TextBox) d).getString());
				session.sendMessage(currentMessage);
				ChatMessage own = new ChatMessage(settings.getBareJid());
				own.setText(currentMessage.getText());
				addToHistory(currentMessage.getSource(), own);
				currentMessage = null;
				showMainScreen();
			}
		} else if (c == replyCommand) {
			if (currentMessage != null) {
				// A new message with no text to the same contact, which showCurrentMessage turns
				// into the compose box.
				currentMessage = new ChatMessage(currentMessage.getSource());
				showCurrentMessage();
			}
		} else if (progressForm != null && c == progressForm.command && session != null) {
			session.cancelMedia();
		} else if (c == yesCommand || c == noCommand) {
			answerMessage(c == yesCommand);
		} else if (c == playCommand && d != inputForm) {
			playMessage();
		} else if (c == okCommand) {
			submitInputForm();
		} else if (c == optionsCommand) {
			showOptionsForm();
		} else if (c == saveOptionsCommand) {
			saveOptions();
			showMainScreen();
		} else if (c == playCommand && d == inputForm) {
			// Options > Notifications: play the chosen sound
			saveOptions();
			playNotificationSound();
		} else if (c == statusCommand) {
			showStatusForm();
		} else if (c == addContactCommand) {
			showInputForm("Add contact", "JID", "", "Name", null);
		} else if (c == catalogCommand) {
			new CatalogScreenController(catalogUrl, closeCommand, commandListener, display);
		} else if (c == mailCommand) {
			if (session != null) session.checkMail(true);
		} else if (session != null && selectedJid() != null) {
			String jid = selectedJid();
			if (c == chatCommand) {
				currentMessage = new ChatMessage(jid);
				showCurrentMessage();
			} else if (c == renameCommand) {
				showInputForm("Rename contact", "Name", avatarStore.getNickname(jid), null, jid);
			} else if (c == removeContactCommand) {
				session.removeRosterItem(jid);
			} else if (c == avatarCommand) {
				session.requestVcard(jid);
			} else if (c == postcardCommand) {
				showInputForm("Postcard text", "Text", "", null, jid);
			} else if (c == photoCommand) {
				sendPhoto(jid);
			}
		}
	}

	private void submitInputForm() {
		String title = inputForm.getTitle();
		// My status works without a session; the choice is kept and sent after the next login.
		if ("My status".equals(title)) {
			int index = ((ChoiceGroup) inputForm.get(0)).getSelectedIndex();
			myShow = SHOWS[index];
			myStatus = fieldText(1);
			if (session != null) session.sendPresence(null, myShow, myStatus);
			showMainScreen();
		} else if (session == null) {
			showMainScreen();
		} else if ("Add contact".equals(title)) {
			String name = fieldText(1);
			// An empty name falls back to the JID itself.
			session.addContact(fieldText(0), name.length() > 0 ? name : fieldText(0));
			showMainScreen();
		} else if ("Rename contact".equals(title)) {
			session.updateRosterItem(inputJid, fieldText(0));
			showMainScreen();
		} else if ("Postcard text".equals(title)) {
			// currentMessage is made now so that sendPostcard has a recipient when Send is pressed
			// on the preview.
			currentMessage = new ChatMessage(inputJid);
			display.setCurrent(new PostcardForm(null, null, null, fieldText(0), null, false, null, inputJid));
		}
	}

	/**
	 * Sends the previewed postcard to currentMessage's contact as a type 5 file, in the record
	 * format PostcardForm.fromBytes reads: text, sender and the reply flag.
	 */
	private void sendPostcard(PostcardForm card) {
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bout);
			// Each value follows two ints and is written in the order text, sender, reply flag, as
			// PostcardForm.fromBytes reads them; the reply flag is always true.
			out.writeInt(300);
			out.writeInt(-10);
			out.writeUTF(card.text);
			out.writeInt(500);
			out.writeInt(-10);
			out.writeUTF(settings.getBareJid());
			out.writeInt(600);
			out.writeInt(-20);
			out.writeBoolean(true);
			out.close();
			currentMessage.setText(card.text);
			// Type 5 is what makes showCurrentMessage open a received message with
			// PostcardForm.fromBytes.
			currentMessage.type = 5;
			session.sendFile(currentMessage, bout.toByteArray(), "binary/postcard");
			currentMessage = null;
		} catch (Throwable t) {
			// Any failure, in building the record or in sending, ends in this alert and leaves
			// currentMessage set.
			showAlert("Sorry", "Cannot send postcard: " + t.getMessage(), AlertType.ERROR);
		}
	}

	/**
	 * Captures on a worker thread, since startCapture blocks until the shot, Back or an error.
	 */
	private void sendPhoto(final String jid) {
		final CameraCanvas camera = new CameraCanvas("encoding=jpeg");
		display.setCurrent(camera);
		final Runnable capture = new Runnable() {
			public void run() {
				ByteBlock shot = camera.startCapture();
				camera.stopCapture();
				String reason = camera.getStatusMessage();
				// A shot with no data and no status message means the user left the viewfinder
				// with Back; a null shot or no data with a status message is an error.
				if (shot != null && shot.data == null && reason == null) {
					// Back in the viewfinder
					showMainScreen();
					return;
				}
				if (shot == null || shot.data == null) {
					showAlert("Camera", "Cannot take a photo"
							+ (reason != null ? ": " + reason : ": no camera on this phone."), AlertType.ERROR);
					return;
				}
				ChatMessage photo = new ChatMessage(jid);
				// Type 1 with data is shown on arrival as a received image; without data the same
				// type is a subscription question.
				photo.type = 1;
				if (session != null) session.sendFile(photo, shot.data, "image/jpeg");
			}
		};
		// started once the canvas is shown, so the capture and its alert come after it
		midletDisplay.callSerially(new Runnable() {
			public void run() {
				new Thread(capture).start();
			}
		});
	}

	/**
	 * Keeps the message in its contact's History, notifies as the options ask, and shows it.
	 */
	public void deliverMessage(ChatMessage message) {
		// Only plain text (type 0 with no data) goes into the history; questions, offers and files
		// do not.
		if (message.type == 0 && message.imageData == null) {
			addToHistory(message.getSource(), message);
		}
		notifyUser();
		currentMessage = message;
		showCurrentMessage();
	}

	private void addToHistory(String jid, ChatMessage message) {
		// The JID is normalized so different forms of the same address share one History; the
		// first message creates it.
		String key = Contact.normalizeName(jid);
		History history = (History) histories.get(key);
		if (history == null) {
			histories.put(key, new History(message));
		} else {
			history.push(message);
		}
	}

	private void notifyUser() {
		// Each notice plays the sound and starts a vibration on its own thread.
		playNotificationSound();
		new Thread(new VibrationPulse()).start();
	}

	/** Sound type 1 is the phone's own sound; the others play through SoundPlayer. */
	private void playNotificationSound() {
		// Types 0 and 5 and up all play through SoundPlayer; it is null until startApp creates it.
		if (settings.options.soundType == 1) {
			AlertType.INFO.playSound(midletDisplay);
		} else if (soundPlayer != null) {
			new Thread(soundPlayer).start();
		}
	}

	/**
	 * A message without text opens the compose screen for its contact; others are shown by their
	 * type: a subscription question, a file offer, a received image, audio or postcard, or text
	 * with the contact's chat History.
	 */
	public void showCurrentMessage() {
		ChatMessage m = currentMessage;
		if (m == null) {
			showMainScreen();
			return;
		}
		String name = avatarStore.getNickname(m.getSource());
		if (name == null) name = m.getSource();
		// A text message with no text yet is one being written, so the compose box opens, titled
		// with the contact's nickname or JID.
		if (m.getText().length() == 0 && m.type == 0 && m.imageData == null) {
			TextBox compose = new TextBox("To: " + name, "", 1000, TextField.ANY);
			compose.addCommand(submitCommand);
			compose.addCommand(closeCommand);
			compose.setCommandListener(commandListener);
			display.setCurrent(compose);
			return;
		}
		if (m.type == 5 && m.imageData != null) {
			try {
				display.setCurrent(PostcardForm.fromBytes(m.imageData));
			} catch (Throwable t) {
				showAlert("Sorry", "Cannot open postcard: " + t.getMessage(), AlertType.ERROR);
			}
			return;
		}
		Form form = new Form(name);
		// A type 1 message without data (a subscription request) or a type 3 file offer gets Yes
		// and No instead of Reply and Close.
		if (m.type == 1 && m.imageData == null || m.type == 3) {
			// a question: subscription request or file offer
			form.append(m.type == 3 ? name + " sends you a " + m.getTypeLabel() + " ("
					+ (m.size / 1024 + 1) + " kb). Receive it?\n" + (m.getText() != null ? m.getText() : "")
					: m.getText());
			form.addCommand(yesCommand);
			form.addCommand(noCommand);
		} else {
			History history = (History) histories.get(Contact.normalizeName(m.getSource()));
			if (m.thumbnail != null) {
				form.append(new ImageItem(null, m.thumbnail, ImageItem.LAYOUT_CENTER, null));
			}
			if (m.type == 2 && m.imageData != null) {
				form.addCommand(playCommand);
			}
			// A message without data shows the contact's whole history, oldest entry first, rather
			// than its own text; the user's lines carry their bare JID.
			if (history != null && m.imageData == null) {
				for (int i = 0; i < history.count(); i++) {
					ChatMessage entry = history.getEntry(i);
					form.append(entry.getSource() + ": " + entry.getText() + "\n");
				}
			} else if (m.getText() != null) {
				form.append(m.getText());
			}
			// a mail notice (type 2 without audio data) has no one to reply to
			if (m.type != 2 || m.imageData != null) form.addCommand(replyCommand);
			form.addCommand(closeCommand);
		}
		form.setCommandListener(commandListener);
		display.setCurrent(form);
	}

	/** Yes or No on a subscription request or a file offer. */
	private void answerMessage(boolean yes) {
		// Type 3 is a file offer: Yes keeps it in pendingMessage and starts the download. Any
		// other type gets a subscription reply with the answer.
		ChatMessage m = currentMessage;
		if (m == null || session == null) {
			showMainScreen();
		} else if (m.type == 3) {
			if (yes) {
				pendingMessage = m;
				session.startMediaReceive(m.getFileId(), m.getSource(), m.mimeType);
			} else {
				showMainScreen();
			}
		} else {
			session.sendSubscriptionReply(m.getSource(), yes);
			showMainScreen();
		}
	}

	private void playMessage() {
		try {
			stopMessagePlayer();
			// The previous player is closed first; the audio bytes play with the message's MIME
			// type, and an error alert returns to the current screen.
			messagePlayer = Manager.createPlayer(new ByteArrayInputStream(currentMessage.imageData), currentMessage.mimeType);
			messagePlayer.start();
		} catch (Throwable t) {
			showAlert("Sorry", "Cannot play audio: " + t.getMessage(), AlertType.ERROR, display.getCurrent());
		}
	}

	private void stopMessagePlayer() {
		if (messagePlayer != null) {
			try {
				messagePlayer.close();
			} catch (Throwable t) {}
			messagePlayer = null;
		}
	}

	public void clearRoster() {
		avatarStore.reset();
	}

	public void updateContact(String nick, String jid) {
		// An unknown JID is added to the roster; a known one only gets the new nickname.
		if (avatarStore.indexOfContact(jid) == -1) {
			avatarStore.addContact(nick, jid);
		} else {
			avatarStore.updateNickname(nick, jid);
		}
	}

	public void removeContact(String nick, String jid) {
		avatarStore.removeContact(jid);
	}

	public boolean isPresenceChanged(String jid, int show) {
		// The show value is kept for the next updatePresence, so the two calls must come in pairs
		// for the same presence.
		lastShow = show;
		return avatarStore.getStatusCode(jid) != show;
	}

	/** Applies the show value of the presence isPresenceChanged was asked about, and its text. */
	public void updatePresence(String jid, String status) {
		avatarStore.setStatus(jid, lastShow);
		avatarStore.setStatusMessage(jid, status);
		// The roster is resorted after each change, so the new status moves the contact to its
		// place.
		avatarStore.sortContacts();
	}

	public void notifyPresence(String jid, int show, String status, int previous) {
		notifyUser();
		String name = avatarStore.getNickname(jid);
		// The alert returns to the screen that was showing after its 3 s.
		showAlert("Presence", (name != null ? name : jid) + " is " + status, AlertType.INFO, display.getCurrent());
	}

	public String getSettingsXml() {
		StringBuffer sb = new StringBuffer();
		// Eight elements with no root element; booleans come out as "true" or "false" and numbers
		// in decimal.
		sb.append("<showoffline>").append(settings.showOffline).append("</showoffline>");
		sb.append("<notifypresence>").append(settings.notifyPresence).append("</notifypresence>");
		sb.append("<syncphotos>").append(settings.syncPhotos).append("</syncphotos>");
		sb.append("<mailcheck>").append(settings.mailCheckEnabled).append("</mailcheck>");
		sb.append("<httponly>").append(settings.httpOnly).append("</httponly>");
		sb.append("<secure>").append(settings.secure).append("</secure>");
		sb.append("<soundtype>").append(settings.options.soundType).append("</soundtype>");
		sb.append("<volume>").append(settings.options.volume).append("</volume>");
		return sb.toString();
	}

	public void setBufferSize(int size) {
		bufferSize = size;
	}
}
