/*
 * Draws eight dots in a ring in the style's font color, with one white dot whose position advances
 * each time applyFilter increments the frame counter.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An BaseItem that displays an animated busy "spinner."
 */
public class SpinnerWidget
extends BaseItem
{
    /**
     * Dot offsets from the centre lie roughly on a circle of radius 15, with indices running
     * clockwise on screen from bottom-right.
     */
    private static int[] xOffsets = new int[]
        {
            11, 0, -11, -15, -11, 0, 11, 15
        };
    private static int[] yOffsets = new int[]
        {
            11, 15, 11, 0, -11, -15, -11, 0
        };
    public int frame = 0;

    public String getTypeName()
    {
        return "spinning-fgi";
    }

    public void initContent()
    {
        // A size of 38 fits the ring, whose dots span 34 pixels across, and leaves 2 pixels per
        // side.
        minX = minY = prefWidth = prefHeight = 38;
    }

    public void paintContent(int x, int y, Graphics g)
    {
        // Shifting by half the 4-pixel dot puts each dot's centre on its offset.
        x += getContentWidth() / 2 - 2;
        y += getContentHeight() / 2 - 2;
        g.setColor(style.fontColor);
        for (int i = 0; i < xOffsets.length; i++)
        {
            if (i == frame % xOffsets.length)
            {
                g.setColor(0xFFFFFF);
            }
            g.fillArc(x + xOffsets[i], y + yOffsets[i], 4, 4, 0, 360);
            if (i == frame % xOffsets.length)
            {
                g.setColor(style.fontColor);
            }
        }
    }

    public boolean applyFilter()
    {
        frame++;
        return true;
    }
}
