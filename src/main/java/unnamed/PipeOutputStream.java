package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/** Output end of a pipe; written bytes go to the connected PipeBuffer. */
public class PipeOutputStream extends OutputStream {

    /**
     * Null until connect() runs. The no-arg constructor leaves it unconnected, so write() throws
     * until connect() is called.
     */
    private PipeBuffer pipe;
    public PipeOutputStream(PipeBuffer pipe) throws IOException {
        connect(pipe);
    }
    public PipeOutputStream() {
    }

    /**
     * A stream connects to only one pipe, and a pipe accepts only one writer. Connecting resets
     * the pipe's indices; writePos -1 marks it as empty.
     */
    public synchronized void connect(PipeBuffer pipe) throws IOException {
        if (pipe == null) {
            throw new NullPointerException();
        } else if (this.pipe != null || pipe.connected) {
            throw new IOException("Already connected");
        }
        this.pipe = pipe;
        pipe.writePos = -1;
        pipe.readPos = 0;
        pipe.connected = true;
    }
    public void write(int b) throws IOException {
        if (pipe == null) {
            throw new IOException("Pipe not connected");
        } else {
            pipe.writeByte(b);
        }
    }
    public void write(byte[] buffer, int offset, int length) throws IOException {
        if (pipe == null) {
            throw new IOException("Pipe not connected");
        }
        if (buffer == null) {
            throw new NullPointerException();
        } else if (offset < 0 || offset > buffer.length || length < 0 || (offset + length) > buffer.length || (offset + length) < 0) {
            throw new IndexOutOfBoundsException();
        } else if (length == 0) {
            return;
        }
        pipe.writeBytes(buffer, offset, length);
    }
    public synchronized void flush() throws IOException {
        if (pipe != null) {
            // wakes up threads waiting on the pipe
            synchronized (pipe) {
                pipe.notifyAll();
            }
        }
    }
    public void close() throws IOException {
        if (pipe != null) {
            pipe.closeWrite();
        }
    }
}
