/*
 * Extends ResourceLoader with ways to reach one resource: as input streams, as a named image, or
 * as bytes chosen by a thumbnail flag.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public interface ResourceSource extends ResourceLoader {
    InputStream openStream();

    InputStream openBuffer();

    Image loadImage(String name) throws IllegalArgumentException, IOException;

    byte[] readBytes(boolean thumbnail);
}
