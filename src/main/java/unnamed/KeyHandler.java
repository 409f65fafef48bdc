package unnamed;

/**
 * This interface is used for passing key events to the item.
 * To get key events, use Item2.setKeyHandler().
 */
public interface KeyHandler {
	/**
	 * Called when a key is pressed.
	 * @param keyCode key pressed.
	 * @param action game action of the key.
	 * @param item item that fired the event; see also Item2.setKeyHandler().
	 * @return true to eat the event.
	 */
	public boolean handleKey(int keyCode, int action, final Item2 item);
}
