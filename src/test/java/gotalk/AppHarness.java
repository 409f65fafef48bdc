package gotalk;

import java.io.File;
import java.io.FileWriter;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless device, in this JVM (each test class gets its own
 * JVM), with an in-memory record store and the given application properties.
 */
public class AppHarness {

	public static GoTalkMobile start(String... properties) throws Exception {
		File jad = File.createTempFile("gotalk", ".jad");
		jad.deleteOnExit();
		try (FileWriter out = new FileWriter(jad)) {
			out.write("MIDlet-1: GoTalkMobile,,gotalk.GoTalkMobile\n");
			for (int i = 0; i + 1 < properties.length; i += 2) {
				out.write(properties[i] + ": " + properties[i + 1] + "\n");
			}
		}
		Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
				"--propertiesjad", jad.getAbsolutePath(), "gotalk.GoTalkMobile"});
		waitFor(() -> GoTalkMobile.instance != null && GoTalkMobile.instance.display != null
				&& GoTalkMobile.instance.display.getCurrent() != null, 10000);
		return GoTalkMobile.instance;
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	/** Polls until the condition holds; fails after timeoutMillis. */
	public static void waitFor(Condition condition, long timeoutMillis) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			try {
				if (condition.holds()) return;
			} catch (RuntimeException e) {
				// not there yet
			}
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			Thread.sleep(50);
		}
	}
}
