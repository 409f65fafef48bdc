package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

/**
 * Screen that contains a list of BaseItem objects.
 */
public class ItemListScreen extends BaseScreen {

	/**
	 * Shares the platform's implicit List select command.
	 */
	public static Command selectCommand = List.SELECT_COMMAND;

	private VerticalList items;

	public ItemListScreen(String title, LayoutStyle style) {
		super(title, null);
		items = new VerticalList(style);
		setContent(items);
	}

	public BaseItem getItem(int index) {
		return items.getItem(index);
	}

	public void addItem(BaseItem item) {
		items.append(item);
		repaint();
	}

	public void insertItem(BaseItem item, int index) {
		items.insert(item, index);
		repaint();
	}

	public void setItem(BaseItem item, int index) {
		items.setItem(item, index);
		repaint();
	}

	public void removeItemAt(int index) {
		items.removeItem(index);
		repaint();
	}

	/**
	 * Removes every item of the list and then repaints.
	 */
	public void clear() {
		items.removeAll();
		repaint();
	}

	/**
	 * Returns the list's focus index.
	 */
	public int getFocusIndex() {
		return items.getFocusIndex();
	}

}
