/*
 * Wraps an LCDUI Command as a list item that shows its label, says whether it stays fixed or may
 * serve as a base, and yields a sort key from its type and priority.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public class CommandItem extends ImageListItem {
   private Command command;
   private BaseItem target;
   public int sizeLimit = Integer.MAX_VALUE;
   public Image icon = null;
   private boolean allowed = true;
   
   public static int[] typeRanks;
   public static int typeWeight = 1000000;
   
   public boolean pinned = false;
   
   public CommandItem(Command command, Image icon, BaseItem target) {
      super(icon, null, null);
      initCommand(command, target);
   }

   public CommandItem(Command command, Image icon, BaseItem target, LayoutStyle style) {
      super(icon, null, null, style);
      initCommand(command, target);
   }
   
   private void initCommand(Command command, BaseItem target) {
      if (command == null) throw new NullPointerException();
      // The shared select command takes its label from the message table, falling back to
      // "Select"; other commands keep their own label.
      String label = (command == ItemListScreen.selectCommand)? StyleSheetLoader.getMessage("menu.command.list-select-command.label", "Select") : command.getLabel();
      this.setText(label);
      this.setLabel(label);
      this.command = command;
      this.target = target;
      String types;
      if ((types = StyleSheetLoader.getMessage("menu.commandtypes.cannot.be.base", null)) != null) {
         // Wrapping both the list and the type in commas matches whole entries only: with the list
         // "12", type 2 searches for ",2," in ",12," and stays allowed.
         if (("," + types + ",").indexOf("," + this.command.getCommandType() + ",") != -1) allowed = false;
      }
   }
   
   public String getTypeName() {return "commanditem";}
   public Command getCommand() {return command;}
   public BaseItem getTarget() {return target;}
   
   public boolean isBackCommand() {
      return (command.getCommandType() == Command.BACK);
   }
   
   public boolean isFixed() {
      return command.getCommandType() == Command.ITEM || command == ItemListScreen.selectCommand || command.getCommandType() == Command.OK
      || pinned;   
   }
   
   public boolean canBeBase() {return allowed;}
   public int getSortOrder() {
      int type;
      // typeRanks, when set, maps each command type to a rank and must be long enough to be
      // indexed by that type.
      if (typeRanks != null) type = typeRanks[command.getCommandType()];
      else type = command.getCommandType();
      if (command == ItemListScreen.selectCommand) type = 0;
      // Type outweighs priority: with no typeRanks, type 2 and priority 5 give 2000005, and the
      // select command's type part is 0.
      return typeWeight * type + command.getPriority();
   }
}
