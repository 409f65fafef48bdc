/*
 * Paints a wrapped border and then overlays a soft shadow along the edges selected by flag bits: 8
 * top, 2 right, 16 bottom, 1 left. Edge strips are repeated from four 15-pixel gradient tiles
 * built once when the class loads, and are clipped so they stop short of the corners. When the
 * inner border reports a corner size, corner sprites are built too. paint places the full corner
 * sprite where both adjacent edges are flagged and the one-sided sprite, turned by a transform,
 * where only one is.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class EdgeFrame extends BorderBase
{

    /**
     * Thickness of each shadow strip; the tiles are made in the static block, so a later change
     * does not resize them.
     */
    public static int tileSize=7;
    /**
     * Black with rising alpha, lightest first; it is indexed by positions below tileSize, so
     * tileSize must not exceed these seven entries.
     */
    private static int[] palette = new int[] {
            0x0a000000,
            0x1c000000,
            0x34000000,
            0x54000000,
            0x79000000,
            0x97000000,
            0xad000000,

    };
    private static Image bottomImage=null;
    private static Image topImage=null;
    private static Image rightImage=null;
    private static Image leftImage=null;
    private BorderBase inner;
    private int cornerSize;
    private int cornerInset;
    private int innerSize=0;
    /**
     * Number of flagged edges touching each corner: index 0 top-right, 1 bottom-right, 2
     * bottom-left, 3 top-left.
     */
    private byte[] edgeCounts={0,0,0,0};
    private Sprite cornerSprite;
    private Sprite edgeSprite;
    private int flags;

    static {
        initImages();
    }
    /**
     * Each tile is 15 pixels long and tileSize thick, darkest on the outer side: bottomImage uses
     * palette[y], so its last row is palette[6].
     */
    private static void initImages(){
        int w=15;
        int[] data=new int[w*tileSize];
        for(int x=0;x<w;++x)
        {
            for(int y=0;y<tileSize;++y)
            {
                data[x+y*w]=palette[y];
            }
        }
        bottomImage=Image.createRGBImage(data,w,tileSize,true);
        for(int x=0;x<w;++x)
        {
            for(int y=0;y<tileSize;++y)
            {
                data[x+y*w]=palette[tileSize-1-y];
            }
        }
        topImage=Image.createRGBImage(data,w,tileSize,true);
        w=tileSize;
        int h=15;
        data=new int[w*h];
        for(int x=0;x<w;++x)
        {
            for(int y=0;y<h;++y)
            {
                data[x+y*w]=palette[x];
            }
        }
        rightImage=Image.createRGBImage(data,w,h,true);
        for(int x=0;x<w;++x)
        {
            for(int y=0;y<h;++y)
            {
                data[x+y*w]=palette[tileSize-1-x];
            }
        }
        leftImage=Image.createRGBImage(data,w,h,true);
    }
    public EdgeFrame(BorderBase inner,int flags)
    {
        this.inner=inner;
        this.flags=flags;
        // Only these two inner border types supply a corner size; with any other, innerSize stays
        // 0, no corner sprites are made and paint draws no corners.
        if(inner instanceof RoundedBackground)
        {
            innerSize=((RoundedBackground)inner).getCornerSize();
        }
        if(inner instanceof TiledBorder)
        {
            innerSize=((TiledBorder)inner).getCornerSize();
        }
        if(flags!=0)
        {
            countEdges();
        }
        if(innerSize>0)
        {
            buildCorners();
        }
    }
    /**
     * Masks are ordered top, right, bottom, left, and each flagged edge bumps the corners at both
     * of its ends. For flags 10 (top and right), top-right gets 2 while top-left and bottom-right
     * get 1.
     */
    private void countEdges()
    {
        int[] mask={
            8,2,16,1};
        for(int i=0;i<mask.length;++i)
        {
            if( (flags & mask[i])==mask[i])
            {
                if(i==0)
                    edgeCounts[3]++;
                else edgeCounts[i-1]++;
                edgeCounts[i]++;
            }
        }
    }
    private void buildCorners()
    {
        // The corner is at least one strip thick; cornerInset, twice that, is what the strip clips
        // subtract so the strips skip both corners.
        cornerSize=Math.max(innerSize,tileSize);
        cornerInset=cornerSize*2;
        int[] data=new int[cornerSize*cornerSize];
        for(int y=0;y<cornerSize;++y)
        {
            for(int x=0;x<cornerSize;++x)
            {
                // Inside the rounded square, pixels with x+y below innerSize stay transparent and
                // the shade fades away from that diagonal. With innerSize 4 and tileSize 7, pixel
                // (1,1) is 0, (2,3) gets palette[5], and (5,2), outside the square, gets
                // palette[4].
                if(x<innerSize && y<innerSize)
                {
                    data[x+y*cornerSize]=x+y<innerSize||tileSize-y-x+innerSize-1<0?0:palette[tileSize-y-x+innerSize-1];
                }
                else if(x>y)
                {
                    data[x+y*cornerSize]=palette[cornerSize-y-1];
                }
                else
                {
                    data[x+y*cornerSize]=palette[cornerSize-x-1];
                }
            }
        }
        Image img=Image.createRGBImage(data,cornerSize,cornerSize,true);
        cornerSprite=new Sprite(img);
        img=null;
        // Flags 27 set all four edges, so every corner counts two and the one-sided sprite is
        // never used. The reused array keeps its transparent cut triangle, and the rest gets a
        // top-edge gradient that is darkest in row 0.
        if(flags!=27)
        {
            for(int y=0;y<cornerSize;++y)
            {
                for(int x=0;x<cornerSize;++x)
                {
                    if(x+y<innerSize||tileSize-y-1<0)
                        continue;
                    data[x+y*cornerSize]=palette[tileSize-y-1];
                }
            }
            img=Image.createRGBImage(data,cornerSize,cornerSize,true);
            edgeSprite=new Sprite(img);
        }
    }
    private boolean hasFlag(int f)
    {
        return (flags&f)==f;
    }
    public void paint(int x,int y,int w,int h,Graphics g)
    {
        // The inner border paints first under the saved clip, which is restored before the strip
        // clips are applied.
        ClipStack clip=new ClipStack(g);
        inner.paint(x,y,w,h,g);
        clip.restore(g);
        // Side strips leave cornerSize free at top and bottom. Tiles step up from h-15 by 15 until
        // they pass y: for h=40 they start at 25, 10 and -5, and the clip trims the overhang.
        g.setClip(x,y+cornerSize,w,h-cornerInset);
        if(hasFlag(2))
        {
            for(int j=h-15;j>-15;j-=15)
            {
                g.drawImage(rightImage,x+w-tileSize,y+j,Graphics.TOP|Graphics.LEFT);
            }
        }
        if(hasFlag(1))
        {
            for(int j=h-15;j>-15;j-=15)
            {
                g.drawImage(leftImage,x,y+j,Graphics.TOP|Graphics.LEFT);
            }
        }
        g.setClip(x+cornerSize,y,w-cornerInset,h);
        if(hasFlag(16))
        {
            for(int j=w-15;j>-15;j-=15)
            {
                g.drawImage(bottomImage,x+j,y+h-tileSize,Graphics.TOP|Graphics.LEFT);
            }
        }
        if(hasFlag(8))
        {
            for(int j=w-15;j>-15;j-=15)
            {
                g.drawImage(topImage,x+j,y,Graphics.TOP|Graphics.LEFT);
            }
        }
        clip.restore(g);
        clip=null;
        // The full sprite is drawn unturned at top-left and turned 90, 180 and 270 degrees for
        // top-right, bottom-right and bottom-left. The one-sided sprite is mirrored or turned
        // according to which of the two edges is flagged.
        if(cornerSize>0)
        {//draw corners
            Sprite sprite=null;
            if(edgeCounts[3]>0)
            {
                if(edgeCounts[3]==2)
                {
                    sprite=cornerSprite;
                    sprite.setTransform(Sprite.TRANS_NONE);
                }
                if(edgeCounts[3]==1)
                {
                    sprite=edgeSprite;
                    sprite.setTransform(Sprite.TRANS_NONE);
                    if(hasFlag(1))
                    {
                        sprite.setTransform(Sprite.TRANS_MIRROR_ROT270);
                    }
                    else
                    {
                        sprite.setTransform(Sprite.TRANS_NONE);
                    }
                }
                sprite.setPosition(x,y);
                sprite.paint(g);
                sprite=null;
            }
            if(edgeCounts[0]>0)
            {
                if(edgeCounts[0]==2)
                {
                    sprite=cornerSprite;
                    sprite.setTransform(Sprite.TRANS_ROT90);
                }
                if(edgeCounts[0]==1)
                {
                    sprite=edgeSprite;
                    if(hasFlag(8))
                    {
                        sprite.setTransform(Sprite.TRANS_MIRROR);
                    }
                    else
                    {
                        sprite.setTransform(Sprite.TRANS_ROT90);
                    }
                }
                sprite.setPosition(x+w-cornerSize,y);
                sprite.paint(g);
                sprite=null;
            }
            if(edgeCounts[1]>0)
            {
                if(edgeCounts[1]==2)
                {
                    sprite=cornerSprite;
                    sprite.setTransform(Sprite.TRANS_ROT180);
                }
                if(edgeCounts[1]==1)
                {
                    sprite=edgeSprite;
                    if(hasFlag(2))
                    {
                        sprite.setTransform(Sprite.TRANS_MIRROR_ROT90);
                    }
                    else
                    {
                        sprite.setTransform(Sprite.TRANS_ROT180);
                    }
                }
                sprite.setPosition(x+w-cornerSize,y+h-cornerSize);
                sprite.paint(g);
                sprite=null;
            }
            if(edgeCounts[2]>0)
            {
                if(edgeCounts[2]==2)
                {
                    sprite=cornerSprite;
                    sprite.setTransform(Sprite.TRANS_ROT270);
                }
                if(edgeCounts[2]==1)
                {
                    sprite=edgeSprite;
                    if(hasFlag(16))
                    {
                        sprite.setTransform(Sprite.TRANS_MIRROR_ROT180);
                    }
                    else
                    {
                        sprite.setTransform(Sprite.TRANS_ROT270);
                    }
                }
                sprite.setPosition(x,y+h-cornerSize);
                sprite.paint(g);
                sprite=null;
            }
        }
    }
}
