/*
 * Reads a path, size and directory flag from a header block laid out as in a ustar archive: an
 * optional prefix at 345, the name at 0, an octal size at 124 and the type flag at 156.
 */
package unnamed;

public class FileEntry {
   public final String path;
   public final int size;
   public final boolean directory;

   public FileEntry(byte[] header) {
      StringBuffer buffer = new StringBuffer(256);
      if (header[345] != 0) {
         for (int i = 345; i < 500 && header[i] != 0; i++) {
            buffer.append((char) header[i]);
         }
         buffer.append("/");
      }
      for (int i = 0; i < 100 && header[i] != 0; i++) {
         buffer.append((char) header[i]);
      }
      path = buffer.toString();
      int value = 0;
      boolean leading = true;
      for (int pos = 124; pos < 136 && header[pos] != 0; pos++) {
         if (header[pos] == ' ' || header[pos] == '0') {
            if (leading) continue;
            if (header[pos] == ' ') break;
         }
         leading = false;
         // Octal digits accumulate with a shift of 3. Leading spaces and zeros are skipped and a
         // later space ends the field, so "00000001750 " gives 1000.
         value = (value << 3) + (header[pos] - '0');
      }
      size = value;
      directory = header[156] == '5' || (buffer.length() > 0 && buffer.charAt(buffer.length() - 1) == '/');
   }  // FileEntry()
} // class FileEntry
