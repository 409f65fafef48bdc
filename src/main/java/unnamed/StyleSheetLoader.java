/*
 * Acts as the MarkupParser handler for an XML style sheet and turns it into named LayoutStyle
 * objects kept in a static table. startElement extends a slash-joined element path and, by that
 * path, records named colors, opens a style, sets its box, layout and font fields at once, or
 * gathers background and border attributes into a scratch table. endElement builds the background
 * or border from that table, finalizes the style and pops the path. The style, color and image
 * tables are static and survive between loads, so a later sheet can redefine or extend earlier
 * styles.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Reads styles, colors and images from an XML style sheet,
 * and keeps the display and the loaded messages.
 */
public final class StyleSheetLoader implements MarkupHandler {

    // Global table of all defined styles
    private static final Hashtable styles = new Hashtable();
    // Default element style
    private static final LayoutStyle defaultStyle = new LayoutStyle();
    // Resource loader, used during parsing
    private static ResourceLoader resourceLoader;
    // Cached images
    private static final Hashtable imageCache = new Hashtable(); // name => Image
    // Path of the element being parsed
    private String elementPath; // current element path, e.g. "styles/style/border"
    // Currently parsed style
    private LayoutStyle currentStyle;
    // Last border built for the current style; becomes the parent of the next one
    private Padding currentBorder;
    // Color constants
    private static final Hashtable colorTable = new Hashtable(); // name=>int
    // Internal list of attributes and values
    private Hashtable attributes;

    /// Access

    /**
     * Obtain style by its ID
     *
     * @param id style id. If null, default style is returned
     * @return style with a given id, or default style, if there is no such style
     */
    public static LayoutStyle getStyle(String id) {
        // An unknown id also yields the default style, so extends and focused-style names must be
        // defined before they are used, in this sheet or in an earlier load.
        if (id == null) {
            return defaultStyle;
        }
        LayoutStyle res = (LayoutStyle) styles.get(id);
        return res == null ? defaultStyle : res;
    }

    /**
     * Loads the styles from a given source
     *
     * @param source         style sheet XML stream
     * @param resourceLoader content resolver
     */
    public static void load(InputStream source, ResourceLoader resourceLoader) {
        // Kept in a static field and used by loadImage both during and after parsing.
        StyleSheetLoader.resourceLoader = resourceLoader;
        try {
            // A fresh handler is used for each load, but the static tables it fills persist across
            // loads.
            MarkupParser.parse(new StyleSheetLoader(), new InputStreamReader(source));
        } catch (Throwable ex) {
            // Any failure, even an Error, clears every style, including those from earlier loads.
            // Colors and cached images stay, and the failure is not reported.
            styles.clear();
        }
    }

    private StyleSheetLoader() {
        super();
    }

    /**
     * Loads image from resources
     *
     * @param url resource name
     * @return image instance
     */
    public static Image loadImage(String url) {
        if (url == null) {
            return null;
        }
        // Images are cached by the exact url string. Failed loads are not cached, so they are
        // retried and logged on every call.
        Image res = (Image) imageCache.get(url);

        if (res == null)
            try {

                if (url.startsWith("res://")) {
                    res = Image.createImage(url.substring(5));
                } else if (resourceLoader != null) {
                    res = Image.createImage(resourceLoader.open(url));
                } else if (url.startsWith("/")) {
                    res = Image.createImage(url.substring(0));
                } else if (url.startsWith("rms://")) {
                    // The rms and http cases throw into the catch below, so they log and return
                    // null.
                    throw new IOException("rms: protocol is not yet supported for " +
                            "Images loading.");
                } else if (url.startsWith("http://")) {
                    throw new IOException("http: protocol is not yet supported for " +
                            "Images loading.");
                } else {
                    // A bare name becomes a root resource path: a.png is loaded as /a.png.
                    res = Image.createImage("/" + url);
                }

                if (res != null) {
                    imageCache.put(url, res);
                }
            } catch (Throwable e) {
                // Any failure is logged and null is returned; callers get no exception.
                System.err.println("Failed to load image '" + url + "'");
                e.printStackTrace();
            }

        return res;
    }

