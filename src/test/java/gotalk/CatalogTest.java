package gotalk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

import standin.StandInServer;
import unnamed.BaseScreen;
import unnamed.CatalogScreenController;
import unnamed.DataHandler;
import unnamed.EventDispatcher;
import unnamed.HttpRequestThread;
import unnamed.LayoutStyle;
import unnamed.ListScreen;
import unnamed.ResourceRegistry;
import unnamed.SkinResources;
import unnamed.SoundPlayer;
import unnamed.StyleSheetLoader;
import unnamed.TarReader;
import unnamed.TextItem;
import unnamed.VerticalItemPair;
import unnamed.VerticalList;
import unnamed.Wallpaper;

/**
 * The catalog against the stand-in: browse, load and use free wallpapers, sounds and themes, and
 * paid items that stay behind the order and activation.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CatalogTest {
	/**
	 * Shared by every test in the class; the server and the logged-in MIDlet live until tearDown.
	 */
	static StandInServer server;
	static GoTalkMobile app;
	/** The URLs the MIDlet handed to platformRequest (MicroEmulator reports them as messages). */
	static Vector<String> requests = new Vector<String>();

	@BeforeClass
	public static void startUp() throws Exception {
		server = AppHarness.server();
		app = AppHarness.start(server);
		AppHarness.login(app, "alice@127.0.0.1", "wonderland");
		// Each message text MicroEmulator reports is recorded, so d_ can look for the top-up URL
		// among them.
		Message.addListener((level, title, text, t) -> requests.add(text));
	}

	@AfterClass
	public static void tearDown() throws Exception {
		server.stop();
	}

	/**
	 * getDeclaredField searches only c itself, so c must be the class that declares the field, not
	 * a subclass.
	 */
	private static Object field(Object o, Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static CatalogScreenController controller(Displayable page) throws Exception {
		// The page's BaseScreen listener is an EventDispatcher whose target field holds the
		// controller.
		return (CatalogScreenController) field(field(page, BaseScreen.class, "listener"), EventDispatcher.class, "target");
	}

	private static void waitTitle(String title) throws Exception {
		AppHarness.waitFor(() -> title.equals(AppHarness.current(app).getTitle()), 10000);
	}

	private static void key(BaseScreen s, int action) {
		// Converts the game action to this screen's key code and sends it as a key press.
		s.keyPressed(s.getKeyCode(action));
	}

	/** Catalog from the roster: the first page, or by its link the second ("more"). */
	private static ListScreen openCatalog(boolean more) throws Exception {
		AppHarness.press(app.avatarStore, "Catalog");
		AppHarness.waitFor(() -> AppHarness.current(app) instanceof ListScreen, 10000);
		ListScreen page = (ListScreen) AppHarness.current(app);
		// keys reach the panel once the first paint has attached it
		AppHarness.waitFor(() -> page.listView.isAttached(), 5000);
		if (!more) return page;
		// DOWN moves focus from the item row to the first link, which Open then follows to a new
		// ListScreen.
		key(page, Canvas.DOWN);
		AppHarness.press(page, "Open");
		AppHarness.waitFor(() -> AppHarness.current(app) instanceof ListScreen && AppHarness.current(app) != page, 10000);
		return (ListScreen) AppHarness.current(app);
	}

	/** Load on the focused item; its "saved" screen; Back; Close to the roster; Options. */
	private static Form loadAndOpenOptions(ListScreen page, String savedTitle) throws Exception {
		AppHarness.press(page, "Load");
		waitTitle(savedTitle);
		AppHarness.press(AppHarness.current(app), "Back");
		AppHarness.waitFor(() -> AppHarness.current(app) == page, 5000);
		AppHarness.press(page, "Close");
		// Options is pressed on the roster, so the catalog is closed first.
		AppHarness.waitFor(() -> AppHarness.current(app) == app.avatarStore, 5000);
		AppHarness.press(app.avatarStore, "Options");
		waitTitle("Options");
		return (Form) AppHarness.current(app);
	}

	private static void dismiss(Alert alert) throws Exception {
		// Alerts expose their listener only through the private getCommandListener. Calling it
		// with DISMISS_COMMAND acts as the user dismissing the alert.
		Method m = Displayable.class.getDeclaredMethod("getCommandListener");
		m.setAccessible(true);
		((CommandListener) m.invoke(alert)).commandAction(Alert.DISMISS_COMMAND, alert);
	}

	/** Dismisses the alert over a page, which comes back, and leaves the catalog. */
	private static void dismissAndLeave(ListScreen page) throws Exception {
		dismiss((Alert) AppHarness.current(app));
		AppHarness.waitFor(() -> AppHarness.current(app) == page, 5000);
		AppHarness.press(page, "Close");
		AppHarness.waitFor(() -> AppHarness.current(app) == app.avatarStore, 5000);
	}

	private static String alertText() throws Exception {
		// Waits up to 10 seconds for any Alert, then returns its text.
		AppHarness.waitFor(() -> AppHarness.current(app) instanceof Alert, 10000);
		return ((Alert) AppHarness.current(app)).getString();
	}

	/**
	 * Item rules the pages build on: a fill-height item fills its own parent, a style set while
	 * an item has focus stays once focus leaves, and a pair may lack its lower item.
	 */
	@Test
	public void a0_itemsFillTheirOwnParentKeepANewStyleAndMayLackALowerItem() throws Exception {
		LayoutStyle plain = StyleSheetLoader.getStyle("stringitem");
		LayoutStyle fill = new LayoutStyle(plain);
		fill.flags |= 512;
		// Runs for heights 100 and 60. Each time, a fresh parent with one fill-style item must end
		// that item exactly at the parent's content max height.
		for (int height = 100; height >= 60; height -= 40) {
			VerticalList parent = new VerticalList(StyleSheetLoader.getStyle("vlist"));
			parent.setMaxHeight(height);
			TextItem item = new TextItem("fill", fill);
			parent.append(item);
			assertEquals(parent.getContentMaxHeight(), item.getBottom());
		}
		LayoutStyle row = new LayoutStyle(plain);
		row.focusedStyle = new LayoutStyle(plain);
		TextItem item = new TextItem("row", row);
		item.setSelectable(true);
		// The item is attached, restyled and detached in that order; the plain style set while
		// attached must remain after detach.
		item.attach();
		item.setStyle(plain);
		item.detach();
		assertSame(plain, item.getStyle());
		assertFalse(new VerticalItemPair(new TextItem("title"), null).isSelectable());
	}

	@Test
	public void a_browsePagesFollowALinkAndExit() throws Exception {
		ListScreen page = openCatalog(false);
		CatalogScreenController c = controller(page);
		assertEquals("Catalog: wallpapers", c.catalogPage.path);
		assertEquals(2, c.catalogPage.items.length);
		assertNotNull("thumbnail loaded", c.catalogPage.items[1].data);
		// RIGHT focuses the second item and DOWN then the first link, as the index checks show.
		key(page, Canvas.RIGHT);
		assertEquals(1, page.getSelectedIndex());
		key(page, Canvas.DOWN);
		assertEquals(0, page.getSelectedLinkIndex());
		AppHarness.press(page, "Open");
		// The controller stays the same across pages, so its catalogPage name switching to more
		// marks the second page as parsed.
		AppHarness.waitFor(() -> AppHarness.current(app) != page && "more".equals(c.catalogPage.name), 10000);
		assertEquals(4, c.catalogPage.items.length);
		// each item's colours go to copies, not to the shared styles
		assertEquals(0x1a1a1a, StyleSheetLoader.getStyle("shop-details-title").fontColor);
		AppHarness.press(AppHarness.current(app), "Close");
		AppHarness.waitFor(() -> AppHarness.current(app) == app.avatarStore, 5000);
	}

	@Test
	public void b_freeWallpaperIsChosenInOptionsAndDrawnOnTheRoster() throws Exception {
		Form options = loadAndOpenOptions(openCatalog(false), "Wallpaper is loaded!");
		// Item 4 of the options form is the wallpaper choice; index 1 is the wallpaper just
		// loaded.
		ChoiceGroup wallpapers = (ChoiceGroup) options.get(4);
		assertEquals("Sunset", wallpapers.getString(1));
		wallpapers.setSelectedIndex(1, true);
		AppHarness.press(options, "Save");
		AppHarness.waitFor(() -> AppHarness.current(app) == app.avatarStore, 5000);

		BaseScreen roster = app.avatarStore;
		int w = roster.getWidth();
		int y = roster.getHeight() - 30;
		Image shot = Image.createImage(w, roster.getHeight());
		// paint is invoked through reflection into an offscreen image so the roster's pixels can
		// be read.
		Method paint = BaseScreen.class.getDeclaredMethod("paint", Graphics.class);
		paint.setAccessible(true);
		paint.invoke(roster, shot.getGraphics());
		byte[] jpg = Files.readAllBytes(Paths.get("stubs/data/content/sunset.jpg"));
		int[] drawn = new int[1];
		int[] sunset = new int[1];
		// One pixel, at x 10 and 30 rows above the bottom, must match the pixel at the same
		// coordinates of the source JPEG decoded directly.
		shot.getRGB(drawn, 0, 1, 10, y, 1, 1);
		Image.createImage(jpg, 0, jpg.length).getRGB(sunset, 0, 1, 10, y, 1, 1);
		assertEquals(sunset[0], drawn[0]);
	}

	@Test
	public void c_freeSoundIsChosenInOptionsAndPlayed() throws Exception {
		Form options = loadAndOpenOptions(openCatalog(true), "Sound is loaded!");
		ChoiceGroup sounds = (ChoiceGroup) options.get(1);
		// There are three sound choices; the loaded Chime is third, at index 2.
		assertEquals(3, sounds.size());
		assertEquals("Chime", sounds.getString(2));
		sounds.setSelectedIndex(2, true);
		AppHarness.press(options, "Play");
		SoundPlayer sound = (SoundPlayer) field(app, GoTalkMobile.class, "soundPlayer");
		// Index 2 maps to soundType 5, the first stored sound in Settings.Options numbering, and
		// Play must start the player.
		AppHarness.waitFor(() -> GoTalkMobile.settings.options.soundType == 5
				&& sound.player.getState() == Player.STARTED, 5000);
		Player player = sound.player;
		assertEquals("audio/midi", player.getContentType());
		AppHarness.press(options, "Save");
		AppHarness.waitFor(() -> AppHarness.current(app) == app.avatarStore, 5000);
	}

	@Test
	public void d_paidItemLeadsToTopUpAndStaysLocked() throws Exception {
		ListScreen page = openCatalog(false);
		CatalogScreenController c = controller(page);
		// RIGHT focuses the second, paid item; its first Load is answered No and must return to
		// the same page.
		key(page, Canvas.RIGHT);
		AppHarness.press(page, "Load");
		waitTitle("Top-up your balance.");
		AppHarness.press(AppHarness.current(app), "No");
		AppHarness.waitFor(() -> AppHarness.current(app) == page, 5000);

		AppHarness.press(page, "Load");
		waitTitle("Top-up your balance.");
		String url = "http://127.0.0.1:" + server.httpPort() + "/topup?item=harbour";
		// The second Load leaves the payment URL for item harbour in the controller, and Yes must
		// pass it to platformRequest.
		assertEquals(url, c.paymentUrl);
		assertTrue(c.paymentMessage, c.paymentMessage.startsWith("The order is not paid."));
		AppHarness.press(AppHarness.current(app), "Yes");
		AppHarness.waitFor(() -> AppHarness.current(app) == page, 5000);
		AppHarness.waitFor(() -> requests.toString().contains(url), 5000);

		// a key reply that does not match: nothing is stored for the item, so nothing unlocks
		c.handle("key", new String[] {"harbour", "not-the-key"});
		assertTrue(alertText().contains("Activation failed"));
		// typeOf gives -1 for harbour here and again after the checkout in e_, so the item stays
		// locked.
		assertEquals(-1, ResourceRegistry.typeOf("harbour"));
		dismiss((Alert) AppHarness.current(app));
		AppHarness.waitFor(() -> AppHarness.current(app) == page, 5000);
	}

	@Test
	public void e_paidCheckoutWithoutAKeyEndsInTheActivationError() throws Exception {
		// Continues on the catalog page d_ left showing.
		ListScreen page = (ListScreen) AppHarness.current(app);
		// The server reports the order as paid only inside the try; finally turns that back so
		// later tests see unpaid orders.
		server.setPaid(true);
		try {
			AppHarness.press(page, "Load");
			waitTitle("Checkout");
			AppHarness.press(AppHarness.current(app), "Yes");
			assertTrue(alertText().contains("No activation key"));
		} finally {
			server.setPaid(false);
		}
		assertEquals(-1, ResourceRegistry.typeOf("harbour"));
		dismissAndLeave(page);
	}

	@Test
	public void f_aPageThatFailsToLoadGivesItsErrorAndAWayBack() throws Exception {
		Field url = GoTalkMobile.class.getDeclaredField("catalogUrl");
		url.setAccessible(true);
		String good = (String) url.get(app);
		// Points the catalog at a page the server lacks; finally restores the URL before the link
		// case below.
		url.set(app, good.replace("index.xml", "missing.xml"));
		try {
			AppHarness.press(app.avatarStore, "Catalog");
			assertTrue(alertText().contains("cannot load catalog page"));
			dismiss((Alert) AppHarness.current(app));
			AppHarness.waitFor(() -> AppHarness.current(app) == app.avatarStore, 5000);
		} finally {
			url.set(app, good);
		}

		// a link to a missing page: the error, then the page it was followed from
		ListScreen page = openCatalog(false);
		// Rewrites the first link in the parsed page, so following it fails after the page itself
		// has loaded.
		controller(page).catalogPage.links[0].value = good.replace("index.xml", "missing.xml");
		key(page, Canvas.DOWN);
		AppHarness.press(page, "Open");
		assertTrue(alertText().contains("cannot load catalog page"));
		dismissAndLeave(page);
	}

	@Test
	public void f_anItemOfATypeNoBranchTakesGivesTheResourceError() throws Exception {
		Properties items = (Properties) field(server, StandInServer.class, "items");
		items.setProperty("sunset.type", "image/gif");
		try {
			ListScreen page = openCatalog(false);
			AppHarness.press(page, "Load");
			assertTrue(alertText().contains("Cannot load or store resource (id=sunset)"));
			dismissAndLeave(page);
		} finally {
			items.setProperty("sunset.type", "image/jpeg");
		}
	}

	@Test
	public void g_freeThemeIsUsedFromTheNextStartOnceEnabled() throws Exception {
		ListScreen page = openCatalog(true);
		// Two RIGHTs focus the third item on the second page, the Night theme.
		key(page, Canvas.RIGHT);
		key(page, Canvas.RIGHT);
		Form options = loadAndOpenOptions(page, "Theme is saved!");
		ChoiceGroup themes = (ChoiceGroup) options.get(5);
		assertEquals("Use theme 'Night' (from the next start)", themes.getString(0));
		themes.setSelectedIndex(0, true);
		AppHarness.press(options, "Save");
		AppHarness.waitFor(() -> AppHarness.current(app) == app.avatarStore, 5000);
		// After Save the link style keeps its current colour; the theme applies only from the next
		// start.
		assertEquals(0x1f4fbf, StyleSheetLoader.getStyle("link").fontColor);

		AppHarness.press(app.avatarStore, "Exit");
		// Exit must clear the session before a second MIDlet instance is created and started in
		// this JVM.
		AppHarness.waitFor(() -> app.session == null, 5000);
		GoTalkMobile next = new GoTalkMobile();
		next.startApp();
		// The new instance reads the saved theme: its wallpaper store is SkinResources and link
		// text takes the theme's colour.
		assertTrue(next.wallpaperStore instanceof SkinResources);
		assertEquals(0x7d3c98, StyleSheetLoader.getStyle("link").fontColor);
		TarReader tar = new TarReader(Files.readAllBytes(Paths.get("stubs/data/content/night.tar")));
		byte[] background = new byte[tar.getSize("background.jpg")];
		// The theme's background.jpg is cut from the tar by offset and size and must match the
		// alternate wallpaper bytes.
		System.arraycopy(tar.getArchive(), tar.getOffset("background.jpg"), background, 0, background.length);
		assertArrayEquals(background, Wallpaper.getAlternateBytes());
	}

	/** The catalog's request queue, driven directly with the stand-in's thumbnails. */
	@Test(timeout = 20000)
	public void h_requestsRunOneAtATimeOldestFirstAndACancelDoesNotHang() throws Exception {
		String thumbs = "http://127.0.0.1:" + server.httpPort() + "/thumbs/";
		Vector<String> answers = new Vector<String>();
		// Records each answer as the file name after the thumbs prefix plus its status.
		DataHandler record = (data, headers, url, status) -> answers.add(url.substring(thumbs.length()) + " " + status);
		synchronized (HttpRequestThread.queueLock) {
			// the first request runs, but cannot end while this lock is held
			HttpRequestThread.enqueue(thumbs + "sunset.png", null, "GET", null, 2, record);
			// cancelAll comes after the first enqueue and before the other two, which must still
			// run.
			HttpRequestThread.cancelAll();
			HttpRequestThread.enqueue(thumbs + "gold.png", null, "GET", null, 2, record);
			HttpRequestThread.enqueue(thumbs + "night.png", null, "GET", null, 2, record);
			Thread.sleep(1000);
			// With the lock still held, one second passes and exactly one answer is recorded.
			assertEquals(1, answers.size());
		}
		AppHarness.waitFor(() -> answers.size() == 3, 5000);
		// The two requests queued after the cancel answer in the order queued, gold then night,
		// each with status 0.
		assertEquals("[gold.png 0, night.png 0]", answers.subList(1, 3).toString());

		// a cancel while an answer is delivered, and that answer queues the next request
		CountDownLatch delivering = new CountDownLatch(1);
		HttpRequestThread.enqueue(thumbs + "sunset.png", null, "GET", null, 2, (data, headers, url, status) -> {
			delivering.countDown();
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				// queue it now
			}
			// Queued from inside the handler, after the cancel below has been issued during its
			// 500 ms sleep.
			HttpRequestThread.enqueue(thumbs + "chime.png", null, "GET", null, 2, record);
		});
		// cancelAll runs only once delivery has begun; the queue must still answer chime within
		// five seconds, showing it does not hang.
		delivering.await();
		HttpRequestThread.cancelAll();
		AppHarness.waitFor(() -> answers.contains("chime.png 0"), 5000);
	}
}
