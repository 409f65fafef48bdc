package unnamed;

/**
 * This interface is used for passing key events to the item.
 * To get key events, use BaseItem.setKeyHandler().
 */
public interface KeyHandler {
	/**
	 * Called when a key is pressed.
	 * @param keyCode key pressed.
	 * @param gameAction game action of the key.
	 * @param item item that fired the event; see also BaseItem.setKeyHandler().
	 * @return true to eat the event.
	 */
	public boolean handleKey(int keyCode, int gameAction, final BaseItem item);
}
