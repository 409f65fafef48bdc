/*
 * Lays out a contact row with an optional avatar at the left, an optional icon at the right edge,
 * and the name ticker stacked above the status ticker in between. initContent measures that row
 * and paintContent draws it. Each setter calls invalidate so the row is measured again.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ContactItem extends BaseItem {
   public StringTickerItem name;
   public Image icon;
   public StringTickerItem status;
   public Image avatar;
   
   
   public ContactItem(String name, Image icon, String status, Image avatar) {
      this.name = new StringTickerItem(name, StyleSheetLoader.getStyle("contactitem.name"));
      this.status = new StringTickerItem(status, StyleSheetLoader.getStyle("contactitem.status"));
      setIcon(icon);
      this.avatar = avatar;
   }
   
   public String getTypeName() {return "contactitem";}
   
   public void initContent() {
      prefWidth = 0;
      minX = 0;
      prefHeight = 0;
      minY = 0;
      if (avatar != null) {
         // Each image adds its width plus one spacing: an avatar of 32, an icon of 16 and spacing
         // 2 give 52 before the text is added.
         minX = minX + avatar.getWidth() + style.spacing;
         minY = Math.max(avatar.getHeight(), minY);
      }
      if (icon != null) {
         minX = minX + icon.getWidth() + style.spacing;
         minY = Math.max(icon.getHeight(), minY);
      }
      minY = Math.max(name.getBottom() + status.getBottom(), minY);
      prefHeight = minY;
      // prefWidth and minX share the image widths and differ only in the text part, which is the
      // wider of name and status.
      prefWidth = minX;
      minX += Math.max(name.getMinWidth(), status.getMinWidth());
      prefWidth += Math.max(name.getPrefWidth(), status.getPrefWidth());
   }
   
   public void paintContent(int x, int y, Graphics g) {
      int availWidth = getLayoutWidth();
      if (icon != null) {
         // The icon is right-aligned and both images are centred vertically; each shrinks the text
         // width by its width plus spacing.
         g.drawImage(icon, x + getLayoutWidth() - icon.getWidth(), y + (getLayoutHeight() - icon.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
         availWidth = availWidth - icon.getWidth() - style.spacing;
      }
      if (avatar != null) {
         g.drawImage(avatar, x, y + (getLayoutHeight() - avatar.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
         x = x + avatar.getWidth() + style.spacing;
         availWidth = availWidth - avatar.getWidth() - style.spacing;
      }
      name.setMaxWidth(availWidth);
      status.setMaxWidth(availWidth);
      // Centres the two-line text block vertically within the layout height.
      int textY = y + (getLayoutHeight() - name.getBottom() - status.getBottom()) / 2;
      name.paint(x, textY, g);
      status.paint(x, textY + name.getBottom(), g);
   }
   
   public boolean applyFilter() {
      boolean changed = false;
      // Each filter is called in its own statement, so all three run even after one reports a
      // change.
      if (name.applyFilter()) changed = true;
      if (status.applyFilter()) changed = true;
      if (super.applyFilter()) changed = true;
      return changed;
   }
   
   public void setStatusAndAvatar(String status, Image avatar) {
      this.status.setText(status);
      this.avatar = avatar;
      invalidate();
   }
   
   public void setName(String name) {
      this.name.setText(name);
      invalidate();
   }
   
   public void setIcon(Image icon) {
      this.icon = icon;
      invalidate();
   }
   
}
