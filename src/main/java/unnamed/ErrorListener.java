package unnamed;

/**
 * Receives FileTransfer's progress, completion and failure events.
 */
public interface ErrorListener {

	/**
	 * What param holds depends on evType.
	 */
	void onEvent(int evType, Object param);
}
