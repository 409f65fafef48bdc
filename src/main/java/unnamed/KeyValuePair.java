/*
 * Holds one mutable string key and its value.
 */
package unnamed;

public class KeyValuePair {
	
	public String key;
	public String value;
	
	public KeyValuePair(String key, String value) {
		this.key = key;
		this.value = value;
	}
	
}
