package unnamed;

/**
 * An ItemListScreen that also takes plain text: all text added goes into one wrapped text item,
 * placed where the first text was added.
 */
public class ContentForm extends ItemListScreen {

	private WrappedStringItem textItem;
	private final StringBuffer text = new StringBuffer();

	public ContentForm(String title) {
		this(title, StyleSheetLoader.getStyle("vlist"));
	}

	public ContentForm(String title, LayoutStyle style) {
		super(title, style);
	}

	/**
	 * The text is appended as given, so callers end lines with '\n' themselves.
	 */
	public void addText(String text) {
		this.text.append(text);
		// The text item is added only on the first call, so all later text shows at that position.
		if (textItem == null) {
			textItem = new WrappedStringItem(this.text.toString());
			addItem(textItem);
		} else {
			// Later calls replace the item's whole text with everything added so far.
			textItem.setText(this.text.toString());
			repaint();
		}
	}
}
