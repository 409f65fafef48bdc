package unnamed;

/**
 * A key known by name.
 */
public class Key {
	/**
	 * Set once by the constructor and never changed here.
	 */
	private String name;

	public Key(String name) {
		this.name = name;
	}
}
