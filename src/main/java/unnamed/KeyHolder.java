/*
 * Chainable parameter carrying a byte array together with another Chainable.
 */
package unnamed;

public class KeyHolder implements Chainable {
	private byte[] data;
	private Chainable key;

	public byte[] getData() {
		return data;
	}

	public Chainable getKey() {
		return key;
	}
}