    ///////////////////////////////////////////////////////////////////////
    //
    //  SAX Interface
    //
    ///////////////////////////////////////////////////////////////////////

    /**
     * Parse element begin event
     *
     * @param name  element name
     * @param attrs element attributes
     */
    public void startElement(String name, Hashtable attrs) {
        // Update global stack
        elementPath = elementPath + (elementPath.length() == 0 ? "" : "/") + name;

        // After reset the path is empty, so the root element makes it styles and a nested color
        // makes it styles/colors/color. A color needs a name. Its value is hex, so value ff0000
        // stores 0xff0000, and a missing or bad value stores 0. Colors must appear before the
        // styles that use them by name.
        if ("styles/colors/color".equals(elementPath)) {
            // Keep global color value
            String colorName = (String) attrs.get("name");
            if (colorName == null) {
                return;
            }

            int color = parseIntAttr(attrs, "value", 16, 0);
            colorTable.put(colorName, new Integer(color));

            return;
        }

        if (("styles/style").equals(elementPath)) {
            // A new style starts a new border chain. A style without a name leaves currentStyle
            // null, so all of its child elements are ignored.
            currentBorder = null;
            String styleId = (String) attrs.get("name");
            if (styleId == null || styleId.trim().length() == 0) {
                return;
            }

            // Names are trimmed, so ' a ' and 'a' are one style. Redefining a style reuses the
            // same object and copies the parent's values into it, so anything already holding it,
            // such as another style's focusedStyle, sees the change. A new name is built from its
            // parent.
            if (styles.containsKey(styleId.trim())) {
                currentStyle = (LayoutStyle) styles.get(styleId.trim());
                currentStyle.copyFrom(getStyle((String) attrs.get("extends")));
            } else {
                // Create new style
                currentStyle = new LayoutStyle(getStyle((String) attrs.get("extends")));
            }
            styles.put(styleId.trim(), currentStyle);
            return;
        }

        // Process specific elements
        if (currentStyle == null) {
            // Outside a named style, every element other than the colors is ignored.
            return;
        } else if (("styles/style/margin").equals(elementPath)) {
            // Each side falls back to "default", so default="4" with left="2" gives left 2 and the
            // other three 4. LayoutStyle's box fields run left, right, top, bottom, as BaseItem reads
            // them.
            int def = parseIntAttr(attrs, "default", 10, 0);
            currentStyle.marginLeft = parseIntAttr(attrs, "left", 10, def);
            currentStyle.marginRight = parseIntAttr(attrs, "right", 10, def);
            currentStyle.marginTop = parseIntAttr(attrs, "top", 10, def);
            currentStyle.marginBottom = parseIntAttr(attrs, "bottom", 10, def);
        } else if (("styles/style/padding").equals(elementPath)) {
            // Same fallback as margin, and the vertical and horizontal spacing also fall back to
            // default, so default 3 alone sets all six values to 3.
            int def = parseIntAttr(attrs, "default", 10, 0);

            currentStyle.paddingLeft = parseIntAttr(attrs, "left", 10, def);
            currentStyle.paddingRight = parseIntAttr(attrs, "right", 10, def);
            currentStyle.paddingTop = parseIntAttr(attrs, "top", 10, def);
            currentStyle.paddingBottom = parseIntAttr(attrs, "bottom", 10, def);
            currentStyle.verticalSpacing = parseIntAttr(attrs, "vertical", 10, def);
            currentStyle.spacing = parseIntAttr(attrs, "horizontal", 10, def);
        } else if (("styles/style/layout").equals(elementPath)) {
            String align = (String) attrs.get("type");
            if (align != null) {
                // Without a type attribute the inherited flags stay; content-layout below does the
                // same for alignment.
                currentStyle.flags = parseAlignment(align);
            }
        } else if (("styles/style/content-layout").equals(elementPath)) {
            String align = (String) attrs.get("type");
            if (align != null) {
                currentStyle.alignment = parseAlignment(align);
            }
        } else if (("styles/style/font").equals(elementPath)) {
            // A missing color sets 0 rather than keeping the inherited color. Face keywords are
            // tested in order and the first match wins; no match means the system face.
            currentStyle.fontColor = parseColorAttr(attrs, "color");
            int fontType = Font.FACE_SYSTEM;
            String fontTypeString = (String) attrs.get("face");
            if (fontTypeString != null) {
                if (fontTypeString.indexOf("monospace") != -1) {
                    fontType = Font.FACE_MONOSPACE;
                } else if (fontTypeString.indexOf("proportional") != -1) {
                    fontType = Font.FACE_PROPORTIONAL;
                } else if (fontTypeString.indexOf("system") != -1) {
                    fontType = Font.FACE_SYSTEM;
                }
            }
            // Style keywords combine: bold italic gives STYLE_BOLD | STYLE_ITALIC. STYLE_PLAIN is
            // 0, so plain adds nothing.
            int fontFlags = Font.STYLE_PLAIN;
            String fontFlagsString = (String) attrs.get("style");
            if (fontFlagsString != null) {
                if (fontFlagsString.indexOf("plain") != -1) {
                    fontFlags |= Font.STYLE_PLAIN;
                }
                if (fontFlagsString.indexOf("bold") != -1) {
                    fontFlags |= Font.STYLE_BOLD;
                }
                if (fontFlagsString.indexOf("italic") != -1) {
                    fontFlags |= Font.STYLE_ITALIC;
                }
                if (fontFlagsString.indexOf("underline") != -1) {
                    fontFlags |= Font.STYLE_UNDERLINED;
                }
            }

            int fontsize = Font.SIZE_MEDIUM;
            String fontsizeString = (String) attrs.get("size");
            if (fontsizeString != null) {
                if (fontsizeString.indexOf("small") != -1) {
                    fontsize = Font.SIZE_SMALL;
                } else if (fontsizeString.indexOf("medium") != -1) {
                    fontsize = Font.SIZE_MEDIUM;
                } else if (fontsizeString.indexOf("large") != -1) {
                    fontsize = Font.SIZE_LARGE;
                }
            }

            // A font element replaces the whole font, so attributes it omits revert to system,
            // plain and medium instead of the inherited values.
            currentStyle.font = Font.getFont(fontType, fontFlags, fontsize);
        } else if (("styles/style/background").equals(elementPath)) {
            // Starts a fresh scratch table. The par children add further keys such as radius or
            // image-url, and endElement reads them all.
            attributes = new Hashtable();
            String type = (String) attrs.get("type");
            if (type != null) {
                attributes.put("type", type);
            }

            type = (String) attrs.get("color");
            if (type != null) {
                attributes.put("color", type);
            }
            type = (String) attrs.get("shadow");
            if (type != null) {
                attributes.put("shadow", type);
            }
        } else if (("styles/style/background/par").equals(elementPath)) {
            // Needs both name and value; a later par with the same name overwrites the earlier
            // one.
            String parName = (String) attrs.get("name");
            String value = (String) attrs.get("value");
            if (parName != null && value != null) {
                attributes.put(parName, value);
            }
        } else if (("styles/style/border").equals(elementPath)) {
            attributes = new Hashtable();
            String width = (String) attrs.get("width");
            if (width != null) {
                attributes.put("width", width);
            }

            String type = (String) attrs.get("type");
            if (type != null) {
                attributes.put("type", type);
            }

            String color = (String) attrs.get("color");
            if (color != null) {
                attributes.put("color", color);
            }
        } else if (("styles/style/border/par").equals(elementPath)) {
            String parName = (String) attrs.get("name");
            String value = (String) attrs.get("value");
            if (parName != null && value != null) {
                attributes.put(parName, value);
            }
        } else if (("styles/style/focused-style").equals(elementPath)) {
            // Resolved now, so the focused style must be defined earlier; an unknown name gives
            // the default style.
            currentStyle.focusedStyle = getStyle((String) attrs.get("name"));
        } else if (("styles/style/scrollbar-vertical").equals(elementPath)) {
            // The slider image is null when the url is missing or fails to load.
            Image slider = loadImage((String) attrs.get("slider-image-url"));
            currentStyle.verticalScrollbar = new Scrollbar(slider,
                    getStyle((String) attrs.get("style")));
        } else if (("styles/style/scrollbar-horizontal").equals(elementPath)) {
            Image slider = loadImage((String) attrs.get("slider-image-url"));
            currentStyle.horizontalScrollbar = new Scrollbar(slider,
                    getStyle((String) attrs.get("style")));
        } else if (("styles/style/par").equals(elementPath)) {
            // Name and value are passed as read, including null when absent.
            currentStyle.setProperty((String) attrs.get("name"),
                    (String) attrs.get("value"));
        }
    }

