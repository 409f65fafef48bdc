package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Wraps the MIDlet's Display, which is final, so screens switch through one object.
 */
public class DisplayNavigator {
	private Display display;

	public DisplayNavigator(Display display) {
		this.display = display;
	}

	public void setCurrent(Displayable next) {
		display.setCurrent(next);
	}

	public Displayable getCurrent() {
		return display.getCurrent();
	}

	/**
	 * Same as setCurrent; the switch is immediate.
	 */
	public void show(Displayable next) {
		display.setCurrent(next);
	}

	/**
	 * Shows the alert; when it is dismissed, next is shown.
	 */
	public void show(Alert alert, Displayable next) {
		display.setCurrent(alert, next);
	}
}
