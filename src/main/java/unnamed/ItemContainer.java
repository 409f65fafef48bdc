/*
 * Holds an ordered list of child items, paints those that fall inside both its content area and
 * the clip, and keeps one focused child. The child at focusIndex is the one kept attached, and
 * append, insert, setItem, removeItem and removeAll adjust the index and the attach and detach
 * calls together. Keys go to the focused child first. Arrow keys then become direction codes for
 * moveFocus, which uses findNeighborIndex to pick a child by geometry and scrolls through the
 * inherited gapX and gapY, passing them on as a ScrollClamp filter.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class ItemContainer extends BaseItem {
   private final Vector items = new Vector(20, 10);   
   /**
    * -1 means no focused child; otherwise this is the index of the child that has been attached.
    */
   public int focusIndex = -1;
   
   
   public ItemContainer() {
      setHasAuxParts(true);
   }

   public ItemContainer(LayoutStyle style) {
      super(style);
      setHasAuxParts(true);
   }
   
   public void paintContent(int x, int y, Graphics g) {
      int contentWidth = getContentWidth();
      int contentHeight = getContentHeight();
      int clipY = g.getClipY();
      int clipBottom = clipY + g.getClipHeight();
      int clipX = g.getClipX();
      int clipRight = clipX + g.getClipWidth();
      int itemCount = getItemCount();
      for (int i = 0; i < itemCount; i++) {
         BaseItem item = getItem(i);
         // A child is painted only if its box overlaps both the content area, shifted by
         // contentInsetX and contentInsetY, and the clip: with a clip from y 0 to 100, a child
         // drawn at y 120 is skipped.
         if (item.offsetX + contentInsetX <= contentWidth && item.offsetX + contentInsetX + item.getRight() >= 0
            && item.offsetY + contentInsetY <= contentHeight && item.offsetY + contentInsetY + item.getBottom() >= 0
            && x + item.offsetX <= clipRight && x + item.offsetX + item.getRight() >= clipX
            && y + item.offsetY <= clipBottom && y + item.offsetY + item.getBottom() >= clipY) {
            item.paint(x + item.offsetX, y + item.offsetY, g);
         }
      }
   }
   
   public int getItemCount() {
      return items.size();
   }
   
   public synchronized BaseItem getItem(int index) {
      if (index < 0 || index >= items.size()) throw new IndexOutOfBoundsException();
      return (BaseItem) items.elementAt(index);
   }
   
   public synchronized int append(BaseItem item) {
      if (item == null) throw new NullPointerException();
      item.setHost(getHost());
      item.setParent(this);
      items.addElement(item);
      // Focus goes to the first selectable child only when none is focused and this container is
      // attached.
      if (focusIndex == -1 && isAttached()) moveFocus(0);
      invalidate();
      return getItemCount() - 1;
   }
   
   public synchronized void insert(BaseItem item, int index) {
      if (index < 0 || index > items.size()) throw new IndexOutOfBoundsException();
      if (item == null) throw new NullPointerException();
      if (items.contains(item)) throw new IllegalStateException();
      item.setHost(getHost());
      item.setParent(this);
      items.insertElementAt(item, index);
      // Keeps focus on the same child: with focus at 2, inserting at 1 moves focus to 3.
      if (index <= focusIndex) focusIndex++;
      if (focusIndex == -1 && isAttached()) moveFocus(0);
      invalidate();      
   }
   
   public synchronized void setItem(BaseItem item, int index) {
      if (index < 0 || index >= items.size()) throw new IndexOutOfBoundsException();
      if (item == null) throw new NullPointerException();
      BaseItem old = (BaseItem) items.elementAt(index);
      old.detach();
      old.setWidthLimit(Integer.MAX_VALUE);
      old.setMaxHeight(Integer.MAX_VALUE);
      old.setHost(null);
      old.setParent(null);
      // The new child is attached when it takes the focused slot, because the old one was just
      // detached.
      if (focusIndex == index) item.attach();
      item.setHost(getHost());
      item.setParent(this);
      items.setElementAt(item, index);
      invalidate();
   }

   public synchronized void removeItem(int index) {
      if (index < 0 || index >= items.size()) throw new IndexOutOfBoundsException();
      BaseItem item = (BaseItem) items.elementAt(index);
      item.detach();
      item.setWidthLimit(Integer.MAX_VALUE);
      item.setMaxHeight(Integer.MAX_VALUE);
      item.setHost(null);
      item.setParent(null);
      items.removeElementAt(index);
      // When the focused child itself is removed, focus stays on the same index, which is now the
      // next child, or falls back to the last one. Removing index 2 of 3 leaves focus at 1, and
      // removing the only child sets -1.
      if (index < focusIndex) focusIndex--;
      else if (index == focusIndex) {
         if (focusIndex >= items.size()) focusIndex = items.size() - 1;
         if (focusIndex != -1 && isAttached()) getItem(focusIndex).attach();
      }
      invalidate();      
   }

   /**
    * Removes every child and clears focus.
    */
   public synchronized void removeAll() {
      // Only the focused child is detached, as it is the one that was attached.
      if (focusIndex != -1) getItem(focusIndex).detach();
      focusIndex = -1;
      int size = items.size();
      for (int i = 0; i < size; i++) {
         BaseItem item; 
         item = (BaseItem) items.elementAt(i);
         item.setWidthLimit(Integer.MAX_VALUE);
         item.setMaxHeight(Integer.MAX_VALUE);
         item.setHost(null);
         item.setParent(null);
      }
      items.removeAllElements();
      invalidate();
   }
   
   public void setFocusIndex(int index) {
      if (index < 0 || index >= items.size()) throw new IndexOutOfBoundsException();
      if (focusIndex != -1) getItem(focusIndex).detach();
      focusIndex = index;
      getItem(focusIndex).attach();
      invalidate();
   }
   
   public int getFocusIndex() {
      return focusIndex;
   }
   
   public boolean applyFilter() {
      boolean changed = false;
      // Only the focused child's filter runs besides this container's own, and both calls happen
      // even if the first reports a change.
      if (focusIndex != -1 && getItem(focusIndex).applyFilter()) changed = true;
      if (super.applyFilter()) changed = true;
      return changed;
   }
   
   // focus directions: 1 up, 2 down, 4 left, 8 right, 0 none
   public boolean handleKey(int keyCode, int gameAction) {
      // The focused child gets the key first and the container's own handling second, so an arrow
      // moves focus only if neither consumes it.
      if (focusIndex != -1 && getItem(focusIndex).handleKey(keyCode, gameAction)) return true;
      if (super.handleKey(keyCode, gameAction)) return true;
      if (gameAction == Canvas.UP) return moveFocus(1);
      else if (gameAction == Canvas.DOWN) return moveFocus(2);
      else if (gameAction == Canvas.LEFT) return moveFocus(4);
      else if (gameAction == Canvas.RIGHT) return moveFocus(8); 
      else return false;
   }
   
   public void attach() {
      if (focusIndex != -1) getItem(focusIndex).attach();
      else if (getParent() != null || items.size() > 0) moveFocus(0);
      super.attach();
   }
   
   public void detach() {
      if (focusIndex != -1) getItem(focusIndex).detach();
      super.detach();
   }
   
   public boolean isSelectable() {
      int size = items.size();
      for (int i = 0; i < size; i++) {
         if (getItem(i).isSelectable()) return true;
      }
      return false; 
   }
   
   public void setHost(BaseScreen host) {
      int size = items.size();
      for (int i = 0; i < size; i++) getItem(i).setHost(host);
      super.setHost(host);
   }
   
   /**
    * Among children lying fully beyond the current child's edge in the given direction, picks the
    * one whose centre is nearest the current centre by squared distance. Ties keep the lower
    * index, and -1 means none was found. The focused child's size is read for every candidate, so
    * focusIndex must be set.
    */
   public int findNeighborIndex(int direction, boolean selectableOnly) {
      BaseItem current = (focusIndex != -1)? getItem(focusIndex) : null;
      int best = -1;
      int size = items.size();
      for (int i = 0; i < size; i++) {
         BaseItem candidate = (BaseItem) items.elementAt(i);
         BaseItem bestItem = null;
         if (best != -1) bestItem = (BaseItem) items.elementAt(best);
         if (selectableOnly && !candidate.isSelectable()) continue;
         int candW = candidate.getRight();
         int candH = candidate.getBottom();
         int curW = current.getRight();
         int curH = current.getBottom();
         int candCx = candidate.offsetX + candW/2;
         int candCy = candidate.offsetY + candH/2;
         int curCx = current.offsetX + curW/2;
         int curCy = current.offsetY + curH/2;
         int bestCx = (bestItem != null)? bestItem.offsetX + bestItem.getRight()/2 : 0;
         int bestCy = (bestItem != null)? bestItem.offsetY + bestItem.getBottom()/2 : 0;
         // Going up: a current child centred at (50,50) with height 20 has its top at 40. A child
         // centred at (50,10) with height 10 ends at 15 and qualifies at distance² 1600, beating
         // one centred at (90,20) at 2500.
         if (direction == 1 && candCy + candH/2 < curCy - curH/2) {
            if (best == -1) best = i;
            else if (bestItem != null && ((bestCx - curCx) * (bestCx - curCx) + (bestCy - curCy) * (bestCy - curCy) > (candCx - curCx) * (candCx - curCx) + (candCy - curCy) * (candCy - curCy))) best = i;
         } else if (direction == 2 && candCy - candH/2 > curCy + curH/2) {
            if (best == -1) best = i;
            else if (bestItem != null && ((bestCx - curCx) * (bestCx - curCx) + (bestCy - curCy) * (bestCy - curCy) > (candCx - curCx) * (candCx - curCx) + (candCy - curCy) * (candCy - curCy))) best = i;
         } else if (direction == 4 && candCx + candW/2 < curCx - curW/2) {
            if (best == -1) best = i;
            else if (bestItem != null && ((bestCx - curCx) * (bestCx - curCx) + (bestCy - curCy) * (bestCy - curCy) > (candCx - curCx) * (candCx - curCx) + (candCy - curCy) * (candCy - curCy))) best = i;
         } else if (direction == 8 && candCx - candW/2 > curCx + curW/2) {
            if (best == -1) best = i;
            else if (bestItem != null && ((bestCx - curCx) * (bestCx - curCx) + (bestCy - curCy) * (bestCy - curCy) > (candCx - curCx) * (candCx - curCx) + (candCy - curCy) * (candCy - curCy))) best = i;
         }
      }
      return best;
   }
      
   /**
    * Works on local copies of gapX and gapY, moving them by a quarter of the content size per
    * step, and writes them back only at the end for a nonzero direction. Returns false at
    * direction 0 with nothing newly focused, or when no child lies in that direction and no scroll
    * is due. When the move is handed upward, returns the parent's result.
    */
   public boolean moveFocus(int direction) {
      BaseItem current, next;
      int gapX = this.gapX;
      int gapY = this.gapY;
      int layoutWidth = getLayoutWidth();
      int layoutHeight = getLayoutHeight();
      int contentWidth = getContentWidth();
      int contentHeight = getContentHeight();
      // With no focus, the first selectable child is focused without any scrolling; if none
      // exists, the view only scrolls a quarter step in the direction.
      if (focusIndex == -1) {
         int size = items.size();
         for (int i = 0; i < size; i++) {
            if (getItem(i).isSelectable()) {
               focusIndex = i;
               break;
            }
         }
         if (focusIndex != -1) {
            getItem(focusIndex).attach();
            invalidate();
            return true;
         } else {
            if (direction == 1) gapY = gapY + contentHeight/4;
            else if (direction == 2) gapY = gapY - contentHeight/4;
            else if (direction == 4) gapX = gapX + contentWidth/4;
            else if (direction == 8) gapX = gapX - contentWidth/4;
         }
      } else {
         current = getItem(focusIndex);
         int candidate;
         candidate = findNeighborIndex(direction, true);
         // If the current child sticks out of the view on the side being moved toward, that side
         // is scrolled first and focus stays put. With contentHeight 200, offsetY 10 and gapY -30
         // the top sits at -20, so moving up sets gapY to 20, which is then clamped to 0.
         if (direction == 1 && (current.offsetY + this.gapY) < 0) gapY = gapY + contentHeight/4;
         else if (direction == 2 && (current.offsetY + this.gapY + current.getBottom()) > contentHeight) gapY = gapY - contentHeight/4;
         else if (direction == 4 && (current.offsetX + this.gapX) < 0) gapX = gapX + contentWidth/4;
         else if (direction == 8 && (current.offsetX + this.gapX + current.getRight()) > contentWidth) gapX = gapX - contentWidth/4;
         else if (candidate != -1) {
            next = getItem(candidate);
            // A neighbour lying wholly outside the view is approached by a quarter-step scroll
            // instead of taking focus.
            if ((next.offsetY + this.gapY + next.getBottom()) < 0) gapY = gapY + contentHeight/4;
            else if ((next.offsetY + this.gapY) > contentHeight) gapY = gapY - contentHeight/4;
            else if ((next.offsetX + this.gapX + next.getRight()) < 0) gapX = gapX + contentWidth/4;
            else if ((next.offsetX + this.gapX) > contentWidth) gapX = gapX - contentWidth/4;
            else {
               BaseItem parentItem = getParent();
               // When this container does not fit inside the parent's absolute bounds and next
               // does not fit inside this container's, the parent container makes the move
               // instead.
               if (parentItem != null
                   && parentItem instanceof ItemContainer
                   && !parentItem.getAbsoluteBounds().contains(getBounds())
                   && !getAbsoluteBounds().contains(next.getBounds())) {
                  return ((ItemContainer) parentItem).moveFocus(direction);
               }
               if ((next.offsetY + this.gapY) < 0 || (next.offsetY + this.gapY + next.getBottom()) > contentHeight
                   || (next.offsetX + this.gapX) < 0 || (next.offsetX + this.gapX + next.getRight()) > contentWidth) {
                  // A partly hidden neighbour is shown by a jump with a margin of a quarter of its
                  // size, or flush when 5/4 of its size is not less than the content size. With
                  // contentHeight 200 and a 40-high next at offsetY 300 below, gapY becomes -150,
                  // leaving its bottom at 190.
                  if (next.offsetY < current.offsetY) {
                     if (next.getBottom() * 5 / 4 < contentHeight) gapY = -next.offsetY + next.getBottom()/4;
                     else gapY = -next.offsetY + contentHeight - next.getBottom();
                  } else {
                     if (next.getBottom() * 5 / 4 < contentHeight) gapY = -next.offsetY + contentHeight - next.getBottom() - next.getBottom()/4;
                     else gapY = -next.offsetY;
                  }
                  if (next.offsetX < current.offsetX) {
                     if (next.getRight() * 5 / 4 < contentWidth) gapX = -next.offsetX + next.getRight()/4;
                     else gapX = -next.offsetX + contentWidth - next.getRight();
                  } else {
                     if (next.getRight() * 5 / 4 < contentWidth) gapX = -next.offsetX + contentWidth - next.getRight() - next.getRight()/4;
                     else gapX = -next.offsetX;
                  }
               }
               // Focus changes only here, after any jump scroll has been computed.
               focusIndex = candidate;
               current.detach();
               next.attach();
               invalidate();                            
            }
         } else {
            // With no selectable neighbour, any child in that direction still allows a
            // quarter-step scroll while content remains beyond the view edge; otherwise the key
            // goes unused.
            candidate = findNeighborIndex(direction, false);
            if (candidate == -1) return false;
            else if (direction == 1 && gapY < 0)  gapY = gapY + contentHeight/4;
            else if (direction == 2 && (gapY + layoutHeight) > contentHeight)  gapY = gapY - contentHeight/4;
            else if (direction == 4 && gapX < 0)  gapX = gapX + contentWidth/4;
            else if (direction == 8 && (gapX + layoutWidth) > contentWidth)  gapX = gapX - contentWidth/4;
            else return false;
         }
      }
      // Clamps both offsets between (content size - layoutWidth/Height) and 0.
      if (gapY + layoutHeight < contentHeight) gapY = contentHeight - layoutHeight;
      if (gapY > 0) gapY = 0;
      if (gapX + layoutWidth < contentWidth) gapX = contentWidth - layoutWidth;
      if (gapX > 0) gapX = 0;
      if (direction != 0) {
         // Only the axis of the move is committed; the other axis keeps its stored offset,
         // dropping any clamp applied to it above.
         if (direction != 1 && direction != 2) gapY = this.gapY;
         if (direction != 4 && direction != 8) gapX = this.gapX; 
         this.gapX = gapX;
         this.gapY = gapY;
         setFilter(new ScrollClamp(gapX, gapY));
         return true;
      } else {
         return false;
      }
   }
   
}
