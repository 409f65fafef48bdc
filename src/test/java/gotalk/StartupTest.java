package gotalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

import unnamed.StyleSheetLoader;

public class StartupTest {

	/** With no stored account the MIDlet starts, loads its styles and asks for the login. */
	@Test
	public void startsOnTheLoginScreen() throws Exception {
		GoTalkMobile app = AppHarness.start();
		AppHarness.waitFor(() -> app.display.getCurrent() instanceof Form, 10000);
		assertEquals("Login", ((Form) app.display.getCurrent()).getTitle());
		assertNotNull(app.avatarStore);
		assertTrue(StyleSheetLoader.getStyle("contact-list") != null);
		assertEquals("Select", StyleSheetLoader.getMessage("menu.command.list-select-command.label", null));
	}
}
