package unnamed;

import java.io.Reader;
import java.util.Hashtable;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * Reads a whole XML document and reports it to a MarkupHandler. The prolog, comments and
 * processing instructions are skipped; an empty element is reported as an open and a close.
 */
public final class MarkupParser {

	private MarkupParser() {
	}

	public static void parse(MarkupHandler handler, Reader source) throws Exception {
		KXmlParser parser = new KXmlParser();
		parser.setInput(source);
		handler.reset();
		int event = parser.next();
		while (event != XmlPullParser.END_DOCUMENT) {
			if (event == XmlPullParser.START_TAG) {
				// A new table for each element, so the handler may keep it. Attribute names map to
				// their values.
				Hashtable attrs = new Hashtable();
				for (int i = 0; i < parser.getAttributeCount(); i++) {
					attrs.put(parser.getAttributeName(i), parser.getAttributeValue(i));
				}
				handler.startElement(parser.getName(), attrs);
			} else if (event == XmlPullParser.END_TAG) {
				handler.endElement(parser.getName());
			} else if (event == XmlPullParser.TEXT) {
				handler.characters(parser.getText());
			}
			event = parser.next();
		}
		// Not reached when the parser or the handler throws; the exception goes to the caller
		// instead.
		handler.close();
	}
}
