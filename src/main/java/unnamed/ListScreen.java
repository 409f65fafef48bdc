/*
 * Shows a ShopPanel and keeps two optional commands in step with it: primaryCommand is on screen
 * only while a product is selected, and secondaryCommand only while a link is selected. onItem,
 * the panel's change callback, reapplies that rule after each change.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public class ListScreen extends BaseScreen implements ItemCallback {
   public ShopPanel listView;
   public Command primaryCommand = null;
   public Command secondaryCommand = null;
   
   
   public ListScreen() {
      super(null, null);
      listView = new ShopPanel();
      setContent(listView);
      listView.setChangeListener(this);
   }
   
   public void setModel(ElementInfo info) {
      listView.loadShop(info);
   }
   
   public int getSelectedIndex() {
      return listView.getSelectedProductIndex();
   }
   
   public int getSelectedLinkIndex() {
      return listView.getSelectedLinkIndex();
   }
   
   public void setPrimaryCommand(Command command) {
      // The old command is removed only when the current selection would have shown it, and the
      // new one is added under the same test.
      if (primaryCommand != null && getSelectedIndex() != -1) removeCommand(primaryCommand);
      primaryCommand = command;
      if (primaryCommand != null && getSelectedIndex() != -1) addCommand(primaryCommand);
   }
   
   public void setSecondaryCommand(Command command) {
      if (secondaryCommand != null && getSelectedLinkIndex() != -1) removeCommand(secondaryCommand);
      secondaryCommand = command;
      if (secondaryCommand != null && getSelectedLinkIndex() != -1) addCommand(secondaryCommand);
   }
   
   public void onItem(BaseItem item) {
      if (primaryCommand != null && getSelectedIndex() != -1) addCommand(primaryCommand);
      else if (primaryCommand != null) removeCommand(primaryCommand);
      
      if (secondaryCommand != null && getSelectedLinkIndex() != -1) addCommand(secondaryCommand);
      else if (secondaryCommand != null) removeCommand(secondaryCommand);
   }
}
