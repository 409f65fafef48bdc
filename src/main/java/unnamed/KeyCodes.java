package unnamed;

import javax.microedition.lcdui.Canvas;

public class KeyCodes {
	public static int lastKey = -1;
	public static boolean flagA = false;
	public static boolean flagB = false;
	public static int valueB = 0;
	public static boolean flagC = false;
	public static boolean flagD = false;
	public static boolean flagE = true;
	public static boolean flagF = false;
	public static boolean flagG = false;
	public static boolean flagH = false;
	public static boolean flagI = false;
	public static boolean flagJ = false;
	public static boolean flagK = false;
	public static boolean flagL = true;
	public static int defaultKey = -11;

	/**
	 * Tells whether the key is a left soft key; direction game actions never are.
	 */
	public static boolean isLeftSoftKey(int key, int gameAction) {
		// Key values are only compared when the game action is not a direction, so a device
		// reporting a direction for the same code never gives a soft key.
		if (gameAction==Canvas.LEFT 
        || gameAction==Canvas.RIGHT
        || gameAction==Canvas.DOWN
        || gameAction==Canvas.UP
        ) {
        return false;
    } else {
			return (key == -6 || key == -1 || key == -21
					|| key == 21);
		}
	}

	/**
	 * Tells whether the key is a right soft key; direction game actions never are.
	 */
	public static boolean isRightSoftKey(int key, int gameAction) {
		if (gameAction==Canvas.LEFT 
        || gameAction==Canvas.RIGHT
        || gameAction==Canvas.DOWN
        || gameAction==Canvas.UP
         ) {
        return false;
    } else {
			return (key == -7 || key == -4 || key == -22
					|| key == 22);
		}
	}
}
