/*
 * Produces a resized copy of a MIDP Image by computing each target pixel from a block of source
 * pixels. scale works out the target size, picks the block size and fills an int array through
 * averageRgb or averageArgb. Those map the target pixel to a source position, read the block into
 * a SampleBuffer and average each channel. cache, chans and achans are instance fields shared by
 * every call.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class ImageScaler {
    public Image source;
    public int sourceWidth;
    public int sourceHeight;
    
    /**
     * Per-channel sums reused across calls; achans adds alpha at index 3.
     */
    public int[] chans = new int[3];
    public int[] achans = new int[4];
    public SampleBuffer cache;
    
    public ImageScaler(Image src) {
        source = src;
        sourceWidth = source.getWidth();
        sourceHeight = source.getHeight();
    }
    
    /**
     * Scales the source image to fit the width and height given in
     * the arguments. The sampling argument specifies whether -1 (auto)
     * sampling to use - taking average color values of the nearest pixels
     * of the source image, or nearest neighbour resize - taking only
     * 1 pixel from the source.
     */
    public Image scale(int width, int height, int sampling, boolean hasAlpha)
    throws IllegalArgumentException, OutOfMemoryError {
        int newWidth = width;
        int newHeight = height;
        
        if (newWidth == -1 && newHeight == -1) {
            throw new IllegalArgumentException("Both height & width cannot be -1.");
        }
        if (newWidth == -1) {
            // Keeps aspect ratio when only one side is given, e.g. 100x50 source with height 20
            // gives width 40; a side that would round down to 0 is kept at 1 pixel.
            newWidth = Math.max(1, newHeight  * sourceWidth / sourceHeight);
        }
        
        if (newHeight == -1) {
            newHeight = Math.max(1, newWidth * sourceHeight / sourceWidth);
        }
        
        int stepX;
        int stepY;
        
        // Requires four bytes of free memory per target pixel before allocating the int array,
        // e.g. 200x100 needs 80000 bytes.
        if (Runtime.getRuntime().freeMemory() < newHeight * newWidth * 4) {
            throw new OutOfMemoryError();
        }
        
        int[] rgb = new int[newWidth * newHeight];
        
        // Auto sampling averages a block one larger than the scale ratio, e.g. a 100-wide source
        // scaled to 40 gives stepX 3; any other value reads one pixel, i.e. nearest neighbour.
        if (sampling == -1) { // AUTO
            stepX = sourceWidth / newWidth + 1;
            stepY = sourceHeight / newHeight + 1;
        } else {
            stepX = stepY = 1;
        }
        
        int x, y;
        
        if(hasAlpha == false) {
            // no alpha
            for (x = 0; x < newWidth; x++) {
                for (y = 0; y < newHeight; y++) {
                    // Index x + y * newWidth stores results row by row, the layout createRGBImage
                    // reads.
                    rgb[x + y * newWidth] = averageRgb(x, y, source,
                    newWidth, newHeight, stepX, stepY);
                }
            }
        } else {
            // alpha
            for (x = 0; x < newWidth; x++) {
                for (y = 0; y < newHeight; y++) {
                    rgb[x + y * newWidth] = averageArgb(x, y, source,
                    newWidth, newHeight, stepX, stepY);
                }
            }
        }
        
        // With hasAlpha false the alpha byte is ignored and pixels are opaque, so averageRgb can
        // leave it zero.
        Image resized = Image.createRGBImage(rgb, newWidth, newHeight, hasAlpha);
        rgb = null;
        
        return resized;
    }
    
    private int averageRgb(int x, int y, Image src,
                                int newWidth, int newHeight, int stepX, int stepY) {
        int src_x;
        int src_y;
        
        try {
            // Maps target column x to source column sourceWidth*x/newWidth, e.g. x 10 of 40 over a
            // 100-wide source starts at column 25.
            src_x = sourceWidth * x / newWidth;
            src_y = y * sourceHeight / newHeight;
            
            // Shrinks the block so it does not run past the right or bottom edge.
            if (src_x + stepX >= sourceWidth) {
                stepX = sourceWidth - src_x;
            }
            
            if (src_y + stepY >= sourceHeight) {
                stepY = sourceHeight - src_y;
            }
            
            // Attempt to keep and reuse the SampleBuffer
            if (cache != null && (stepX != cache.width || stepY != cache.height)) {
                cache = null;
            }
            
            if (cache == null) {
                cache = new SampleBuffer(src, src_x, src_y, stepX, stepY);
            } else {
                cache.fill(src, src_x, src_y, stepX, stepY);
            }
            
            chans[2] = chans[1] = chans[0] = 0;
            
            int r;
            
            for (x = 0; x < stepX; x++) {
                for (y = 0; y < stepY; y++) {
                    // The buffer was filled with scanline length stepX, so this indexes column x
                    // of row y.
                    r = cache.pixels[x + y * stepX];
                    
                    // Calculate the color channels
                    chans[0] += r & 0xFF;
                    chans[1] += (r & 0xFF00) >> 8;
                    chans[2] += (r & 0xFF0000) >> 16;
                }
            }
            
            // Each channel sum is divided by the block's pixel count and shifted back into place.
            return (chans[0] / cache.size) |
            (chans[1] / cache.size << 8) |
            (chans[2] / cache.size << 16);
            
        } catch(RuntimeException ex) {
            throw ex;
        }
    }
    
    private int averageArgb(int x, int y, Image src,
                                 int newWidth, int newHeight, int stepX, int stepY) {
        int src_x;
        int src_y;
        
        try {
            src_x = sourceWidth * x / newWidth;
            src_y = y * sourceHeight / newHeight;
            
            if (src_x + stepX >= sourceWidth) {
                stepX = sourceWidth - src_x;
            }
            
            if (src_y + stepY >= sourceHeight) {
                stepY = sourceHeight - src_y;
            }
            
            // Attempt to keep and reuse the SampleBuffer
            if (cache != null && (stepX != cache.width || stepY != cache.height)) {
                cache = null;
            }
            
            if (cache == null) {
                cache = new SampleBuffer(src, src_x, src_y, stepX, stepY);
            } else {
                cache.fill(src, src_x, src_y, stepX, stepY);
            }
            
            achans[2] = achans[1] = achans[0] = achans[3] = 0;
            
            int r;
            
            for (x = 0; x < stepX; x++) {
                for (y = 0; y < stepY; y++) {
                    r = cache.pixels[x + y * stepX];
                    
                    // Calculate the color channels
                    achans[0] += r & 0xFF;
                    achans[1] += (r & 0xFF00) >> 8;
                    achans[2] += (r & 0xFF0000) >> 16;
                    // Unsigned shift because masking the top byte can give a negative int, which a
                    // signed shift would keep negative.
                    achans[3] += (r & 0xFF000000) >>> 24;
                }
            }
            
            return (achans[0] / cache.size) |
            (achans[1] / cache.size << 8) |
            (achans[2] / cache.size << 16) |
            (achans[3] / cache.size << 24);
            
        } catch(RuntimeException ex) {
            throw ex;
        }
        
    }
    
    
    /**
     * Holds one w by h block of source pixels in pixels, row after row; size is w times h.
     */
    static class SampleBuffer {
        public int[] pixels;
        public int width;
        public int height;
        public int size;
        
        SampleBuffer(Image img, int x, int y, int w, int h) {
            width = w;
            height = h;
            size = h * w;
            
            try {
                pixels = new int[size];
            } catch(Exception ex) {
                throw new RuntimeException("Out of memory");
            }
            
            fill(img, x, y, w, h);
        }
        
        /**
         * Refills only a block of the same width and height, throwing otherwise.
         */
        public void fill(Image img, int x, int y, int w, int h) {
            if (w != width || h != height) {
                throw new RuntimeException("To reuse ImageRGB width and " +
                "height MUST BE the same.");
            }
            
            img.getRGB(pixels, 0, w, x, y, w, h);
        }
    }
}
