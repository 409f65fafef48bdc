/*
 * Fills a rectangle in one color with its four corners cut off diagonally. The middle is filled
 * with two crossing rectangles, and each corner square is drawn from an image built once in the
 * constructor from color and cornerSize.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RoundedBackground extends BorderBase {

	private int color;

	private int cornerSize;

	private Image topLeftImage = null;

	private Image topRightImage = null;

	private Image bottomLeftImage = null;

	private Image bottomRightImage = null;

	private void buildCornerImages() {

		topLeftImage = null;
		topRightImage = null;
		bottomLeftImage = null;
		bottomRightImage = null;

		if (cornerSize < 2)
			return;

		//top left corner:
		int[] mask = new int[cornerSize * cornerSize];
		// Masking to the low 24 bits and subtracting 1<<24 sets the alpha byte to 0xFF, so
		// 0x336699 becomes opaque 0xFF336699; mask entries left untouched stay fully transparent.
		int value = (0x00FFFFFF & color) - 0x01000000;
		int cnt;
		for (cnt = 0; cnt < mask.length; cnt++)
			mask[cnt] = 0x00000000;
		// Fills the pixels strictly below the anti-diagonal: for cornerSize 3, row 1 gets column 2
		// and row 2 gets columns 1 and 2.
		for (int x = 0; x < cornerSize; x++)
			for (int y = 0; y < cornerSize; y++)
				if (x < y)
					mask[(cornerSize - 1 - x) + y * cornerSize] = value;
		topLeftImage = Image.createRGBImage(mask, cornerSize, cornerSize, true);

		//top right corner:
		for (cnt = 0; cnt < mask.length; cnt++)
			mask[cnt] = 0x00000000;
		// The other three corners mirror this mask horizontally, vertically or both.
		for (int x = 0; x < cornerSize; x++)
			for (int y = 0; y < cornerSize; y++)
				if (x < y)
					mask[x + y * cornerSize] = value;
		topRightImage = Image.createRGBImage(mask, cornerSize, cornerSize, true);

		//bottom left corner:
		for (cnt = 0; cnt < mask.length; cnt++)
			mask[cnt] = 0x00000000;
		for (int x = 0; x < cornerSize; x++)
			for (int y = 0; y < cornerSize; y++)
				if (x > y)
					mask[x + y * cornerSize] = value;
		bottomLeftImage = Image.createRGBImage(mask, cornerSize, cornerSize, true);

		//bottom right corner:
		for (cnt = 0; cnt < mask.length; cnt++)
			mask[cnt] = 0x00000000;
		for (int x = 0; x < cornerSize; x++)
			for (int y = 0; y < cornerSize; y++)
				if (x > y)
					mask[(cornerSize - 1 - x) + y * cornerSize] = value;
		bottomRightImage = Image.createRGBImage(mask, cornerSize, cornerSize, true);

	}

	public RoundedBackground(int color, int cornerSize) {
		this.color = color;
		this.cornerSize = cornerSize;
		buildCornerImages();
	}

	public void paint(int cx, int cy, int cw, int ch, Graphics g) {

		//get real area:
		if (cw <= 0 || ch <= 0)
			return;

		if (cornerSize < 0)
			return;

		// The two fills cover everything except the four cornerSize squares; when the box is no
		// wider than twice cornerSize, the first fill is skipped and the corners supply that area.
		g.setColor(color);

		//Special case:
		if (cw > 2 * cornerSize)
			g.fillRect(cx + cornerSize, cy, cw - 2 * cornerSize, ch);
		if (ch > 2 * cornerSize)
			g.fillRect(cx, cy + cornerSize, cw, ch - 2 * cornerSize);

		// With cornerSize 0 the fills already cover the whole box; with cornerSize 1 the single
		// corner pixels stay unpainted.
		if (cornerSize < 2)
			return;

		//clip region:
		int gcx = g.getClipX();
		int gcy = g.getClipY();
		int gcw = g.getClipWidth();
		int gch = g.getClipHeight();

		//width and height of the corners:
		int cornerWidth = (cw + 1) / 2;
		int cornerHeight = (ch + 1) / 2;

		//reclip:
		g.setClip(gcx, gcy, gcw, gch);
		g.clipRect(cx, cy, cornerWidth, cornerHeight);
		g.drawImage(topLeftImage, cx, cy, Graphics.TOP | Graphics.LEFT);

		g.setClip(gcx, gcy, gcw, gch);
		g.clipRect(cx + cw - cornerWidth, cy, cornerWidth, cornerHeight);
		g.drawImage(topRightImage, cx + cw, cy, Graphics.TOP | Graphics.RIGHT);

		g.setClip(gcx, gcy, gcw, gch);
		g.clipRect(cx, cy + ch - cornerHeight, cornerWidth, cornerHeight);
		g.drawImage(bottomLeftImage, cx, cy + ch, Graphics.BOTTOM | Graphics.LEFT);

		g.setClip(gcx, gcy, gcw, gch);
		g.clipRect(cx + cw - cornerWidth, cy + ch - cornerHeight, cornerWidth, cornerHeight);
		g.drawImage(bottomRightImage, cx + cw, cy + ch, Graphics.BOTTOM | Graphics.RIGHT);
		g.setClip(gcx, gcy, gcw, gch);

	}

	public int getCornerSize() {
		return cornerSize;
	}

}
