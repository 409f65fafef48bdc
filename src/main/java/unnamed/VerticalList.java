/*
 * Container that stacks its items top to bottom with the style's spacing. It gives them a common
 * width, aligns each horizontally by its own style flags, and finds the next or previous focusable
 * item.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class VerticalList extends ItemContainer {
  public VerticalList() {
    super();
  }

  public VerticalList(LayoutStyle style) {
    super(style);
  }

  public String getTypeName() {
    return "vlist";
  }

  public void paintContent(int x, int y, Graphics g) {
    // With alignment bit 0x20 the content is centered vertically: content height 200 and preferred
    // height 120 shift it down by 40.
    if ((style.alignment&0x20)==0x20 && getContentHeight()>=prefHeight) {
      y+=(getContentHeight()-prefHeight)/2;
    }
    super.paintContent(x, y, g);
  }

  public void initContent() {

    minX = 0;
    prefWidth = 0;
    // Laying out content
    int y = 0;
    int i=0;
    // Width given to every item
    int itemWidth=0;
    // Common width: flag 64 uses the widest minimum width, flag 128 the full content width, and
    // otherwise the widest preferred width. Each is capped at the content width.
    if (style.hasFlag(64)) {
      for (i=0; i<getItemCount(); i++) {
        itemWidth=Math.max(itemWidth, getItem(i).getMinWidth());
      }
    } else if (style.hasFlag(128)) {
      itemWidth=getContentMaxWidth();
    } else {
      for (i=0; i<getItemCount(); i++) {
        itemWidth=Math.max(itemWidth, getItem(i).getPrefWidth());
      }
    }
    itemWidth=Math.min(itemWidth, getContentMaxWidth());
    for (i=0;i<getItemCount();i++) {
      BaseItem curItem = getItem(i);
      curItem.setWidthLimit(itemWidth);
      curItem.offsetX = 0;
      curItem.offsetY = y;
      if (curItem.getStyle().hasFlag(4)) {
        // Flag 4 centers and flag 2 right-aligns within the common width. With itemWidth 100 and
        // an item right edge of 60, the centered offset is 20.
        curItem.offsetX = (itemWidth-curItem.getRight())/2;
      } else
      if (curItem.getStyle().hasFlag(2)) {
        curItem.offsetX = itemWidth-curItem.getRight();
      }
      y+=curItem.getBottom()+style.spacing;
      minX=Math.max(minX, curItem.getMinWidth());
      prefWidth=Math.max(prefWidth, curItem.getPrefWidth());
    }
    if ((style.flags&0x80)==0x80) {
      prefWidth = getContentMaxWidth();
    }
    // The spacing added after the last item is taken back.
    minY=y-style.spacing;
    // With flag 512 the list takes the whole content height
    if (!style.hasFlag(512)) {
      prefHeight=minY;
    } else prefHeight=getContentHeight();
  }

  /**
   * Direction 2 moves down and 1 up; without selectableOnly the next index is returned even if
   * not selectable, with selectableOnly non-selectable items are skipped; -1 if none.
   */
  public int findNeighborIndex(int direction, boolean selectableOnly) {
    // There is no wrap: moving down from the last item, or up from the first, gives -1.
    if (2==direction && focusIndex<getItemCount()-1) {
      if (!selectableOnly) return focusIndex+1;
      for (int i=focusIndex+1; i<getItemCount();i++) {
        if (getItem(i).isSelectable()) {
          return i;
        }
      }
    } else
    if (1==direction && focusIndex>0) {
      if (!selectableOnly) return focusIndex-1;
      for (int i=focusIndex-1; i>-1;i--) {
        if (getItem(i).isSelectable()) {
          return i;
        }
      }
    }
    return -1;
  }
}
