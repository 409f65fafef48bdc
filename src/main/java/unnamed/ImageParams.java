package unnamed;

/**
 * Image size parameters, parsed from an image url.
 */
public class ImageParams {
    public int width = 0;
    public int height = 0;
    public int pixelCount;
    public String url; // may contain width=<w> and height=<h>
    public boolean isJpeg = false;

    /**
     * Parses width and height from the url parameters.
     * A missing or non-positive size gives Integer.MAX_VALUE pixels.
     */
    public ImageParams(String initial) {
        url = initial;
        // Checked anywhere in the url, so a path containing "jpg" also sets the flag.
        isJpeg = initial.indexOf("jpeg") != -1 || initial.indexOf("jpg") != -1;
        // Parse the url parameter string
        int indexStart = initial.indexOf("height=");
        // Looks for "height=" anywhere in the url, so a parameter such as "maxheight=" also
        // matches.
        if (indexStart != -1) {
            indexStart += 7;
            int indexEnd = initial.indexOf("&", indexStart);
            if (indexEnd == -1) {
                indexEnd = initial.length();
            }
            // A non-numeric value throws NumberFormatException from the constructor.
            height = Integer.parseInt(initial.substring(indexStart, indexEnd));
        }

        indexStart = initial.indexOf("width=");
        if (indexStart != -1) {
            indexStart += 6;
            int indexEnd = initial.indexOf("&", indexStart);
            if (indexEnd == -1) {
                indexEnd = initial.length();
            }
            width = Integer.parseInt(initial.substring(indexStart, indexEnd));
        }

        pixelCount = width * height;
        // A zero or negative product, including an overflow that wraps negative, becomes
        // Integer.MAX_VALUE.
        pixelCount = pixelCount <= 0 ? Integer.MAX_VALUE : pixelCount;
    }

    public String toString() {
        return "Encoding: w=" + width + " h=" + height;
    }
}