    /**
     * Process element end
     *
     * @param name element name
     */
    public void endElement(String name) {
        // Builders run only inside a named style; the path is popped in every case.
        if (currentStyle != null) {
            if ("styles/style".equals(elementPath)) {
                // Metrics are computed after all children have been applied. Clearing currentStyle
                // makes elements outside a style be ignored.
                currentStyle.updateMetrics();
                currentStyle = null;
            } else if (("styles/style/background").equals(elementPath)) {
                // 'background' processing
                String type = (String) attributes.get("type");
                // A missing or unknown type falls through to a plain BorderBase.
                if ("simple".equals(type)) {
                    currentStyle.background = new ColorRect(parseColorAttr(attributes, "color"));
                } else if ("roundrect".equals(type)) {
                    // Colors go through parseColor, so either a name from the colors section or a
                    // hex value works; the radius is decimal.
                    int color = parseColorAttr(attributes, "color");
                    int radius = parseIntAttr(attributes, "radius", 10, 0);
                    currentStyle.background = new RoundedBackground(color, radius);
                } else if ("image".equals(type)) {
                    String imageUrl = (String) attributes.get("image-url");
                    String align = (String) attributes.get("layout");
                    // With no layout attribute, parseAlignment gets an empty string and returns 9,
                    // left and top.
                    if (align == null) {
                        align = "";
                    }
                    currentStyle.background = new WallpaperImage(loadImage(imageUrl),
                            parseAlignment(align),
                            parseColorAttr(attributes, "color"));
                } else if ("pattern".equals(type)) {
                    String imageUrl = (String) attributes.get("image-url");
                    String align = (String) attributes.get("layout");
                    if (align == null) {
                        align = "";
                    }
                    currentStyle.background = new TiledBackground(loadImage(imageUrl),
                            parseAlignment(align),
                            parseColorAttr(attributes, "color"));
                } else if ("gradient".equals(type)) {
                    // A zero radius gives a GradientFill and any other radius a TiledBorder;
                    // direction is 1 only for exactly horizontal.
                    int radius = parseIntAttr(attributes, "radius", 10, 0);
                    int direction = "horizontal".equals(attributes.get("direction")) ? 1 : 0;
                    int color1 = parseColorAttr(attributes, "start-color");
                    int color2 = parseColorAttr(attributes, "end-color");
                    int transparency = parseIntAttr(attributes, "transparency", 10, 0);
                    if (radius == 0) {
                        currentStyle.background = new GradientFill(direction, color1, color2, transparency);
                    } else {
                        currentStyle.background = new TiledBorder(direction, color1, color2, radius, transparency);
                    }
                } else { // None of described types fits
                    currentStyle.background = new BorderBase();
                }
                // Only the exact value true adds a shadow, wrapping whichever background was built
                // above. 27 is 1 | 2 | 8 | 16, all four side bits of parseAlignment.
                if ("true".equals(attributes.get("shadow"))) {
                    // default position: left | right | top | bottom
                    int position = 27;
                    if (attributes.containsKey("position")) {
                        position = parseAlignment((String) attributes.get("position"));
                    }
                    currentStyle.background = new EdgeFrame(currentStyle.background, position);
                }
                attributes = null;
            } else if (("styles/style/border").equals(elementPath)) {
                String type = (String) attributes.get("type");
                // Width and radius are decimal and default to 0; a missing color gives 0.
                int width = parseIntAttr(attributes, "width", 10, 0);
                int color = parseColorAttr(attributes, "color");

                if ("simple".equals(type)) {
                    currentStyle.border = new BorderFrame(width, color);
                } else if ("simpleshadow".equals(type)) {
                    // 2 | 16 selects the right and bottom sides.
                    currentStyle.border = new SideBorder(width, color, 2 | 16);
                } else if ("roundrect".equals(type)) {
                    int radius = parseIntAttr(attributes, "radius", 10, 0);
                    currentStyle.border = new RoundedBorder(width, radius, color);
                } else if ("side".equals(type)) {
                    // default position: left | right | top | bottom
                    int position = 27;
                    if (attributes.containsKey("position")) {
                        position = parseAlignment((String) attributes.get("position"));
                    }
                    currentStyle.border = new SideBorder(width, color, position);
                } else {
                    // A missing or unknown type yields a Padding of the given width.
                    currentStyle.border = new Padding(width);
                }
                // Borders in one style form a chain: with two border elements, the second gets the
                // first as its parent and is the one the style keeps.
                if (currentBorder != null) {
                    currentStyle.border.setParent(currentBorder);
                }
                currentBorder = currentStyle.border;
                attributes = null;
            }
        }

        // Update global stack
        if (elementPath.length() > name.length()) {
            // Removes the name and its slash, so styles/style/border with name border becomes
            // styles/style. This needs name to be the last path segment.
            elementPath = elementPath.substring(0, elementPath.length() - name.length() - 1);
        } else {
            elementPath = "";
        }
    }

