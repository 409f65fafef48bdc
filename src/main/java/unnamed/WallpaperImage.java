/*
 * Background painter that fills its area with a color, then draws an image placed by alignment
 * bits; with none of those bits set the image sits at the top left.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class WallpaperImage extends BorderBase
{
    private int alignment;
    private Image image;
    private int color;
    
    public WallpaperImage(Image image,int alignment,int color)
    {
        this.alignment=alignment;
        this.image=image;
        this.color=color;
    }
    
    public void paint(int x,int y,int w,int h,Graphics g)
    {
        // A color of -1 skips the fill and leaves the area unfilled.
        if(color!=-1)
        {
            g.setColor(color);
            g.fillRect(x,y,w,h);
        }
        
        if(image!=null)
        {
            // E.g. width 240, an image 100 wide and the horizontal center bit give an x offset of
            // 70.
            int xx=0,yy=0;
            
            // 2: right, 4: horizontal center, 16: bottom, 32: vertical center
            if((alignment&2)==2)
                xx=w-image.getWidth();
            else if((alignment&4)==4)
                xx=(w-image.getWidth())/2;
            
            if((alignment&0x10)==16)
                yy=h-image.getHeight();
            else if((alignment&0x20)==32)
                yy=(h-image.getHeight())/2;
            
            // The translation is undone after drawing, so later painting keeps the caller's
            // origin.
            g.translate(x+xx,y+yy);
            g.drawImage(image,0,0,Graphics.TOP|Graphics.LEFT);
            g.translate(-x-xx,-y-yy);
        }
    }

    public int getAlignment()
    {
        return alignment;
    }

    public int getColor()
    {
        return color;
    }
}
