package unnamed;

/**
 * getDigestLength() is the size of the result, and finish returns how many bytes it wrote.
 */
public interface ByteSink {
   public int getDigestLength();
   public void update(byte b);
   public void update(byte[] array, int offset, int length);
   public int finish(byte[] array, int offset);
}