    /**
     * Process the content of the element
     *
     * @param ch Characters (ignored)
     */
    public void characters(String ch) {
    }

    /**
     * Reset internal state of the parser
     */
    public void reset() {
        // Must run before the first startElement, which calls length on elementPath and fails
        // while it is null.
        elementPath = "";
        currentStyle = null;
        currentBorder = null;
        attributes = null;
    }

    /**
     * Releases the parser state
     */
    public void close() {
        // After close, elementPath is null again, so parsing cannot continue until reset runs.
        elementPath = null;
        currentStyle = null;
        currentBorder = null;
        attributes = null;
    }

    ///////////////////////////////////////////////////////////
    //
    //      Helper methods
    //
    ///////////////////////////////////////////////////////////

    private static int parseIntAttr(Hashtable attrs, String name, int base, int def) {
        // Returns def for a null table or name, a missing key, or a value that does not parse in
        // the given base; base 16 turns ff into 255.
        if (attrs == null || name == null) {
            return def;
        }
        String prop = (String) attrs.get(name);
        if (prop == null) {
            return def;
        }

        try {
            return Integer.parseInt(prop, base);
        } catch (Throwable ex) {
        }
        return def;
    }

    /**
     * A missing attribute gives 0.
     */
    private static int parseColorAttr(Hashtable attrs, String name) {
        String prop = (String) attrs.get(name);
        if (prop == null) {
            return 0;
        }
        return parseColor(prop);
    }

