/*
 * Border that fills solid bars in one colour on the sides chosen by a bitmask: 1 left, 2 right, 8
 * top, 16 bottom. Sides not chosen get zero thickness, so sides 9 with thickness 2 draws 2-pixel
 * bars on the left and top only.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class SideBorder extends Padding {
    private final int color;
    private final int sides;

    public SideBorder(int thickness, int color, int sides) {
        super((sides & 1) != 0 ? thickness : 0, (sides & 2) != 0 ? thickness : 0, (sides & 8) != 0 ? thickness : 0, (sides & 16) != 0 ? thickness : 0);
        this.color = color;
        this.sides = sides;
    }

    public void paintSelf(int x, int y, int width, int height, Graphics g) {
        g.setColor(this.color);
        if ((this.sides & 1) != 0) {
            g.fillRect(x, y, this.left, height);
        }
        if ((this.sides & 2) != 0) {
            // The right bar ends at the box's right edge, and the bottom bar below works the same
            // way.
            g.fillRect((x + width) - this.right, y, this.right, height);
        }
        if ((this.sides & 8) != 0) {
            g.fillRect(x, y, width, this.top);
        }
        if ((this.sides & 16) != 0) {
            g.fillRect(x, (y + height) - this.bottom, width, this.bottom);
        }
    }
}
