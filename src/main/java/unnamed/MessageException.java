/*
 * Checked exception carrying an optional detail message.
 */
package unnamed;

public class MessageException extends Exception {
	public MessageException() {
	}

	public MessageException(String s) {
		super(s);
	}
}
