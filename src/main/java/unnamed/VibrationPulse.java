/*
 * Vibrates the display three times, 300 ms each, only if the first call succeeds; any error stops
 * vibration.
 */
package unnamed;

import gotalk.GoTalkMobile;

public class VibrationPulse implements Runnable {

	public void run() {
		try {
			if (GoTalkMobile.app.midletDisplay.vibrate(300)) {
				Thread.sleep(300);
				GoTalkMobile.app.midletDisplay.vibrate(300);
				Thread.sleep(300);
				GoTalkMobile.app.midletDisplay.vibrate(300);
			}
		} catch (Throwable e) {
			GoTalkMobile.app.midletDisplay.vibrate(0);
		}
	}
}
