package unnamed;

/**
 * One shop page as ShopPageParser reads it. The int fields hold the page's colours (see
 * ShopPageParser and ShopPanel for which is which).
 */
public class ElementInfo {
	/**
	 * Fields that are never set keep the Java defaults, null or 0.
	 */
	public String url;
	public String path;
	public String name;
	public int mainBgColor1;
	public int mainBgColor2;
	public int selectColor1;
	public int selectColor2;
	public int pathBgColor1;
	public int pathBgColor2;
	public int pathFontColor;
	public int linksBgColor1;
	public int linksBgColor2;
	public int linksFontColor;
	public int linksSelectionColor;
	public int linksSelectionBgColor1;
	public int linksSelectionBgColor2;
	/** The page's items, with their images once loaded. */
	public Item[] items;
	/** The page's links: key is the shown name, value the URL. */
	public KeyValuePair[] links;
}
