/*
 * Background that fills its area with white, then repeats the image from the area's top-left
 * corner under a clip that ClipStack saves and restores.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TiledBackground extends BorderBase {
  // Fields declaration
  private Image image;
  private int alignment, color;
  private int tileWidth, tileHeight;
  // End of fields declaration

  public TiledBackground(Image image, int alignment, int color) {
    this.image=image;
    this.alignment=alignment;
    this.color=color;
    tileWidth=this.image.getWidth();
    tileHeight=this.image.getHeight();
  }

  public void paint(int clipX, int clipY, int clipWidth, int clipHeight, Graphics g) {

      // Fill area with background color
      g.setColor(0x00FFFFFF);
      g.fillRect(clipX, clipY, clipWidth, clipHeight);

      ClipStack clipStack=new ClipStack(g);
      g.setClip(clipX, clipY, clipWidth, clipHeight);
      // One tile more than fits is drawn in each direction to cover the remainder, and the clip
      // cuts it. Width 100 with 30-pixel tiles draws columns at 0, 30, 60 and 90.
      int tileXCount=clipWidth/tileWidth;
      int tileYCount=clipHeight/tileHeight;
      for (int dispX=0;dispX<=tileXCount;dispX++) {
        for (int dispY=0;dispY<=tileYCount;dispY++) {
          g.drawImage(image, clipX+dispX*tileWidth, clipY+dispY*tileHeight, Graphics.TOP|Graphics.LEFT);
        }
      }
      clipStack.restore(g);
  }
}
