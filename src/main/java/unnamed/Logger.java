package unnamed;

import java.util.Vector;

/**
 * Logging callbacks grouped by severity.
 */
public interface Logger {

	// Receives informational messages.
	public void onInfo(String ev);

	// Receives a message together with its associated data.
	public void onData(String type, Vector data);

	// Receives warning messages.
	public void onWarning(String message);

	// Receives errors.
	public void onError(Throwable v);
}
