/*
 * Splash screen with a top and a bottom logo, a rotating 20-degree wedge inside a circle, and a
 * status line. The constructor starts a thread that every 100 ms moves the wedge 10 degrees,
 * paints into the canvas buffer and flushes it. hideNotify sets stopped, which ends that thread
 * for good, since nothing in this class clears it. layoutSpinner places the circle and the text
 * from the current size.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class SplashCanvas extends GameCanvas implements Runnable
{

    private Image topLogo;
    private Image bottomLogo;
    private int width=0;
    private int height=0;
    private boolean stopped=false;
    private int angle=0;
    private int spinnerRadius=10;
    private int fontHeight;
    private int arcX;
    private int arcY;
    private int arcSize;
    private int textY;
    private String status="Starting...";

    public SplashCanvas(Image topLogo,Image bottomLogo)
    {
        super(false);
        this.topLogo=topLogo;
        this.bottomLogo=bottomLogo;
        new Thread(this).start();
    }
    public void hideNotify()
    {
        stopped=true;
        super.hideNotify();
    }
    public void run()
    {
        while(!stopped)
        {
            // The angle runs 360, 350 and so on down to 0, then jumps back to 360; lowering it
            // turns the wedge clockwise, because arc angles count counter-clockwise.
            angle-=10;
            if(angle<0)
            {
                angle=360;
            }
            paint(this.getGraphics());
            flushGraphics();
            try
            {
                Thread.sleep(100);
                Thread.yield();
            }
            catch(InterruptedException ie)
            {
            }
        }
    }
    public void sizeChanged(int w,int h)
    {
        super.sizeChanged(w,h);
        width=w;
        height=h;
        layoutSpinner();
    }
    public void paint(Graphics g)
    {
        // A zero width or height means sizeChanged has not run yet, so the layout is taken from
        // the canvas directly.
        if(width*height==0)
        {
            layoutSpinner();
        }
        g.setColor(0xffffff);
        g.fillRect(0,0,width,height);
        if(topLogo!=null)
        {
            g.drawImage(topLogo,width/2,0,Graphics.HCENTER|Graphics.TOP);
        }
        if(bottomLogo!=null)
        {
            g.drawImage(bottomLogo,width,height,Graphics.BOTTOM|Graphics.RIGHT);
        }

        g.setColor(0x818181);
        g.fillArc(arcX, arcY, arcSize+1, arcSize+1, angle, 20);
        g.setColor(0xa7a7a7);
        g.drawArc(arcX, arcY, arcSize, arcSize, 0,360);

        g.drawString(status,width/2,textY,
        Graphics.HCENTER|Graphics.TOP);
    }
    /**
     * Replaces the line of text under the spinner.
     */
    public void setStatus(String text)
    {
        status=text;
        repaint();
    }
    private void layoutSpinner()
    {
        width=this.getWidth();
        height=getHeight();
        fontHeight= Font.getDefaultFont().getHeight();
        // Without a top logo, the 20-pixel spinner sits above the text near the bottom: with
        // height 320 and font 16, arcY is 320-40-15-16 = 249.
        if(topLogo==null)
        {
            spinnerRadius=20;
            arcY=height-2*spinnerRadius-15-fontHeight;
        }
        else
        {
            arcY=topLogo.getHeight()+5;
            // With a logo, the spinner sits 5 pixels below it and shrinks when half the space left
            // is smaller than the current radius: height 320, logo 280 and font 16 give
            // (320-280-15-16)/2 = 4.
            if(topLogo!=null && spinnerRadius>(height-topLogo.getHeight()-15-fontHeight)/2)
            {
                spinnerRadius=(height-topLogo.getHeight()-15-fontHeight)/2;
            }
            else
            {
                spinnerRadius=20;
            }
        }
        arcX=width/2-spinnerRadius;
        arcSize=2*spinnerRadius;
        textY=arcY+arcSize+15;

    }

}
