/*
 * Treats a vertical list of radio buttons and check boxes as one choice control. It keeps no
 * selection of its own and reads it from each child's state. Every add path (append, insert,
 * setItem) rejects other item types and registers this group as the child's key handler and change
 * listener. Key presses come back through handleKey, which toggles the focused child. Child
 * changes come back through onItem, which calls notifyChanged.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;

public class ChoiceGroup extends VerticalList implements KeyHandler, ItemCallback {

	// 1 allows a single selection, 2 allows multiple selections.
	public int mode;
	
	public ChoiceGroup(int mode, LayoutStyle style) {
		super(style);
		this.mode = mode;
	}
	
	public String getTypeName() {
		return "choicegroup";
	}
	
	public boolean isSelected(int index) {
		// Out-of-range indexes and children of any other type read as unselected.
		if (index >= 0 && index < getItemCount()) {
			final BaseItem item = getItem(index);
			if (item instanceof RadioButton) {
				return ((RadioButton) item).isSelected();
			}
			if (item instanceof CheckBoxItem) {
				return ((CheckBoxItem) item).isChecked();
			}
			return false;
		}
		return false;
	}
	
	public int getSelectedIndex() {
		// Multiple mode has no single answer, so it returns -1. Otherwise the first selected child
		// wins, and the result is -1 if none is selected.
		if (mode == Choice.MULTIPLE) {
			return -1;
		}
		final int count = getItemCount();
		for (int i = 0; i < count; ++i) {
			if (isSelected(i)) {
				return i;
			}
		}
		return -1;
	}
	
	public void setSelected(final int index, final boolean selected) {
		if (index >= 0 && index < getItemCount()) {
			// In exclusive mode the current selection is cleared first, so at most one child stays
			// on. For example, selecting 2 while 0 is on turns 0 off, then turns 2 on.
			if (mode == Choice.EXCLUSIVE) {
				final int selIndex = getSelectedIndex();
				if (selIndex != -1) {
					final BaseItem item = getItem(selIndex);
					if (item instanceof RadioButton) {
						((RadioButton) item).setSelected(false);
					} else if (item instanceof CheckBoxItem) {
						((CheckBoxItem) item).setChecked(false);
					}
				}
			}
			final BaseItem item = getItem(index);
			if (item instanceof RadioButton) {
				((RadioButton) item).setSelected(selected);
			} else if (item instanceof CheckBoxItem) {
				((CheckBoxItem) item).setChecked(selected);
			}
			invalidate();
		} else {
			throw new IndexOutOfBoundsException();
		}
	}
	
	public int append(final BaseItem item) {
		if (!(item instanceof RadioButton) && !(item instanceof CheckBoxItem)) {
			throw new IllegalArgumentException();
		}
		item.setKeyHandler(this);
		item.setChangeListener(this);
		super.append(item);
		// Gives an exclusive group a selection as soon as its first child arrives.
		if (getItemCount() == 1 && mode == Choice.EXCLUSIVE) {
			setSelected(0, true);
		}
		return getItemCount() - 1;
	}
	
	public void insert(final BaseItem item, final int index) {
		if (!(item instanceof RadioButton) && !(item instanceof CheckBoxItem)) {
			throw new IllegalArgumentException();
		}
		item.setKeyHandler(this);
		item.setChangeListener(this);
		super.insert(item, index);
		if (getItemCount() == 1 && mode == Choice.EXCLUSIVE) {
			setSelected(0, true);
		}
	}
	
	public void setItem(final BaseItem item, final int index) {
		if (!(item instanceof RadioButton) && !(item instanceof CheckBoxItem)) {
			throw new IllegalArgumentException();
		}
		item.setKeyHandler(this);
		item.setChangeListener(this);
		super.setItem(item, index);
		if (getItemCount() == 1 && mode == Choice.EXCLUSIVE) {
			setSelected(0, true);
		}
	}

	public boolean handleKey(int keyCode, int gameAction, final BaseItem item) {
		if (gameAction == Canvas.FIRE) {
			// In exclusive mode, FIRE on the selected child is consumed but changes nothing, so
			// the only selection cannot be cleared by the user.
			if (mode == Choice.EXCLUSIVE && isSelected(getFocusIndex())) {
				return true;
			}
			setSelected(getFocusIndex(), !isSelected(getFocusIndex()));
			return true;
		}
		return false;
	}

	public void onItem(final BaseItem item) {
		notifyChanged();
	}
	
}
