package gotalk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.AppResources;
import unnamed.LayoutStyle;
import unnamed.StringTable;
import unnamed.StyleSheetLoader;
import unnamed.TiledBorder;

public class StartupTest {
	static GoTalkMobile app;

	@BeforeClass
	public static void startUp() throws Exception {
		// Started without a server or a stored account.
		app = AppHarness.start();
	}

	/** With no stored account the MIDlet starts, loads its styles and asks for the login. */
	@Test
	public void startsOnTheLoginScreen() throws Exception {
		AppHarness.waitFor(() -> app.display.getCurrent() instanceof Form, 10000);
		assertEquals("Login", ((Form) app.display.getCurrent()).getTitle());
		assertNotNull(app.avatarStore);
		// Styles and messages are loaded during startup.
		assertTrue(StyleSheetLoader.getStyle("contact-list") != null);
		assertEquals("Select", StyleSheetLoader.getMessage("menu.command.list-select-command.label", null));
	}

	/**
	 * A theme's rounded and gradient backgrounds and borders paint and give the caller back its
	 * clip; a roundrect border with no width or radius loads; a rounded gradient with a corner size
	 * of 0 paints.
	 */
	@Test
	public void themeShapesPaintAndKeepTheClip() throws Exception {
		// t-round's border has a width and a radius, t-grad's border has neither, and t-hgrad's
		// gradient runs horizontally.
		String radius = "<par name=\"radius\" value=\"4\"/>";
		String sheet = "<styles><style name=\"t-round\"><background type=\"roundrect\" color=\"2c5aa0\">" + radius
				+ "</background><border type=\"roundrect\" width=\"1\" color=\"8a96a8\">" + radius + "</border></style>"
				+ "<style name=\"t-grad\"><background type=\"gradient\">" + radius + "</background>"
				+ "<border type=\"roundrect\" color=\"8a96a8\"/></style>"
				+ "<style name=\"t-hgrad\"><background type=\"gradient\">" + radius
				+ "<par name=\"direction\" value=\"horizontal\"/></background></style></styles>";
		StyleSheetLoader.load(new ByteArrayInputStream(sheet.getBytes("UTF-8")), null);
		// 40 by 40, so the full clip is 0,0,40,40.
		Graphics g = Image.createImage(40, 40).getGraphics();
		for (String name : new String[] {"t-round", "t-grad", "t-hgrad"}) {
			LayoutStyle style = StyleSheetLoader.getStyle(name);
			// Differs from what null gives, so each named style was loaded from the sheet.
			assertNotSame(name, StyleSheetLoader.getStyle(null), style);
			// Each painter must leave the clip as it found it, covering the whole image.
			style.background.paint(5, 5, 30, 20, g);
			style.border.paint(5, 5, 30, 20, g);
			assertEquals(name, "0,0,40,40",
					g.getClipX() + "," + g.getClipY() + "," + g.getClipWidth() + "," + g.getClipHeight());
		}
		// Passes as long as painting does not throw.
		new TiledBorder(1, 0xffffff, 0x2c5aa0, 0, 0).paint(5, 5, 30, 20, g);
	}

	/** The string table reads the shipped messages, which end with a newline, and spaced lists. */
	@Test
	public void theStringTableReadsTheShippedMessagesAndSpacedLists() throws Exception {
		StringTable shipped = new StringTable(new AppResources().openStream());
		// Read from the shipped file, which ends with a newline.
		assertArrayEquals(new int[] {1, 4, 5, 8}, shipped.getIntArray("menu.commandtypes.cannot.be.base"));
		StringTable spaced = new StringTable(new ByteArrayInputStream("ranks=1, 4, 5\n".getBytes()));
		// Spaces after the commas are skipped.
		assertArrayEquals(new int[] {1, 4, 5}, spaced.getIntArray("ranks"));
	}
}
