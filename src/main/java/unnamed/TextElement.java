package unnamed;

/**
 * Unchecked error carrying a text.
 */
public class TextElement extends RuntimeException {
	/**
	 * Without a text, getMessage returns null.
	 */
	public TextElement() {
	}

	public TextElement(String text) {
		super(text);
	}
}
