/*
 * Opens a named resource as an InputStream for the caller to read.
 */
package unnamed;

import java.io.InputStream;

public interface ResourceLoader {
   public InputStream open(String name);
}
