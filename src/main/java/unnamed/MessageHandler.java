/*
 * Callback interface that receives a ChatMessage through handle.
 */
package unnamed;

public interface MessageHandler {

	public void handle(ChatMessage message);
}
