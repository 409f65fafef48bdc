/*
 * Wraps a Form holding a non-interactive gauge and an optional status line. An optional
 * Cancel-type command can be added, and its handling is left to a listener set through
 * setCommandListener.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;

public class ProgressForm {

	public Form form;
	public Gauge gauge;
	public StringItem statusItem;
	public Command command = null;

	/**
	 * Builds the form through the other constructor first, so the command is added after the gauge
	 * and status.
	 */
	public ProgressForm(String title, String gaugeLabel, int gaugeMax, int initialValue, String status, String commandLabel) {
		this(title, gaugeLabel, gaugeMax, initialValue, status);

		this.command = new Command(commandLabel, Command.CANCEL, 1);
		form.addCommand(this.command);
	}

	public ProgressForm(String title, String gaugeLabel, int gaugeMax, int initialValue, String status) {
		gauge = new Gauge(gaugeLabel, false, gaugeMax, initialValue);
		if (status != null)
			statusItem = new StringItem(null, status);

		form = new Form(title);
		form.append(gauge);
		if (statusItem != null)
			form.append(statusItem);
	}

	/**
	 * Values below 0 or above the gauge maximum are ignored rather than clamped.
	 */
	public void setProgress(int value) {
		if (value > gauge.getMaxValue() || value < 0)
			return;
		gauge.setValue(value);
	}

	/**
	 * Creates the status line on first use and appends it after the gauge.
	 */
	public void setStatus(String status) {
		if (statusItem != null)
			statusItem.setText(status);
		else {
			statusItem = new StringItem(null, status);
			form.append(statusItem);
		}
	}

	public void show(DisplayNavigator navigator) {
		navigator.show(form);
	}

	public void setCommandListener(CommandListener listener) {
		if (form != null)
			form.setCommandListener(listener);
	}

	public void clearCommandListener() {
		form.setCommandListener(null);
	}
}
