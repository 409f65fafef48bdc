/*
 * Fills byte arrays from the sink's digest output. writeBlock copies successive finish results
 * into the caller's array, and each used block is fed back into the sink with the counter, low
 * byte first, before the next block is made. writeLong mixes a value into the sink the same way,
 * and both lock on this object.
 */
package unnamed;

public class CounterModeWriter implements ByteWriter
{

    private ByteSink sink;
    private long counter;
    private byte[] buffer;
    public CounterModeWriter(ByteSink sink)
    {
        this.sink=sink;
        buffer=new byte[sink.getDigestLength()];
        counter=1;
    }
    public void writeLong(long v)
    {
        synchronized (this)
        {
            for(int i=0;i!=8;++i)
            {
                writeCounter((byte)v);
                v>>>=8;
            }
        }
    }

    public void writeBytes(byte[] bytes)
    {
        writeBlock(bytes,0,bytes.length);
    }

    /**
     * lim is an end index, not a length. With 20-byte blocks and 50 bytes, finish runs three times
     * and counter goes from 1 to 4.
     */
    public void writeBlock(byte[] buf,int off,int lim)
    {
        synchronized (this)
        {
            int n=0;

            generateKeystream(this.buffer);

            for (int i=off;i!=lim;++i)
            {
                if (n==buffer.length)
                {
                    writeCounter(counter++);
                    flushBlock(buffer);

                    generateKeystream(this.buffer);

                    n=0;
                }

                buf[i]=buffer[n++];
            }

            writeCounter(counter++);
            flushBlock(buffer);
        }
    }

    private void writeCounter(long v)
    {
        for (int i=0;i!=8;++i)
        {
            this.sink.update((byte)v);
            v>>>=8;
        }
    }

    private void flushBlock(byte[] buf)
    {
        sink.update(buf,0,buf.length);
    }

    private void generateKeystream(byte[] buf)
    {
        sink.finish(buf,0);
    }
}
