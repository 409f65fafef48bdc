/*
 * Stacks padding layers through a parent link. Each layer paints itself and then has its parent
 * paint inside the area left after its own four margins, and the getters sum the margins along the
 * chain.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Padding {
   private Padding parent;
   public int left;
   public int right;
   public int top;
   public int bottom;
   
   public Padding() {
      this(0);
   }
   
   public Padding(int amount) {
      this(amount, amount, amount, amount);
   }
   
   public Padding(int left, int right, int top, int bottom) {
      this.left = left;
      this.right = right;
      this.top = top;
      this.bottom = bottom;
   }
   
   public final void setParent(Padding parent) {
      this.parent = parent;
   }
   
   public final void paint(int x, int y, int width, int height, Graphics g) {
      paintSelf(x, y, width, height, g);
      if (parent != null) {
         parent.paint(x + left, y + top, width - left - right, height - top - bottom, g);
      }
   }

   public void paintSelf(int x, int y, int width, int height, Graphics g) {
   }   
   
   public boolean isShown() {
      // The chain ends at a null parent, which returns false, so this is true only if some layer
      // overrides isShown to say so.
      return parent != null && parent.isShown();
   }
   
   public int getLeft() {
      // Sums along the chain: left 2 with a parent left of 3 gives 5.
      return left + ((parent != null)? parent.getLeft() : 0);
   }
   
   public int getRight() {
      return right + ((parent != null)? parent.getRight() : 0);
   }
 
   public int getTop() {
      return top + ((parent != null)? parent.getTop() : 0);
   }
   
   public int getBottom() {
      return bottom + ((parent != null)? parent.getBottom() : 0);
   }
}
