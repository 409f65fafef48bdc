package unnamed;

/**
 * length() is the count of buffered bytes, and flushTo returns how many it wrote.
 */
public interface ByteSink {
   public int length();
   public void writeByte(byte b);
   public void writeBytes(byte[] array, int offset, int length);
   public int flushTo(byte[] array, int offset);
}
