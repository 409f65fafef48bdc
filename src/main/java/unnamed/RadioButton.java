/*
 * Shows a text item with a 13x13 round selection indicator and an optional icon to the left of the
 * label. Both indicator images are built once in ARGB pixel buffers and shared by every instance.
 * Layout adds the indicator and icon widths to the text sizes, and painting places them in the
 * same order with style.spacing between them. A state change invalidates the item and reports the
 * change.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RadioButton extends TextItem {

	private boolean selected;
	private static Image offImage = null;
	private static Image onImage = null;
	public Image icon = null;
	
	private static void loadImages() {
		// The images are static, so later instances skip rebuilding them.
		if (offImage != null && onImage != null) {
			return;
		}
		final int[] data = new int[13 * 13];
		final int len = data.length;
		for (int i = 0; i < len; ++i) {
			data[i] = 0x00000000;
		}
		// The off image is a black radius-6 disc under a white radius-4 disc, which leaves a black
		// ring. The on image also adds a black radius-3 dot in the middle.
		drawCircle(data, 13, 13, 6, 6, 6, 0xFF000000);
		drawCircle(data, 13, 13, 6, 6, 4, 0xFFFFFFFF);
		offImage = Image.createRGBImage(data, 13, 13, true);
		final int sz = data.length;
		for (int i = 0; i < sz; ++i) {
			data[i] = 0x00000000;
		}
		drawCircle(data, 13, 13, 6, 6, 6, 0xFF000000);
		drawCircle(data, 13, 13, 6, 6, 4, 0xFFFFFFFF);
		drawCircle(data, 13, 13, 6, 6, 3, 0xFF000000);
		onImage = Image.createRGBImage(data, 13, 13, true);
	}
	
	// Fills a circle centred at (x, y) into an ARGB pixel buffer with the given row stride.
	private static void drawCircle(int[] buffer, int stride, int height, int x, int y, int radius, int color) {
		// d tracks the midpoint error and span is the half-length drawn at offset b, shrinking as
		// b moves out. For radius 4, spans are 4, 3, 3 for b = 1, 2, 3. Nothing is bounds-checked,
		// so the circle must fit in the buffer.
		int d = -radius;
		int span = radius;
		for (int a = 0; a <= radius; ++a) {
			buffer[x + a + y * stride] = color;
			buffer[x - a + y * stride] = color;
			buffer[x + (y + a) * stride] = color;
			buffer[x + (y - a) * stride] = color;
		}
		for (int b = 1; b < radius; ++b) {
			d += b << 1;
			d--;
			if (d >= 0) {
				span--;
				d -= span << 1;
			}
			for (int c = 0; c <= span; ++c) {
				buffer[x + b + (y + c) * stride] = color;
				buffer[x + b + (y - c) * stride] = color;
				buffer[x - b + (y + c) * stride] = color;
				buffer[x - b + (y - c) * stride] = color;
				buffer[x + c + (y + b) * stride] = color;
				buffer[x + c + (y - b) * stride] = color;
				buffer[x - c + (y + b) * stride] = color;
				buffer[x - c + (y - b) * stride] = color;
			}
		}
	}

	public RadioButton(String label, LayoutStyle style) {
		super(label, style);
		setSelected(false);
		loadImages();
		setSelectable(true);
	}
	
	public String getTypeName() {
		return "radiobutton";
	}
	
	public void initContent() {
		super.initContent();
		// Reserves the 13-pixel indicator plus a gap before the text, and makes the item at least
		// as tall as the indicator.
		minX += 13 + style.spacing;
		prefWidth += 13 + style.spacing;
		minY = minY > 13 ? minY : 13;
		prefHeight = prefHeight > 13 ? prefHeight : 13;
		if (icon != null) {
			minX += icon.getWidth() + style.spacing;
			prefWidth += icon.getWidth() + style.spacing;
			minY = minY > icon.getHeight() ? minY : icon.getHeight();
			prefHeight = prefHeight > icon.getHeight() ? prefHeight : icon.getHeight();
		}
	}
	
	public void paintContent(int x, int y, Graphics g) {
		// Centres the indicator vertically. For example, a layout height of 21 puts it (21 - 13) /
		// 2 = 4 pixels down.
		drawIndicator(x, y + (getLayoutHeight() - 13) / 2, g);
		int textOffset = 13 + style.spacing;
		if (icon != null) {
			g.drawImage(icon, x + textOffset, y + (getLayoutHeight() - icon.getHeight()) / 2,
					Graphics.TOP | Graphics.LEFT);
			textOffset += icon.getWidth() + style.spacing;
		}
		paintText(x + textOffset, y + (getLayoutHeight() - getTextHeight()) / 2, g, getLayoutWidth());
	}
	
	private void drawIndicator(int x, int y, Graphics g) {
		if (selected) {
			g.drawImage(onImage, x, y, Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawImage(offImage, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	public final boolean isSelected() {
		return selected;
	}
	
	public final void setSelected(boolean value) {
		// An unchanged value returns early, so no redundant invalidate or notification fires.
		if (selected == value) {
			return;
		}
		selected = value;
		invalidate();
		notifyChanged();
	}
	
}
