/*
 * Callback that receives an image once it is loaded for an item.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public interface ImageListener {
	public abstract void onImageLoaded(Item item, Image image);
}
