/*
 * Opens the Options form from the roster's menu and sets each control. It plays a sound, saves,
 * and then loads a fresh Settings from storage to check the stored values and the live ones.
 */
package gotalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.media.Player;

import org.junit.Test;

import unnamed.Settings;
import unnamed.SoundPlayer;

public class OptionsTest {

	/** Each choice on the Options screen is applied, saved with the settings and read back. */
	@Test
	public void optionsAreSavedAndReloaded() throws Exception {
		GoTalkMobile app = AppHarness.start();
		AppHarness.press(app.avatarStore, "Options");
		AppHarness.waitFor(() -> "Options".equals(AppHarness.current(app).getTitle()), 5000);
		// Items are reached by index, so these casts depend on the form's order. The four flags
		// map in turn to showOffline, notifyPresence, syncPhotos and mailCheckEnabled, as the
		// asserts below show.
		Form form = (Form) AppHarness.current(app);
		((ChoiceGroup) form.get(0)).setSelectedFlags(new boolean[] {false, false, true, true});
		((ChoiceGroup) form.get(1)).setSelectedIndex(1, true);
		((Gauge) form.get(2)).setValue(30);
		((ChoiceGroup) form.get(3)).setSelectedIndex(2, true);
		// Play with the phone sound takes the phone's way, not the bundled sound's player
		Player bundled = ((SoundPlayer) AppHarness.field(GoTalkMobile.class, "soundPlayer").get(app)).player;
		AppHarness.press(form, "Play");
		Thread.sleep(1000);
		// A bundled player still PREFETCHED one second after Play was never started.
		assertEquals(Player.PREFETCHED, bundled.getState());
		AppHarness.press(form, "Save");
		AppHarness.waitFor(() -> AppHarness.current(app) == app.avatarStore, 5000);

		// A new Settings read from storage proves the choices were written out, not only held in
		// memory.
		Settings stored = new Settings();
		stored.load();
		assertFalse(stored.showOffline);
		assertFalse(stored.notifyPresence);
		assertTrue(stored.syncPhotos);
		assertTrue(stored.mailCheckEnabled);
		assertEquals(1, stored.options.soundType);
		assertEquals(30, stored.options.volume);
		assertTrue(stored.httpOnly);
		assertFalse(stored.secure);
		// applied at once, too
		assertFalse(GoTalkMobile.settings.showOffline);
		assertTrue(GoTalkMobile.settings.httpOnly);
	}
}
