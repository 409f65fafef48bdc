/*
 * Buffers bytes into 4-byte blocks for a subclass's processBlock and counts every byte. finish
 * pads the tail, passes the bit count to appendLength and then calls finishBlock; reset clears the
 * count and buffer for reuse.
 */
package unnamed;

/**
 * Base for block based digests.
 */
public abstract class BlockDigest implements ByteSink {
	private byte[] buffer = new byte[4];
	private int bufferPos = 0;
	private long byteCount;

	public void update(byte b) {
		buffer[bufferPos++] = b;
		if (bufferPos == buffer.length) {
			processBlock(buffer, 0);
			bufferPos = 0;
		}
		byteCount++;
	}

	public void update(byte[] b, int offs, int len) {
		while (bufferPos != 0 && len > 0) {
			update(b[offs]);
			++offs;
			--len;
		}
		// Uses > rather than >=, so with the buffer empty and 8 bytes given, one block goes
		// straight from the caller's array and the last 4 go through update(byte), which flushes
		// them.
		while (len > buffer.length) {
			processBlock(b, offs);
			offs += buffer.length;
			len -= buffer.length;
			byteCount += buffer.length;
		}
		while (len > 0) {
			update(b[offs]);
			++offs;
			--len;
		}
	}

	public void finish() {
		long bitLength = byteCount << 3;
		update((byte) 128);
		while (bufferPos != 0)
			update((byte) 0);
		appendLength(bitLength);
		finishBlock();
	}

	public void reset() {
		byteCount = 0;
		bufferPos = 0;
		for (int i = 0; i < buffer.length; ++i)
			buffer[i] = 0;
	}

	public abstract void processBlock(byte[] b, int offs);

	public abstract void appendLength(long len);

	public abstract void finishBlock();
}
