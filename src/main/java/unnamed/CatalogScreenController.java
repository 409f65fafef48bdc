package unnamed;

import gotalk.GoTalkMobile;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

/**
 * Controller for the online shop catalog: loads catalog pages with their item images,
 * downloads themes, wallpapers and sounds and handles ordering of paid items.
 */
public class CatalogScreenController implements CommandListener, StyleApplier, DataHandler, EventListener {
    // control object to hold catalog screen state
    public int                STATE_IDLE           = 0;
    /**
     * The STATE_ values are plain instance fields, and state picks how process reads a reply. Idle
     * means a catalog page and loading images means a thumbnail. Ordering makes process ignore the
     * reply, since the item download is answered to payloadLoader instead.
     */
    public int                state                = STATE_IDLE;
    public int                STATE_LOADING_IMAGES = 1;
    public int                STATE_ORDERING       = 2;
    /**
     * Set only by showLoadError; while it holds, dismissing an alert leaves the catalog, whereas
     * order and resource errors do not set it and their alerts just close.
     */
    public int                STATE_ERROR          = -1;
    public Command            openCommand;
    public Command            loadCommand;
    public Command            yesCommand;
    public Command            noCommand;

    public EventDispatcher catalogListener;
    public ElementInfo         catalogPage;
    public ListScreen          catalogForm;
    private Command           exitCommand;
    private CommandListener   parentListener;
    private DisplayNavigator  navigator;
    /**
     * Created on first use and then reused, because handle recognises download results by
     * comparing its source with this exact instance.
     */
    private ContentLoader     payloadLoader      = null;         // content downloader instance
    private Command           backCommand;
    private String            currentItemId;
    /**
     * 0 means no dialog, 1 the checkout screen from showCheckout and 2 the top-up prompt from
     * showTopUpPrompt; commandAction reads it on Yes or No and then resets it to 0.
     */
    private int               pendingAction      = 0;
    /**
     * Remembered from Load so that Yes on checkout can request activation and a "status" success
     * event can refetch the item.
     */
    private String            pendingItemId;

    /**
     * Static, so it is shared by every controller: showAlertAndWait waits on it and the dialog's
     * OK handler calls notifyAll on it.
     */
    public static final Object dialogLock       = new Object(); // shared lock

    /**
     * Thumbnail replies still outstanding for the current page; set by loadCatalogImages and
     * counted down in process.
     */
    public int          pendingImageCount;
    public String       paymentUrl;
    public String       paymentMessage;
    public String       orderId;
    public String       lastConfirmId;

    // create catalog screen controller for given catalog URL
    public CatalogScreenController(String url, Command exitCommand, CommandListener listener, DisplayNavigator navigator) {
        this.exitCommand     = exitCommand;
        this.parentListener  = listener;
        this.navigator       = navigator;

        openCommand          = new Command("Open",   Command.ITEM, 2);
        loadCommand          = new Command("Load",   Command.ITEM, 1);
        yesCommand = new Command("Yes",  Command.OK,     1);
        noCommand  = new Command("No",   Command.BACK,   1);
        backCommand = new Command("Back", Command.BACK, 1);

        // catalogForm is still null here, so loadSource adds no spinner; the splash built below
        // covers the wait instead.
        loadSource(url);

        // show splash form with a spinner while the catalog page loads
        ContentForm wait = new ContentForm(null, StyleSheetLoader.getStyle("shop.splash.form"));
        WrappedStringItem titleItem = new WrappedStringItem("Resources catalog for\nGoTalkMobile \u2122\n(BETA)", StyleSheetLoader.getStyle("shop.splash.text"));
        wait.addItem(titleItem);
        SpinnerWidget spinner = new SpinnerWidget();
        wait.setContent(spinner);
        navigator.show(wait);
    }

