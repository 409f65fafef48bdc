package unnamed;

/**
 * A mutable int, used to hand a status code back from a call.
 */
public class IntHolder {
	/**
	 * Starts at 0; the callee writes it and the caller reads it afterwards.
	 */
	public int value;
}
