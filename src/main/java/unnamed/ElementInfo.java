package unnamed;

/**
 * One shop page as ShopPageParser reads it. The int fields hold the page's colours (see
 * ShopPageParser and ShopPanel for which is which).
 */
public class ElementInfo {
	public String title;
	public String hint;
	public String format;
	public int alignMode;
	public int fontIndex;
	public int colorIndex;
	public int backgroundIndex;
	public int marginLeft;
	public int marginTop;
	public int marginRight;
	public int padding;
	public int widthHint;
	public int heightHint;
	public int flags;
	public int weight;
	public int groupIndex;
	/** The page's items, with their images once loaded. */
	public Item[] actions;
	/** The page's links: key is the shown name, value the URL. */
	public KeyValuePair[] children;
}
