package unnamed;

import java.util.Vector;

/**
 * Receives what XmlStreamParser reads: text, opened and closed elements, and read errors.
 */
public interface Logger {

	// Receives text between tags.
	public void characters(String text);

	// Receives an opened element together with its attributes.
	public void startElement(String name, Vector attributes);

	// Receives a closed element.
	public void endElement(String name);

	// Receives errors.
	public void onError(Throwable error);
}