    public static int parseColor(String colorString) {
        if (colorString == null) {
            return 0;
        }
        // Named colors are checked first, so a color named ff shadows the hex reading. Otherwise
        // the text is hex without a prefix: ff0000 gives 0xff0000, while #ff0000 fails to parse
        // and gives 0.
        Integer val = (Integer) colorTable.get(colorString);
        if (val != null) {
            return val.intValue();
        }
        try {
            return Integer.parseInt(colorString, 16);
        } catch (Throwable e) {
        }
        return 0;
    }

    private static int parseAlignment(String target) {
        if (target == null) {
            // A null target gives 9, left | top.
            return 9;
        }

        // Keywords are matched as substrings after trimming and lowercasing, so Right Bottom gives
        // 2 | 16 = 18, and text with no keyword gives 9.
        target = target.trim().toLowerCase();
        int code = 0;

        if (target.indexOf("left") != -1) {
            code |= 1;
        }
        if (target.indexOf("right") != -1) {
            code |= 2;
        }
        if (target.indexOf("top") != -1) {
            code |= 8;
        }
        if (target.indexOf("bottom") != -1) {
            code |= 0x10;
        }
        if (target.indexOf("hcenter") != -1) {
            code |= 4;
        }
        if (target.indexOf("vcenter") != -1) {
            code |= 0x20;
        }
        if (target.indexOf("hshrink") != -1) {
            code |= 0x40;
        }
        if (target.indexOf("vshrink") != -1) {
            code |= 0x100;
        }
        if (target.indexOf("hexpand") != -1) {
            code |= 0x80;
        }
        if (target.indexOf("vexpand") != -1) {
            code |= 0x200;
        }
        if (code == 0) {
            // default: left | top
            code = 9;
        }
        return code;
    }


