/*
 * Callback contract: receives a command together with the item it came from.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public interface CommandHandler {
    void handleCommand(Command c, BaseItem source);
}
