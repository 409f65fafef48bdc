/*
 * Non-selectable item that shows one image, sized exactly to it and drawn centered horizontally at
 * the top; a null image gives zero size.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PictureItem extends BaseItem
{
    private Image image=null;

    public PictureItem(Image img,LayoutStyle style)
    {
        super(style);
        
        setImage(img);
        setSelectable(false);
    }

    public String getTypeName()
    {
        return "imageitem";
    }

    public void initContent()
    {
        if(image!=null)
        {
            // Minimum and preferred sizes both equal the image size, so layout neither shrinks nor
            // stretches the item around it.
            minX=prefWidth=image.getWidth();
            minY=prefHeight=image.getHeight();
        }
        else
        {
            minX=prefWidth=0;
            minY=prefHeight=0;
        }
    }

    public void paintContent(int x,int y,Graphics g)
    {
        if(image!=null)
        {
            // Centers by half the spare width: content 100 wide and an image 60 wide draw at x+20.
            g.drawImage(image,x+(getContentWidth()-image.getWidth())/2,y,Graphics.TOP|Graphics.LEFT);
        }
    }

    public final void setImage(Image image)
    {
        this.image=image;
        invalidate();
    }
}
