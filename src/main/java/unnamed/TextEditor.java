/*
 * Edits an EditableTextField's text on a separate full-screen TextBox. handleCommand opens the box
 * for the field's edit command and remembers the screen it replaced. commandAction, registered as
 * the box's listener, stores the text on OK and returns to that remembered screen for both OK and
 * Cancel.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public class TextEditor implements CommandHandler, CommandListener {
	private TextBox textBox;
	private Command okCommand = null;
	private Command cancelCommand = null;
	private Displayable previousScreen;
	private Command editCommand;
	private EditableTextField item;

	public TextEditor(EditableTextField item) {
		this.item = item;
		this.editCommand = this.item.editCommand;
		if (okCommand == null) {
			okCommand = new Command(StyleSheetLoader.getMessage(
					"textfield.command.ok", "OK"), Command.OK, 1);
		}
		if (cancelCommand == null) {
			cancelCommand = new Command(StyleSheetLoader.getMessage(
					"textfield.command.cancel", "Cancel"), Command.BACK, 1);
		}
	}

	public void handleCommand(Command command, BaseItem source) {
		// Reacts only to the edit command coming from its own field; any other command or item is
		// ignored.
		if (command == editCommand && this.item.equals(source)) {
			EditableTextField currentItem = (EditableTextField) source;
			textBox = new TextBox(null, null, this.item.getMaxLength(),
					this.item.getFlags());
			// The box starts with the field's current text and label, with size and input
			// constraints taken from the field.
			textBox.setString(currentItem.getInputText());
			textBox.setTitle(currentItem.getLabel());
			if (currentItem.getHint() != null) {
				// The hint becomes the initial input mode only when the field provides one.
				textBox.setInitialInputMode(currentItem.getHint());
			}
			textBox.addCommand(okCommand);
			textBox.addCommand(cancelCommand);
			textBox.setCommandListener(this);
			previousScreen = StyleSheetLoader.getDisplay().getCurrent();
			StyleSheetLoader.getDisplay().setCurrent(textBox);
		}
	}

	public void commandAction(Command command, Displayable screen) {
		// Ignores events from any screen other than its own text box.
		if (screen != textBox) {
			return;
		}
		if (command == okCommand) {
			item.setInputText(textBox.getString());
		}
		// Both OK and Cancel return to the saved screen; only OK copies the text back into the
		// field.
		StyleSheetLoader.getDisplay().setCurrent(previousScreen);
		previousScreen = null;
		textBox.setString(null);
		textBox.setTitle(null);
	}
}
