/*
 * Scroll indicator drawn as an image or, without one, as a filled rectangle in the slider color.
 * The owner calls updateHorizontal or updateVertical with the total size, the visible window and
 * the scroll offset. These size the track to the window, size the slider in proportion, shift it
 * through the content inset, and paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Scrollbar extends BaseItem
{
    public Image image=null;
    public int barWidth=0,barHeight=0;
    public int sliderColor=0;

    public Scrollbar(Image img,LayoutStyle style)
    {
        super(style);
        image=img;
  
        // sliderWidth sets both bar sides; a missing or bad width leaves zero size and also skips
        // reading the color, which then stays 0.
        try{
          barWidth=barHeight=Integer.parseInt
                             (style.getProperty("sliderWidth"));
          sliderColor=StyleSheetLoader.parseColor(
                      style.getProperty("sliderColor"));
        }
        catch(Throwable t){}
    }

    public String getTypeName()
    {
        return "scrollbar";
    }

    public void paintContent(int x,int y,Graphics g)
    {
        if (image!=null)
        {
            // Nothing is drawn when the image or bar does not fit the content area.
            if (image.getWidth()>getContentWidth() ||
                image.getHeight()>getContentHeight())return;
            g.drawImage(image,x,y,Graphics.TOP|Graphics.LEFT);
        }
        else
        {
            if (barWidth>getContentWidth() ||
                barHeight>getContentHeight())return;
            g.setColor(sliderColor);
            g.fillRect(x,y,barWidth,barHeight);
        }
    }

    public void initContent()
    {
        minX=prefWidth=image!=null?image.getWidth():barWidth;
        minY=prefHeight=image!=null?image.getHeight():barHeight;
    }

    public void updateHorizontal(int x,int y,int size,int window,int offset,Graphics g)
    {
        // Content that fits its window needs no bar, and this also keeps size-window above zero
        // for the division below.
        if (size<=window)return;
        
        setMaxWidth(window);
        setMaxHeight(getNaturalHeight());

        if (image==null)barWidth=getContentWidth()*window/size;
        else barWidth=image.getWidth();

        contentInsetX=-(getContentWidth()-barWidth)*offset/(size-window);

        paint(x,y,g);
    }

    public void updateVertical(int x,int y,int size,int window,int offset,Graphics g)
    {
        if (size<=window)return;

        setMaxWidth(getNaturalWidth());
        setMaxHeight(window);

        if (image==null)barHeight=(getContentHeight()*window/size);
        else barHeight=image.getHeight();

        // E.g. a track of 100, window 200 and size 800 give a bar height of 25, and offset 300
        // gives an inset of -(75*300/600) = -37 after integer division.
        contentInsetY=-((getContentHeight()-(barHeight))*offset/(size-window));
        paint(x,y,g);
    }

    public int getNaturalWidth()
    {
        return (image!=null?image.getWidth():barWidth)+style.totalWidth;
    }

    public int getNaturalHeight()
    {
        return (image!=null?image.getHeight():barHeight)+style.totalHeight;
    }
}
