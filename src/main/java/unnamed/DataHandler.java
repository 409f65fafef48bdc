/*
 * Receives fetched bytes together with headers, URL and status code in one call.
 */
package unnamed;

import java.util.Hashtable;

public interface DataHandler {

	public void process(byte[] data, Hashtable headers, String url, int status);
	
}
