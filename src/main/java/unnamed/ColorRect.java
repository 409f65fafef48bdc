/*
 * Border painter that fills the whole given rectangle with one fixed colour.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ColorRect extends BorderBase {
	private int color;

	public ColorRect(int color) {
		this.color = color;
	}

	public void paint(int x, int y, int w, int h, Graphics g) {
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}
}
