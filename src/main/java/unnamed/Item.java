/*
 * Describes one listed entry: text fields, colors, optional raw data and a thumbnail image. The
 * image is never null, because it starts as the shared placeholder and setImage swaps null back to
 * it.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Item {

	public String typeId;
	public String description;
	public String name;
	public String source;
	public String tag;
	public int rating = -1;
	public String thumbUrl;
	public String typeDescription;
	public String hint;
	private Image image;
	public int bgColor2 = 0;
	public int bgColor1 = -1;
	public int fontColor = 0xFFFFFF;
	public int titleColor = 0xFFFFFF;
	public byte[] data = null;
	private ImageListener listener;

	// Shared fallback image used whenever an item has no real thumbnail.
	private static Image placeholderImage;

	// Loads /placeholder.png, or draws a simple substitute if it cannot be loaded.
	static {
		try {
			placeholderImage = Image.createImage("/placeholder.png");
		} catch (Throwable t) {
			// The fallback is a 70x70 mutable image with a 30x30 white, outlined box and the label
			// "No image" centred on the box.
			placeholderImage = Image.createImage(70, 70);
			final Graphics g = placeholderImage.getGraphics();
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, 30, 30);
			g.setColor(0x545353);
			g.drawRect(0, 0, 30, 30);
			g.setColor(0x000000);
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			g.drawString("No image", 15, 15,
					Graphics.HCENTER | Graphics.BASELINE);
		}
	}

	public Item(String typeDescription, String typeId, String description, String name, int rating,
			String thumbUrl, String source, String tag, String hint) {
		this.typeDescription = typeDescription;
		this.description = description;
		this.hint = hint;
		this.name = name;
		this.source = source;
		this.rating = rating;
		this.thumbUrl = thumbUrl;
		this.typeId = typeId;
		this.tag = tag;
		this.image = placeholderImage;
	}
	
	public void setImage(final Image image) {
		if (image != null) {
			this.image = image;
		} else {
			this.image = placeholderImage;
		}
		if (listener != null) {
			// The listener gets the argument as passed, so it sees null even though image now
			// holds the placeholder.
			listener.onImageLoaded(this, image);
		}
	}
	
	public Image getImage() {
		return image;
	}
	
	public boolean hasImage() {
		// A reference comparison is enough because the placeholder is one shared static instance.
		return image != placeholderImage;
	}
	
}
