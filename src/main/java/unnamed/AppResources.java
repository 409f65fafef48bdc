package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * The application's own styles, messages and background images, read from the jar.
 */
public class AppResources implements ResourceSource {

	public InputStream open(String name) {
		// Names are relative to the jar root. A missing resource gives null, as
		// getResourceAsStream does.
		return getClass().getResourceAsStream("/" + name);
	}

	public InputStream openStream() {
		return open("joker.properties");
	}

	public InputStream openBuffer() {
		return open("styles.xml");
	}

	/**
	 * The background image, or its thumbnail when thumbnail is true.
	 */
	public byte[] readBytes(boolean thumbnail) {
		return Util.readResource(thumbnail ? "/background_thumb.jpg" : "/background.jpg");
	}

	public Image loadImage(String name) throws IllegalArgumentException, IOException {
		return Image.createImage("/" + name);
	}
}
