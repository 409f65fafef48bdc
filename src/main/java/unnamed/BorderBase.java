/*
 * Do-nothing border: paint draws nothing and isActive reports false.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class BorderBase {

	public void paint(int x, int y, int width, int height, Graphics g) {
	}

	public boolean isActive() {
		return false;
	}

}
