/*
 * Reads a catalog of items from a binary stream whose fields come in a fixed order: a marker int,
 * an item count, then for each item an id, title, subtitle, a length-prefixed image, and either a
 * length-prefixed thumbnail or, when that length is zero or less, a URL string.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

public class CatalogItem {
  // Fields declaration
  public int id;

  public String title;

  public byte [] imageData;

  public byte [] thumbData;

  public String url;

  public String subtitle;
  // End of fields declaration

  public static CatalogItem [] readCatalog(DataInputStream in) throws IOException {
    CatalogItem [] catalog=null;
    int z=0;
    // A stream that does not start with 113 yields null rather than an exception.
    if (in.readInt()!=113) {
      return null;
    }
    int catalogLength=in.readInt();
    if (catalogLength>=50) throw new IOException("Too many catalog items ("+catalogLength+")!!!");
    catalog = new CatalogItem [catalogLength];
    for (z=0; z<catalog.length; z++) {
      catalog[z]=new CatalogItem();
      catalog[z].id = in.readInt();
      catalog[z].title = in.readUTF();
      catalog[z].subtitle = in.readUTF();
      catalog[z].imageData = readBlock(in, in.readInt());
      // A zero-length image is stored as null.
      if (catalog[z].imageData.length==0) {
        catalog[z].imageData = null;
      }
      int thumbSize = in.readInt();
      if (thumbSize>0) {
        catalog[z].thumbData = readBlock(in, thumbSize);
      } else {
        // No thumbs
        catalog[z].url=in.readUTF();
      }
    }
    return catalog;
  }

  private static byte [] readBlock(DataInputStream in, int size) throws IOException {
    if (size<0) throw new IOException("Invalid block size ("+size+")");
    // Reads exactly size bytes in pieces of at most 4096. Size 0 returns an empty array, and a
    // stream that ends early throws EOFException.
    int chunkSize = Math.min(size, 4096);
    ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
    byte [] buf = new byte [chunkSize];
    int remaining = size;
    while (remaining>0) {
      int n = in.read(buf, 0, Math.min(buf.length, remaining));
      if (n<0) throw new EOFException();
      out.write(buf, 0, n);
      remaining -= n;
    }
    return out.toByteArray();
  }
}
