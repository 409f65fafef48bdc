/*
 * Paints a gradient box with diagonally cut corners by tiling a cached strip image and drawing
 * four cached corner images. paint picks cacheByWidth or cacheByHeight from the orientation fixed
 * at construction and rebuilds the images whenever the gradient dimension changes. Built images
 * stay in five parallel Vectors, so a size seen before is reused. Each section is drawn under its
 * own clip derived from the caller's clip, which paint restores at the end.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TiledBorder
extends BorderBase
{
    /**
     * A value of 1 runs the gradient across the width, and 0 runs it down the height. paint draws
     * nothing for any other value. It is set only in the constructor, so an instance fills the
     * shared Vectors through only one cache method.
     */
    private int orientation;
    /**
     * The end colors, together with alphaMask, are passed to Utilities.interpolateColor for every
     * pixel.
     */
    private int startColor;
    private int endColor;
    private int alphaMask;
    /**
     * A negative value makes paint skip drawing, and 0 gives square corners because the corner
     * loops then fill nothing.
     */
    private int cornerSize;
    /** All cached strip tiles */
    private final Vector strips = new Vector(10, 10);
    /** All cached top-left corner tiles */
    private final Vector topLeftCorners = new Vector(10, 10);
    /** All cached top-right corner tiles */
    private final Vector topRightCorners = new Vector(10, 10);
    /** All cached bottom-left corner tiles */
    private final Vector bottomLeftCorners = new Vector(10, 10);
    /** All cached bottom-right corner tiles */
    private final Vector bottomRightCorners = new Vector(10, 10);
    /** Current strip tile */
    private Image strip = null;
    /** Current top-left corner tile */
    private Image topLeftCorner = null;
    /** Current top-right corner tile */
    private Image topRightCorner = null;
    /** Current bottom-left corner tile */
    private Image bottomLeftCorner = null;
    /** Current bottom-right corner tile */
    private Image bottomRightCorner = null;

    /**
     * Cache strips and corners (for this BorderBase) of a specific width, if necessary. The corners are always
     * cornerSize by cornerSize, or one pixel when cornerSize is 0.
     * @param size The width of the strips to be cached.
     */
    private void cacheByWidth(int size)
    {
        // Cleared first so that, after the search, a null strip means no cached image of this
        // width exists.
        strip = null;
        for (int i = 0, l = strips.size(); i < l; i++)
        {
            Image img = (Image)strips.elementAt(i);
            if (img.getWidth() == size)
            {
                strip = img;
                // Each index lines up across all five Vectors, because every cache miss appends
                // exactly one image to each.
                topLeftCorner = (Image)topLeftCorners.elementAt(i);
                topRightCorner = (Image)topRightCorners.elementAt(i);
                bottomLeftCorner = (Image)bottomLeftCorners.elementAt(i);
                bottomRightCorner = (Image)bottomRightCorners.elementAt(i);
                break;
            }
        }
        if (strip == null)
        {
            // Strips are 30 rows tall, and paint repeats them every 30 pixels to cover any height.
            int stripSize = 30;
            int[] rgbData = new int[size * stripSize];
            for (int i = 0; i < size; i++)
            {
                // Column i takes the color for position i of size, so the gradient runs left to
                // right. The inner loop copies that color down all 30 rows.
                int argb = Utilities.interpolateColor(i, size, startColor, endColor, alphaMask);
                for (int j = 0; j < stripSize; j++)
                {
                    rgbData[i + j * size] = argb;
                }
            }
            strip = Image.createRGBImage(rgbData, size, stripSize, true);
            strips.addElement(strip);
            // Images cannot be empty, so a corner size of 0 gets corners of one transparent pixel.
            int cornerSide = Math.max(cornerSize, 1);
            rgbData = new int[cornerSide * cornerSide];
            for (int i = 0, l = rgbData.length; i < l; i++)
            {
                rgbData[i] = 0;
            }
            // In the top-left corner, the pixel at column c = cornerSize - 1 - i, row j is filled
            // when i < j, that is when c + j >= cornerSize, which leaves the top-left triangle
            // transparent. Its color is that of strip column c. For cornerSize 3, the filled
            // pixels are (2,1), (1,2) and (2,2).
            for (int i = 0; i < cornerSize; i++)
            {
                for (int j = 0; j < cornerSize; j++)
                {
                    int argb = Utilities.interpolateColor(cornerSize - 1 - i, size, startColor, endColor, alphaMask);
                    if (i < j)
                    {
                        rgbData[cornerSize - 1 - i + j * cornerSize] = argb;
                    }
                }
            }
            topLeftCorner = Image.createRGBImage(rgbData, cornerSide, cornerSide, true);
            // rgbData is reused, so the previous corner's pixels must be cleared before the next
            // corner is filled.
            for (int i = 0, l = rgbData.length; i < l; i++)
            {
                rgbData[i] = 0;
            }
            // In the top-right corner, the pixel at column i, row j is filled when i < j. Colors
            // come from strip columns size - cornerSize + i: with size 50 and cornerSize 10,
            // column 0 takes strip column 40.
            for (int i = 0; i < cornerSize; i++)
            {
                for (int j = 0; j < cornerSize; j++)
                {
                    int argb = Utilities.interpolateColor(size - cornerSize + i, size, startColor, endColor, alphaMask);
                    if (i < j)
                    {
                        rgbData[i + j * cornerSize] = argb;
                    }
                }
            }
            topRightCorner = Image.createRGBImage(rgbData, cornerSide, cornerSide, true);
            for (int i = 0, l = rgbData.length; i < l; i++)
            {
                rgbData[i] = 0;
            }
            // In the bottom-left corner, the pixel at column i, row j is filled when i > j, which
            // leaves the bottom-left triangle transparent.
            for (int i = 0; i < cornerSize; i++)
            {
                for (int j = 0; j < cornerSize; j++)
                {
                    int argb = Utilities.interpolateColor(i, size, startColor, endColor, alphaMask);
                    if (i > j)
                    {
                        rgbData[i + j * cornerSize] = argb;
                    }
                }
            }
            bottomLeftCorner = Image.createRGBImage(rgbData, cornerSide, cornerSide, true);
            for (int i = 0, l = rgbData.length; i < l; i++)
            {
                rgbData[i] = 0;
            }
            // In the bottom-right corner, the pixel at column c = cornerSize - 1 - i is filled
            // when i > j. The color index size - i - 1 equals size - cornerSize + c, the strip
            // column under that pixel.
            for (int i = 0; i < cornerSize; i++)
            {
                for (int j = 0; j < cornerSize; j++)
                {
                    int argb = Utilities.interpolateColor(size - i - 1, size, startColor, endColor, alphaMask);
                    if (i > j)
                    {
                        rgbData[cornerSize - 1 - i + j * cornerSize] = argb;
                    }
                }
            }
            bottomRightCorner = Image.createRGBImage(rgbData, cornerSide, cornerSide, true);
            // Appending these after the strip keeps all five Vectors the same length.
            topLeftCorners.addElement(topLeftCorner);
            topRightCorners.addElement(topRightCorner);
            bottomLeftCorners.addElement(bottomLeftCorner);
            bottomRightCorners.addElement(bottomRightCorner);
        }
    }

    /**
     * Counterpart of cacheByWidth for orientation 0. It looks up a strip by height, or else builds
     * a 30-pixel-wide strip and four corners of the same shapes, colored by row instead of by
     * column.
     */
    private void cacheByHeight(int size)
    {
        strip = null;
        for (int i = 0, l = strips.size(); i < l; i++)
        {
            Image img = (Image)strips.elementAt(i);
            if (img.getHeight() == size)
            {
                strip = img;
                topLeftCorner = (Image)topLeftCorners.elementAt(i);
                topRightCorner = (Image)topRightCorners.elementAt(i);
                bottomLeftCorner = (Image)bottomLeftCorners.elementAt(i);
                bottomRightCorner = (Image)bottomRightCorners.elementAt(i);
                break;
            }
        }
        if (strip == null)
        {
            int stripSize = 30;
            int[] rgbData = new int[stripSize * size];
            for (int i = 0; i < size; i++)
            {
                int argb = Utilities.interpolateColor(i, size, startColor, endColor, alphaMask);
                for (int j = 0; j < stripSize; j++)
                {
                    // Row i is one color throughout, so the gradient runs from top to bottom.
                    rgbData[i * stripSize + j] = argb;
                }
            }
            strip = Image.createRGBImage(rgbData, stripSize, size, true);
            strips.addElement(strip);
            // Images cannot be empty, so a corner size of 0 gets corners of one transparent pixel.
            int cornerSide = Math.max(cornerSize, 1);
            rgbData = new int[cornerSide * cornerSide];
            for (int i = 0, l = rgbData.length; i < l; i++)
            {
                rgbData[i] = 0;
            }
            for (int i = 0; i < cornerSize; i++)
            {
                for (int j = 0; j < cornerSize; j++)
                {
                    int argb = Utilities.interpolateColor(j, size, startColor, endColor, alphaMask);
                    if (i < j)
                    {
                        rgbData[cornerSize - 1 - i + j * cornerSize] = argb;
                    }
                }
            }
            topLeftCorner = Image.createRGBImage(rgbData, cornerSide, cornerSide, true);
            for (int i = 0, l = rgbData.length; i < l; i++)
            {
                rgbData[i] = 0;
            }
            for (int i = 0; i < cornerSize; i++)
            {
                for (int j = 0; j < cornerSize; j++)
                {
                    int argb = Utilities.interpolateColor(j, size, startColor, endColor, alphaMask);
                    if (i < j)
                    {
                        rgbData[i + j * cornerSize] = argb;
                    }
                }
            }
            topRightCorner = Image.createRGBImage(rgbData, cornerSide, cornerSide, true);
            for (int i = 0, l = rgbData.length; i < l; i++)
            {
                rgbData[i] = 0;
            }
            for (int i = 0; i < cornerSize; i++)
            {
                for (int j = 0; j < cornerSize; j++)
                {
                    // The bottom corners take strip rows size - cornerSize + j: with size 40 and
                    // cornerSize 8, corner row 0 matches strip row 32.
                    int argb = Utilities.interpolateColor(size - cornerSize + j, size, startColor, endColor, alphaMask);
                    if (i > j)
                    {
                        rgbData[i + j * cornerSize] = argb;
                    }
                }
            }
            bottomLeftCorner = Image.createRGBImage(rgbData, cornerSide, cornerSide, true);
            for (int i = 0, l = rgbData.length; i < l; i++)
            {
                rgbData[i] = 0;
            }
            for (int i = 0; i < cornerSize; i++)
            {
                for (int j = 0; j < cornerSize; j++)
                {
                    int argb = Utilities.interpolateColor(size - cornerSize + j, size, startColor, endColor, alphaMask);
                    if (i > j)
                    {
                        rgbData[cornerSize - 1 - i + j * cornerSize] = argb;
                    }
                }
            }
            bottomRightCorner = Image.createRGBImage(rgbData, cornerSide, cornerSide, true);
            topLeftCorners.addElement(topLeftCorner);
            topRightCorners.addElement(topRightCorner);
            bottomLeftCorners.addElement(bottomLeftCorner);
            bottomRightCorners.addElement(bottomRightCorner);
        }
    }

    /**
     * Create a new TiledBorder instance.
     * @param orientation The orientation of this BorderBase.
     * @param startColor The start color.
     * @param endColor The end color.
     * @param cornerSize The size/radius of the rounded corners to draw.
     * @param transparency The overall transparency of this TiledBorder, in percent.
     */
    public TiledBorder(int orientation, int startColor, int endColor, int cornerSize, int transparency)
    {
        super();
        this.orientation = orientation;
        this.startColor = startColor;
        this.endColor = endColor;
        this.cornerSize = cornerSize;
        // Percent transparency becomes an alpha byte in the top 8 bits. A transparency of 0 gives
        // 255 << 24, 50 gives 128 << 24 because integer division makes 12750 / 100 equal 127, and
        // 100 gives 0.
        this.alphaMask = (255 - transparency * 255 / 100) << 24;
    }

    /**
     * Draws the border over a width-by-height box, using cached images that are rebuilt only
     * when the gradient dimension changes.
     */
    public void paint(int x, int y, int width, int height, Graphics g)
    {
        // If this TiledBorder's cornerSize is less than zero, don't draw it.
        if (cornerSize >= 0)
        {
            // Empty boxes are skipped, so the cache methods are never asked for a zero-sized
            // strip.
            if ((width > 0) && (height > 0))
            {
                // clipRect intersects with the current clip, so resetting to these values before
                // each clipRect bounds every section by the caller's clip alone.
                int clipX = g.getClipX(), clipY = g.getClipY();
                int clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
                if (orientation == 1)
                {
                    // The strip is rebuilt or fetched only when the width changes, since the
                    // height is covered by tiling.
                    if ((strip == null) || (width != strip.getWidth()))
                    {
                        cacheByWidth(width);
                    }
                    int stripSize = strip.getHeight();
                    // The middle band covers the rows between the corners. For height 100 and
                    // cornerSize 10, the clip spans rows 10 to 89 and strips are drawn at offsets
                    // 10, 40 and 70.
                    if (height > cornerSize * 2)
                    {
                        g.setClip(clipX, clipY, clipWidth, clipHeight);
                        g.clipRect(x, y + cornerSize, width, height - cornerSize * 2);
                        for (int i = cornerSize; i < height - cornerSize; i += stripSize)
                        {
                            g.drawImage(strip, x, y + i, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                    // These split the box into halves, with the first half rounded up: width 7
                    // gives 4 columns on the left and 3 on the right. Clipping the corners and
                    // edge bands to these halves stops them from overlapping when cornerSize
                    // exceeds half the box.
                    int horizontalSplit = (width + 1) / 2;
                    int verticalSplit = (height + 1) / 2;
                    int rightSplit = width - horizontalSplit;
                    int bottomSplit = height - verticalSplit;
                    // The top and bottom bands are cornerSize rows deep. Each strip is drawn at x
                    // at full width, and the clip removes the corner columns.
                    if (width > cornerSize * 2)
                    {
                        g.setClip(clipX, clipY, clipWidth, clipHeight);
                        g.clipRect(x + cornerSize, y, width - cornerSize * 2, verticalSplit);
                        // Strips are placed so their bottom edge lands at y + cornerSize and then
                        // stepped upward. With cornerSize 10, the one strip is drawn at y - 20 and
                        // only its last 10 rows show.
                        for (int i = 0; i < cornerSize; i += stripSize)
                        {
                            g.drawImage(strip, x, y + cornerSize - stripSize - i, Graphics.LEFT | Graphics.TOP);
                        }
                        g.setClip(clipX, clipY, clipWidth, clipHeight);
                        g.clipRect(x + cornerSize, y + height - bottomSplit, width - cornerSize * 2, bottomSplit);
                        for (int i = 0; i < cornerSize; i += stripSize)
                        {
                            // The bottom band mirrors the top: strips start at y + height -
                            // cornerSize and step downward.
                            g.drawImage(strip, x, y + height - cornerSize + i, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                    g.setClip(clipX, clipY, clipWidth, clipHeight);
                    // Each corner is clipped to its quadrant. The RIGHT and BOTTOM anchors align
                    // an image's far edge with x + width or y + height.
                    g.clipRect(x, y, horizontalSplit, verticalSplit);
                    g.drawImage(topLeftCorner, x, y, Graphics.LEFT | Graphics.TOP);
                    g.setClip(clipX, clipY, clipWidth, clipHeight);
                    g.clipRect(x + width - rightSplit, y, rightSplit, verticalSplit);
                    g.drawImage(topRightCorner, x + width, y, Graphics.RIGHT | Graphics.TOP);
                    g.setClip(clipX, clipY, clipWidth, clipHeight);
                    g.clipRect(x, y + height - bottomSplit, horizontalSplit, bottomSplit);
                    g.drawImage(bottomLeftCorner, x, y + height, Graphics.LEFT | Graphics.BOTTOM);
                    g.setClip(clipX, clipY, clipWidth, clipHeight);
                    g.clipRect(x + width - rightSplit, y + height - bottomSplit, rightSplit, bottomSplit);
                    g.drawImage(bottomRightCorner, x + width, y + height, Graphics.RIGHT | Graphics.BOTTOM);
                }
                else if (orientation == 0)
                {
                    // The cache is keyed by height here, and strips are tiled horizontally.
                    if ((strip == null) || (height != strip.getHeight()))
                    {
                        cacheByHeight(height);
                    }
                    int stripSize = strip.getWidth();
                    if (width > cornerSize * 2)
                    {
                        g.setClip(clipX, clipY, clipWidth, clipHeight);
                        g.clipRect(x + cornerSize, y, width - cornerSize * 2, height);
                        for (int i = cornerSize; i < width - cornerSize; i += stripSize)
                        {
                            g.drawImage(strip, x + i, y, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                    int horizontalSplit = (width + 1) / 2;
                    int verticalSplit = (height + 1) / 2;
                    int rightSplit = width - horizontalSplit;
                    int bottomSplit = height - verticalSplit;
                    // The left and right bands are cornerSize columns wide, and each is limited to
                    // its own half of the width.
                    if (height > cornerSize * 2)
                    {
                        g.setClip(clipX, clipY, clipWidth, clipHeight);
                        g.clipRect(x, y + cornerSize, horizontalSplit, height - cornerSize * 2);
                        for (int i = 0; i < cornerSize; i += stripSize)
                        {
                            // Strips end at x + cornerSize and step leftward, just as the top band
                            // steps upward in orientation 1.
                            g.drawImage(strip, x + cornerSize - stripSize - i, y, Graphics.LEFT | Graphics.TOP);
                        }
                        g.setClip(clipX, clipY, clipWidth, clipHeight);
                        g.clipRect(x + width - rightSplit, y + cornerSize, rightSplit, height - cornerSize * 2);
                        for (int i = 0; i < cornerSize; i += stripSize)
                        {
                            g.drawImage(strip, x + width - cornerSize + i, y, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                    g.setClip(clipX, clipY, clipWidth, clipHeight);
                    g.clipRect(x, y, horizontalSplit, verticalSplit);
                    g.drawImage(topLeftCorner, x, y, Graphics.LEFT | Graphics.TOP);
                    g.setClip(clipX, clipY, clipWidth, clipHeight);
                    g.clipRect(x + width - rightSplit, y, rightSplit, verticalSplit);
                    g.drawImage(topRightCorner, x + width, y, Graphics.RIGHT | Graphics.TOP);
                    g.setClip(clipX, clipY, clipWidth, clipHeight);
                    g.clipRect(x, y + height - bottomSplit, horizontalSplit, bottomSplit);
                    g.drawImage(bottomLeftCorner, x, y + height, Graphics.LEFT | Graphics.BOTTOM);
                    g.setClip(clipX, clipY, clipWidth, clipHeight);
                    g.clipRect(x + width - rightSplit, y + height - bottomSplit, rightSplit, bottomSplit);
                    g.drawImage(bottomRightCorner, x + width, y + height, Graphics.RIGHT | Graphics.BOTTOM);
                }
                // The caller gets its clip back once every section is drawn.
                g.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }
    }

    /**
     * The raw value is returned, so a negative result means paint draws nothing.
     */
    public int getCornerSize()
    {
        return cornerSize;
    }
}
