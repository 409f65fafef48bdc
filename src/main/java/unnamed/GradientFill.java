/*
 * Paints a two-color gradient by tiling a small cached strip image. Direction 1 builds a strip 30
 * pixels high whose color changes across the width and repeats it downward; direction 0 builds a
 * strip 30 pixels wide whose color changes down the height and repeats it across. Strips are kept
 * in a cache matched only by width or by height, and currentImage holds the last strip used, so
 * repeated paints of the same size skip the lookup. Any other direction paints nothing.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GradientFill extends BorderBase {
    private int        direction;
    private int        from;
    private int        to;
    private int        alpha;
    /**
     * Every strip built is kept, and entries are matched on one side only, so a width match
     * returns a strip regardless of its height.
     */
    private final Vector imageCache   = new Vector(5, 5);
    private Image      currentImage   = null;

    private void ensureWidthImage(int width) {
        // image find loop
        currentImage = null;

        int cacheSize = imageCache.size();
        // The loop runs to the end, so if several strips share the width, the last one wins.
        for (int i = 0; i < cacheSize; i++) {
            Image img = (Image) imageCache.elementAt(i);
            if (img.getWidth() == width) {
                currentImage = img;
            }
        }
        if (currentImage != null) {
            return;
        }
        final int vHeight = 30;
        final int vWidth = width;
        // the gradient is kept in cache
        int [] rgbData = new int [vWidth * vHeight];
        // horizontal gradient in a strip of fixed height
        for (int i = 0; i < vWidth; i++) {
            // Each column gets one color from its index, the strip width, both colors and the
            // alpha; all 30 pixels of the column take it.
            int fadeColor = Utilities.interpolateColor(i, vWidth, from, to, alpha);
            for (int j = 0; j < vHeight; j++) {
                // rgbData is row-major, so column i of row j sits at j * vWidth + i.
                rgbData[j * vWidth + i] = fadeColor;
            }
        }

        // processAlpha true keeps the alpha bits set in the constructor.
        currentImage = Image.createRGBImage(rgbData, vWidth, vHeight, true);
        imageCache.addElement(currentImage);
    }
    private void ensureHeightImage(int height) {
        // image find loop
        currentImage = null;
        int cacheSize = imageCache.size();
        for (int i = 0; i < cacheSize; i++) {
            Image img = (Image) imageCache.elementAt(i);
            if (img.getHeight() == height) {
                currentImage = img;
            }
        }
        if (currentImage != null) {
            return;
        }

        final int vWidth = 30;
        final int vHeight = height;
        // the gradient is kept in cache
        int [] rgbData = new int [vWidth * vHeight];
        // vertical gradient in a strip of fixed width
        for (int i = 0; i < vHeight; i++) {
            int fadeColor = Utilities.interpolateColor(i, vHeight, from, to, alpha);
            for (int j = 0; j < vWidth; j++) {
                rgbData[i * vWidth + j] = fadeColor;
            }
        }

        currentImage = Image.createRGBImage(rgbData, vWidth, vHeight, true);
        imageCache.addElement(currentImage);
    }

    /** transparency is a percentage; 0 gives opaque colors */
    public GradientFill(int direction, int color1, int color2, int transparency) {
        this.direction = direction;
        this.from      = color1;
        this.to        = color2;
        // With integer division, transparency 0 gives 255, shifted to 0xFF000000; transparency 50
        // gives 255 - 127 = 128, shifted to 0x80000000.
        this.alpha     = 255 - (255 * transparency / 100);
        alpha = alpha << 24;
    }
    public void paint(int x, int y, int w, int h, Graphics g) {
        if (direction == 1) {
            // The strip is looked up or built only when the width changed since the last paint.
            if (currentImage == null || w != currentImage.getWidth()) {
                ensureWidthImage(w);
            }
            int ht = currentImage.getHeight();
            // Tiles start every ht pixels while stepy < h, so the last tile may reach below y + h
            // unless the clip cuts it; for example, h 70 draws at 0, 30 and 60.
            for (int stepy = 0; stepy < h; stepy += ht) {
                g.drawImage(currentImage, x, y + stepy, Graphics.TOP | Graphics.LEFT);
            }
        } else if (direction == 0) {
            if (currentImage == null || h != currentImage.getHeight()) {
                ensureHeightImage(h);
            }
            int wd = currentImage.getWidth();
            for (int stepx = 0; stepx < w; stepx += wd) {
                g.drawImage(currentImage, x + stepx, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
