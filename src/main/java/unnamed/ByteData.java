/*
 * Holds its own copy of a byte range, so later writes to the source array do not reach it.
 */
package unnamed;

public class ByteData implements Chainable {

	private byte[] data;

	public ByteData(byte[] theData) {
		this(theData, 0, theData.length);
	}

	public ByteData(byte[] data, int offset, int length) {
		this.data = new byte[length];
		System.arraycopy(data, offset, this.data, 0, length);
	}

	public byte[] getData() {
		return data;
	}
}
