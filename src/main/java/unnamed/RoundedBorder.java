package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws a frame of uniform width in one color, with diagonally cut corners.
 */
public class RoundedBorder extends Padding {
    private final int    cornerSize;
    private final int    color;
    private       Image  cornerImageA = null;
    private       Image  cornerImageB = null;


    /**
     * Both corner images are (cornerSize + left) square and hold a diagonal band that is left
     * pixels thick. A is mirrored horizontally and used for the top-left and bottom-right corners;
     * B is used for the other two.
     */
    private void buildCorners() {
        cornerImageB = null;
        cornerImageA = null;
        if (cornerSize < 0 || left <= 0) {
            return;
        }
        final int leftPad = left;
        int [] rgbData = new int [(cornerSize + leftPad) * (cornerSize + leftPad)];
        // opaque version of the color
        final int argbColor = (color & 0x00FFFFFF) - 0x01000000; 
        int len = rgbData.length;
        for (int i = 0; i < len; i++) {
            rgbData[i] = 0;   // clear
        }
        // draw diagonal band to image
        for (int i = 0; i < cornerSize + leftPad; i++) {
            for (int j = 0; j < cornerSize + leftPad; j++) {
                if (i < j + leftPad && i > j - leftPad) {
                    rgbData[cornerSize + leftPad - 1 - i + j * (cornerSize + leftPad)] = argbColor;
                }
            }
        }
        cornerImageA = Image.createRGBImage(rgbData, cornerSize + leftPad, cornerSize + leftPad, true);

        // fill the mirrored corner

        len = rgbData.length;
        for (int i = 0; i < len; i++) {
            rgbData[i] = 0;   // clear
        }
        // draw diagonal band to array
        for (int i = 0; i < cornerSize + leftPad; i++) {
            for (int j = 0; j < cornerSize + leftPad; j++) {
                if ( i < j + leftPad && i > j - leftPad) {
                    rgbData[i + j * (cornerSize + leftPad)] = argbColor;
                }
            }
        }
        cornerImageB = Image.createRGBImage(rgbData, cornerSize + leftPad, cornerSize + leftPad, true);

    }

    /**
     * Creates a border of the given width whose corners of size radius are cut diagonally.
     **/
    public RoundedBorder(int width, int radius, int color) {
        super(width);
        cornerSize = radius;
        this.color = color;
        buildCorners();
    }

    public void paintSelf(int x, int y, int width, int height, Graphics g) {
        // Nothing is drawn for a zero width, or if the box is too small to hold two border widths
        // in either direction.
        if (cornerSize < 0 || left <= 0 || width <= 2 * left || height <= 2 * left) {
            return;             // no border
        }
        g.setColor(color);
        if (width > 2 * cornerSize) {
            g.fillRect(x + cornerSize, y, width - (2 * cornerSize), left);
            g.fillRect(x + cornerSize, y + height - left, width - (2 * cornerSize), left);
        }
        if (height > 2 * cornerSize) {
            g.fillRect(x, y + cornerSize, left, height - (2 * cornerSize));
            g.fillRect(x + width - left, y + cornerSize, left, height - (2 * cornerSize));
        }
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();
        // Each corner is clipped to its own quadrant, rounded up, so the corner images cannot
        // overlap on small boxes. The clip is restored before each step, because clipRect only
        // ever narrows it, and once more at the end for the caller.
        int halfW = (width + 1) / 2;
        int halfH = (height + 1) / 2;
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        g.clipRect(x, y, halfW, halfH);
        g.drawImage(cornerImageA, x, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        g.clipRect(x + width - halfW, y, halfW, halfH);
        g.drawImage(cornerImageB, x + width, y, Graphics.TOP | Graphics.RIGHT);
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        g.clipRect(x, y + height - halfH, halfW, halfH);
        g.drawImage(cornerImageB, x, y + height, Graphics.BOTTOM | Graphics.LEFT);
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        g.clipRect(x + width - halfW, y + height - halfH, halfW, halfH);
        g.drawImage(cornerImageA, x + width, y + height, Graphics.BOTTOM | Graphics.RIGHT);
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }
}
