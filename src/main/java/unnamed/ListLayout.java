/*
 * Lays out its items in a single horizontal row. initContent picks one common row height, places
 * items left to right with the style spacing between them, and records the container's minimum and
 * preferred sizes. findNeighborIndex moves focus along that row.
 */
package unnamed;

public class ListLayout extends ItemContainer {

	public ListLayout() {
		super();
	}

	public ListLayout(LayoutStyle style) {
		super(style);
	}

	public String getTypeName() {
		return "hlist";
	}

	public void initContent() {
		int maxHeight = 0;
		minY = 0;
		prefHeight = 0;
		// style flags 256 and 512 select how the row height is determined
		if (style.hasFlag(256)) {
			int count = getItemCount();
			for (int i = 0; i < count; i++) {
				maxHeight = Math.max(maxHeight, getItem(i).getMinHeight());
			}
		} else if (style.hasFlag(512)) {
			maxHeight = getContentMaxHeight();
		} else {
			int count = getItemCount();
			for (int i = 0; i < count; i++) {
				maxHeight = Math.max(maxHeight, getItem(i).getPrefHeight());
			}
		}
		// Whichever rule chose the height, the row never exceeds the content max height.
		maxHeight = Math.min(maxHeight, getContentMaxHeight());
		int position = 0;
		int count = getItemCount();
		for (int i = 0; i < count; i++) {
			BaseItem item = getItem(i);
			item.setMaxHeight(maxHeight);
			item.offsetX = position;
			item.offsetY = 0;
			if (item.getStyle().hasFlag(32)) {
				// Flag 32 centres the item vertically in the row and flag 16 aligns it to the
				// bottom; e.g. with row height 40 and item bottom 20, the offset is 10 with flag
				// 32 and 20 with flag 16.
				item.offsetY = (maxHeight - item.getBottom()) / 2;
			} else if (item.getStyle().hasFlag(16)) {
				item.offsetY = maxHeight - item.getBottom();
			}
			position += item.getRight() + style.spacing;
			minY = Math.max(minY, item.getMinHeight());
			prefHeight = Math.max(prefHeight, item.getPrefHeight());
		}

		// Drops the spacing added after the last item; e.g. two 30-wide items with spacing 5 end
		// at position 70, giving width 65.
		prefWidth = minX = position - style.spacing;
	}

	public int findNeighborIndex(int direction, boolean selectableOnly) {
		// Direction 8 steps to higher indices and 4 to lower ones. With selectableOnly set,
		// unselectable items are skipped, and -1 means there is no neighbour that way.
		if (8 == direction && focusIndex < this.getItemCount() - 1) {
			if (selectableOnly) {
				for (int i = focusIndex + 1; i < this.getItemCount(); i++) {
					if (getItem(i).isSelectable()) {
						return i;
					}
				}
			} else {
				return focusIndex + 1;
			}
		} else if (4 == direction && focusIndex > 0) {
			if (selectableOnly) {
				for (int i = focusIndex - 1; i > -1; i--) {
					if (getItem(i).isSelectable()) {
						return i;
					}
				}
			} else {
				return focusIndex - 1;
			}
		}
		return -1;
	}
}