    /*
    * Utilities
    */
    private static Display display = null;
    /**
     * Empty until loadMessages runs, so getMessage returns the default value before that.
     */
    private static Hashtable messages = new Hashtable();

    public static Display getDisplay() {
        return display;
    }

    /**
     * One Display is shared by every caller through the static field.
     */
    public static void setDisplay(Display display) {
        StyleSheetLoader.display = display;
    }

    public static void logError(Throwable ex, String message) {
        System.err.println("Message: " + message);
        if (ex != null) {
            System.err.println("Exception: " + ex.toString());
            ex.printStackTrace();
        } else {
            System.err.println("Exception: null");
        }
    }

    public static void loadMessages(InputStream res) {
        // The new table replaces the old one completely, and the command ranks are recomputed from
        // it at once.
        messages = Utilities.loadProperties(res);
        // Update menu settings
        applyMenuPriorities();
    }

    private static void applyMenuPriorities() {
        // MIDP command types run from 1 to 8, so nine slots index them directly and slot 0 stays
        // 0. Each rank is read as a decimal message value, with the default shown used when the
        // key is missing or unparsable.
        int[] ranks = new int[9];
        // Command type -> rank
        ranks[Command.SCREEN] =
                parseIntAttr(messages, "menu.command.screen.priority", 10, 5);
        ranks[Command.OK] =
                parseIntAttr(messages, "menu.command.ok.priority", 10, 2);
        ranks[Command.CANCEL] =
                parseIntAttr(messages, "menu.command.cancel.priority", 10, 3);
        ranks[Command.BACK] =
                parseIntAttr(messages, "menu.command.back.priority", 10, 4);
        ranks[Command.EXIT] =
                parseIntAttr(messages, "menu.command.exit.priority", 10, 8);
        ranks[Command.STOP] =
                parseIntAttr(messages, "menu.command.stop.priority", 10, 7);
        // Item commands have the lowest default rank
        ranks[Command.ITEM] =
                parseIntAttr(messages, "menu.command.item.priority", 10, 1);
        ranks[Command.HELP] =
                parseIntAttr(messages, "menu.command.help.priority", 10, 6);
        // Apply the ranks to the command items
        CommandItem.typeRanks = ranks;
        // Step between command type priorities
        CommandItem.typeWeight = parseIntAttr(messages, "menu.command.priority.step", 10, 1000000);
    }

    /**
     * Returns the loaded message for the given key,
     * or defVal if there is none.
     */
    public static String getMessage(String name, String defVal) {
        // A missing key gives defVal.
        String res = (String) messages.get(name);
        return res != null ? res : defVal;
    }
}
