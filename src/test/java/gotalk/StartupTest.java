package gotalk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Form;

import org.junit.Test;

import unnamed.AppResources;
import unnamed.StringTable;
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

	/** The string table reads the shipped messages, which end with a newline, and spaced lists. */
	@Test
	public void theStringTableReadsTheShippedMessagesAndSpacedLists() throws Exception {
		StringTable shipped = new StringTable(new AppResources().openStream());
		assertArrayEquals(new int[] {1, 4, 5, 8}, shipped.getIntArray("menu.commandtypes.cannot.be.base"));
		StringTable spaced = new StringTable(new ByteArrayInputStream("ranks=1, 4, 5\n".getBytes()));
		assertArrayEquals(new int[] {1, 4, 5}, spaced.getIntArray("ranks"));
	}
}
