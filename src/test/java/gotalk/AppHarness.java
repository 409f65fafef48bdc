package gotalk;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.microemu.app.Headless;

import standin.StandInServer;
import unnamed.BaseScreen;
import unnamed.CommandItem;
import unnamed.MenuScreen;

/**
 * Starts the MIDlet in MicroEmulator's headless device, in this JVM (each test class gets its own
 * JVM), with an in-memory record store and the given application properties; and works its
 * screens as a user would, through their commands.
 */
public class AppHarness {

	/** Starts the stand-in server on free loopback ports. */
	public static StandInServer server() throws Exception {
		return StandInServer.start(new File("stubs/data"), 0, 0);
	}

	/** Starts the MIDlet pointed at the stand-in. */
	public static GoTalkMobile start(StandInServer server) throws Exception {
		String http = "http://127.0.0.1:" + server.httpPort();
		return start("GoTalk-Socket-Host", "127.0.0.1:" + server.xmppPort(),
				"GoTalk-Tunnel-Url", http + "/httptunnel/httpserver",
				"GoTalk-Transfer-Url", http + "/filetransfer",
				"GoTalk-Catalog-Url", http + "/catalog/index.xml",
				"GoTalk-Content-Url", http + "/content/");
	}

	public static GoTalkMobile start(String... properties) throws Exception {
		// Properties come as name/value pairs; a trailing name without a value is dropped by the
		// loop's i + 1 bound.
		File jad = File.createTempFile("gotalk", ".jad");
		// The JAD lives only for this JVM, which each test class gets to itself.
		jad.deleteOnExit();
		try (FileWriter out = new FileWriter(jad)) {
			// This line names the MIDlet class the headless device runs; the pairs below become
			// its application properties.
			out.write("MIDlet-1: GoTalkMobile,,gotalk.GoTalkMobile\n");
			for (int i = 0; i + 1 < properties.length; i += 2) {
				out.write(properties[i] + ": " + properties[i + 1] + "\n");
			}
		}
		// The system class loader makes the MIDlet's GoTalkMobile the class this test reads, so
		// GoTalkMobile.instance below is the static the running MIDlet sets.
		Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
				"--propertiesjad", jad.getAbsolutePath(), "gotalk.GoTalkMobile"});
		// Headless.main may return before the first screen is up; instance, display and current
		// screen are awaited in that order to avoid a null dereference.
		waitFor(() -> GoTalkMobile.instance != null && GoTalkMobile.instance.display != null
				&& GoTalkMobile.instance.display.getCurrent() != null, 10000);
		return GoTalkMobile.instance;
	}

	/** Fills the login form and presses Connect; returns when the roster is shown. */
	public static void login(GoTalkMobile app, String jid, String password) throws Exception {
		submitLogin(app, jid, password);
		// Both must hold: the roster screen current and the app state at 3.
		waitFor(() -> current(app) == app.avatarStore && app.getState() == 3, 10000);
	}

	/** Fills the login form and presses Connect. */
	public static void submitLogin(GoTalkMobile app, String jid, String password) throws Exception {
		// The form is found by title; its first two items are taken as the JID and password
		// fields.
		waitFor(() -> "Login".equals(current(app).getTitle()), 10000);
		Form form = (Form) current(app);
		((TextField) form.get(0)).setString(jid);
		((TextField) form.get(1)).setString(password);
		press(form, "Connect");
	}

	public static Displayable current(GoTalkMobile app) {
		return app.display.getCurrent();
	}

	/** The command with that label on a screen: an lcdui one, or one in a BaseScreen's menu. */
	public static Command command(Displayable screen, String label) throws Exception {
		// A BaseScreen keeps its commands in its menu rather than in lcdui's list, and the
		// secondary item is checked before the menu rows.
		if (screen instanceof BaseScreen) {
			MenuScreen menu = (MenuScreen) field(BaseScreen.class, "menu").get(screen);
			if (menu.secondaryItem != null && label.equals(menu.secondaryItem.getCommand().getLabel())) {
				return menu.secondaryItem.getCommand();
			}
			for (int i = 0; i < menu.getItemCount(); i++) {
				Command c = ((CommandItem) menu.getItem(i)).getCommand();
				if (label.equals(c.getLabel())) return c;
			}
		} else {
			// MicroEmulator's Displayable does not expose getCommands publicly, so it is reached
			// by reflection.
			Method m = Displayable.class.getDeclaredMethod("getCommands");
			m.setAccessible(true);
			Vector commands = (Vector) m.invoke(screen);
			for (int i = 0; i < commands.size(); i++) {
				Command c = (Command) commands.elementAt(i);
				if (label.equals(c.getLabel())) return c;
			}
		}
		// AssertionError, not RuntimeException, so waitFor's retry does not swallow it; press
		// catches it itself.
		throw new AssertionError("no command " + label + " on " + screen);
	}

	/** Gives the command with that label to the screen's listener, as its soft key would. */
	public static void press(Displayable screen, String label) throws Exception {
		// a screen may add a command once it is shown and its focus is set
		Command[] found = new Command[1];
		try {
			waitFor(() -> {
				try {
					found[0] = command(screen, label);
					return true;
				} catch (AssertionError e) {
					return false;
				}
			}, 5000);
		} catch (AssertionError e) {
			// After the wait fails, the lookup runs once more so its AssertionError naming the
			// label and screen replaces the bare timeout.
			command(screen, label);
		}
		Command c = found[0];
		CommandListener listener;
		if (screen instanceof BaseScreen) {
			listener = (CommandListener) field(BaseScreen.class, "listener").get(screen);
		} else {
			Method m = Displayable.class.getDeclaredMethod("getCommandListener");
			m.setAccessible(true);
			listener = (CommandListener) m.invoke(screen);
		}
		// Runs on the test thread, not the device's event thread.
		listener.commandAction(c, screen);
	}

	static Field field(Class<?> type, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	/** Polls until the condition holds; fails after timeoutMillis. */
	public static void waitFor(Condition condition, long timeoutMillis) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			try {
				// A RuntimeException (a null screen, a failed cast) counts as "not yet"; checked
				// exceptions and Errors end the wait.
				if (condition.holds()) return;
			} catch (RuntimeException e) {
				// not there yet
			}
			// The condition is always tested once more before timing out, so a zero timeout still
			// checks it once.
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			Thread.sleep(50);
		}
	}
}
