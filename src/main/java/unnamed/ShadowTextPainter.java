/*
 * Draws text with a one-pixel shadow outline: four shadow-colored copies at offsets 0 and 2, then
 * the foreground copy at (1,1) between them, all anchored top-left.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ShadowTextPainter {

	public static void drawShadowedString(String text, Graphics g, int x, int y, int shadowColor, int foregroundColor) {
		g.setColor(shadowColor);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, x + 2, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, x, y + 2, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, x + 2, y + 2, Graphics.TOP | Graphics.LEFT);
		g.setColor(foregroundColor);
		g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
	}
}
