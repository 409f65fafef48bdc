package unnamed;

import java.util.Hashtable;

/**
 * SAX-like receiver of the events MarkupParser reads from one document.
 */
public interface MarkupHandler {
	/**
	 * Called once before the first element.
	 */
	public void reset() throws Exception;

	/**
	 * An element opens; attrs maps attribute names to values.
	 */
	public void startElement(String name, Hashtable attrs) throws Exception;

	/**
	 * MarkupParser also calls this for an empty element, right after its startElement.
	 */
	public void endElement(String name) throws Exception;

	/**
	 * Text between tags, with entities already replaced.
	 */
	public void characters(String text) throws Exception;

	/**
	 * Called once after the end of the document.
	 */
	public void close() throws Exception;
}
