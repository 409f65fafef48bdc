/*
 * Text item that splits its text on newlines and sizes and paints it line by line. setText builds
 * each line and a short form of it (the first 7 characters plus "..."). initContent sizes from
 * both: the full width is preferred and the smaller width is the minimum. paintText cuts lines
 * that overflow the given width and caches the cut lines until the width or the text changes.
 * Alignment bit 4 centres, bit 2 right-aligns, and anything else left-aligns.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class TextItem extends BaseItem {
    private String text = "";
    /**
     * lines, shortLines and displayLines always have one entry per text line, and setText replaces
     * them together.
     */
    private String[] lines = new String[]{""};
    private String[] shortLines = new String[]{""};
    private String[] displayLines = new String[]{""};
    /**
     * The width displayLines were last fitted to; -1 forces them to be rebuilt on the next paint.
     */
    private int lastClipWidth = -1;

    public TextItem(String text2, LayoutStyle style) {
        super(style);
        setText(text2);
        // Text items do not attach unless setSelectable(true) is called later.
        setSelectable(false);
    }

    public TextItem(String text2) {
        setText(text2);
        setSelectable(false);
    }

    public String getTypeName() {
        return "stringitem";
    }

    public void initContent() {
        for (int i = 0; i < this.lines.length; i++) {
            int tw = this.lines[i].length() > 0 ? this.style.font.stringWidth(this.lines[i]) : 0;
            int stw = this.shortLines[i].length() > 0 ? this.style.font.stringWidth(this.shortLines[i]) : 0;
            // The minimum width is the widest of each line's smaller full or short width. For
            // example, a full width of 80 and a short width of 55 give minX 55 and prefWidth 80.
            this.minX = Math.max(this.minX, Math.min(tw, stw));
            this.prefWidth = Math.max(this.prefWidth, tw);
        }
        // One extra pixel matches the 1-pixel left inset that paintContent uses.
        this.minX++;
        this.prefWidth++;
        // Height is font height times line count, with no extra leading.
        this.minY = this.style.fontHeight * this.lines.length;
        this.prefHeight = this.minY;
    }

    public void paintContent(int x, int y, Graphics g) {
        paintText(x + 1, y, g, getContentWidth() - 1);
    }

    public void paintText(int x, int y, Graphics g, int clipWidth) {
        if (this.lastClipWidth != clipWidth) {
            this.lastClipWidth = clipWidth;
            for (int i = 0; i < this.lines.length; i++) {
                String line = this.lines[i];
                // An overflowing line loses one character at a time until it plus "..." is
                // narrower than clipWidth. If nothing fits, the line becomes just "...".
                if (line.length() > 0 && this.style.font.stringWidth(line) > clipWidth) {
                    while (line.length() > 0) {
                        line = line.substring(0, line.length() - 1);
                        if (this.style.font.stringWidth(line + "...") < clipWidth) {
                            break;
                        }
                    }
                    line = line + "...";
                }
                this.displayLines[i] = line;
            }
        }
        g.setColor(this.style.fontColor);
        g.setFont(this.style.font);
        if ((this.style.alignment & 4) == 4) {
            for (int i = 0; i < this.lines.length; i++) {
                // The centre offset uses each line's own cut width, so lines of different length
                // are centred individually.
                g.drawString(this.displayLines[i], x + ((clipWidth - this.style.font.stringWidth(this.displayLines[i])) / 2), y, Graphics.TOP | Graphics.LEFT);
                y += this.style.fontHeight;
            }
        } else if ((this.style.alignment & 2) == 2) {
            for (int i = 0; i < this.lines.length; i++) {
                g.drawString(this.displayLines[i], x + clipWidth, y, Graphics.TOP | Graphics.RIGHT);
                y += this.style.fontHeight;
            }
        } else {
            for (int i = 0; i < this.lines.length; i++) {
                g.drawString(this.displayLines[i], x, y, Graphics.TOP | Graphics.LEFT);
                y += this.style.fontHeight;
            }
        }
    }

    public final String getText() {
        return this.text;
    }

    public final void setText(String text2) {
        if (text2 == null) {
            text2 = "";
        }
        // Equal text does nothing, so invalidate runs only on a real change.
        if (!this.text.equals(text2)) {
            this.text = text2;
            // Counts newlines, so "a\nb\n" gives 3 lines: "a", "b" and "".
            int lineCount = 1;
            int pos = -1;
            do {
                pos = this.text.indexOf("\n", pos + 1);
                if (pos != -1) {
                    lineCount++;
                    continue;
                }
            } while (pos != -1);
            this.lines = new String[lineCount];
            this.shortLines = new String[lineCount];
            this.displayLines = new String[lineCount];
            int lastPos = -1;
            int i = 0;
            while (i < lineCount) {
                int nextPos = this.text.indexOf("\n", lastPos + 1);
                if (nextPos != -1) {
                    if (lastPos + 1 == nextPos) {
                        this.lines[i] = "";
                    } else {
                        this.lines[i] = this.text.substring(lastPos + 1, nextPos);
                    }
                    lastPos = nextPos;
                    i++;
                } else {
                    // A trailing newline leaves an empty last line instead of skipping it.
                    if (lastPos + 1 == this.text.length()) {
                        this.lines[i] = "";
                    } else {
                        this.lines[i] = this.text.substring(lastPos + 1);
                    }
                    break;
                }
            }
            for (int i2 = 0; i2 < lineCount; i2++) {
                if (this.lines[i2].length() > 7) {
                    this.shortLines[i2] = this.lines[i2].substring(0, 7) + "...";
                } else {
                    this.shortLines[i2] = this.lines[i2];
                }
                this.displayLines[i2] = "";
            }
            // Resetting the cached width makes the next paintText fit the new lines.
            this.lastClipWidth = -1;
            invalidate();
        }
    }

    /**
     * Full text height for all lines; CheckBoxItem uses it to centre the text.
     */
    public final int getTextHeight() {
        return this.style.fontHeight * this.lines.length;
    }
}
