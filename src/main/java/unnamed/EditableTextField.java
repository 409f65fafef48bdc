package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public class EditableTextField extends TextItem
{
	// raw text of the field, i.e. all chars in input
	private String rawText;

	// real text of a password field, if any
	private String plainText = null;

	private int maxLength = 100;
	private int flags = 0;

	// hint text
	private String hint;

	public Command editCommand;
	private TextEditor editor;

	public EditableTextField(String text, LayoutStyle style)
	{
		super(text, style);
		this.rawText = text;
		this.editCommand =
			new Command(
				StyleSheetLoader.getMessage("textfield.command.edit", "Edit..."),
				Command.ITEM,
				1);
		// This runs from the constructor, so the editor and the Edit command exist before the
		// field is attached.
		initEditor();
	}

	public EditableTextField(String text, int maxLength, int flags, LayoutStyle style)
	{
		// For a password, the shown text is stars of the same length, and the real text is kept in
		// plainText.
		this((flags & TextField.PASSWORD) != 0 ? repeatChar(text.length(), '*') : text, style);
		this.flags = flags;
		this.maxLength = maxLength;

		if ((flags & TextField.PASSWORD) != 0)
		{
			plainText = text;
		}
	}

	public void initEditor()
	{
		setSelectable(true);
		editor = new TextEditor(this);
		addCommand(editCommand);
		setDefaultCommand(editCommand);
	}

	public void attach()
	{
		super.attach();
		// the editor handles the commands while attached
		setCommandListener(editor);
	}

	public void detach()
	{
		super.detach();
		// No command listener is active while the field is detached.
		setCommandListener(null);
	}

	public void initContent()
	{
		super.initContent();
		// The minimum width leaves room for at least ten wide characters.
		this.minX += style.font.stringWidth("wwwwwwwwww");
	}

	public int getFlags()
	{
		return flags;
	}

	public void setInputText(String text)
	{
		this.rawText = text;

		if ((flags & TextField.PASSWORD) != 0)
		{
			// create the replace text
			plainText = text;
			// password field - show only the mask
			super.setText(repeatChar(plainText.length(), '*'));
		} else
		{
			super.setText(text);
		}
	}

	/**
	 * Utility method that creates a string with repeated characters
	 *
	 * @param len length of the text
	 * @param ch  character to replace
	 * @return new text
	 */
	private static String repeatChar(int len, char ch)
	{
		// A length outside 0..10240 yields an empty string rather than a huge buffer.
		if (len < 0 || len > 10240)
		{
			return "";
		}

		StringBuffer text = new StringBuffer();

		for (int i = 0; i < len; i++)
		{
			text.append(ch);
		}

		return text.toString();
	}

	public String getInputText()
	{
		// For a password field this returns the real text, not the stars.
		return plainText != null ? plainText : rawText;
	}

	public int getMaxLength()
	{
		return maxLength;
	}

	public void paintText(int x, int y, Graphics g, int w)
	{
		super.paintText(x, y, g, w);
	}

	public String getTypeName()
	{
		return "textfield";
	}

	/**
	 * Gets the current hint text for this field
	 *
	 * @return hint
	 */
	public String getHint()
	{
		return hint;
	}
}
