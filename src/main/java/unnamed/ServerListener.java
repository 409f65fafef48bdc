/*
 * Callback for server connection, disconnection, error and notice texts, and responses keyed by
 * id.
 */
package unnamed;

import java.util.Hashtable;

public interface ServerListener {
	public abstract void onConnected();

	public abstract void onDisconnected();

	public abstract void onError(String str);

	public abstract void onNotice(String str);

	public abstract void onResponse(String id, Hashtable data);
}
