/*
 * Text item with a 16x16 check box drawn left of its text and centred vertically, with the style's
 * spacing between box and text. The two box images are built once and shared by every instance,
 * and setChecked redraws and notifies the change listener only when the state actually changes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CheckBoxItem extends TextItem {
    private static Image uncheckedImage = null;
    private static Image checkedImage = null;
    private boolean checked;

    public CheckBoxItem(String text) {
        super(text);
        loadImages();
    }

    /**
     * Builds both 16x16 boxes once, shared by all instances: a black frame around white, and the
     * checked one with a black tick.
     */
    private static void loadImages() {
        if (uncheckedImage != null && checkedImage != null) {
            return;
        }
        // Pixel i sits at column i % 16 and row i / 16, and edge pixels form an opaque black
        // frame. The same array is then drawn on, so the tick lies over the framed white box.
        int[] data = new int[16 * 16];
        for (int i = 0; i < data.length; i++) {
            int x = i % 16;
            int y = i / 16;
            data[i] = (x == 0 || y == 0 || x == 15 || y == 15) ? 0xFF000000 : 0xFFFFFFFF;
        }
        uncheckedImage = Image.createRGBImage(data, 16, 16, true);
        // The tick goes down from (3, 8) to (6, 11), then up to (12, 5), two pixels thick.
        for (int x = 3; x <= 12; x++) {
            int y = x <= 6 ? x + 5 : 17 - x;
            data[y * 16 + x] = 0xFF000000;
            data[(y - 1) * 16 + x] = 0xFF000000;
        }
        checkedImage = Image.createRGBImage(data, 16, 16, true);
    }

    public String getTypeName() {
        return "checkbox";
    }

    public void initContent() {
        super.initContent();
        // Room for the box and the gap is added to the text sizes from super, and the height is at
        // least the box height.
        this.minX += 16 + this.style.spacing;
        this.prefWidth += 16 + this.style.spacing;
        this.minY = this.minY > 16 ? this.minY : 16;
        this.prefHeight = this.prefHeight > 16 ? this.prefHeight : 16;
    }

    public void paintContent(int x, int y, Graphics g) {
        // Box centring, e.g. layoutHeight 20 puts the box 2 pixels down. The text is centred the
        // same way using its own height.
        paintBox(x, y + ((getLayoutHeight() - 16) / 2), g);
        paintText(x + 16 + this.style.spacing, y + ((getLayoutHeight() - getTextHeight()) / 2), g, getLayoutWidth());
    }

    private void paintBox(int x, int y, Graphics g) {
        if (this.checked) {
            g.drawImage(checkedImage, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(uncheckedImage, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final boolean isChecked() {
        return this.checked;
    }

    /**
     * Repeating the current state does nothing; otherwise the item is invalidated and then the
     * change listener is called.
     */
    public final void setChecked(boolean checked2) {
        if (this.checked != checked2) {
            this.checked = checked2;
            invalidate();
            notifyChanged();
        }
    }
}