    public void commandAction(Command c, Displayable d) {
        // Dialog answers are handled first; once a dialog is pending, pendingAction is cleared
        // after any command, so a later Yes or No is not taken for the same dialog.
        if (pendingAction != 0) {
            if (c == yesCommand) {
                if (pendingAction == 1) {
                    GoTalkMobile.app.progressForm= new ProgressForm("Please wait...", "Connecting to server.", 100, 5, "Requesting item details from server.");
                    GoTalkMobile.app.progressForm.show(navigator);
                    // The order is confirmed before activation is asked for; the unlock key comes
                    // back later as a "key" event in handle.
                    GoTalkMobile.app.session.confirmOrder(orderId, true);
                    GoTalkMobile.app.progressForm.setProgress(50);
                    GoTalkMobile.app.session.requestActivation(pendingItemId, this);
                } else if (pendingAction == 2) {
                    // TOP UP
                    try {
                        GoTalkMobile.app.platformRequest("");
                        // A true result means, as with MIDP platformRequest, that the request can
                        // only run after the application exits, so the user is told and the app
                        // destroys itself once OK is pressed; showAlertAndWait blocks until then.
                        if (GoTalkMobile.app.platformRequest(paymentUrl)) {
                            showAlertAndWait(navigator, "Information", "To continue payment process GoTalkMobile needs to exit. After payment is done please open GoTalkMobile from applications list. Press OK to continue.", Integer.MAX_VALUE);
                            GoTalkMobile.app.destroyApp(false);
                        } else {
                            // the browser opens beside the app: back to the catalog
                            catalogForm.setContent(null);
                            navigator.show(catalogForm);
                        }
                    } catch (Throwable t) {
                        // platformRequest() failed
                        showOrderError("Please follow this address manually (by entering the address in your phone's WAP/WEB browser):\n"+paymentUrl);
                    }
                }
            } else if (c == noCommand) {
                // No on checkout declines the order on the server before returning to the list; No
                // on top-up only returns to the list.
                if (pendingAction == 1) {
                    GoTalkMobile.app.session.confirmOrder(orderId, false);
                    catalogForm.setContent(null);
                    navigator.show(catalogForm);
                } else if (pendingAction == 2) {
                    catalogForm.setContent(null);
                    navigator.show(catalogForm);
                }
            }
            pendingAction = 0;
        }
        // loadSource resets state to idle, so the reply for the linked page is parsed as a page.
        if (c == this.openCommand) {
            // ListScreen.getSelectedLinkIndex is the focused link's index, so this is the chosen link.
            int midx = catalogForm.getSelectedLinkIndex();
            loadSource(catalogPage.links[midx].value);
        }
        // load theme/wallpaper
        if (c == loadCommand) {           // load item
            // Both free and paid items need a logged-in session.
            if (GoTalkMobile.app.session == null || ! GoTalkMobile.app.session.isLoggedIn()) {
                showOrderError("Please log in into GTalk first.");
                return;
            }
            // The list's model is catalogPage (see showCatalogForm), so the selected row index
            // addresses catalogPage.items directly.
            int midx = catalogForm.getSelectedIndex();
            Item item = catalogPage.items[midx];
            // The item's hint is used as its id and its source text as its price.
            String itemId = item.hint;
            String name = catalogPage.items[midx].name;
            String description = catalogPage.items[midx].description;
            currentItemId = itemId;
            String price = item.source.trim().toLowerCase();
            pendingItemId = itemId;
            // The price is compared after trimming and lower-casing: " FREE " becomes "free" and
            // counts as free, while "$0.00" matches none of the five forms and takes the paid
            // path.
            if (price.equals("free") || price.equals("$0") || price.equals("$ 0") || price.equals("$0.0") || price.equals("0")) {
                // free item, load and save
                try {
                    catalogForm.setContent(new SpinnerWidget());
                    // Pending requests, such as thumbnails still queued, are dropped before the
                    // item download is queued.
                    if (HttpRequestThread.queueSize() > 0) {
                        HttpRequestThread.cancelAll();
                    }
                    if (payloadLoader == null) {
                        payloadLoader = new ContentLoader();
                    }
                    // The download URL is the base URL with the item id appended.
                    String source = GoTalkMobile.app.settings.baseUrl+itemId;
                    // The type code picks the target object handed to payloadLoader; for any code
                    // other than wp, snd or sk nothing is registered, but the request below is
                    // still sent.
                    if (item.typeId.toLowerCase().equals("wp")) {
                        // wallpaper
                        Wallpaper wp = new Wallpaper();
                        wp.source = itemId;
                        // The wallpaper carries the thumbnail bytes stored by process, which
                        // showWallpaperSaved later decodes for its preview.
                        wp.imageBytes = catalogPage.items[midx].data;
                        wp.description = description;
                        wp.name = name;
                        wp.category = price;
                        payloadLoader.loadImage(wp, source, this);
                    } else if (item.typeId.toLowerCase().equals("snd")) {
                        // sound
                        SoundEntry sound = new SoundEntry();
                        sound.source = itemId;
                        sound.loop = true;
                        sound.name = name;
                        sound.description = description;
                        sound.category = price;
                        payloadLoader.loadAudio(sound, source, this);
                    } else if (item.typeId.toLowerCase().equals("sk")) {
                        // theme
                        Theme theme =  new Theme(name, null, true);
                        payloadLoader.loadTheme(theme, source, this);
                    }
                    // From here process ignores replies sent to this controller; the download
                    // reply goes to payloadLoader (see fetchWithHeaders), which reports back
                    // through handle.
                    state = this.STATE_ORDERING;
                    fetchWithHeaders(source);
                } catch (Throwable t) { 
                    // failed to load item (unrecoverable exception)
                    catalogForm.setContent(null);
                    state = STATE_IDLE;
                    HttpRequestThread.cancelAll();
                    showResourceError(itemId);
                }
            } else {
                catalogForm.setContent(new SpinnerWidget());
                // request details of the paid item
                GoTalkMobile.app.session.orderResource(itemId, this);
            }
        }

        // Dismissing an alert leaves the catalog only after a page load error; other alerts just
        // close.
        if (c == exitCommand || (c == Alert.DISMISS_COMMAND && state == this.STATE_ERROR)) {
            // leave the catalog
            notifyExit();
        }
        // Back from a saved-item screen returns to the list; before the first list exists, there
        // is nothing to return to.
        if (c == backCommand) {
            if (catalogForm != null) {
                catalogForm.setContent(null);
                navigator.show(catalogForm);
            } else {
                // back from splash screen
                notifyExit();
            }
        }
    }

