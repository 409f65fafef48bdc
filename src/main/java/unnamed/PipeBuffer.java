/*
 * Acts as the read end of an in-memory pipe over a 1024-byte circular buffer. A writer thread
 * calls writeByte or writeBytes, and a reader consumes bytes through the InputStream methods. Both
 * sides block by waiting on this object, wake each other with notifyAll and recheck at least every
 * second. connected must be set before either side is used, and after closeWrite, reads return end
 * of stream once the buffer drains.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

public class PipeBuffer extends InputStream {
	public boolean writeClosed = false;
	public boolean readClosed = false;
	public boolean connected = false;
	public Thread readerThread;
	public Thread writerThread;
	public byte[] buffer;
	/**
	 * Next slot to write, or -1 when the buffer is empty; writePos equal to readPos means the
	 * buffer is full.
	 */
	public int writePos;
	public int readPos;

	public PipeBuffer() {
		writePos = -1;
		readPos = 0;
		buffer = new byte[1024];
	}

	public synchronized void writeByte(int value) throws IOException {
		if (!connected) {
			throw new IOException("Pipe not connected");
		}
		if (writeClosed || readClosed) {
			throw new IOException("Pipe closed");
		}
		if (readerThread != null && !readerThread.isAlive()) {
			throw new IOException("Read end dead");
		}
		// While the buffer is full, the writer wakes the reader and waits, and fails if the reader
		// has closed or its thread has died, so it cannot block forever on a dead reader.
		for (writerThread = Thread.currentThread(); writePos == readPos; writerThread = Thread
				.currentThread()) {
			if (readClosed || (readerThread != null && !readerThread.isAlive())) {
				throw new IOException("Read end dead");
			}
			notifyAll();
			try {
				wait(1000L);
			} catch (InterruptedException e) {
				throw new InterruptedIOException();
			}
		}

		// The first write into an empty buffer restarts both positions at zero.
		if (writePos < 0) {
			writePos = 0;
			readPos = 0;
		}
		buffer[writePos++] = (byte) (value & 0xff);
		if (writePos >= buffer.length) {
			writePos = 0;
		}
	}

	public synchronized void writeBytes(byte[] bytes, int offset, int length)
			throws IOException {
		for (length--; length >= 0; length--) {
			writeByte(bytes[offset++]);
		}
	}

	public synchronized void closeWrite() {
		writeClosed = true;
		notifyAll();
	}

	public synchronized int read() throws IOException {
		if (!connected) {
			throw new IOException("Pipe not connected");
		}
		if (readClosed) {
			throw new IOException("Pipe closed");
		}
		// While the buffer is empty, the reader waits, returning -1 only once the writer has
		// closed.
		for (readerThread = Thread.currentThread(); writePos < 0;) {
			if (writeClosed) {
				return -1;
			}
			notifyAll();
			try {
				wait(1000L);
			} catch (InterruptedException e) {
				throw new InterruptedIOException();
			}
		}

		int result = buffer[readPos++] & 0xff;
		if (readPos >= buffer.length) {
			readPos = 0;
		}
		// Reading the last unread byte marks the buffer empty again.
		if (writePos == readPos) {
			writePos = -1;
		}
		return result;
	}

	public synchronized int read(byte[] b, int off, int len) throws IOException {
		if (b == null) {
			throw new NullPointerException();
		}
		if (off < 0 || off > b.length || len < 0 || off + len > b.length
				|| off + len < 0) {
			throw new IndexOutOfBoundsException();
		}
		if (len == 0) {
			return 0;
		}
		int c = read();
		if (c < 0) {
			return -1;
		}
		b[off] = (byte) c;
		int i = 1;
		// After the first byte, which may block, only bytes already buffered are copied, so fewer
		// than len may be returned.
		while (writePos >= 0 && --len > 0) {
			b[off + i++] = buffer[readPos++];
			if (readPos >= buffer.length) {
				readPos = 0;
			}
			if (writePos == readPos) {
				writePos = -1;
			}
		}
		return i;
	}

	public synchronized int available() throws IOException {
		if (writePos < 0) {
			return 0;
		}
		// Equal positions with a non-negative writePos mean full, so all 1024 bytes are readable.
		// In the wrapped case, writePos 10 and readPos 1000 give 10 + 1024 - 1000 = 34.
		if (writePos == readPos) {
			return buffer.length;
		}
		if (writePos > readPos) {
			return writePos - readPos;
		}
		return writePos + buffer.length - readPos;
	}

	public void close() throws IOException {
		writePos = -1;
		readClosed = true;
	}
}
