/*
 * Paints a one-color border as nested one-pixel rectangles, one per unit of the inherited left
 * inset, each a pixel further in.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class BorderFrame extends Padding
{   
    private final int color;

    public BorderFrame(int margin,int color)
    {
        super(margin);

        this.color=color;
    }

    public void paintSelf(int x,int y,int w,int h,Graphics g)
    {
        g.setColor(color);
        for(int i=0;i<left;i++)
            g.drawRect(x+i,y+i,w-2*i-1,h-2*i-1);
    }
}