    /**
     * Queues a GET whose reply goes to payloadLoader, not to process; it reads the list's size, so
     * catalogForm must exist. X-width and X-height pass the list's pixel size and X-user passes
     * the user name.
     */
    private void fetchWithHeaders(String source) {
        if (payloadLoader == null) {
            payloadLoader = new ContentLoader();
        }
        Hashtable xheaders = new Hashtable();
        xheaders.put("X-width", ""+catalogForm.getWidth());
        xheaders.put("X-height", ""+catalogForm.getHeight());
        xheaders.put("X-user", GoTalkMobile.app.settings.userName);
        HttpRequestThread.enqueue(source, xheaders, "GET", null, 1, payloadLoader);
    }

    /**
     * For example, base "B" and id "42" request "B42".
     */
    private void fetchRelative(String relSource) {
        fetchWithHeaders(GoTalkMobile.app.settings.baseUrl+relSource);
    }

    /**
     * Shows a one-button form and blocks the calling thread until OK is pressed or the timeout
     * runs out; since the lock is static, one OK press wakes every thread waiting here.
     */
    private static void showAlertAndWait(DisplayNavigator navigator, String title, String message, long timeout) {
        Form form = new Form(title);
        form.append(message);
        form.addCommand(new Command("OK", Command.OK, 1));
        form.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                synchronized (dialogLock) {
                    dialogLock.notifyAll();
                }
            }
        });

        navigator.show(form);

        synchronized (dialogLock) {
            try {
                // Integer.MAX_VALUE is taken as "no limit"; any other value is passed to
                // Object.wait as milliseconds, where 0 would also mean no limit.
                if (timeout == Integer.MAX_VALUE) {
                    dialogLock.wait();
                } else {
                    dialogLock.wait(timeout);
                }
            } catch (InterruptedException ie) {
                // ignore, exit
            }
        }
        form = null;
    }
    private void notifyExit() {
        // The parent gets the exit command with a null displayable.
        parentListener.commandAction(exitCommand, null);
    }

    public void loadSource(String url) {
        state = STATE_IDLE;
        if (catalogForm != null) {
            SpinnerWidget spinner = new SpinnerWidget();
            catalogForm.setContent(spinner);
        }

        // GET URL
        if (url.startsWith("http://")) {
            // Drops pending requests, such as thumbnails of the previous page, because in idle
            // state process would take any of their replies for a page.
            HttpRequestThread.cancelAll();
            HttpRequestThread.enqueue(url, null, "GET", null, 2, this);
        } else if (url.startsWith("jar://")) {
            InputStream is = getClass().getResourceAsStream(url.substring(5));
            if (is != null) {
                // Status 0 marks success, the same convention process uses for HTTP replies.
                parseCatalog(new InputStreamReader(is), null, url, 0);
                try {
                    is.close();
                } catch (Throwable t) {
                    // parsed already
                }
            } else {
                // missing resource is reported like a failed download
                process(null, null, url, -9);
            }
        }
    }

    /** Display catalog folder, and then load any images in it */
    public void apply(ElementInfo catalog) {
        // A page with neither items nor links counts as a failed load.
        if (catalog == null || (catalog.items == null && catalog.links == null)) {
            showLoadError();
        } else {
            // set new catalog page
            catalogPage = catalog;
            // start loading images
            loadCatalogImages(catalog);

            // With thumbnails pending, the old list shows a spinner until process builds the new
            // one; with none, loadCatalogImages has already shown the new list.
            if (catalogForm != null && pendingImageCount > 0) {
                SpinnerWidget spinner = new SpinnerWidget();
                catalogForm.setContent(spinner);
            }
        }
    }

    private void showLoadError() {
        state = STATE_ERROR;
        Alert alert = new Alert("Sorry...", "Sorry, cannot load catalog page. Press OK.", null, AlertType.INFO);
        showAlert(alert);
    }

    /**
     * Before the first catalog form exists, the alert has no screen to return to. Its commands go
     * to catalogListener, so dismissing a load error leaves the catalog.
     */
    private void showAlert(Alert alert) {
        if (catalogForm != null) {
            alert.setTimeout(Alert.FOREVER);
            // Clearing the content removes any spinner from the list shown after the alert.
            catalogForm.setContent(null);
            navigator.show(alert, catalogForm);
        } else {
            // no catalog screen yet - show the alert on its own
            alert.setTimeout(Alert.FOREVER);
            if (catalogListener == null) {
                catalogListener = new EventDispatcher(this);
            }
            alert.setCommandListener(catalogListener);
            navigator.show(alert);
        }
    }

    /**
     * One request goes out per item, using the image URL held in thumbUrl. With no items the list
     * is shown at once.
     */
    private void loadCatalogImages(ElementInfo catalogPage) {
        // Reset for each page, so counts from an earlier page do not carry over.
        pendingImageCount = 0;
        if (catalogPage.items != null && catalogPage.items.length > 0) {
            state = STATE_LOADING_IMAGES;
            for (int i = 0; i < catalogPage.items.length; i++) {
                // Each thumbnail URL is queued with this controller as handler; the replies reach
                // process while state is loading images.
                HttpRequestThread.enqueue(catalogPage.items[i].thumbUrl, null, "GET", null, 2, this);
                pendingImageCount++;
            }
            
        }
        if (pendingImageCount == 0) {
            try {
                // Shown at once when the page has links but no items; any failure becomes a load
                // error.
                showCatalogForm();
            } catch (Throwable t) { 
                showLoadError();
            }
        }
    }

    private void showOrderError(String message) {
        // A null message gets a generic text.
        if (message == null) {
            message = "Unknown situation. Please contact us via Menu > Feedback. Thank you.";
        }
        Alert a = new Alert("Sorry", "Sorry for inconvenience. Cannot place an order, message: "+ message + ".", null, AlertType.INFO);
        showAlert(a);
    }

    private void showResourceError(String name) {
        Alert a = new Alert("Sorry", "Cannot load or store resource (id="+name+"). If repeats, please send us feedback.", null, AlertType.INFO);
        showAlert(a);
    }

    public void process(byte[] buffer, Hashtable headers, String url, int statusCode) {
        // In idle state the reply is a catalog page; a non-zero status or a null body is a load
        // error.
        if (state == STATE_IDLE) {
            if (statusCode == 0 && buffer != null) {
                parseCatalog(new InputStreamReader(new ByteArrayInputStream(buffer)), headers, url, statusCode);
            } else {
                showLoadError();
            }

        } else if (state == STATE_LOADING_IMAGES) {
            // Matched by URL among items that still have no image. If two items share a URL,
            // both are counted down and both get the same image.
            for (int i = 0; i < catalogPage.items.length; i++) {
                if (! catalogPage.items[i].hasImage() && url.equals(catalogPage.items[i].thumbUrl)) {

                    // this is our image
                    pendingImageCount--;
                    // A failed reply still counts down, so one broken thumbnail does not hold back
                    // the list; that item simply has no image.
                    if (statusCode == 0) {
                        Image itemImage = null;
                        try {
                            // The raw bytes are kept with the item only if they decode, for later
                            // use as a wallpaper preview.
                            itemImage = Image.createImage(buffer, 0, buffer.length);
                            if (itemImage != null) {
                                catalogPage.items[i].setImage(itemImage);
                                catalogPage.items[i].data = buffer;
                            }
                        } catch (Throwable t) {
                            // image stays unset
                        }
                    }
                }
            }
            // all images downloaded
            if (pendingImageCount <= 0) {
                if (catalogForm != null) {
                    // Clears the spinner on the previous list before the new list replaces it.
                    catalogForm.setContent(null);
                }

                try {
                    showCatalogForm();
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    showLoadError();
                }
            }
        }
    }

    /**
     * A new ListScreen is built for each page, with Open as the secondary and Load as the primary
     * command; its commands go through catalogListener, which is created once with this
     * controller.
     */
    private void showCatalogForm() throws OutOfMemoryError {
        if (catalogListener == null) {
            catalogListener = new EventDispatcher(this);
        }
        catalogForm = new ListScreen();
        catalogForm.setSecondaryCommand(openCommand);
        catalogForm.setPrimaryCommand(loadCommand);
        catalogForm.addCommand(exitCommand);
        catalogForm.setCommandListener(catalogListener);
        catalogForm.setModel(catalogPage);

        navigator.show(catalogForm);

    }

    public void parseCatalog(InputStreamReader rxml, Hashtable headers, String url, int statusCode) {
        // A null reader or a non-zero status leads to apply(null) and so to the load error alert;
        // so does any exception from parsing.
        if (rxml == null || statusCode != 0) {
            apply(null);
        } else {
            ShopPageParser parser = new ShopPageParser();
            parser.setListener(this);
            try {
                MarkupParser.parse(parser, rxml);
            } catch (Throwable t) {
                apply(null);
            }
        }
    }

    /**
     * Two kinds of source arrive here: the ContentLoader's result for a download or refetch, and
     * string event codes with a payload.
     */
    public void handle(Object source, Object payload) {
        // result from the content loader
        if (source == payloadLoader) {
            try {
                catalogForm.setContent(null);
                // State goes back to idle first, so page replies are parsed again whatever the
                // outcome.
                state = STATE_IDLE;
                if (payload != null) {
                    if (payload instanceof Wallpaper) {
                        Wallpaper wp = (Wallpaper) payload;
                        if (! wp.loop) {
                            // not saved yet - request item details from server
                            GoTalkMobile.app.progressForm = new ProgressForm("Please wait...", "Connecting to server.", 100, 5, "Requesting item details from server.");
                            GoTalkMobile.app.progressForm.show(navigator);
                            GoTalkMobile.app.session.orderResource(wp.source, this);
                            GoTalkMobile.app.progressForm.setProgress(50);
                            
                        } else {
                            showWallpaperSaved(wp);
                            wp = null;
                        }
                    } else if (payload instanceof SoundEntry) {
                        SoundEntry sound = (SoundEntry) payload;

                        if (sound.loop) {
                            showSoundSaved(sound);
                        }
                    } else if (payload instanceof Theme) { //theme
                        Theme theme = (Theme) payload;
                        if (theme.loop) { //theme
                            showThemeSaved(theme);
                        }
                    }
                } else {
                    // A null payload means the download produced nothing usable.
                    showResourceError(this.currentItemId);
                }
            } catch (Throwable t) {
                // Failures here, including a wallpaper preview that cannot be decoded, end in the
                // resource error alert.
                showResourceError(this.currentItemId);
            }
        } else if (source instanceof String) {
            // event identified by its code
            String eventCode = (String) source;

        // ordering item failed - show error only (no retries) 
        if ("error".equals(eventCode)) {
            if (payload != null) {
                // The payload, when present, is the server's message text.
                showOrderError((String) payload);
            } else {
                showOrderError(null);
            }
        }
        else
         if ("url".equals(eventCode)) {
            // reaction for top-up event.
            paymentUrl = (String) payload;
            if (paymentMessage != null) {
                showTopUpPrompt();
            }
        } else
            if ("message".equals(eventCode)) {
                paymentMessage = (String) payload;
                if (paymentUrl != null) {
                    showTopUpPrompt();
                }
        } else
            if ("confirm".equals(eventCode)) {
                // The payload must hold at least 5 strings: [1] is the order id, and [2] to [4]
                // are the name, type and total price for the checkout screen; shorter arrays are
                // ignored.
                String [] tmp = (String []) payload;
                if (tmp.length >= 5) {
                    orderId = tmp[1];
                    if (lastConfirmId != null && ! lastConfirmId.equals(tmp[0].trim())) {
                    }
                    showCheckout(tmp[2], tmp[3], tmp[4], orderId);
                }
        } else
            if ("key".equals(eventCode)) {
                // [0] is the item id and [1] is the unlock key handed to
                // ResourceRegistry.activate.
                String itemId    = ((String []) payload) [0];
                String unlockKey = ((String []) payload) [1];
                if (ResourceRegistry.activate(itemId, unlockKey))  {
                    System.out.println("Resource is activated: id = "+ itemId);
                    showResource(itemId);
                } else {
                    System.out.println("Activation failed. (id="+itemId+")");
                    showOrderError("Activation failed.");
                }
        } else
            if ("status".equals(eventCode)) {
                // On success, the item is fetched again using pendingItemId, not the id in the
                // payload; the reply goes to payloadLoader and back into handle.
                String itemId = ((String []) payload) [0];
                String status = ((String []) payload) [1];
                if ("success".equals(status)) {
                    System.out.println("ORdered OK. id="+itemId);
                    // refetch
                    fetchRelative(pendingItemId);
                }
            }
        }
    }

    private void showResource(String id) {
        // Type code 0 is shown as a theme, 1 as a wallpaper and 2 as a sound; other codes show
        // nothing.
        switch (ResourceRegistry.typeOf(id)) {
            case 0:
                MediaEntry tmp = ResourceRegistry.findResource(id);
                System.out.println("Theme = "+tmp);
                showThemeSaved((Theme) tmp);
                break;
            case 1:
                showWallpaperSaved((Wallpaper) ResourceRegistry.findResource(id));
                break;
            case 2:
                showSoundSaved((SoundEntry) ResourceRegistry.findResource(id));
                break;
            default:
                break;
        }
    }

    /**
     * Shown once both paymentMessage and paymentUrl are set; pendingAction 2 makes Yes open
     * paymentUrl.
     */
    private void showTopUpPrompt() {
        ContentForm f = new ContentForm("Top-up your balance.");
        f.addCommand(yesCommand);
        f.addCommand(noCommand);
        f.setCommandListener(catalogListener);
        StringBuffer sb = new StringBuffer();
        sb.append(paymentMessage);
        f.addText(sb.toString());
        // wrap url item
        WrappedStringItem urlItem = new WrappedStringItem(paymentUrl, StyleSheetLoader.getStyle("link"));
        // enable linking
        urlItem.setSelectable(true);
        urlItem.detach();

        f.addItem(urlItem);
        sb = null;
        navigator.show(f);
        pendingAction = 2;
    }

    /**
     * Sets pendingAction 1, so Yes confirms the order and No declines it.
     */
    private void showCheckout(String itemName, String itemType, String totalPrice, String orderId) {
        ContentForm f = new ContentForm("Checkout");
        f.addCommand(yesCommand);
        f.addCommand(noCommand);
        pendingAction = 1;
        f.setCommandListener(catalogListener);
        f.addText("Order ID: " + orderId + "\n");
        f.addText("Item name: " + itemName + "\n");
        f.addText("Item type: " + itemType + "\n");
        f.addText("Total price: " + totalPrice + "\n");
        f.addText("Continue?");
        navigator.show(f);
    }

    /**
     * The saved-item screens share one layout: a styled message and Back, which commandAction uses
     * to return to the list.
     */
    private void showThemeSaved(Theme theme) {
        LayoutStyle style = StyleSheetLoader.getStyle("resource-loaded");
        ContentForm f = new ContentForm("Theme is saved!", style);
        f.addCommand(backCommand);

        WrappedStringItem messageItem = new WrappedStringItem("Theme '"+theme.name+"' is saved. \nEnable new theme using Options > Appearance > Themes.", StyleSheetLoader.getStyle("resource-loaded-text"));
        f.addItem(messageItem);
        f.setCommandListener(catalogListener);
        navigator.show(f);
    }

    private void showSoundSaved(SoundEntry sound) {
        LayoutStyle style = StyleSheetLoader.getStyle("resource-loaded");
        ContentForm f = new ContentForm("Sound is loaded!", style);
        f.addCommand(backCommand);

        WrappedStringItem messageItem = new WrappedStringItem("Sound '"+sound.name+"' is saved to Options->Notifications. \nTip: choose and test sound using Play command in Options>Notifications.", StyleSheetLoader.getStyle("resource-loaded-text"));
        f.addItem(messageItem);
        f.setCommandListener(catalogListener);
        navigator.show(f);
    }

    private void showWallpaperSaved(Wallpaper wp) {
        // The preview decodes the thumbnail bytes into the screen's background.
        LayoutStyle style = new LayoutStyle(StyleSheetLoader.getStyle("resource-loaded"));
        // The imageBytes must hold image data, or createImage throws. Callers catch Throwable
        // around this call.
        style.background = new WallpaperImage(Image.createImage(wp.imageBytes, 0, wp.imageBytes.length), 9, 0xAAAAAA);
        ContentForm f = new ContentForm("Wallpaper is loaded!", style);
        f.addCommand(backCommand);

        WrappedStringItem messageItem = new WrappedStringItem("Wallpaper preview. You may now choose it from the list in Options->Appearance.", StyleSheetLoader.getStyle("resource-loaded-text"));
        f.addItem(messageItem);
        f.setCommandListener(catalogListener);
        navigator.show(f);
    }
}
