package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text that is broken into lines at '\n' and wrapped at spaces to the content width; a word
 * wider than a line is cut. Not selectable unless setSelectable is called.
 */
public class WrappedStringItem extends BaseItem {
	private String text = "";
	/**
	 * One empty line until initContent wraps the text.
	 */
	private String[] lines = new String[]{""};

	public WrappedStringItem(String text) {
		setText(text);
		setSelectable(false);
	}

	public WrappedStringItem(String text, LayoutStyle style) {
		super(style);
		setText(text);
		setSelectable(false);
	}

	public String getTypeName() {
		return "stringitem";
	}

	/**
	 * Null is shown as no text.
	 */
	public void setText(String text) {
		if (text == null) {
			text = "";
		}
		this.text = text;
		// Only the text is replaced; the lines are rebuilt by the next initContent.
		invalidate();
	}

	/**
	 * The lines are wrapped to the widest content this item may get.
	 */
	public void initContent() {
		Font font = this.style.font;
		int width = getContentMaxWidth();
		Vector out = new Vector();
		int start = 0;
		// Each '\n' starts a paragraph, so "a\n\nb" gives three lines with an empty one in the
		// middle.
		while (true) {
			int end = this.text.indexOf('\n', start);
			wrap(end == -1 ? this.text.substring(start) : this.text.substring(start, end), width, font, out);
			if (end == -1) {
				break;
			}
			start = end + 1;
		}
		String[] wrapped = new String[out.size()];
		out.copyInto(wrapped);
		this.lines = wrapped;
		for (int i = 0; i < wrapped.length; i++) {
			this.prefWidth = Math.max(this.prefWidth, font.stringWidth(wrapped[i]));
		}
		this.minX = this.prefWidth;
		// One font height per line; e.g. 3 lines at 14 pixels give 42.
		this.minY = this.style.fontHeight * wrapped.length;
		this.prefHeight = this.minY;
	}

	private static void wrap(String paragraph, int width, Font font, Vector out) {
		String line = "";
		int pos = 0;
		while (pos < paragraph.length()) {
			int space = paragraph.indexOf(' ', pos);
			String word = space == -1 ? paragraph.substring(pos) : paragraph.substring(pos, space);
			// Repeated spaces give empty words, which are joined as extra spaces.
			pos = space == -1 ? paragraph.length() : space + 1;
			String joined = line.length() == 0 ? word : line + " " + word;
			if (font.stringWidth(joined) <= width) {
				line = joined;
				continue;
			}
			if (line.length() > 0) {
				out.addElement(line);
			}
			// A word that fits no line is cut where the width runs out.
			while (word.length() > 1 && font.stringWidth(word) > width) {
				int n = word.length() - 1;
				// n stops at 1, so every cut line takes at least one character and the loop always
				// ends.
				while (n > 1 && font.stringWidth(word.substring(0, n)) > width) {
					n--;
				}
				out.addElement(word.substring(0, n));
				word = word.substring(n);
			}
			// The rest of the word starts the next line.
			line = word;
		}
		// The last line is always added, even when empty, so each paragraph gives at least one
		// line.
		out.addElement(line);
	}

	/**
	 * Alignment bit 4 centres the lines and bit 2 right-aligns them, as in TextItem.
	 */
	public void paintContent(int x, int y, Graphics g) {
		String[] shown = this.lines;
		int width = getContentWidth();
		g.setColor(this.style.fontColor);
		g.setFont(this.style.font);
		for (int i = 0; i < shown.length; i++) {
			if ((this.style.alignment & 4) == 4) {
				// E.g. a 60-pixel line in a width of 100 starts 20 pixels in.
				g.drawString(shown[i], x + (width - this.style.font.stringWidth(shown[i])) / 2, y, Graphics.TOP | Graphics.LEFT);
			} else if ((this.style.alignment & 2) == 2) {
				// Anchored at its right end, so the line ends at the right edge.
				g.drawString(shown[i], x + width, y, Graphics.TOP | Graphics.RIGHT);
			} else {
				g.drawString(shown[i], x, y, Graphics.TOP | Graphics.LEFT);
			}
			y += this.style.fontHeight;
		}
	}
}
