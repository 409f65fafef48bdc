/*
 * Draws a one-line text label that scrolls sideways as a looping marquee when it is wider than its
 * content area. setText keeps the original text as the label and stores a copy with newlines
 * turned into double spaces for drawing and sizing. applyFilter stamps the time of each call, and
 * paintContent reads those times. Within 500 ms of the last call the offset follows a fixed-speed
 * cycle from focusStartTime; after that it runs out quickly to the end and rests at zero. A halo
 * color from the style adds 2 pixels in each direction and switches drawing to the shadowed
 * painter.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class StringTickerItem extends BaseItem
{

    private String text = "";
    /**
     * -1 means no halo; any other value is the parsed halo-color.
     */
    private int haloColor = -1;
    public int scrollOffset = 0;
    /**
     * Both stay -1 while the text is not scrolling; applyFilter sets them, and a finished run-out
     * clears them.
     */
    public long focusStartTime = -1L;
    public long lastFocusTime = -1L;

    public StringTickerItem(String text, LayoutStyle style)
    {
        super (style);
        setText (text);
        applyHaloColor();
    }

    private void applyHaloColor()
    {
        if (style.getProperty ("halo-color") != null)
        {
            haloColor = StyleSheetLoader.parseColor (style.getProperty ("halo-color"));
        }
    }

    public String getTypeName()
    {
        return "stringticker";
    }

    /**
     * The minimum width is five 'w' glyphs, and the preferred width is the whole text capped at
     * the maximum content width, so long text gets a bounded box and scrolls inside it.
     */
    public void initContent()
    {
        minX = style.font.charWidth ('w') * 5;
        prefWidth = style.font.stringWidth (text);
        minY = style.fontHeight;
        prefHeight = style.fontHeight;
        if (haloColor != -1)
        {
            minX += 2;
            minY += 2;
            prefWidth += 2;
            prefHeight += 2;
        }
        if (prefWidth > getContentMaxWidth())
        {
            prefWidth = getContentMaxWidth();
        }
    }

    public void paintContent (int x, int y, Graphics g)
    {
        int contentWidth = getContentWidth();
        // The halo's 2 extra pixels count in the scroll span, so the shadow is not clipped.
        int textWidth = text.length() > 0 ? style.font.stringWidth (text) : 0;
        if (haloColor != -1)
        {
            textWidth += 2;
        }

        g.setColor (style.fontColor);
        g.setFont (style.font);
        if (contentWidth < textWidth)
        {
            // text is wider than available width - animate text in marquee style with continuous cycle
            if (lastFocusTime == -1L)
            {
                scrollOffset = 0;
            }
            else
            {
                // scroll through contentWidth/2+textWidth pixels
                if ((System.currentTimeMillis() - lastFocusTime) > 500)
                {
                    // Run-out: each paint moves a third of the remaining distance plus 4 px; with
                    // textWidth 200, contentWidth 100 and offset 100, diff is 150 and the offset
                    // goes to 154, then 190, 214 and on until it reaches 249 and resets.
                    int diff = (textWidth + contentWidth / 2 - scrollOffset);
                    scrollOffset += (diff / 3) + 4;
                    if (scrollOffset >= textWidth + contentWidth / 2 - 1)
                    {
                        scrollOffset = 0;
                        lastFocusTime = -1L;
                        focusStartTime = -1L;
                    }
                }
                else
                {
                    // one scroll cycle takes cycleTime ms
                    int cycleTime = textWidth * 1000 / (2 * style.font.charWidth ('w'));
                    // Maps elapsed time onto 0..textWidth+contentWidth/2; with textWidth 200, a 10
                    // px 'w' and contentWidth 100, cycleTime is 10000 ms, and at 4000 ms the
                    // offset is 4000*250/10000 = 100.
                    scrollOffset = (int) ((System.currentTimeMillis() - focusStartTime) % cycleTime) * (textWidth + contentWidth / 2) / cycleTime;
                }
            }
            // The first copy is drawn while part of it is still right of x; the second follows
            // after a gap of contentWidth/2 and appears once the first copy's end is inside the
            // area, and at the full span it sits where the first copy starts, so the wrap to 0
            // looks seamless.
            if (haloColor == -1)
            {
                if (textWidth - scrollOffset > 0)
                {
                    g.drawString (text, x - scrollOffset, y, Graphics.TOP | Graphics.LEFT);
                }
                if (textWidth - scrollOffset < contentWidth)
                {
                    g.drawString (text, x - scrollOffset + contentWidth / 2 + textWidth, y, Graphics.TOP | Graphics.LEFT);
                }
            }
            else
            {
                if (textWidth - scrollOffset > 0)
                {
                    ShadowTextPainter.drawShadowedString (text, g, x - scrollOffset, y, haloColor, style.fontColor);
                }
                if (textWidth - scrollOffset < contentWidth)
                {
                    ShadowTextPainter.drawShadowedString (text, g, x - scrollOffset + contentWidth / 2 + textWidth, y, haloColor, style.fontColor);
                }
            }
        }
        else
        {
            // text fits into available width - just draw it once
            if (haloColor == -1)
            {
                g.drawString (text, x, y, Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                ShadowTextPainter.drawShadowedString (text, g, x, y, haloColor, style.fontColor);
            }
        }
    }

    /**
     * Stamps the current time as the last call and, on the first call of a run, as the cycle
     * start; it always returns true.
     */
    public boolean applyFilter()
    {
        lastFocusTime = System.currentTimeMillis();
        if (focusStartTime == -1L)
        {
            focusStartTime = lastFocusTime;
        }
        return true;
    }

    public final String getText()
    {
        return getLabel();
    }

    public final void setText (String text)
    {
        // Null becomes the empty string, and text equal to the current label returns early without
        // invalidating.
        if (text == null)
        {
            text = "";
        }
        if (text.equals (getLabel()))
        {
            return;
        }
        setLabel (text);
        // remove all newlines, replace with spaces: StringTickerItem does not support newlines
        while (text.indexOf ("\n") != -1)
        {
            // Each pass replaces the first newline with two spaces, so "a\nb" becomes "a  b"; the
            // label keeps the newline, so getText returns the original.
            text = text.substring (0, text.indexOf ("\n")) + "  " + text.substring (text.indexOf ("\n") + 1);
        }
        this.text = text;

        invalidate();
    }
}
