/*
 * List item that draws an optional image on each side of its text, sizing and painting around
 * TextItem's text layout.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageListItem extends TextItem {
	private Image leftImage;
	private Image rightImage;

	/**
	 * This constructor stores the images directly, while the other goes through the setters, which
	 * also invalidate the layout.
	 */
	public ImageListItem(Image leftImage, String text, Image rightImage) {
		super(text);
		this.leftImage = leftImage;
		this.rightImage = rightImage;
		setSelectable(true);
	}

	public ImageListItem(Image leftImage, String text, Image rightImage, LayoutStyle layoutStyle) {
		super(text, layoutStyle);
		setLeftImage(leftImage);
		setRightImage(rightImage);
		setSelectable(true);
	}

	public String getTypeName() {
		return "listitem";
	}

	/**
	 * Each image widens the preferred width and minimum x by its width plus style spacing, so a
	 * 16-pixel image with spacing 2 adds 18. The height becomes the tallest of the text and the
	 * images.
	 */
	public void initContent() {
		super.initContent();

		if (leftImage != null) {
			prefWidth += leftImage.getWidth() + style.spacing;
			minX += leftImage.getWidth() + style.spacing;
			minY = (minY > leftImage.getHeight() ? minY : leftImage.getHeight());
		}

		if (rightImage != null) {
			prefWidth += rightImage.getWidth() + style.spacing;
			minX += rightImage.getWidth() + style.spacing;
			minY = (minY > rightImage.getHeight() ? minY : rightImage.getHeight());
		}

		prefHeight = minY;
	}

	/**
	 * Images are centered vertically and the text gets the width that is left: a 100-pixel layout
	 * with two 16-pixel images and spacing 2 leaves 64.
	 */
	public void paintContent(int cx, int cy, Graphics g) {
		int remainingWidth = getLayoutWidth();

		if (rightImage != null) {
			g.drawImage(rightImage, cx + getLayoutWidth() - rightImage.getWidth(), cy + (getLayoutHeight() - rightImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
			remainingWidth -= rightImage.getWidth() + style.spacing;
		}
		if (leftImage != null) {
			g.drawImage(leftImage, cx, cy + (getLayoutHeight() - leftImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
			remainingWidth -= leftImage.getWidth() + style.spacing;
			cx += leftImage.getWidth() + style.spacing;
		}

		paintText(cx, cy + (getLayoutHeight() - getTextHeight()) / 2, g, remainingWidth);
	}

	public final void setLeftImage(Image leftImage) {
		this.leftImage = leftImage;
		invalidate();
	}

	public final void setRightImage(Image rightImage) {
		this.rightImage = rightImage;
		invalidate();
	}

}
