package unnamed;

/**
 * A named slice of a byte array, given by offset and length.
 */
public class ByteBlock {
  // Fields declaration
  public String name;
  public byte []data;
  public int offset;
  public int length;
  // End of fields declaration
}
